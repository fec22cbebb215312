/*
 * Shows one searched subway route on the map screen inherited from SubwayActivity. onCreate reads
 * the start, end and region from the intent's route extra and builds a SubwaySearcher for that
 * region. The first onResume draws the map and calls findShortestPath, which runs the search on a
 * worker thread behind a progress dialog and posts the drawing back through mHandler.
 * drawShortestPath turns the result's station ids into an ordered list of map points and hands it
 * to the map view. onPause saves the map's position and zoom so that a later resume redraws the
 * map and route as they were.
 */
package com.motorola.subway;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SearchRoute extends SubwayActivity {

    private static final String TAG = "SearchRoute";

    /**
     * mCurX, mCurY and mZoom are passed to drawMap on each resume. They keep these starting values
     * until onPause first stores the view's own.
     */
    private float mCurX = Integer.MAX_VALUE;

    private float mCurY = Integer.MAX_VALUE;

    private float mZoom = SubwayView.ZOOM_MIN;

    /**
     * The field is static, so the value given to setFindType holds for every later instance in the
     * process. The worker thread reads it when it runs, not when the activity is created.
     */
    private static int mFindType = 0;

    public static final int START_FROM_MY_ROUTE = 0;

    public static final int START_FROM_OTHER = 1;

    private int mStartId = 0;

    private int mEndId = 0;

    private int mStartType = 0;
    
    private String mStartName = null;

    private String mEndName = null;

    public static final String DISPLAY_ROUTE = "com.motorola.subway.route";

    /**
     * This turns true when findShortestPath starts, not when it finishes. A resume during a
     * running search therefore neither starts a second search nor draws the still-null mResult.
     */
    private boolean mDisplayRoute = false;

    /**
     * The worker thread writes this and the main thread reads it; it is null until the first
     * search returns.
     */
    private SearchResult mResult = null;

    private SubwaySearcher mSearcher = null;

    private ProgressDialog mProgressDialog = null;

    private Handler mHandler = new Handler();

    private ArrayList<SearchRouteInfo> mRouteInfo = new ArrayList<SearchRouteInfo>();

    public static void setFindType(int type) {
        mFindType = type;
    }

    /**
     * 
     * @param state
     *            the saved instance state
     */
    @Override
    public void onCreate(Bundle state) {
        // The route data sets mRegion, which the searcher and the map need.
        try {
            Log.w(TAG, "call getIntentData() ");
            getIntentData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mSearcher = new SubwaySearcher(this, mRegion);
        super.onCreate(state);
    }

    /**
     * @throws Exception
     */
    private void getIntentData() throws Exception {

        // The extra must hold at least three comma-separated strings. For {"12,A", "15,B", "3,1"},
        // the first fields give start 12, end 15 and region 3, and the region entry's second field
        // gives mStartType 1. Station names are looked up by id in that region rather than read
        // from the extra. A non-numeric field makes new Integer throw, and onCreate catches that.
        Intent i = getIntent();
        if (i != null) {
            String[] routeExtra = getIntent().getStringArrayExtra(DISPLAY_ROUTE);
            if (routeExtra != null && routeExtra.length >= 3) {
                String[] startExtra = routeExtra[0].split(",");
                String[] endExtra = routeExtra[1].split(",");
                String[] regionExtra = routeExtra[2].split(",");

                mStartId = new Integer(startExtra[0]);

                mEndId = new Integer(endExtra[0]);

                mRegion = new Integer(regionExtra[0]);

                mStartName = SubwayUtils.getStationName(this, mRegion, mStartId);
                mEndName = SubwayUtils.getStationName(this, mRegion, mEndId);

                mStartType = new Integer(regionExtra[1]);

            }
        }
    }

    private void findShortestPath() {
        mDisplayRoute = true;
        mProgressDialog = ProgressDialog.show(SearchRoute.this, null, getResources().getString(
                R.string.searching));

        // Back only closes the dialog: the worker thread keeps running and still posts the
        // drawing. Search is consumed so it does nothing while the search runs.
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean keyHandled = false;
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    mProgressDialog.dismiss();

                    keyHandled = true;

                } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {

                    keyHandled = true;

                }

                return keyHandled;
            }
        });

        // getDirection runs off the main thread. mResult is assigned before either task is posted,
        // so both posted tasks see the result.
        Thread thread = new Thread(new Runnable() {
            public void run() {

                Log.w(TAG, "call getDirection() ");
                Log.w(TAG, "mStartId:" + mStartId + " mEndId:" + mEndId + " mFindType:" + mFindType);
                mResult = mSearcher.getDirection(mStartId, mEndId, mFindType);

                Log.w(TAG, "call drawShortestPath() ");
                // mHandler was created with this activity on the main thread, so the drawing runs
                // there, as onResume's does, and the dismissal 500 ms after it.
                mHandler.post(new Runnable() {

                    public void run() {
                        drawShortestPath(mResult.getSearchRouteIds());
                    }
                });

                mHandler.postDelayed(new Runnable() {

                    public void run() {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }

                    }
                }, 500);
            }
        });
        thread.start();
    }

    /**
     * Adds the bend points stored for the track between two adjacent stations, in travel order,
     * tagged with lineNo and drawn without a circle. The selection matches the pair in either
     * order, since AND binds tighter than OR. Only the first row is used, and a row from another
     * location adds nothing.
     */
    private void getMiddlePoints(int stationId1, int stationId2, int lineNo) {

        Cursor pointCursor = getContentResolver().query(Const.MID_POINT_URI, null,
                "id_1" + "=" + stationId1 + " AND " + "id_2" + "=" + stationId2 + " OR "
                        + "id_1" + "=" + stationId2 + " AND " + "id_2" + "=" + stationId1, null,
                null);

        if (pointCursor != null) {
            if (pointCursor.moveToFirst()) {

                if (mRegion != pointCursor.getInt(pointCursor.getColumnIndexOrThrow("location"))) {
                    pointCursor.close();
                    return;
                }

                // pos_3x holds "x,y" pairs joined by "|", such as "10,20|30,40". It needs at least
                // one pair, because the loop reads a token before it checks for more.
                String posString = pointCursor.getString(pointCursor.getColumnIndexOrThrow("pos_3x"));
                int id1 = pointCursor.getInt(pointCursor.getColumnIndexOrThrow("id_1"));

                StringTokenizer posItems = new StringTokenizer(posString, "|");
                String[] posX3Y3;

                ArrayList<SearchRouteInfo> tempList = new ArrayList<SearchRouteInfo>();
                do {
                    posX3Y3 = posItems.nextToken().split(",");
                    tempList.add(new SearchRouteInfo(new Integer(posX3Y3[0]).intValue(), new Integer(posX3Y3[1])
                            .intValue(), lineNo, mRegion, false));
                } while (posItems.hasMoreTokens());

                // The stored points run from id_1 to id_2; reverse them when travelling the other way.
                if (stationId1 == id1) {
                    for (int i = 0; i < tempList.size(); i++) {
                        mRouteInfo.add(tempList.get(i));
                    }
                } else {
                    // Example: with "10,20|30,40", id_1 = 5 and a call for 7 to 5, the points are
                    // added as (30,40) and then (10,20).
                    for (int i = tempList.size() - 1; i >= 0; i--) {
                        mRouteInfo.add(tempList.get(i));
                    }
                }

            }
            pointCursor.close();
        }
    }

    /**
     * Rebuilds the route as station, middle points, station, and so on. For ids [3, 8, 9] the list
     * gets station 3, the points from 3 to 8, station 8, the points from 8 to 9, and then station
     * 9. Each station gets a circle.
     */
    private void drawShortestPath(ArrayList<Integer> arrayList) {

        mRouteInfo.clear();

        Cursor pointCursor = null;

        Log.w(TAG, "drawShortestPath() ");

        for (int i = 0; i < arrayList.size(); i++) {

            pointCursor = getContentResolver().query(Const.REGION_URI[mRegion], null,
                    "_id" + "=" + arrayList.get(i).intValue(), null, null);
            int lineNo = 0;

            if (pointCursor != null) {

                if (pointCursor.moveToFirst()) {
                    lineNo = pointCursor.getInt(pointCursor.getColumnIndexOrThrow("line_no"));

                    mRouteInfo.add(new SearchRouteInfo(pointCursor.getInt(pointCursor
                            .getColumnIndexOrThrow("x_x3_pos")), pointCursor.getInt(pointCursor
                            .getColumnIndexOrThrow("y_x3_pos")), lineNo, mRegion, true));

                }

                pointCursor.close();
            }

            // The last station has no stretch after it. Each stretch takes the line of the station
            // it leaves from.
            if (i < arrayList.size() - 1) {
                getMiddlePoints(arrayList.get(i).intValue(), arrayList.get(i + 1).intValue(), lineNo);
            }

        }// for
        if (mRouteInfo.size() != 0) {
            mSubwayView.drawShortestPath(mRouteInfo);
        }
    }

    @Override
    public void onResume() {
        drawMap(Const.REGION_MAP_ID[mRegion], mCurX, mCurY, mZoom);
        // The search runs once per instance. Later resumes only redraw, once it has a result.
        if (mDisplayRoute == false) {
            findShortestPath();
        } else if (mResult != null) {
            drawShortestPath(mResult.getSearchRouteIds());
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves the view's position and zoom for the next onResume. A search still running will
        // still post its drawing after the dialog is dismissed here.
        float[] mapStartXY = mSubwayView.getMapStartXY();
        mCurX = mapStartXY[0];
        mCurY = mapStartXY[1];
        mZoom = mSubwayView.getZoom();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onPause();

    }

    @Override
    public boolean onSearchRequested() {
        // Returning true without calling super consumes the request, so no search UI opens from
        // this screen.
        return true;
    }

    @Override
    protected void buildTitleView() {
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_2);

        String title = getResources().getString(R.string.shortcut_fromto_text);
        // "%%" must be replaced before "%"; in the other order "%%" would become two end names.
        // For example, "%% - %" with A and B gives "A - B".
        title = title.replace("%%", mStartName).replace("%", mEndName);

        TextView text = (TextView) findViewById(R.id.title_text);
        text.setText(title);        
    }

    /**
     * One point of the drawn route: x_x3_pos/y_x3_pos-scale coordinates, line and region, with
     * hasCircle true for a station and false for a middle point.
     */
    public class SearchRouteInfo {
        public int x;
        public int y;
        public int line;
        public int region;
        public boolean hasCircle;

        public SearchRouteInfo(int x, int y, int line, int region, boolean hasCircle) {
            this.x = x;
            this.y = y;
            this.line = line;
            this.region = region;
            this.hasCircle = hasCircle;
        }
    }
}
