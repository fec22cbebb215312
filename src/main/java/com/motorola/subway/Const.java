/*
 * Shared constants: region ids and the per-region resource, map and content URI tables indexed by
 * them, plus line ids, menu ids, start/end choices and shortcut tab values and actions.
 */
package com.motorola.subway;

import android.net.Uri;

public interface Const {
  /**
   * MAP_MAX follows the five region values and has no entry in REGION_MAP_ID.
   */
  enum EMapType {
    MAP_CAPITAL, MAP_DAEJEON, MAP_DAEGU, MAP_BUSAN, MAP_KWANGJU, MAP_MAX
  };

  /**
   * Region ids are indexes into each per-region array below. Every array lists five entries in
   * this order, so REGION_MAX equals their length, and a new region needs an entry in each.
   */
  int REGION_CAPITAL = 0;
  int REGION_DAEJEON = 1;
  int REGION_DAEGU = 2;
  int REGION_BUSAN = 3;
  int REGION_KWANGJU = 4;
  int REGION_MAX = 5;

  int[] REGION_PATH_ID = {
      R.raw.path_station_capital, R.raw.path_station_daejeon,
      R.raw.path_station_daegu, R.raw.path_station_busan,
      R.raw.path_station_kwangju
  };

  int[] REGION_STRING_ID = {
      R.string.seoul, R.string.daejeon,
      R.string.daegu, R.string.busan, R.string.kwangju
  };

  int[] REGION_DB_TBL_ID = {
      R.raw.query_station_capital, R.raw.query_station_daejeon,
      R.raw.query_station_daegu, R.raw.query_station_busan,
      R.raw.query_station_kwangju
  };

  EMapType [] REGION_MAP_ID = {
      EMapType.MAP_CAPITAL, EMapType.MAP_DAEJEON,
      EMapType.MAP_DAEGU, EMapType.MAP_BUSAN,
      EMapType.MAP_KWANGJU
  };

  /**
   * Map resources in region order; the _E table holds alternative resources in the same order.
   */
  int[] REGION_MAP_RES_ID = {
      R.raw.map_capital_x3, R.raw.map_daejeon_x3,
      R.raw.map_daegu_x3, R.raw.map_busan_x3,
      R.raw.map_gwangju_x3
  };

  int[] REGION_MAP_RES_ID_E = {
      R.raw.map_capital_eng_x3, R.raw.map_daejeon_eng_x3,
      R.raw.map_daegu_eng_x3, R.raw.map_busan_eng_x3,
      R.raw.map_gwangju_eng_x3
  };

  /* for exception list */
  int[] EXCEPTION_LIST = {
      R.string.station1, R.string.station2,
      R.string.station3, R.string.station4,
      R.string.station5, R.string.station6,
      R.string.station7, R.string.station8,
      R.string.station9, R.string.station10,
      R.string.station11, R.string.station12,
      R.string.station13, R.string.station14,
      R.string.station15, R.string.station16,
      R.string.station17,
  };

  /**
   * Web search address prefix whose last query parameter is left empty.
   */
  String NATE_URL =
    "http://search.nate.com/search/all.html?nq=&s=&sc=&afc=&j=&q=";

  /**
   * Zero-based: LINE_1 is 0 and LINE_9 is 8. The capital-area lines continue from 9 to 13, and
   * LINE_MAX, 14, is the total count.
   */
  int LINE_1 = 0;
  int LINE_2 = 1;
  int LINE_3 = 2;
  int LINE_4 = 3;
  int LINE_5 = 4;
  int LINE_6 = 5;
  int LINE_7 = 6;
  int LINE_8 = 7;
  int LINE_9 = 8;

  /* for capital area */
  int LINE_ICN = 9;
  int LINE_BDG = 10;
  int LINE_JAG = 11;
  int LINE_AIR = 12;
  int LINE_GYE = 13;
  int LINE_MAX = 14;

  /**
   * Several menu ids share values, such as save route, exit info and my route all being 1, so a
   * value only identifies an item within its own menu.
   */
  int MENU_SEARCH_ROUTE = 4;
  int MENU_STATION_INFO = 2;
  int MENU_SAVE_ROUTE   = 1;
  int MENU_EXIT_INFO    = 1;
  int MENU_TRANS_INFO   = 2;
  int MENU_VIEW_REGION  = 3;
  int MENU_MY_ROUTE     = 1;
  int MENU_TIME_TABLE   = 0;
  int MENU_SEARCH_ON_WEB = 4;
  int MENU_LOST_CENTER  = 5;
  int MENU_SET_AS_START_POINT = 3;
  /**
   * Start/end choice values, 0 and 1.
   */
  int SET_AS_START_POINT = 0;
  int SET_AS_END_POINT   = 1;

  /* uri path */
  Uri MID_POINT_URI = Uri.parse("content://com.motorola.provider.subway/mid_point");
  /**
   * Every URI uses the same content authority; REGION_URI is in region order.
   */
  Uri LOST_CENTER_URI = Uri.parse("content://com.motorola.provider.subway/lost_center");
  Uri MY_ROUTE_URI = Uri.parse("content://com.motorola.provider.subway/my_route");
  Uri [] REGION_URI = {
      Uri.parse("content://com.motorola.provider.subway/capital"),
      Uri.parse("content://com.motorola.provider.subway/daejeon"),
      Uri.parse("content://com.motorola.provider.subway/daegu"),
      Uri.parse("content://com.motorola.provider.subway/busan"),
      Uri.parse("content://com.motorola.provider.subway/kwangju")
  };

  /* constant for shortcuts */
  int TAB_SHORTCUT_TIME = 0;
  /**
   * Tab indexes for shortcuts, with matching action strings below.
   */
  int TAB_SHORTCUT_DISTANCE = 1;

  String SHORTCUT_TIME_TAB = "com.motorola.subway.SHORTCUT_TIME_TAB";
  String SHORTCUT_DISTANCE_TAB = "com.motorola.subway.SHORTCUT_DISTANCE_TAB";
}
