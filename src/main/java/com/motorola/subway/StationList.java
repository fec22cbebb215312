/*
 * Shows a list of subway entries in one of several modes chosen by the launching intent: a
 * region's stations, lost-property centers, or saved routes. onCreate reads the mode and region,
 * picks the content URI, then builds the title, the search box and the list, in that order. List
 * rows come from content-provider queries and are also copied into mLineItems, which the search
 * box filters. Taps open station dialogs, collect a start and an end station in mIntentBuff before
 * launching SearchRouteActivity, open LostPropertyCenter, or replay and delete saved routes;
 * parallel lists kept in row order map a list position back to its data.
 */
package com.motorola.subway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class StationList extends Activity {
    private final static String TAG = "StationList";
    /**
     * Start modes, read as the second element of the DISPLAY_LIST extra; START_FROM_HOME is set
     * only when the DISPLAY_SEARCH_LIST extra is present.
     */
    public final static int START_INFO_VIEW     = 0;
	public final static int START_SEARCH_ROUTE  = 1;    
    public final static int START_LOST_CENTER   = 2;    
    public final static int START_MY_ROUTE      = 3;    
    public final static int START_FROM_HOME     = 4;    
    /**
     * Menu item ids; the delete item in saved-route mode is added under MENU_SEARCH_ROUTE, and
     * onPrepareOptionsMenu looks it up by that id.
     */
    public final static int MENU_SEARCH_ROUTE  = 0;    
    public final static int MENU_DELETE_ROUTE  = 1;    
    public final static String DISPLAY_LIST = "com.motorola.subway.list"; 
    public final static String DISPLAY_SEARCH_LIST = "com.motorola.subway.searchlist"; 
    private ListView mListView = null;
    private int mRegion = 0;
    private int mStartType = 0;
    /**
     * Slot of mIntentBuff that the next picked station fills: 0 while choosing the start, 1 while
     * choosing the end.
     */
    private int mSetAsType = 0;
    private Uri mUri = null;
    private String mStationName = "";
    private SharedPreferences mPrefs;
    /**
     * Route request passed to SearchRouteActivity: [0] start as "id,name", [1] end as "id,name",
     * [2] "region,flag", where flag is 1 for a new search and 0 for a saved route.
     */
    private String[] mIntentBuff = new String[3];
    /**
     * Row texts in list order: station or lost-center names in those modes, but row _id strings in
     * saved-route mode, used there to delete by position.
     */
    private ArrayList<String> mLineItems = new ArrayList<String>();
    /**
     * One entry per saved-route row, in the same order as the adapter and mLineItems, so a list
     * position indexes all three.
     */
    private ArrayList<MyRouteItem> mMyRouteLineItems = new ArrayList<MyRouteItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A DISPLAY_SEARCH_LIST name takes precedence over DISPLAY_LIST; with neither, region and
        // mode stay 0, which is START_INFO_VIEW.
        if (intent != null) {
        	String name = intent.getStringExtra(DISPLAY_SEARCH_LIST);
        	if(name != null) {
        		mStationName = name;
        		// from home search
        		mRegion = mPrefs.getInt("region", 0);
        		mStartType = START_FROM_HOME;
        	}
        	else {
	            int[] startExtra = intent.getIntArrayExtra(DISPLAY_LIST);
	            if (startExtra != null) {
	            	// The array must hold at least [region, startType]; a shorter one is ignored
	            	// and the defaults stay.
	            	if(startExtra.length >= 2) {
		                mRegion = startExtra[0];
		                mStartType = startExtra[1];
	                }
	            }
        	}
        }
        if (mStartType == START_FROM_HOME) {
            // Window features must be requested before setContentView, so this runs first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.station_list);
        // mUri must be set before buildListView, because every getCursor query uses it.
        mUri = getUri(mStartType, mRegion);
        buildTitle();
        buildSearchBox();
        // buildListView runs after buildSearchBox so that setting the home-search text there fires
        // the installed TextWatcher, which filters the list that buildListView has just created.
        buildListView();
        
    }

	public boolean onCreateOptionsMenu(Menu menu) {
		// The delete item exists only for saved routes; any item selected in that mode asks to
		// delete all routes.
		if (mStartType == START_MY_ROUTE) {
			menu.add(0, MENU_SEARCH_ROUTE , 0, R.string.delete).setIcon(android.R.drawable.ic_menu_delete);
		}
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (mStartType == START_MY_ROUTE) {
			deleteMyRouteDialog(true, 0);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Disables the delete item while the list is empty, e.g. after every route has been deleted.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mStartType == START_MY_ROUTE) {
			MenuItem item = menu.findItem(MENU_SEARCH_ROUTE);
			int listSize = mListView.getAdapter().getCount();
			if (item != null) {
				if (listSize == 0) {
					item.setEnabled(false);
				}
				else {
					item.setEnabled(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public boolean onSearchRequested() {
		// Always consumes the search key, but launches the subway search only in the two modes
		// whose search box is hidden.
		if (mStartType == START_LOST_CENTER || mStartType == START_MY_ROUTE) {
			SubwayUtils.startSubwaySearch(this);
		}
		return true;
	}

    /**
     * For station modes the region must be a valid index into Const.REGION_URI, or the array
     * access throws.
     */
    private Uri getUri(int startType, int region) {
        if (startType == START_LOST_CENTER) {
            return Const.LOST_CENTER_URI;
        }
        else {
	        if (startType == START_MY_ROUTE) {
	            return Const.MY_ROUTE_URI;
	        }
	        else {
	            return Const.REGION_URI[region];
	        }
        }
    }

    private void buildTitle() {
        switch (mStartType) {
            case START_INFO_VIEW :    case START_FROM_HOME:
                setTitle(R.string.station_list);
                break;
            case START_SEARCH_ROUTE :
                setTitle(R.string.set_start);
                break;
            case START_LOST_CENTER :
                setTitle(R.string.lost_property_center);
                break;
            case START_MY_ROUTE :
                setTitle(R.string.my_route);
                break;
            default :
                break;
        }
    }

    /**
     * Narrows items, one character of ch at a time, to stations whose character at position
     * matches, and returns the narrowed list. A non-Hangul station character is compared to ch[i]
     * case-insensitively; a Hangul one is compared through element i of the array Hangul.getJamo
     * returns for it. Stations not longer than position drop out. An empty ch returns items
     * unchanged.
     */
    private ArrayList<String> getSearchedItems(ArrayList<String> items, char [] ch, int position ){
    	ArrayList<String> tmpItems = new ArrayList<String>();
    	char c;
    	for ( int i = 0 ; i < ch.length; i++) {
    		tmpItems.clear();
            for ( int j = 0; j < items.size(); j++) {
            	String station = items.get(j);
            	if( station.length() > position ) {
            		c = station.charAt(position);
            		if ( Hangul.isHangul(c) == false) {
                		if ( Character.toLowerCase(ch[i]) == Character.toLowerCase(c)) {
                			tmpItems.add(items.get(j));
                		}	            		
            		}
            		else {  //hangul
            			char [] jamos = Hangul.getJamo(c);
            			if (jamos.length > i && ch[i] == jamos[i]) {
            				tmpItems.add(items.get(j));
            			}
            		}
            	}
            }
            // Clears the list passed in, which is why callers hand over a copy rather than
            // mLineItems itself.
            items.clear();
            items = new ArrayList<String>(tmpItems);
            System.gc();
    	}
    	
    	return items;
    }
    /**
     * Filters mLineItems by the typed text, one position at a time, so each typed character must
     * match the station character at the same index. Example: typing "ab" keeps names whose first
     * character is a or A, then of those the ones whose second is b or B. An empty string leaves
     * the full copy, so clearing the entry restores the whole list.
     */
    private void choseongSearch(String str) {
    	char c;
        // Copied because getSearchedItems clears the list it is given.
        ArrayList<String> items = new ArrayList<String>(mLineItems);
    	for(int position = 0; position < str.length(); position++){
    		c = str.charAt(position);
    		if (Hangul.isHangul(c) == false) {
    			char [] ch = {c};
    			items = getSearchedItems(items, ch, position);
    		}
    		else {
    			// full syllable: match each of its jamo
    			if (Hangul.isHangulCompatibilityJamo(c) == false) {
        			// A typed full syllable must match every element of its jamo array against the
        			// same-index element of the station character's array.
        			char [] jamos = Hangul.getJamo(c);
                    items = getSearchedItems(items, jamos, position);
    		        
    			}
    			else {  // single jamo such as 'ㄱ', ..., 'ㅣ'
        			char [] ch = {c};
    	            items = getSearchedItems(items, ch, position);
    			}
    		}
    	}
            // Refills the existing adapter in place, so the list view and its click listeners stay
            // the same.
            ArrayAdapter<String> adapter =(ArrayAdapter<String>)mListView.getAdapter(); 

            adapter.clear();
            if (items != null) {
                for (int i=0; i<items.size(); i++) {
                	adapter.add(items.get(i));
                }
            }
    }
    
    
    /**
     * Sets up the filter entry: the go button is hidden, input is capped at 30 characters, and the
     * entry is hidden entirely in lost-center and saved-route modes.
     */
    private void buildSearchBox() {
        Button search = (Button) findViewById(R.id.search_go_btn);
        search.setVisibility(View.GONE);
        final EditText entry = (EditText) findViewById(R.id.entry);
        entry.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(30)
        });
        if (mStartType == START_LOST_CENTER || mStartType == START_MY_ROUTE) {
            entry.setVisibility(View.GONE);
        }
        else {
            if (mStartType == START_FROM_HOME) {
                entry.setFocusableInTouchMode(true);
            }
            else {
                // Outside home-search mode the entry becomes focusable in touch mode only after
                // its first touch; returning false lets the touch be handled normally.
                entry.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        entry.setFocusableInTouchMode(true);
                        return false;
                    }
                });
            }
            entry.addTextChangedListener(new TextWatcher() {
                // Filtering runs on every edit, so the list follows each keystroke.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    choseongSearch(s.toString());
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void afterTextChanged(Editable s) {
                }
            });
            search.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    choseongSearch(entry.getText().toString());
                }
            });
        }
    }
    /**
     * Loads rows for the current mode, installs them in a simple adapter and hooks the click
     * handlers; both handlers use the tapped row's text, which may be a filtered subset of the
     * data.
     */
    private void buildListView() {
        ArrayList<String> items;
    	
        switch (mStartType) {
            case START_LOST_CENTER :
                items = getLostCenterList();
                break;
            case StationList.START_MY_ROUTE :
                items = getMyRouteList();
                break;
            default :
                items = getStationList();
                break;
        }
        mListView = (ListView) findViewById(R.id.list);
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        mListView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long id) {
                itemLongClick(pos, ((TextView)view).getText().toString());
                return true;
            }
        });
        mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
            	EditText entry = (EditText) findViewById(R.id.entry);
            	boolean rval = itemClick(pos, ((TextView)view).getText().toString());
            	// itemClick returns false unless the activity is finishing; clearing a non-empty
            	// entry then re-runs the filter with "" and restores the full list.
            	if(rval==false && entry.getText().length() != 0) {
                	entry.setText("");
            	}            	
            }
        });
        // Pre-fills the entry with the name from the home search, which filters the list through
        // the TextWatcher.
        if (mStartType == START_FROM_HOME && mStationName.length() != 0) {
        	EditText entry = (EditText) findViewById(R.id.entry);
        	entry.setText(mStationName);
        }
        // An empty saved-route list is replaced by the empty label.
        if (mStartType == START_MY_ROUTE && items.size() == 0) {
        	TextView emptyText = (TextView) findViewById(R.id.empty_label);
        	mListView.setVisibility(View.GONE);
        	emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rows are sorted by the name column, so duplicate names from stations on several lines sit
     * together and only the first of each run is kept. Example: rows A, A, B give items A, B.
     */
    private ArrayList<String> getStationList() {
        ArrayList<String> items = new ArrayList<String>();
        String keyStationName = "station_name";
        // English mode reads names from the station_name_e column instead of station_name.
        if (SubwayUtils.isEnglish(this)) {
           keyStationName = "station_name_e";
        }
        Cursor c = getCursor(null, keyStationName + " ASC");
        String stationName = "";
        if (c != null) {
            while(c.moveToNext()) {
                if (!stationName.equals(c.getString(c.getColumnIndexOrThrow(keyStationName)))) {
                    items.add(c.getString(c.getColumnIndexOrThrow(keyStationName)));
                    mLineItems.add(c.getString(c.getColumnIndexOrThrow(keyStationName)));
                }
                stationName = c.getString(c.getColumnIndexOrThrow(keyStationName));
            }
            c.close();
        }
        return items;
    }

    /**
     * Both parallel lists are cleared so reloading after a delete does not append to the old
     * entries.
     */
    private ArrayList<String> getMyRouteList() {
        ArrayList<String> items = new ArrayList<String>();
        Cursor c = getCursor(null, null);
        mMyRouteLineItems.clear();
        mLineItems.clear();
        if (c != null) {
	        while(c.moveToNext()) {
                addMyRouteListItem(items , c);
            }
            c.close();
        }
        return items;
    }

    /**
     * Builds the row label "start-end" from the two station ids in the route row, looked up in the
     * region given by its location column. Names are cut at the first '(', e.g. "Abc(2)" becomes
     * "Abc". The label, the MyRouteItem and the row _id are appended at the same index of their
     * three lists.
     */
    private void addMyRouteListItem(ArrayList<String> items , Cursor c) {
        int location = c.getInt(c.getColumnIndexOrThrow("location"));            
        int id1 = c.getInt(c.getColumnIndexOrThrow("start_id"));
        int id2 = c.getInt(c.getColumnIndexOrThrow("end_id"));
        String name1 = getStationName(id1, location);
        String name2 = getStationName(id2,location);
        if (name1.indexOf('(') > -1) {
            name1 = name1.substring(0, name1.indexOf('('));
        }
        if (name2.indexOf('(') > -1) {
            name2 = name2.substring(0, name2.indexOf('('));
        }
        items.add(name1 + "-" + name2);
        mMyRouteLineItems.add(new MyRouteItem(id1, id2, name1, name2, location ));
        mLineItems.add("" + c.getInt(c.getColumnIndexOrThrow("_id")));
    }

    /**
     * Lists only centers whose location equals mRegion, then appends the connect-web entry last;
     * itemClick recognizes that entry by its text. That entry is not added to mLineItems.
     */
    private ArrayList<String> getLostCenterList() {
        ArrayList<String> items = new ArrayList<String>();
        String keyStationName = "station_name";
        if (SubwayUtils.isEnglish(this)) {
            keyStationName = "station_name_e";
        }
        Cursor c = getCursor("location" + "=" + mRegion, null);
        if (c != null) {        	
	        while(c.moveToNext()) {
	            items.add(c.getString(c.getColumnIndexOrThrow(keyStationName)));
	            mLineItems.add(c.getString(c.getColumnIndexOrThrow(keyStationName)));
	        }
            c.close();
        }
        items.add(getResources().getString(R.string.connect_web));
        return items;
    }

    /**
     * Asks for confirmation, then deletes either every saved route at mUri or only the row whose
     * _id sits at position in mLineItems. The list is reloaded from the provider afterwards, which
     * also rebuilds the parallel lists, and the empty label is shown when nothing remains.
     */
    private void deleteMyRouteDialog(final boolean deleteAll, final int position) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ArrayList<String> items;
				if (deleteAll) {
				    getContentResolver().delete(mUri, null, null);
				}
				else {
				    getContentResolver().delete(mUri, "_id" + "=" + mLineItems.get(position), null);
				}
		        ArrayAdapter<String> adapter =(ArrayAdapter<String>)mListView.getAdapter(); 
		        items = getMyRouteList();
		        adapter.clear();
		        if (items != null) {
		            for (int i=0; i<items.size(); i++) {
		            	adapter.add(items.get(i));
		            }
		        }
		        TextView emptyText = (TextView) findViewById(R.id.empty_label);
		        emptyText.setVisibility(View.GONE);
		        if (mStartType == START_MY_ROUTE && items != null && items.size() == 0) {
		        	mListView.setVisibility(View.GONE);
		        	emptyText.setVisibility(View.VISIBLE);
		        }				
			}
		};
		new AlertDialog.Builder(this).setTitle(deleteAll?R.string.delete_all_confirm:R.string.delete_selected_confirm)
		                             .setPositiveButton(android.R.string.yes, listener)
		                             .setNegativeButton(android.R.string.no, null)
		                             .setOnKeyListener(new DialogInterface.OnKeyListener() {
		            	// The search key launches the subway search and is consumed; other keys
		            	// fall through to the dialog.
		            	public boolean onKey(DialogInterface d, int which, KeyEvent e) {
		            		boolean r = false;
		            		if (e.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {            			
		            			SubwayUtils.startSubwaySearch(StationList.this);
		            			r = true;
		            		}
		            		return r;
		            	}
		            })
		            .show();
    }

    /**
     * Long press acts only in saved-route mode, offering either replaying the route or deleting
     * that one route.
     */
    private void itemLongClick(int pos, String name) {
        if (mStartType == START_MY_ROUTE) {
        	final int position = pos;
            new AlertDialog.Builder(this)
            .setTitle(name)
            .setItems(R.array.my_route_menu,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int whichButton) {
                       switch (whichButton) {
                       	   case 0:
                        	   startSearchRoute(mMyRouteLineItems.get(position));
                        	   break;
                       	   case 1:
                        	   deleteMyRouteDialog(false, position);
                        	   break;
                           default:
                    	       break;
                        }
                    }
                })
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
            	public boolean onKey(DialogInterface d, int which, KeyEvent e) {
            		boolean r = false;
            		if (e.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {            			
            			SubwayUtils.startSubwaySearch(StationList.this);
            			r = true;
            		}
            		return r;
            	}
            })
            .show();
        }
    }

    /**
     * Handles a tap for the current mode and returns true only when a route search was launched
     * and the activity is finishing. Station rows are looked up by name, with the name wrapped in
     * double quotes inside the selection.
     */
    private boolean itemClick(int pos, String name) {
        String keyStationName = "station_name";
        if (SubwayUtils.isEnglish(this)) {
            keyStationName = "station_name_e";
        }
        if (mStartType == START_MY_ROUTE) {
            startSearchRoute(mMyRouteLineItems.get(pos));
        }
        else {
       	    // The connect-web entry opens a browser on a region-specific page whose string
       	    // resource is chosen by mRegion.
       	    if (mStartType == START_LOST_CENTER && name.equals(getResources().getString(R.string.connect_web))) {
                int id = 0;
                switch (mRegion) {          
                    case Const.REGION_CAPITAL :
                        id = R.string.capital_lost_center;
                        break;
                    case Const.REGION_DAEJEON :
                        id = R.string.daejeon_lost_center;
                        break;
                    case Const.REGION_DAEGU :
                        id = R.string.daegu_lost_center;
                        break;
                    case Const.REGION_BUSAN :
                        id = R.string.busan_lost_center;
                        break;
                    case Const.REGION_KWANGJU :
                        id = R.string.kwangju_lost_center;
                        break;
                    default:
                		break;
                }
                startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(Const.NATE_URL
                + getResources().getString(id))));
            }
            else {
                Cursor c = getCursor(keyStationName + "=" + "\"" + name + "\"", null);
                if (c != null) {
	                // Uses the first matching row unless English mode finds several rows and
	                // createTransStationDialog shows a line picker, which then takes over. When
	                // the picker is not shown it rewinds the cursor, so _id below still comes from
	                // the first row.
	                if (c.moveToFirst() && (!SubwayUtils.isEnglish(this) || c.getCount() <= 1 || !createTransStationDialog(c))) {
                        final int _id = c.getInt(c.getColumnIndexOrThrow("_id"));
                        if (mStartType == START_INFO_VIEW || mStartType == START_FROM_HOME) {
    	                    // A non-empty trans_info picks the longer station menu in
    	                    // createStationInfoDialog.
    	                    final String transInfo = c.getString(c.getColumnIndexOrThrow("trans_info"));
                            createStationInfoDialog(c.getString(c.getColumnIndexOrThrow(keyStationName)), transInfo.length() != 0 , _id);
                        }
                        else {
                            if (mStartType == START_SEARCH_ROUTE) {
                                // The first pick fills the start slot and switches the title to
                                // ask for the end; the second pick launches the search.
                                mIntentBuff[mSetAsType] = _id + "," + c.getString(c.getColumnIndexOrThrow(keyStationName));
                                if (mSetAsType == 0) {
                                    mSetAsType = 1;
                                    setTitle(R.string.set_end);
                                    Toast.makeText(this, R.string.set_as_notice, Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    // On success the cursor is closed here because the method
                                    // returns before the close below; on a same-name end the
                                    // activity stays, waiting for another end pick.
                                    if(startSearchRoute()) {
                                    	c.close();
                                    	finish();
                                    	return true;
                                    }
                                }
                            }
                            else {
                                startLostPropertyCenter(_id);
                            }
                        }
                    }
                    c.close();
                }           
            }
        }
        return false;
    }

  
	/**
	 * Offers a choice of line when one station name has several rows, and returns whether the
	 * dialog was shown. It reads line names and ids from the current row to the last. If any two
	 * adjacent rows share a line name, no dialog is shown, the cursor is moved back to its first
	 * row and false is returned.
	 */
	private boolean createTransStationDialog(Cursor c) {
		boolean rval = false;
		ArrayList<String> linesNames = new ArrayList<String>();
		final ArrayList<Integer> stationIds = new ArrayList<Integer>();
		String stationName = "";

	do {
		linesNames.add(SubwayUtils.getLineName(this, c.getInt(c.getColumnIndexOrThrow("line_no"))));
		stationIds.add(new Integer(c.getInt(c.getColumnIndexOrThrow("_id"))));
		if (SubwayUtils.isEnglish(this)) {
			stationName = c.getString(c.getColumnIndexOrThrow("station_name_e"));
		} else {
			stationName = stationName.substring(0, stationName.indexOf('('));
		}
	} while (c.moveToNext());

       boolean isSameLine=false;
       // Only neighbours are compared, so equal line names that are not adjacent still show the
       // dialog.
       for(int i=0 ; i < linesNames.size(); i++) {
    	   if( i < linesNames.size() -1 ) {
    		   if(linesNames.get(i).equals(linesNames.get(i+1)) == true ) {
    			   isSameLine=true;
    			   break;
    		   }
    	   }
       }
       if (isSameLine == false) {
	       rval = true;

	       final String station = stationName;
	       new AlertDialog.Builder(this).setTitle(stationName).setItems(
	       linesNames.toArray(new String[linesNames.size()]), new DialogInterface.OnClickListener() {
	          // whichButton indexes both linesNames and stationIds, which were filled in the same
	          // order.
	          public void onClick(DialogInterface dialog, int whichButton) {
	        	  
	           if(mStartType == START_SEARCH_ROUTE) {
	               mIntentBuff[mSetAsType] = stationIds.get(whichButton) + "," + station;
	               if (mSetAsType == 0) {
	                   mSetAsType = 1;
	                   setTitle(R.string.set_end);
	                   Toast.makeText(StationList.this, R.string.set_as_notice, Toast.LENGTH_SHORT).show();
	               }
	               else {
	                        if(startSearchRoute()) {
	                         finish();
                                }
	                      }
	               }
	               else {
	                    // Outside route mode the chosen line opens the info dialog with the line
	                    // name in the title and the transfer menu.
	                    createStationInfoDialog(station+"(" +linesNames.get(whichButton) + ")", true, stationIds.get(whichButton));
	               }
	            }
	       })
	               .show();
        }
	  else {     // exception for the same station
		  rval = false;
		  c.moveToFirst();		  
	  }
	
	  return rval;
    }

    /**
     * Shows the station menu and maps each choice to an action. With transfer info, choices 0 to 2
     * open station info with the choice as its type, 3 sets the start point and 4 opens the web
     * page. Without it, 0 and 1 open info, 2 sets the start point and 3 opens the web page. The
     * search key is consumed and does nothing here.
     */
    public void createStationInfoDialog(final String name, final boolean hasTransInfo, final int id) {
        new AlertDialog.Builder(this).setTitle(name).setItems(
                hasTransInfo ? R.array.station_info_list_1 : R.array.station_info_list_2,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        boolean startWebBrowser = false;
                        switch (whichButton) {
                            case 0 :                            
                            case 1 :
                            case 2 :
                            	if(!hasTransInfo && whichButton ==2) {
                            		setAsStartPoint(id, name);
                            	}
                                else {
                                    SubwayUtils.startStationInfoActivity(StationList.this, mRegion, id, whichButton);
                            	}
                                break;
                            case 3 :
                                if(!hasTransInfo) {
                                    startWebBrowser = true;
                                }
                                else {
                         		    setAsStartPoint(id, name);  
                                }
                                break;
                            case 4 :
                                startWebBrowser = true;
                                break;
                            default :
                                break;
                        }
                        if (startWebBrowser) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(Const.NATE_URL
                                    + SubwayUtils.findStationName(StationList.this, mRegion, id))));
                        }
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface d, int which, KeyEvent e) {
                        return (e.getKeyCode() == KeyEvent.KEYCODE_SEARCH) ? true : false; 
                    }
                })
                .show();
    }

    /**
     * Stores the station in the slot mSetAsType selects, then switches to route mode waiting for
     * the end, so the next list tap in itemClick takes the end-station branch.
     */
    private void setAsStartPoint(int id, String name) {
    	mIntentBuff[mSetAsType] = id + "," + name;
        mStartType = START_SEARCH_ROUTE;
    	mSetAsType = 1;
    	setTitle(R.string.set_end);
    	Toast.makeText(this, R.string.set_as_notice, Toast.LENGTH_SHORT).show();
    }

    /**
     * Compares the two picked names after the last comma, each cut at its first '(': "12,Abc(2)"
     * and "30,Abc(4)" both give "Abc". Equal names clear the end slot and return false; otherwise
     * the region and a flag of 1 fill slot 2 and SearchRouteActivity is started.
     */
    private boolean startSearchRoute() {
    	String prevStation = mIntentBuff[0].substring(mIntentBuff[0].lastIndexOf(',') + 1);
    	String curStation = mIntentBuff[1].substring(mIntentBuff[1].lastIndexOf(',') + 1);
        if (prevStation.indexOf('(') > -1) {
        	prevStation  = prevStation.substring(0, prevStation.indexOf('('));
        }
        if (curStation.indexOf('(') > -1) {
        	curStation  = curStation.substring(0, curStation.indexOf('('));
        }

    	if(prevStation.equals(curStation)) {
    		mIntentBuff[1] = "";
        	Toast.makeText(this, R.string.same_name_exist, Toast.LENGTH_SHORT).show();
        	return false;
        }
        mIntentBuff[2] = mRegion + "," + "1";
        Intent intent = new Intent(this, SearchRouteActivity.class);
        intent.putExtra("com.motorola.subway.route", mIntentBuff);
        startActivity(intent);
        return true; 
    }

    /**
     * Replays a saved route by overwriting all three slots, with flag 0 in slot 2 and the route's
     * own region.
     */
    private void startSearchRoute(MyRouteItem item) {        
        Intent intent = new Intent(this, SearchRouteActivity.class);
        mIntentBuff[0] = item.id1 + "," + item.name1;
        mIntentBuff[1] = item.id2 + "," + item.name2;
        mIntentBuff[2] = item.region + "," + "0";
        intent.putExtra("com.motorola.subway.route", mIntentBuff);
        startActivity(intent);
    }

    /**
     * Passes [region, station id] to LostPropertyCenter.
     */
    private void startLostPropertyCenter(int id) {
        Intent intent = new Intent(this, LostPropertyCenter.class);
        int [] s = {mRegion, id};
        intent.putExtra("com.motorola.subway.lost", s);
        startActivity(intent);
    }

    /**
     * Looks up a station by _id in the given region's table and returns its name in the current
     * language, or "" when the query returns null or no row.
     */
    private String getStationName(int id, int location) {
        Cursor c = getContentResolver().query(Const.REGION_URI[location], null, "_id" + "=" + id, null, null);
        String name = "";
        if (c != null) {
            if (c.moveToFirst()) {
                if (SubwayUtils.isEnglish(this)) {
                    name = c.getString(c.getColumnIndexOrThrow("station_name_e"));
                }
                else {
                    name = c.getString(c.getColumnIndexOrThrow("station_name"));
                }
            }
            c.close();
        }
        return name;
    }
    /**
     * query and order are passed to the provider as the raw selection and sort order; null for
     * either means no filter or the provider's default order.
     */
    private Cursor getCursor(String query, String order) {
    	return getContentResolver().query(mUri, null, query, null, order);
    }    

    /**
     * Start and end of one saved route, with names already cut at '(' and the region taken from
     * the row's location column.
     */
    class MyRouteItem {
        int id1;
        int id2;
        String name1;
        String name2;
        int region;
        MyRouteItem(int id1, int id2, String name1, String name2, int region) {
            this.id1 = id1;
            this.id2 = id2;
            this.name1 = name1;
            this.name2 = name2;
            this.region = region;
        }
    }
}
