/*
 * Shows one route search result (stations, lines, section times, transfer count and total time)
 * and lets the user open a route map or set a wake-up alarm for a station on the route. The static
 * setSearchResult must be called before this activity starts, since onCreate reads transInfo and
 * mResult directly. onCreate and onRestart then parse the route extras from the intent and redraw
 * every view through displaySearchResult. Touching the alarm text opens a station dialog that
 * hands off to AlarmSettingActivity. The checkbox schedules or cancels a one-shot AlarmManager
 * broadcast to AlarmReceiver at the preset time, with the enabled flag kept in shared preferences.
 */
package com.motorola.subway;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 
 * 検索結果表示画面Activityクラス
 * 
 */
public class SearchResultDisplayActivity extends Activity {
	private static final String TAG = "SearchResultDisplayActivity";
	/**
	 * Static fields, so values set by setSearchResult before launch are visible to the new
	 * instance; getIntentData overwrites mRegion and mStartType from the intent.
	 */
	private static int mStartType = 0;
	private static int mRegion = 0;
	private static SearchResult mResult = null;
	/**
	 * Cached copy of the persisted enabled flag; it is refreshed by getIsAlarmSet and written by
	 * setIsAlarmSet.
	 */
	private static Boolean isAlarmSet = false;

    //路線図表示画面Activity呼び出し渡すパラメータ
    private int mStartId = 0;
    private int mEndId = 0;
    private String mStartName = null;
    private String mEndName = null;
    private int mFindType = 0;
    /**
     * Route stops in travel order: index 0 is the departure station and the last entry is the
     * arrival station. Station names are trimmed in place at '(' by several methods, so the shared
     * list holds the trimmed names afterward.
     */
    private static ArrayList<SearchResult.TransferInfo> transInfo = null;

    //アラーム関連変数
    private CharSequence [] csItems = null;
    private TextView noProperAlarmTV = null;
    private TextView alarmOnTV = null;
    private CheckBox alarmOnCB = null;
    private TextView alarmSettingTV = null;
    
	private Button viewMapBtn;
    
	/**
	 * Four route extras from the intent: [0] departure "id,...", [1] arrival "id,...", [2]
	 * "region,startType", [3] search method; getIntentData replaces the default array.
	 */
	private String [] mRouteExtra = new String[4];

	
    /**
     * setSearchResult()
     * 
     * 本クラスを呼び出す前に検索結果をセットするとともに画面起動タイプも指定する
     * 
     * @param startType : 画面起動タイプ
     * @param region    : リージョン
     * @param result    : 検索結果
     */
    public static void setSearchResult(Context context, int startType, int region, SearchResult result){
       	// The result must be non-null, because its transfer list is read immediately on the next
       	// lines.
       	mStartType = startType;
    	mRegion = region;
    	mResult = result;
    	
    	transInfo = mResult.getTransferStationInfo();
    }
    
    /**
     * startSearchRoute()
     * 
     * 路線図表示画面呼び出し処理
     * 
     */
    private void startSearchRoute() {
    	// Only the first three route extras (departure, arrival, region) go into the intent; the
    	// search method is handed to SearchRoute through its static setter before startActivity.
    	String [] tmpData = new String[3];
    	
        Intent intent = new Intent(this, SearchRoute.class);

    	for(int i = 0; i < tmpData.length; i++) {
    		tmpData[i] = mRouteExtra[i];
    	}
    	intent.putExtra(SearchRoute.DISPLAY_ROUTE, tmpData);

        SearchRoute.setFindType(mFindType);
        startActivity(intent);
        
    }
    
    /**
     * onCreate()
     * 
     * 本画面起動時に呼ばれるコールバック関数
     * 
     * @param  savedInstanceState : Activityの状態をメッセージ形式で保存
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //インテントからパラメータを取得
        try {
			// Parse errors, such as a non-numeric id, are printed and ignored, leaving the field
			// defaults in place.
			getIntentData();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        setContentView(R.layout.search_result_display_activity);
        
		//S1:出発 - G:到着 表示
        TextView fromto = (TextView) findViewById(R.id.shortcut_fromto);
        String fromtoText = getBaseContext().getResources().getString(R.string.shortcut_fromto_text);
        // Assumes at least one stop; with one stop, departure and arrival are the same entry.
        int numTrans = transInfo.size();
        // Cuts the name at the first '(' so that, for example, "A(B)" becomes "A"; the change
        // persists in the shared list.
        if(transInfo.get(0).mTransStation.indexOf('(') > -1) {
			transInfo.get(0).mTransStation = transInfo.get(0).mTransStation.substring(0, transInfo.get(0).mTransStation.indexOf('('));
		}
        //出発駅名
        mStartName = transInfo.get(0).mTransStation;

        if(transInfo.get(numTrans - 1).mTransStation.indexOf('(') > -1) {
			transInfo.get(numTrans - 1).mTransStation = transInfo.get(numTrans - 1).mTransStation.substring(0, transInfo.get(numTrans - 1).mTransStation.indexOf('('));
		}
        //到着駅名
        mEndName = transInfo.get(numTrans - 1).mTransStation;

        // "%%" must be replaced before "%"; otherwise the single-percent replacement would consume
        // both characters of "%%". Example: "%% - %" with start S and end G gives "S - G".
        fromtoText = fromtoText.replace("%%", mStartName);
        fromtoText = fromtoText.replace("%", mEndName);
        fromto.setText(fromtoText);
        
        /**
         * 路線図を見るボタン押下処理
         */
        	View.OnClickListener viewMapBtn_OnClickListener = new View.OnClickListener(){
            	public void onClick(View v){
	        		startSearchRoute();
            }
        };

        viewMapBtn=(Button)findViewById(R.id.viewmap_button);
        viewMapBtn.setOnClickListener(viewMapBtn_OnClickListener);
        
        noProperAlarmTV = (TextView)findViewById(R.id.noproperalarm_textview);
        
        /**
         * アラーム設定チェックボックスをチェックした時の処理
         */
        	View.OnClickListener alarmOnCB_OnClickListener = new View.OnClickListener(){
            	public void onClick(View v){
                	Context context = getBaseContext();

                	//アラーム設定チェックボックスの処理
                	boolean isChecked = alarmOnCB.isChecked();   
                	// Checking is refused when no alarm time is stored or it has already passed;
                	// the box is reverted and a toast explains why.
                	if (isChecked && !isValidPreset(context)) {
                		alarmOnCB.setChecked(false);
                		Toast toast = Toast.makeText(context, R.string.no_proper_alarm, Toast.LENGTH_SHORT);
                		toast.show();
                	} else {
		        	    int strId = isChecked ? R.string.alarm_enabled :
		                                        R.string.alarm_disabled;	
		        	    // The flag is persisted before the alarm is scheduled or cancelled, so
		        	    // both branches see the new state in preferences.
		        	    setIsAlarmSet(context, isChecked); 
		        	    if (isChecked) {
		        	    	enableAlert(context);
		            	} else {
		        	    	disableAlert(context);
		        	    } 
		        	    dispAlarmOnOff(strId);
		        	}
            }
        };
        
        alarmOnCB = (CheckBox)findViewById(R.id.alarmon_checkbox);
        // This initial state is overridden by buildAlarmCheckbox when displaySearchResult runs at
        // the end of onCreate.
        if (!isValidPreset(getBaseContext())) {
        	alarmOnCB.setChecked(false);
        }
        alarmOnCB.setOnClickListener(alarmOnCB_OnClickListener);           
        alarmSettingTV = (TextView)findViewById(R.id.alarmsetting_textview);

        /**
         * アラーム設定テキストをタッチした時の処理
         */
        alarmSettingTV.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				
				try {
					// DOWN highlights the text in red; UP restores white and opens the dialog only
					// if the finger is released over the view.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundColor(Color.RED);
						result = true;
						break;
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundColor(Color.WHITE);
						result = true;
						break;
					case MotionEvent.ACTION_UP: {
						v.setBackgroundColor(Color.WHITE);
						int touchY = (int) event.getY();
						// Only the vertical position is checked: a release above 0 or below the
						// view's height counts as dragging off, so no dialog is shown.
						if (touchY < 0 ||
							touchY > v.getHeight()) {
							result = true;
							break;
						}
						ArrayList<String> stations = new ArrayList<String>(); 
						int numTrans = transInfo.size();
						// Starting at 1 leaves out the departure station but includes the arrival
						// station, so dialog choice k maps to transInfo index k + 1.
						for(int i = 1; i < numTrans; i++) {
							if (transInfo.get(i).mTransStation.indexOf('(') > -1) {
								transInfo.get(i).mTransStation = transInfo.get(i).mTransStation.substring(0, transInfo.get(i).mTransStation.indexOf('('));
							}
							stations.add(transInfo.get(i).mTransStation);
						}
						CharSequence [] items = stations.toArray(new CharSequence[stations.size()]);
						openAlarmSettingDialog(SearchResultDisplayActivity.this, items);
						result = true;
						break;
					}
					default:
						result = false;
						break;
				} } catch (ActivityNotFoundException e) {
            		; // ignore
                }
				
				// Unhandled actions return false, so the event is not consumed.
				return result;
            }
        });

        // Fills the route graphic, summary text, alarm text and checkbox once the views have been
        // looked up.
        displaySearchResult(getBaseContext());
    }

    /**
     * onRestart()
     * 
     * 本画面再表示時に呼ばれるコールバック関数
     * 
     */
    @Override
    public void onRestart() {
        super.onRestart();
        // Re-reads the intent and preferences, so the alarm text and checkbox reflect changes made
        // in the alarm setting screen.
        displaySearchResult(getBaseContext());
    }
    
    /**
     * onSearchRequested()
     * 
     * 本画面をサーチボタン押下時の処理を上書きする
     * 
     */
    @Override
    public boolean onSearchRequested() {
    	// サーチボタンは無効
        return true;
    }
    
    /**
     * getIntentData()
     * 
     * インテントされてきた値を取得し変数格納する
     * 
     */
    private void getIntentData() throws Exception {
        
        Intent intent = getIntent();
        if (intent != null) {
        	
     	   // If the extra is missing or has fewer than four entries, the method returns early and
     	   // the id, region and search-method fields keep their previous values.
     	   mRouteExtra = getIntent().getStringArrayExtra(SearchRoute.DISPLAY_ROUTE);
     	   if(mRouteExtra == null || mRouteExtra.length < 4) {
     		   return;
     	   }
     	   
           // Each extra is comma separated and only the leading number is used, e.g. "12,x" gives
           // id 12; a non-numeric field throws NumberFormatException to the caller.
           String [] startExtra = mRouteExtra[0].split(",");
           String [] endExtra = mRouteExtra[1].split(",");
           String [] regionExtra = mRouteExtra[2].split(",");
           String findTypeExtra = mRouteExtra[3];
        	
           if(startExtra == null || endExtra == null || regionExtra == null || findTypeExtra == null) {
        	   return;
           }
           
           //（１）出発駅ID
           mStartId = new Integer(startExtra[0]);
           
           //（２）到着駅ID
           mEndId = new Integer(endExtra[0]);
           
           //（３）出発駅名
           int numTrans = transInfo.size();
           // Same in-place trimming as onCreate, repeated here because this method also runs on
           // onRestart.
           if(transInfo.get(0).mTransStation.indexOf('(') > -1) {
   			  transInfo.get(0).mTransStation = transInfo.get(0).mTransStation.substring(0, transInfo.get(0).mTransStation.indexOf('('));
 		   }
           mStartName = transInfo.get(0).mTransStation;
           if(transInfo.get(numTrans-1).mTransStation.indexOf('(') > -1) {
      			transInfo.get(numTrans-1).mTransStation = transInfo.get(numTrans-1).mTransStation.substring(0, transInfo.get(numTrans-1).mTransStation.indexOf('('));
      	   }
           
           //（４）到着駅名
           mEndName = transInfo.get(numTrans-1).mTransStation;
          
           //（５）リージョン
           mRegion = new Integer(regionExtra[0]); 
 
           //（６）画面起動タイプ
           mStartType = new Integer(regionExtra[1]);
           
           //（７）検索方法
           mFindType = new Integer(findTypeExtra);                
        }
   }

    /**
     * displaySearchResult()
     * 
     * 検索結果画面を表示
     * 
     * @param  context : コンテキスト
     */
	public void displaySearchResult(Context context) {
        //インテントからパラメータを取得
        try {
			getIntentData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The alarm checkbox is built last, so it shows the persisted flag regardless of any
		// earlier state.
		buildShortCut();
		buildInfoText();
		buildProperAlarmText(context);
		buildAlarmCheckbox(context);
    }
	
    /**
     * buildShortCut()
     * 
     * ショートカット画像をセット
     * 
     */
	private void buildShortCut() {
		String [] stations;
		int [] lines;
		int [] elapsedTime;
		int [] transTime;		
		
		// Parallel arrays indexed like transInfo, so entry i of each array describes the same
		// stop.
		stations = new String[transInfo.size()];
		lines = new int[transInfo.size()];
		elapsedTime = new int[transInfo.size()];
		transTime = new int[transInfo.size()];
		
		for(int i = 0; i < transInfo.size(); i++) {
			if(transInfo.get(i).mTransStation.indexOf('(') > -1) {
				transInfo.get(i).mTransStation = transInfo.get(i).mTransStation.substring(0, transInfo.get(i).mTransStation.indexOf('('));
			}
			stations[i] = transInfo.get(i).mTransStation;
			lines[i] = transInfo.get(i).mLine;
			elapsedTime[i] = transInfo.get(i).mSectionElapsedTime;
			transTime[i] = transInfo.get(i).mTransTime;
		}
		ShortCutView view = (ShortCutView)findViewById(R.id.shortcut_view);

		// The region is passed along with the arrays, so ShortCutView receives the value parsed by
		// the most recent getIntentData.
		view.SetShortCutInfo(mRegion, stations, lines, elapsedTime, transTime);
	}

    /**
     * buildInfoText()
     * 
     * 乗り換え回数、経過駅数、所要時間の表示
     * 
     */
	private void buildInfoText() {
		TextView info = (TextView) findViewById(R.id.info_textview);
       
		String infoText = getBaseContext().getResources().getString(R.string.short_cut_info_new);
		// Placeholders are replaced longest first ("%%%", then "%%", then "%"), so a shorter
		// pattern never eats part of a longer one.
		infoText = infoText.replace("%%%", new Integer(mResult.getTransferCount()).toString());
		infoText = infoText.replace("%%", new Integer(mResult.getPassedCount()).toString());
		
		String str = "";
		int elapsedTime = mResult.getElapsedTime();	
		// The total is split into hours and minutes: 135 gives "2" + hour text + " 15" + minute
		// text, 120 gives only "2" + hour text, and 45 or 0 gives minutes only.
		int hourNum = elapsedTime/60;
		int minNum = elapsedTime%60;
		if(hourNum != 0) {
			str = new Integer(hourNum).toString();
			str = str.concat(getBaseContext().getResources().getString(R.string.hour_text));
			if(minNum != 0) {
				str = str.concat(" ");
				str = str.concat(new Integer(minNum).toString());
				str = str.concat(getBaseContext().getResources().getString(R.string.min_text));
			}
		}else {
			str = str.concat(new Integer(minNum).toString());
			str = str.concat(getBaseContext().getResources().getString(R.string.min_text));
		}
       
		infoText = infoText.replace("%", str);
       
		info.setText(infoText);
   }
    
    /**
     * buildProperAlarmText()
     * 
     * お勧めアラーム時刻のテキストを生成して設定する
     * 選択した駅の名前、アラーム想定時刻を表示
     * 
     * @param  context : コンテキスト
     */
	private void buildProperAlarmText(Context context){
	    // The stored time and station are shown only while the preset is still valid; otherwise a
	    // fixed message is shown.
	    if (isValidPreset(context)) {
	        SharedPreferences prefs = getSharedPreferences(AlarmSettingActivity.PREFERENCES, Context.MODE_PRIVATE);

			Long alertTimeMillis = prefs.getLong(AlarmSettingActivity.PREF_TIME, 0L);
		    // Region and station ids default to 0 when absent.
		    int resionId = prefs.getInt(AlarmSettingActivity.PREF_REGION_ID, 0);			
		    int stationId = prefs.getInt(AlarmSettingActivity.PREF_STATION_ID, 0);
		    
		    String stationName = SubwayUtils.getStationName(this, resionId, stationId);
		    
	        int flags = (DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM);

	        // Follows the device's 12/24-hour setting; FORMAT_CAP_AMPM capitalises the AM/PM
	        // marker in 12-hour mode.
	        boolean is24HourFormat = DateFormat.is24HourFormat(this);
	        
	        if (is24HourFormat) {
		    	flags |= DateUtils.FORMAT_24HOUR;
		   	}
	        
	        // The result looks like " (7:30 AM  Name)", with two spaces before the station name.
	        String alertTXT = " (";
	        alertTXT = alertTXT.concat(DateUtils.formatDateTime(this, alertTimeMillis, flags)).concat("  ")
	                           .concat(stationName).concat(")");
	        
	        noProperAlarmTV.setText(alertTXT);
	    } else {
	        noProperAlarmTV.setText(context.getResources().getString(R.string.no_proper_alarm1));
	    }
	}

	/**
	 * buildAlarmCheckbox()
	 * 
	 * アラームがセットされているかの情報を取得し、チェックボックスを設定
	 * 
	 * @param  context : コンテキスト
	 */
	private void buildAlarmCheckbox(Context context){
	    // Reads from preferences rather than the static field, so the checkbox survives process
	    // restarts.
	    boolean alarmCheck = getIsAlarmSet(context);   
		alarmOnCB.setChecked(alarmCheck);
	}

    /**
     * dispAlarmOnOff()
     * 
     * アラームセット/取り消し時にトースト通知
     * 
     */
	private void dispAlarmOnOff(int strId) {
		Toast toast = Toast.makeText(getBaseContext(), strId, Toast.LENGTH_SHORT);
		toast.show();
	}

    /**
     * openAlarmSettingDialog()
     * 
     * アラームセットの処理
     * 
     * @param  items : 経由駅などの表示名を要素毎に格納したリスト
     */
    private void openAlarmSettingDialog(final SearchResultDisplayActivity activity, CharSequence[] items) {
		// Stored so the click listener can turn the chosen index back into the station name.
		csItems = items;
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(R.string.alarmsetting_text);
    	builder.setItems(items, new DialogInterface.OnClickListener(){
    		public void onClick( DialogInterface dialoginterface,int whichStation){
    			Intent intent = new Intent(activity, AlarmSettingActivity.class);

			    //（１）出発駅名
		        intent.putExtra("mStartName", mStartName);

		        //（２）到着駅名
		        intent.putExtra("mEndName", mEndName);

		        //（３）選択された駅名と、そこまでの所要時間
		        String targetName = csItems[whichStation].toString();
		        intent.putExtra("mTargetName", targetName);
		            
			    // 選択肢は出発駅を除いているため1つずらす
			    int i = whichStation + 1;

			    int elapsedTime = 0;
			    // Time to the chosen stop is the first entry's mSectionElapsedTime minus the
			    // chosen entry's. For a stop before the arrival station, the chosen entry's
			    // mTransTime is also subtracted; e.g. 40 − 15 − 3 = 22.
			    if(i == transInfo.size() - 1) {
			    	elapsedTime = transInfo.get(0).mSectionElapsedTime - transInfo.get(i).mSectionElapsedTime;
			    }else {
			    	elapsedTime = transInfo.get(0).mSectionElapsedTime - transInfo.get(i).mSectionElapsedTime - transInfo.get(i).mTransTime;
			    }
		        // Values above 1000 keep only their last three digits (1025 becomes 25); exactly
		        // 1000 is left unchanged.
		        if (elapsedTime > 1000) { //1000を超える場合は下3桁のみ使用
		            elapsedTime = elapsedTime % 1000;
		        }
		        intent.putExtra("elapsedTime", elapsedTime);  	                    
			    
			    //（４）選択された駅ＩＤ
	            intent.putExtra("mStationId", transInfo.get(i).mStationId);
	            
	            // Static handoff of the search result, which must happen before
	            // AlarmSettingActivity starts.
	            AlarmSettingActivity.setSearchResult_alarmSetting(activity, 0, mRegion, mResult);	            
	            
	            activity.startActivity(intent);
    		}
    	});
    	builder.show();
    }
    
   /**
	* setIsAlarmSet()
	* 
	* 共通パラメータであるアラームのセット状態をセットするメソッド
	* (セットされている時、アラーム通知判定のため)
	* 
	* @param setValue アラームのセット状態
	* 
	*/
   public static void setIsAlarmSet(Context context, Boolean setValue) {
	  // commit writes the preferences synchronously, so a read right after this call sees the new
	  // value.
	  isAlarmSet = setValue;
	  
	  SharedPreferences prefs = context.getSharedPreferences(AlarmSettingActivity.PREFERENCES, Context.MODE_PRIVATE);
	  prefs.edit().putBoolean(AlarmSettingActivity.PREF_ENABLED, isAlarmSet).commit();
   }

   /**
    * getIsAlarmSet()
    * 
    * アラームのセットの有無を取得
    * アプリのオンオフに左右されるのでSharedPreferenceに登録
    * 
    */
   public static Boolean getIsAlarmSet(Context context) {
	   SharedPreferences prefs = context.getSharedPreferences(AlarmSettingActivity.PREFERENCES, Context.MODE_PRIVATE);
	   // Defaults to false when nothing has been stored yet.
	   isAlarmSet = prefs.getBoolean(AlarmSettingActivity.PREF_ENABLED, false);

	   return isAlarmSet;
   }
   
   /**
    * enableAlert()
    * 
    * アラームセット時の処理
    * 設定時刻にAlarmReceiverへブロードキャストを送る
    * 
    */
   private void enableAlert(Context context) {	 
	   //アラーム時刻を取得
	   SharedPreferences prefs = getSharedPreferences(AlarmSettingActivity.PREFERENCES, Context.MODE_PRIVATE);
	   
	   prefs.edit().putBoolean(AlarmSettingActivity.PREF_ENABLED, getIsAlarmSet(context)).commit();
	   
       // Defaults to 0 if no time is stored; the checkbox handler only calls this after
       // isValidPreset has confirmed a nonzero, non-past time.
       Long alertTimeMillis = prefs.getLong(AlarmSettingActivity.PREF_TIME, 0L);

       Intent intent = new Intent(this, AlarmReceiver.class);
       
       intent.setAction(AlarmSettingActivity.ALARM_SETTING);

       // The component, action and request code 0 must match disableAlert's, so that cancel
       // targets this same PendingIntent.
       PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
         PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
       
       AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
       
      // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
      am.set(AlarmManager.RTC_WAKEUP, alertTimeMillis, sender);
   }

   /**
    * disableAlert()
    * 
    * アラームキャンセル時の処理
    * 
    */
   private void disableAlert(Context context) {
	  Intent intent = new Intent(this, AlarmReceiver.class);
	  intent.setAction(AlarmSettingActivity.ALARM_SETTING);
       
      // Rebuilt with the same component, action and request code as in enableAlert, so
      // AlarmManager treats it as the scheduled alarm and cancels it.
      PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
 
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      
      am.cancel(sender);
      
      SharedPreferences prefs = getSharedPreferences(AlarmSettingActivity.PREFERENCES, Context.MODE_PRIVATE);
	   
      prefs.edit().putBoolean(AlarmSettingActivity.PREF_ENABLED, getIsAlarmSet(context)).commit();
   }

    /**
     * isValidPreset()
     * 
     * アラーム想定時刻が設定可能か否かを判断する
     * 判断基準：セットしてあるアラーム想定時刻が現在時刻を過ぎていないか
     * 1秒までの超過は許容
     * 
     * @param  context : コンテキスト
     */
	private boolean isValidPreset(Context context){
		boolean isValid = false;
		
		long currentAT = System.currentTimeMillis();
		long presetAT = 0;
		
	    // Reads through the activity's own preferences rather than the context parameter.
	    presetAT = getSharedPreferences(AlarmSettingActivity.PREFERENCES, Context.MODE_PRIVATE)
	            .getLong(AlarmSettingActivity.PREF_TIME, 0L);

	    // A stored time of 0 means no alarm time has been set.
	    if (presetAT == 0) {
	    	isValid = false;
	    } else {        
	    	// Up to one second in the past is tolerated: with the preset at 10000 ms, a current
	    	// time of 10500 is valid and 11001 is not.
	    	if (currentAT <= presetAT + 1000) {
	    		isValid = true;
	    	} else {
	    		isValid = false;
	    	}
	    }

        return isValid;
    }
}
