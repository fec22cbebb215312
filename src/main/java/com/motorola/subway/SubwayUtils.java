package com.motorola.subway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import java.util.Locale;

/**
 * This class provide some utility methods.
 */
public class SubwayUtils {

    /*
     * get line color, we just define the color by different region
     */
    /**
     * Get the line color by metro line and region.
     * @param line The line number
     * @param region The region number
     * @return int The ARGB color
     */
    public static int getLineColor(int line, int region) {

        // Unknown line numbers keep gray.
        int lineColor = Color.GRAY;

        switch (line) {
            case Const.LINE_1:
                if (region == Const.REGION_CAPITAL) {
                    lineColor = Color.argb(0xFF, 0x2F, 0x2F, 0x91);
                    break;
                } else if (region == Const.REGION_DAEJEON) {
                    lineColor = Color.argb(0xFF, 0x26, 0xA3, 0x49);
                    break;
                } else if (region == Const.REGION_DAEGU) {
                    lineColor = Color.argb(0xFF, 0xF3, 0x70, 0x21);
                    break;
                } else if (region == Const.REGION_BUSAN) {
                    lineColor = Color.argb(0xFF, 0xF3, 0x70, 0x21);
                    break;
                } else if (region == Const.REGION_KWANGJU) {
                    lineColor = Color.argb(0xFF, 0x2F, 0x2F, 0x91);
                    break;
                }
                // other regions fall through to the next case

            case Const.LINE_2:
                lineColor = Color.argb(0xFF, 0x26, 0xA3, 0x49);
                break;

            case Const.LINE_3:
                if (region == Const.REGION_CAPITAL) {
                    lineColor = Color.argb(0xFF, 0xF3, 0x70, 0x21);
                    break;
                } else if (region == Const.REGION_BUSAN) {
                    lineColor = Color.argb(0xFF, 0xBD, 0x75, 0x2B);
                    break;
                }
                // other regions fall through to the next case

            case Const.LINE_4:
                lineColor = Color.argb(0xFF, 0x1F, 0xBF, 0xEA);
                break;

            case Const.LINE_5:
                lineColor = Color.argb(0xFF, 0x84, 0x53, 0xA1);
                break;

            case Const.LINE_6:
                lineColor = Color.argb(0xFF, 0xBD, 0x75, 0x2B);
                break;

            case Const.LINE_7:
                lineColor = Color.argb(0xFF, 0x4E, 0x6A, 0x14);
                break;

            case Const.LINE_8:
                lineColor = Color.argb(0xFF, 0xFF, 0x33, 0x66);
                break;

            case Const.LINE_9:
                lineColor = Color.argb(0xFF, 0xC1, 0x95, 0x27);
                break;

            case Const.LINE_ICN:
                lineColor = Color.argb(0xFF, 0x6D, 0xB3, 0xE8);
                break;

            case Const.LINE_BDG:
                lineColor = Color.argb(0xFF, 0xFF, 0xCC, 0x00);
                break;

            case Const.LINE_JAG:
                lineColor = Color.argb(0xFF, 0x47, 0xC6, 0xC2);
                break;

            case Const.LINE_AIR:
                lineColor = Color.argb(0xFF, 0x1E, 0x94, 0xA8);
                break;

            case Const.LINE_GYE:
                lineColor = Color.argb(0xFF, 0x32, 0xC5, 0xA7);
                break;

            default:
                break;
        }
        return lineColor;
    }

    /**
     * Get the background map resource by the metro region.
     * @param mapType The metro region type
     * @return int The image resource ID
     */
    public static int getResourceId(Const.EMapType mapType, boolean isEnglish) {

        // A map type not listed keeps index 0, the MAP_CAPITAL map. A null mapType throws
        // NullPointerException at the switch.
        int id = Const.REGION_CAPITAL;

        switch(mapType) {
            case MAP_CAPITAL:
                id = Const.REGION_CAPITAL;
                break;
            case MAP_DAEJEON:
                id = Const.REGION_DAEJEON;
                break;
            case MAP_DAEGU:
                id = Const.REGION_DAEGU;
                break;
            case MAP_BUSAN:
                id = Const.REGION_BUSAN;
                break;
            case MAP_KWANGJU:
                id = Const.REGION_KWANGJU;
                break;
        }

        // Both arrays need at least five entries, in the order of the cases above.
        return isEnglish ? Const.REGION_MAP_RES_ID_E[id] : Const.REGION_MAP_RES_ID[id];
    }

    /**
     * Get the line name by metro line and region.
     * @param activity The Activity object of application
     * @param lineNo The line number
     * @return String The line name
     */
    public static String getLineName(Activity activity, int lineNo) {

        // Names always come from capital_metro_lines, whatever the region. Numbers outside 0 to 13
        // return an empty string, so the array needs at least 14 entries.
        String lineNames[] = activity.getResources().getStringArray(R.array.capital_metro_lines);

        String name = "";

        if (lineNo >= 0 && lineNo <= 13) {
            name = lineNames[lineNo];
        }

        return name;
    }

    /**
     * Check whether the display language is English.
     * @param c The Context object of application
     * @return boolean true if the display language is English
     */
    public static boolean isEnglish(Context c) {

        Locale locale = c.getResources().getConfiguration().locale;
        // getDisplayLanguage names the language in the default locale, so this matches only when
        // that name is rendered as "English".
        return locale.getDisplayLanguage().equalsIgnoreCase("english");
    }

    /**
     * Show a timely notice dialog with the prompt.
     * @param c The Context object of application
     * @param msg The resource ID of an prompt string
     */
    public static void showNoticeDialog(Context c, int msg) {

        final AlertDialog noticeDialog
            = new AlertDialog.Builder(c).setMessage(msg).
                show();

        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the UI thread. The dialog closes after 2000 ms unless it was already
        // closed.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (noticeDialog != null)
                    noticeDialog.cancel();
            }
        }, 2000);
    }

    /**
     * Get the offset of a title bar in activity.
     * @param activity The activity which contains title bar
     * @param title The title view object
     * @return int The offset in pixel
     */
    public static int getTitleOffset(Activity activity, View title) {

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        // Before the title view is laid out, getHeight returns 0, which gives the full screen
        // height.
        return dm.heightPixels - title.getHeight();
    }

    /**
     * Start an activity to show station information.
     *
     * @param context The Context object of application
     *
     * @param region The region of the metro line
     *
     * @param stationID The station ID
     */
    public static void startStationInfoActivity(Context context,
            int region, int stationID, int direction) {

        Intent intent = new Intent(context, StationInfo.class);
        // StationInfo must read the array in this order: region, station id, direction.
        int[] extra_value = {region, stationID, direction};
        intent.putExtra("com.motorola.subway.info", extra_value);
        context.startActivity(intent);
    }

    /**
     * Start an activity to show the station list. 
     *
     *@param activity The Activity object
     *
     *@param fromType The from type of station list
     *@return void
     */
    public static void startStationListActivity(SubwayActivity activity, int fromType) {
        // start station list activity
        Intent intent = new Intent(activity, StationList.class);
        int param_int[] = new int[2];
        param_int[0] = activity.mRegion;

        // Maps the menu item in fromType to the list mode sent in slot 1. Any other value also sends
        // START_INFO_VIEW.
        switch (fromType) {
        case Const.MENU_MY_ROUTE:
            param_int[1] = StationList.START_MY_ROUTE;
            break;
        case Const.MENU_STATION_INFO:
            param_int[1] = StationList.START_INFO_VIEW;
            break;
        case Const.MENU_SEARCH_ROUTE:
            param_int[1] = StationList.START_SEARCH_ROUTE;
            break;
        case Const.MENU_LOST_CENTER:
            param_int[1] = StationList.START_LOST_CENTER;
            break;
        default:
            break;
        }

        intent.putExtra("com.motorola.subway.list", param_int);
        activity.startActivity(intent);
    }

    /**
     * Open a dialog to let user select the metro region.
     * @param activity The Context object of application
     * @return void
     */
    public static void openViewRegionDialog(final SubwayActivity activity, int fromType) {
        // show a dialog to pick the map region
        new AlertDialog.Builder(activity)
                .setTitle(R.string.map_select).setItems(
                        R.array.metro_names_spinner,
                        new DialogInterface.OnClickListener() {
                            // whichButton is the picked row of metro_names_spinner and is used as
                            // the region number. Picking the current region does nothing. Any
                            // other choice opens its map and finishes this activity.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (activity.mRegion != whichButton) {
                                    startSubwayMapActivity(activity, whichButton);
                                    activity.finish();
                                }
                            }
                        })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        // The search key opens station search and is consumed. Other keys keep
                        // their default handling.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                            // launch search menu
                            SubwayUtils.startSubwaySearch(activity);
                            return true;
                        }
                        return false;
                    }
                }).show();
    }

    /**
     * Start an activity to show the subway map.
     @param activity The Context object of application
     @param mapType The subway region type
     @return void
     */
    private static void startSubwayMapActivity(SubwayActivity activity, int mapType) {
        // start the subway map activity
        Intent intent = new Intent(activity, SubwayMap.class);
        intent.putExtra("com.motorola.subway.map", mapType);
        activity.startActivity(intent);
    }

    /**
     * Start the subway search.
     * @param activity The Activity object of application
     * @return void
     */
    public static void startSubwaySearch(Activity activity) {
        // start search station activity from hard key
        Intent intent = new Intent(activity, StationList.class);
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);
        int param_int[] = new int[2];
        // The region comes from the "region" preference and is 0 when unset. The list mode is
        // always route search.
        param_int[0] = preferences
                .getInt("region", 0);
        param_int[1] = StationList.START_SEARCH_ROUTE;
        // Uses the same extra key and array layout as startStationListActivity: region first, then
        // mode.
        intent.putExtra("com.motorola.subway.list", param_int);
        activity.startActivity(intent);
    }

    private static boolean isExceptionList(Activity activity, String staionName) {

        // Each resource string is looked up again on every call.
        for (int i = 0; i < Const.EXCEPTION_LIST.length; i++) {
            if (staionName.equals(activity.getResources().getString(
                            Const.EXCEPTION_LIST[i]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the station name with corresponding region type and station ID.
     * @param activity The Activity object of application
     * @param regionType The subway map region identify number
     * @param stationID The station ID
     * @return String The station name
     */
    public static String findStationName(Activity activity, int regionType, int stationID) {

        String stationName = "";

        Cursor c = activity.getContentResolver().query(
                Const.REGION_URI[regionType], null,
                "_id=" + stationID, null, null);

        // regionType must be a valid index in both REGION_URI and REGION_STRING_ID.
        String region = activity.getResources().getString(Const.REGION_STRING_ID[regionType]);

        if (c != null) {
            if (c.moveToFirst()) {

                stationName = c.getString(c
                            .getColumnIndexOrThrow("station_name"));
            }
            c.close();
        }

        // An unknown id returns an empty string, with no prefix or suffix.
        if (stationName.length() > 0) {

            if(stationName.indexOf('(') > -1) {

                // Text from the first '(' onward is dropped before the exception-list check, so
                // list entries must match the shortened name.
                stationName = stationName.substring(0, stationName.indexOf('('));
            }

            // add region string for some special stations
            if (isExceptionList(activity, stationName)) {
                stationName = region + stationName;
            }

            // The suffix is added once, after any region prefix. A name that already ends with it
            // is left as is.
            if (!stationName.endsWith(activity.getResources().getString(R.string.station)))
            {
                stationName += activity.getResources().getString(R.string.station);
            }

        }
        return stationName;
    }

    /**
     * Get the station name with corresponding region type and station ID.
     * @param activity The Activity object of application
     * @param regionType The subway map region identify number
     * @param stationID The station ID
     * @return String The station name
     */
    public static String getStationName(Activity activity, int regionType, int stationID) {

        String stationName = "";

        Cursor c = activity.getContentResolver().query(
                Const.REGION_URI[regionType], null,
                "_id=" + stationID, null, null);

        if (c != null) {
            if (c.moveToFirst()) {

                // English names are returned in full. Only the non-English name is cut at the
                // first '('.
                if (SubwayUtils.isEnglish(activity)) {

                    stationName = c.getString(c
                            .getColumnIndexOrThrow("station_name_e"));
                } else {

                    stationName = c.getString(c
                            .getColumnIndexOrThrow("station_name"));

                    // This early return closes the cursor itself, since the close below is
                    // skipped.
                    if (stationName.indexOf('(') == -1) {
                        c.close();
                        return stationName;
                    }

                    stationName = stationName.substring(0, stationName.indexOf('('));
                }
            }
            c.close();
        }

        return stationName;
    }
}
