/*
 * Main map screen built on SubwayActivity. When it is launched with a region extra, it overwrites
 * the saved region, position and zoom with that region and the defaults. onResume reads those
 * preferences back and draws the map, and onPause stores the view's current position and zoom. A
 * long press, ignored during multi-touch, queries the region's station provider around the touched
 * point, vibrates on a hit, and opens either a line picker for transfer stations or a station
 * menu. Choosing a start point sets mSetAsType to 1; the next station chosen becomes the end
 * point, SearchRouteActivity is started with mIntentBuff, and then the mode is cleared.
 */
package com.motorola.subway;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SubwayMap extends SubwayActivity {

	public final static String DISPLAY_MAP = "com.motorola.subway.map";

	private final static int UNKNOWN_REGION = -1;
	/**
	 * Half the side, in map pixels, of the square searched around a long press; it is reduced to
	 * 15 at ZOOM_MID.
	 */
	private final static int TOUCH_LIMIT = 25;

	private final static String PREF_POSX = "posX";
	private final static String PREF_POSY = "posY";
	private final static String PREF_ZOOM = "zoom";
	private final static String PREF_REGION = "region";

	private SharedPreferences mPrefs;

	private Vibrator mVibrator;	
	
	/**
	 * Integer.MAX_VALUE is the default position when nothing is saved; it is passed to drawMap
	 * unchanged.
	 */
	private float mCurX = Integer.MAX_VALUE;
	private float mCurY = Integer.MAX_VALUE;
	private float mZoom = SubwayView.ZOOM_MID;

	/**
	 * 0 when no start point is chosen, 1 while waiting for the end point; it also indexes
	 * mIntentBuff in setAsStartPoint.
	 */
	private int mSetAsType = 0;
	/**
	 * Route extras: slot 0 holds the start as "id,name", slot 1 the end as "id,name", and slot 2
	 * "region,1". All slots are cleared to empty strings when the mode ends.
	 */
	private String[] mIntentBuff = new String[3];

	private GestureDetector mGestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {

				@Override
				public void onLongPress(MotionEvent e) {
					// Skips the lookup when the long press comes from a pinch.
					if (!isMultiTouch())
						getSelectedStationInfo(e.getX(),e.getY());
				}
			});

	@Override
	public void onCreate(Bundle savedInstanceState){
		mRegion= getIntent().getIntExtra(DISPLAY_MAP,UNKNOWN_REGION);
		mPrefs= PreferenceManager.getDefaultSharedPreferences(this);
		mVibrator= (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// A new region from the intent resets the saved state, so the following onResume draws it
		// at the default position and zoom.
		if(mRegion!= UNKNOWN_REGION){
			mCurX= Integer.MAX_VALUE;
			mCurY= Integer.MAX_VALUE;
			mZoom= SubwayView.ZOOM_MID;
			mPrefs.edit().putInt(PREF_REGION,mRegion).commit();
			mPrefs.edit().putFloat(PREF_POSX,mCurX).commit();
			mPrefs.edit().putFloat(PREF_POSY,mCurY).commit();
			mPrefs.edit().putFloat(PREF_ZOOM,mZoom).commit();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void buildTitleView() {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title_2);
		((TextView) findViewById(R.id.title_text)).setText(R.string.app_name);
	}

	private void drawSubwayMap() {
		mPrefs= PreferenceManager.getDefaultSharedPreferences(this);
		// Region defaults to 0 on first run and indexes Const.REGION_MAP_ID.
		mRegion= mPrefs.getInt(PREF_REGION,0);
		mCurX= mPrefs.getFloat(PREF_POSX,Integer.MAX_VALUE);
		mCurY= mPrefs.getFloat(PREF_POSY,Integer.MAX_VALUE);
		mZoom= mPrefs.getFloat(PREF_ZOOM,SubwayView.ZOOM_MID);
		drawMap(Const.REGION_MAP_ID[mRegion], mCurX, mCurY, mZoom);
	}

	@Override
	public void onResume() {
		drawSubwayMap();
		super.onResume();
	}

	@Override
	public void onPause() {
		// The view state is read before super.onPause, which recycles the map bitmap.
		float[] startXY = mSubwayView.getMapStartXY();
		mCurX = startXY[0];
		mCurY = startXY[1];
		mZoom = mSubwayView.getZoom();
		

		mPrefs.edit().putInt(PREF_REGION,mRegion).commit();
		mPrefs.edit().putFloat(PREF_POSX,mCurX).commit();
		mPrefs.edit().putFloat(PREF_POSY,mCurY).commit();
		mPrefs.edit().putFloat(PREF_ZOOM,mZoom).commit();
		super.onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event feeds the long-press detector first; the base class then handles pinch and
		// scrolling.
		mGestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isProcessed = false;
		// While waiting for an end point, Back asks whether to cancel that mode instead of leaving
		// the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && mSetAsType == 1) {
			isProcessed = true;
			cancelSetAsStartPointDialog();
		}

		if (!isProcessed) {
			isProcessed = super.onKeyDown(keyCode,
					event);
		}
		return isProcessed;
	}

	@Override
	public boolean onSearchRequested() {
		SubwayUtils.startSubwaySearch(this);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, Const.MENU_MY_ROUTE, 0, R.string.hard_key_1).setIcon(
				R.drawable.ic_menu_myroute);
		menu.add(0, Const.MENU_STATION_INFO, 0, R.string.hard_key_2)
				.setIcon(R.drawable.ic_menu_stationinfo);
		menu.add(0, Const.MENU_VIEW_REGION, 0, R.string.hard_key_3).setIcon(
				R.drawable.ic_menu_viewline);
		menu.add(0, Const.MENU_SEARCH_ROUTE, 0, R.string.hard_key_4).setIcon(
				R.drawable.ic_menu_searchroute);
		menu.add(0, Const.MENU_LOST_CENTER, 0, R.string.hard_key_5).setIcon(
				R.drawable.ic_menu_routelostpropertycenter);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(Const.MENU_SEARCH_ROUTE);
		if (item != null) {
			item.setEnabled(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Const.MENU_MY_ROUTE:
		case Const.MENU_STATION_INFO:
		case Const.MENU_SEARCH_ROUTE:
		case Const.MENU_LOST_CENTER:
			// These four items share one handler, which receives the item id to choose the list
			// shown.
			SubwayUtils.startStationListActivity(this, item.getItemId());
			break;
		case Const.MENU_VIEW_REGION:
			SubwayUtils.openViewRegionDialog(this, mRegion);
			break;
		default:
		}
		return super.onOptionsItemSelected(item);
	}

	private String makeQueryForSeachingStation(float fX, float fY) {
		// Converts the touch into map coordinates by subtracting the offset returned by the view,
		// and also the title offset from y. For example, fX 300 with offset 100 gives px 200, so x
		// is searched between 175 and 225 at r 25.
		float xy[] = mSubwayView.getMapZoomMaxXY(fX, fY
				- SubwayUtils.getTitleOffset(this, mSubwayView));
		float px = fX + (-1 * xy[0]);
		float py = fY + (-1 * xy[1])
				- SubwayUtils.getTitleOffset(this, mSubwayView);
		int r = TOUCH_LIMIT;
		if (mSubwayView.getZoom() == SubwayView.ZOOM_MID) {
			r -= 10;
		}
		String query = "x_x3_pos between " + (px - r) + " and " + (px + r)
				+ " and y_x3_pos between " + (py - r) + " and " + (py + r);
		// With mLine at LINE_MAX, no line_no filter is added.
		if (mLine != Const.LINE_MAX) {
			query += (" and line_no=" + mLine);
		}
		return query;
	}

	private void getSelectedStationInfo(float fX, float fY) {
		// Stations are only picked at zoom ZOOM_MID or above.
		if (mSubwayView.getZoom() < SubwayView.ZOOM_MID)
			return;

		Cursor c = getContentResolver().query(
				Const.REGION_URI[mRegion],
				null,
				makeQueryForSeachingStation(fX, fY), null,
				"station_name ASC");
		String name;
		boolean isTrans = false;
		if (c != null) {
			if (c.moveToFirst()) {
				mVibrator.vibrate(new long[] { 1, 40 }, -1);
				// Several hits outside end-point mode are first tried as one transfer station; if
				// that is refused, the first row is used.
				if (c.getCount() > 1 && mSetAsType != 1) {
					isTrans = createTransStationDialog(c);
				}
				// moveToFirst is called again because the transfer check may have moved the
				// cursor.
				if (!isTrans && c.moveToFirst()) {
					if (SubwayUtils.isEnglish(this))
						name = c.getString(c.getColumnIndexOrThrow("station_name_e"));
					else
						name = c.getString(c.getColumnIndexOrThrow("station_name"));
					// The third argument is true when trans_info is non-empty.
					createStationInfoDialog(name, c.getInt(c.getColumnIndexOrThrow("_id")), 
							c.getString(c.getColumnIndexOrThrow("trans_info")).length() == 0 ? false : true);
				}
			}
			c.close();
		}
	}

	/**
	 * Returns true and shows a line picker only if every row's station_name contains '(' and no
	 * two neighbouring rows, in name order, map to the same line name. Otherwise it returns false
	 * without showing anything.
	 */
	private boolean createTransStationDialog(Cursor c) {
		String name, station;
		final ArrayList<String> linesNames = new ArrayList<String>();
		final ArrayList<Integer> stationIds = new ArrayList<Integer>();
		name = null;
		do {
			name = c.getString(c.getColumnIndexOrThrow("station_name"));
			if (name.indexOf('(') == -1)
				return false;
			linesNames.add(SubwayUtils.getLineName(this, c
					.getInt(c.getColumnIndexOrThrow("line_no"))));
			stationIds.add(new Integer(c.getInt(c
					.getColumnIndexOrThrow("_id"))));
			if(SubwayUtils.isEnglish(this))
				name = c.getString(c.getColumnIndexOrThrow("station_name_e"));
			else
				name= name.substring(0,name.indexOf('('));
		} while (c.moveToNext());

		for (int i = 0; i < linesNames.size(); i++) {
			if (i < linesNames.size() - 1) {
				if (linesNames.get(i).equals(linesNames.get(i + 1)))
					return false;
			}
		}
		station = name;
		new AlertDialog.Builder(this).setTitle(name).setItems(
				linesNames.toArray(new String[linesNames.size()]),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface,
							int whichButton) {
						// The picked line is appended back in brackets, and the station is treated
						// as a transfer.
						createStationInfoDialog(station + "("
								+ linesNames.get(whichButton) + ")",
								stationIds.get(whichButton), true);
					}

				}).show();
		return true;
	}

	private void cancelSetAsStartPointDialog() {

		new AlertDialog.Builder(this).setMessage(R.string.cancel_set_as)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Yes leaves end-point mode and empties the route buffer; No keeps
								// the mode.
								mSetAsType = 0;
								for (int i = 0; i < mIntentBuff.length; i++)
									mIntentBuff[i] = "";
							}
						}).setNegativeButton(R.string.no, null)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface d, int keyCode,
							KeyEvent event) {
						boolean isProcessed = false;
						// The Search key in this dialog opens the subway search; other keys fall
						// through.
						if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
							isProcessed = true;
							SubwayUtils.startSubwaySearch(SubwayMap.this);
						}
						return isProcessed;
					}
				}).show();
	}

	private void createStationInfoDialog(final String name, final int id, final boolean trans) {
		// In end-point mode, any item of set_end starts the route search with this station as the
		// end.
		if (mSetAsType == 1) {
			new AlertDialog.Builder(this).setTitle(name).setItems(
					R.array.set_end, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface,
								int whichButton) {
							startSearchRoute(id, name);
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface d, int keyCode,
						KeyEvent event) {
					boolean isProcessed = false;
					if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
						isProcessed = true;
						SubwayUtils.startSubwaySearch(SubwayMap.this);
					}
					return isProcessed;
				}
			}).show();
		} else {
			new AlertDialog.Builder(this).setTitle(name).setItems(
					trans ? R.array.station_info_list_1
							: R.array.station_info_list_2,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface,
								int whichButton) {
							boolean isProcessed = false;
							// Item positions differ by list. With trans, items 0-2 open station
							// info, 3 sets the start and 4 opens the web page. Without trans,
							// items 0-1 open info, 2 sets the start and 3 opens the web page.
							switch (whichButton) {
							case 0:
							case 1:
							case 2:
								if (trans || whichButton != 2)
									SubwayUtils.startStationInfoActivity(
											SubwayMap.this, mRegion, id,
											whichButton);
								else
									setAsStartPoint(id, name);
								break;
							case 4:
								isProcessed = true;
								break;
							case 3:
								if (!trans)
									isProcessed = true;
								else
									setAsStartPoint(id, name);
							}
							if (isProcessed) {
								// Opens a browser view of Const.NATE_URL followed by the station
								// name looked up by region and id.
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri
												.parse(Const.NATE_URL
														+ SubwayUtils
																.findStationName(
																		SubwayMap.this,
																		mRegion,
																		id)));
								startActivity(intent);
							}
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface d, int keyCode,
						KeyEvent event) {
					boolean isProcessed = false;
					if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
						isProcessed = true;
						SubwayUtils.startSubwaySearch(SubwayMap.this);
					}
					return isProcessed;
				}
			}).show();
		}
	}

	private void setAsStartPoint(final int id, final String name) {
		// Called only outside end-point mode, so mSetAsType is 0 here and the start goes into slot
		// 0.
		mIntentBuff[mSetAsType] = id + "," + name;
		mSetAsType = 1;
		Toast.makeText(SubwayMap.this, R.string.set_as_notice, Toast.LENGTH_SHORT).show();
	}

	private void startSearchRoute(final int id, final String name) {
		String oldStart = mIntentBuff[0];
		oldStart = oldStart.substring(oldStart.lastIndexOf(',') + 1);
		String newEnd = name;
		if (oldStart.indexOf('(') > -1)
			oldStart = oldStart.substring(0, oldStart.indexOf('('));
		if (newEnd.indexOf('(') > -1)
			newEnd = newEnd.substring(0, newEnd.indexOf('('));
		if (oldStart.equals(newEnd)) {
			Toast.makeText(SubwayMap.this, R.string.same_name_exist,
					Toast.LENGTH_SHORT).show();
			// Returning keeps end-point mode, so another end can be picked.
			return;
		}
		Intent intent = new Intent(SubwayMap.this, SearchRouteActivity.class);
		mIntentBuff[1] = id + "," + name;
		mIntentBuff[2] = mRegion + ",1";
		intent.putExtra("com.motorola.subway.route", mIntentBuff);
		startActivity(intent);
		// Mode and buffer are reset after launch, so the next long press starts from scratch.
		mSetAsType = 0;
		for (int i = 0; i < mIntentBuff.length; i++)
			mIntentBuff[i] = "";
	}

}
