/*
 * Shows the route search results in two tabs, each hosting a SearchResultDisplayActivity, and lets
 * the user save the route. onCreate parses the start, end and region from the route extra and runs
 * the minimum-time search. It then adds the time and distance tabs, whose intents carry the extra
 * plus a find type. On a tab switch, onTabChanged repeats the search with that tab's type,
 * rewrites the tab's intent and has its activity redisplay. All searches run on the calling
 * thread.
 */
package com.motorola.subway;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * SearchRouteActivity is an activity which extends TabActivity. This activity
 * contain two tabs. One is the time tab, and the other is the distance tab.
 * 
 */
public class SearchRouteActivity extends TabActivity implements TabHost.OnTabChangeListener {
    private static final String TAG = "SearchRouteActivity";

    public interface OnTabChangeListener {
        void onTabChanged(String tabId);
    }

    public static final String DISPLAY_ROUTE = "com.motorola.subway.route";

    private TabHost mTabHost;

    private Intent timeIntent;

    private Intent distanceIntent;

    private String[] mRouteExtra;

    private int mStartId = 0;

    private int mEndId = 0;

    private int mStartType = 0;

    private int mFindType = 0;

    private String mStartName = null;

    private String mEndName = null;

    public int mRegion = 0;

    private boolean mDisplayRoute = false;

    /**
     * This is static like mCurrentTab, so all instances share it; each search overwrites it.
     */
    private static SearchResult mResult = null;

    private String[] mTabExtra = new String[4];

    private SubwaySearcher mSearcher = null;

    /**
     * The index of the tab whose result is current. onTabChanged compares against it so that
     * reselecting the same tab does not search again.
     */
    private static int mCurrentTab = 0;

    private ProgressDialog mProgressDialog = null;

    private Handler mHandler = new Handler();

    private ArrayList<SearchRouteInfo> mRouteInfo = new ArrayList<SearchRouteInfo>();

    /**
     * 
     * @param savedInstanceState
     *            the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            getIntentData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mSearcher = new SubwaySearcher(this, mRegion);
        // This must come before setContentView, because Android accepts window features only
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_route_activity);
        mTabHost = getTabHost();
        mTabHost.setOnTabChangedListener(this);
        mTabHost.setCurrentTab(0);
        mCurrentTab = 0;

        Log.w(TAG, "SearchRouteActivity - setupSearchResult()");
        // The time search runs here, before either tab exists, and the result is handed to
        // setSearchResult with this activity.
        setupSearchResult(SearchRouteActivity.this, 0);

        timeIntent = new Intent(this, SearchResultDisplayActivity.class);
        // mRouteExtra must be non-null and hold at most four entries. Both intents carry find
        // type 0 here, and onTabChanged rewrites the extra when switching.
        putIntentData(timeIntent);
        createTab(timeIntent, R.string.time, R.drawable.ic_tab_time, Const.SHORTCUT_TIME_TAB);

        distanceIntent = new Intent(this, SearchResultDisplayActivity.class);
        putIntentData(distanceIntent);
        createTab(distanceIntent, R.string.distance, R.drawable.ic_tab_distance,
                Const.SHORTCUT_DISTANCE_TAB);
    }

    /**
     * The intent is started as the tab's child activity under the tag ID.
     */
    private void createTab(Intent tabIntent, int strID, int drawableID, String ID) {
        Resources res = getResources();
        mTabHost.addTab(mTabHost.newTabSpec(ID).setIndicator(res.getText(strID),
                res.getDrawable(drawableID)).setContent(tabIntent));
    }

    /**
     * Acts only when an activity is registered under the tag. On a real switch, the search runs
     * before putIntentData so the extra's fourth entry carries the new find type, and then the
     * child redisplays. Reselecting the same tab only restores focus.
     */
    public void onTabChanged(String tag) {
        SearchResultDisplayActivity currentTab = (SearchResultDisplayActivity) getLocalActivityManager()
                .getActivity(tag);
        if (currentTab != null) {
            int nowTab = mTabHost.getCurrentTab();
            if (nowTab != mCurrentTab) {
                mCurrentTab = nowTab;
                setupSearchResult(currentTab, nowTab);
                if (nowTab == 0) {
                    putIntentData(timeIntent);
                } else {
                    putIntentData(distanceIntent);
                }
                currentTab.displaySearchResult(getBaseContext());
                currentTab.onWindowFocusChanged(true);
            } else {
                currentTab.onWindowFocusChanged(true);
            }
        }
    }

    /**
     * This method which getting map information such as mStartID, mEndId,
     * mStartType.
     * 
     * @throws Exception
     */
    private void getIntentData() throws Exception {
        // Example: {"12,Central(East)", "15,Park", "3,1"} gives start 12 "Central", end 15 "Park",
        // region 3 and start type 1. mRouteExtra is kept even when it has fewer than three
        // entries. A non-numeric id throws from new Integer, and onCreate catches that and prints
        // it.
        Intent i = getIntent();
        if (i != null) {
            mRouteExtra = getIntent().getStringArrayExtra(DISPLAY_ROUTE);
            if (mRouteExtra != null && mRouteExtra.length >= 3) {
                String[] startExtra = mRouteExtra[0].split(",");
                String[] endExtra = mRouteExtra[1].split(",");
                String[] regionExtra = mRouteExtra[2].split(",");

                mStartId = new Integer(startExtra[0]);
                mStartName = startExtra[1];

                mEndId = new Integer(endExtra[0]);
                mEndName = endExtra[1];

                mRegion = new Integer(regionExtra[0]);
                mStartType = new Integer(regionExtra[1]);

                // Cut each station name at its first "(".

                if (mStartName.indexOf('(') > -1) {
                    mStartName = mStartName.substring(0, mStartName.indexOf('('));
                }

                if (mEndName.indexOf('(') > -1) {
                    mEndName = mEndName.substring(0, mEndName.indexOf('('));
                }
            }
        }
    }

    /**
     * Example: {"12,A", "15,B", "3,1"} with mFindType 2 becomes {"12,A", "15,B", "3,1", "2"}. A
     * fourth entry in the extra is overwritten by the find type.
     */
    private void putIntentData(Intent putIntent) {
        for (int j =0; j < mRouteExtra.length; j++){
        	mTabExtra[j] = mRouteExtra[j];
        }        
        mTabExtra[3] = "" + mFindType;
        putIntent.putExtra(DISPLAY_ROUTE, mTabExtra);
    }

    /**
     * Index 0 searches for minimum time and index 1 for minimum changes. The result goes to
     * SearchResultDisplayActivity.setSearchResult with that index and mRegion. Any other index is
     * only logged, and mFindType and mResult are left unchanged.
     */
    public void setupSearchResult(Activity activity, int tabIndex) {
        Log.w(TAG, "setupSearchResult() ~~  tabIndex:" + tabIndex);

        if (tabIndex == 0) {
            mFindType = SubwaySearcher.FIND_MIN_TIME;

            Log.w(TAG, "mStartId:" + mStartId + " mEndId:" + mEndId + " mFindType:" + mFindType);
            mResult = mSearcher.getDirection(mStartId, mEndId, mFindType);

            SearchResultDisplayActivity.setSearchResult(activity, 0,
                    mRegion, mResult);

        } else if (tabIndex == 1) {
            mFindType = SubwaySearcher.FIND_MIN_CHANGE;

            Log.w(TAG, "mStartId:" + mStartId + " mEndId:" + mEndId + " mFindType:" + mFindType);
            mResult = mSearcher.getDirection(mStartId, mEndId, mFindType);

            SearchResultDisplayActivity.setSearchResult(activity, 1,
                    mRegion, mResult);
        } else {
            Log.w(TAG, "Error!! tabIndex: " + tabIndex);
        }

    }

    /**
     * 
     * @param menu
     *            the options menu
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, Const.MENU_SAVE_ROUTE, 0, R.string.hard_key_8).setIcon(
                R.drawable.ic_menu_saveroute);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.findItem(Const.MENU_SAVE_ROUTE);
        if (saveItem != null) {
            // The item is re-enabled each time the menu opens.
            saveItem.setEnabled(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rel = false;
        // Only the save item is handled; any other item returns false without reaching super.
        switch (item.getItemId()) {
            case Const.MENU_SAVE_ROUTE:

                addSaveCurrentRoute();
                rel = true;
                break;
        }

        return rel;
    }

    /**
     * Inserts the route unless a row with the same location, start_id and end_id exists. The
     * reversed pair counts as a different route. A null cursor counts as no match, so the insert
     * still runs.
     */
    private void addSaveCurrentRoute() {
        Cursor cur = getContentResolver().query(Const.MY_ROUTE_URI, null,
                "location" + "=" + mRegion + " AND " + "start_id" + "="
                        + mStartId + " AND " + "end_id" + "=" + mEndId, null, null);

        int result = 0;
        if (cur != null) {
            result = cur.getCount();
            cur.close();
        }
        if (result > 0) {
            Toast.makeText(this, R.string.already_exist, Toast.LENGTH_SHORT)
                    .show();
        } else {
            ContentValues values = new ContentValues();
            values.put("location", mRegion);
            values.put("start_id", mStartId);
            values.put("end_id", mEndId);
            getContentResolver().insert(Const.MY_ROUTE_URI, values);
            Toast.makeText(this, R.string.save_my_route,
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Mirrors SearchRoute.SearchRouteInfo field for field.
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
