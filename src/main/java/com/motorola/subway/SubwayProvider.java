/*
 * Serves a SQLite database of subway station data through content URIs under the
 * com.motorola.provider.subway authority. The nested helper builds one station table per region,
 * plus mid-point, lost-property-center and saved-route tables. It fills every table except the
 * route table from raw SQL resources when the database is first created, and again whenever its
 * version is raised. URIs are matched to integer codes by the static matcher, getTableName turns
 * each code into a table name, and query, insert, delete and update then run against the single
 * writable database opened in onCreate. Each URI has a collection form and an id form ending in a
 * number; the id form limits the operation to the row whose _id equals that number.
 */
package com.motorola.subway;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SubwayProvider extends ContentProvider {
    /**
     * Column names shared by the CREATE statements in the helper and by callers that build
     * projections, selections or ContentValues for this provider.
     */
    public static final String KEY_ID ="_id";
    public static final String KEY_STATION_NAME = "station_name";
    public static final String KEY_STATION_NAME_E = "station_name_e";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_SAME_STAIONS = "same_stations";
    public static final String KEY_LINE_NO = "line_no";
    public static final String KEY_LINE_NO_E = "line_no_e";
    public static final String KEY_X_X2_POS = "x_x2_pos";
    public static final String KEY_Y_X2_POS = "y_x2_pos";
    public static final String KEY_X_X3_POS = "x_x3_pos";
    public static final String KEY_Y_X3_POS = "y_x3_pos";
    public static final String KEY_TRANS_INFO = "trans_info";
    public static final String KEY_TRANS_INFO_E = "trans_info_e";
    public static final String KEY_EXIT_INFO = "exit_info";
    public static final String KEY_EXIT_INFO_E = "exit_info_e";
    public static final String KEY_SCHEDULE_1 = "schedule_1";
    public static final String KEY_SCHEDULE_1_E = "schedule_1_e";
    public static final String KEY_SCHEDULE_2 = "schedule_2";
    public static final String KEY_SCHEDULE_2_E = "schedule_2_e";
    public static final String KEY_STATION_ID_1 = "id_1";
    public static final String KEY_STATION_ID_2 = "id_2";
    public static final String KEY_PHONE_NO = "station_phone_no";
    public static final String KEY_POS_2X = "pos_2x";
    public static final String KEY_POS_3X = "pos_3x";
    public static final String KEY_START_ID = "start_id";
    public static final String KEY_END_ID = "end_id";
    public static final String KEY_START_NAME = "start_name";
    public static final String KEY_END_NAME = "end_name";
    
    /**
     * Table names by region position; getTableName indexes this array with the Const region
     * constants and the helper's onCreate indexes it with its loop counter, so each name's
     * position must agree with those constants.
     */
    private static final String[] STATION_TBL = {
        "station_capital_tbl",
        "station_daejeon_tbl",
        "station_daegu_tbl",
        "station_busan_tbl",
        "station_kwangju_tbl"
    };
    private static final String MID_POINT_TBL = "mid_point_tbl";
    private static final String LOST_CENTER_TBL = "lost_property_center";
    private static final String MY_ROUTE_TBL = "my_route_tbl";
    
    /**
     * Match codes come in pairs, a collection code followed by its id code; they only need to be
     * distinct from each other and from UriMatcher.NO_MATCH, which is -1.
     */
    private static final int STATION_CAPITAL = 1;
    private static final int STATION_CAPITAL_ID = 2;
    private static final int STATION_DAEGU = 3;
    private static final int STATION_DAEGU_ID = 4;
    private static final int STATION_DAEJEON = 5;
    private static final int STATION_DAEJEON_ID = 6;
    private static final int STATION_BUSAN = 7;
    private static final int STATION_BUSAN_ID = 8;
    private static final int STATION_KWANGJU = 9;
    private static final int STATION_KWANGJU_ID = 10;
    private static final int MID_POINT = 11;
    private static final int MID_POINT_ID = 12;
    private static final int LOST_CENTER = 13;
    private static final int LOST_CENTER_ID = 14;
    private static final int MY_ROUTE = 15;
    private static final int MY_ROUTE_ID = 16;
    
    private static final UriMatcher uriMatcher;
    private static final String DATABASE_NAME = "station.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database, which drops and
     * rebuilds every table.
     */
    private static final int DATABASE_VERSION = 4; 

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.motorola.provider.subway", "capital", STATION_CAPITAL);
        uriMatcher.addURI("com.motorola.provider.subway", "capital/#", STATION_CAPITAL_ID);
        uriMatcher.addURI("com.motorola.provider.subway", "daegu", STATION_DAEGU);
        uriMatcher.addURI("com.motorola.provider.subway", "daegu/#", STATION_DAEGU_ID);
        uriMatcher.addURI("com.motorola.provider.subway", "daejeon", STATION_DAEJEON);
        uriMatcher.addURI("com.motorola.provider.subway", "daejeon/#", STATION_DAEJEON_ID);
        uriMatcher.addURI("com.motorola.provider.subway", "busan", STATION_BUSAN);
        uriMatcher.addURI("com.motorola.provider.subway", "busan/#", STATION_BUSAN_ID);
        uriMatcher.addURI("com.motorola.provider.subway", "kwangju", STATION_KWANGJU);
        uriMatcher.addURI("com.motorola.provider.subway", "kwangju/#", STATION_KWANGJU_ID);
        uriMatcher.addURI("com.motorola.provider.subway", "mid_point", MID_POINT);
        uriMatcher.addURI("com.motorola.provider.subway", "mid_point/#", MID_POINT_ID);
        uriMatcher.addURI("com.motorola.provider.subway", "lost_center", LOST_CENTER);
        uriMatcher.addURI("com.motorola.provider.subway", "lost_center/#", LOST_CENTER_ID);
        uriMatcher.addURI("com.motorola.provider.subway", "my_route", MY_ROUTE);
        uriMatcher.addURI("com.motorola.provider.subway", "my_route/#", MY_ROUTE_ID);
    }
    
    /**
     * Creates and upgrades station.db; it keeps the Context so that insertSubwayData can open raw
     * resources while the tables are being built.
     */
    private static class subwayDbHelper extends SQLiteOpenHelper {
        private Context context = null;
        public subwayDbHelper(Context c, String name) {
            super(c, name, null, DATABASE_VERSION);
            context = c;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sqlString;
            // Each region gets a station table with the same columns, named from STATION_TBL and
            // filled from the raw resource at the same index of Const.REGION_DB_TBL_ID, so both
            // arrays must list regions in the same order.
            for(int i = 0; i < Const.REGION_MAX; i++) {
                sqlString = new StringBuilder();
                sqlString.append("CREATE  TABLE ").append(STATION_TBL[i]);
                sqlString.append("(").append(KEY_ID).append(" INTEGER PRIMARY KEY NOT NULL ");
                sqlString.append(", ").append(KEY_SAME_STAIONS).append(" VARCHAR");
                sqlString.append(", ").append(KEY_STATION_NAME).append(" VARCHAR NOT NULL");
                sqlString.append(", ").append(KEY_STATION_NAME_E).append(" VARCHAR NOT NULL");
                sqlString.append(", ").append(KEY_LOCATION).append(" INTEGER NOT NULL");
                sqlString.append(", ").append(KEY_LINE_NO).append(" INTEGER NOT NULL");
                sqlString.append(", ").append(KEY_X_X2_POS).append(" INTEGER");
                sqlString.append(", ").append(KEY_Y_X2_POS).append(" INTEGER");
                sqlString.append(", ").append(KEY_X_X3_POS).append(" INTEGER");
                sqlString.append(", ").append(KEY_Y_X3_POS).append(" INTEGER");
                sqlString.append(", ").append(KEY_TRANS_INFO).append(" TEXT");
                sqlString.append(", ").append(KEY_TRANS_INFO_E).append(" TEXT");
                sqlString.append(", ").append(KEY_EXIT_INFO).append(" TEXT");
                sqlString.append(", ").append(KEY_EXIT_INFO_E).append(" TEXT");
                sqlString.append(", ").append(KEY_SCHEDULE_1).append(" TEXT");
                sqlString.append(", ").append(KEY_SCHEDULE_1_E).append(" TEXT");
                sqlString.append(", ").append(KEY_SCHEDULE_2).append(" TEXT");
                sqlString.append(", ").append(KEY_SCHEDULE_2_E).append(" TEXT");
                sqlString.append("  );");
                db.execSQL(sqlString.toString());
                // Data is loaded right after each CREATE, so the insert statements in the resource
                // must use the column names defined just above.
                insertSubwayData(db, Const.REGION_DB_TBL_ID[i]);
            }
            
            // Mid-point rows hold two station ids, a location value and a pos_3x text, and are
            // filled from the query_mid_point resource.
            sqlString = new StringBuilder();
            sqlString.append("CREATE  TABLE ").append(MID_POINT_TBL);
            sqlString.append("(").append(KEY_ID).append(" INTEGER PRIMARY KEY NOT NULL ");
            sqlString.append(", ").append(KEY_LOCATION).append(" INTEGER NOT NULL");
            sqlString.append(", ").append(KEY_STATION_ID_1).append(" INTEGER NOT NULL");
            sqlString.append(", ").append(KEY_STATION_ID_2).append(" INTEGER NOT NULL");
            sqlString.append(", ").append(KEY_POS_3X).append(" VARCHAR");
            sqlString.append("  );");
            db.execSQL(sqlString.toString());
            insertSubwayData(db, R.raw.query_mid_point);
            
            // Every lost-property-center column except _id is NOT NULL, so each insert line in its
            // resource must supply all of them or execSQL throws.
            sqlString = new StringBuilder();
            sqlString.append("CREATE  TABLE ").append(LOST_CENTER_TBL);
            sqlString.append("(").append(KEY_ID).append(" INTEGER PRIMARY KEY NOT NULL ");
            sqlString.append(", ").append(KEY_LOCATION).append(" INTEGER NOT NULL");
            sqlString.append(", ").append(KEY_LINE_NO).append(" VARCHAR NOT NULL");
            sqlString.append(", ").append(KEY_LINE_NO_E).append(" VARCHAR NOT NULL");
            sqlString.append(", ").append(KEY_STATION_NAME).append(" VARCHAR NOT NULL");
            sqlString.append(", ").append(KEY_STATION_NAME_E).append(" VARCHAR NOT NULL");
            sqlString.append(", ").append(KEY_PHONE_NO).append(" VARCHAR NOT NULL");
            sqlString.append(", ").append(KEY_POS_2X).append(" VARCHAR NOT NULL");
            sqlString.append(", ").append(KEY_POS_3X).append(" VARCHAR NOT NULL");
            sqlString.append("  );");
            db.execSQL(sqlString.toString());
            insertSubwayData(db, R.raw.query_lost_propery_center);
            
            // The saved-route table is created empty; it gets rows only through this provider's
            // insert.
            sqlString = new StringBuilder();
            sqlString.append("CREATE  TABLE ").append(MY_ROUTE_TBL);
            // AUTOINCREMENT makes SQLite give each new route an id larger than any it has ever
            // handed out, so ids of deleted routes are not reused.
            sqlString.append("(").append(KEY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ");
            sqlString.append(", ").append(KEY_LOCATION).append(" INTEGER NOT NULL");
            sqlString.append(", ").append(KEY_START_ID).append(" INTEGER NOT NULL");
            sqlString.append(", ").append(KEY_END_ID).append(" INTEGER NOT NULL");
            sqlString.append("  );");
            db.execSQL(sqlString.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Both version numbers are ignored: an upgrade from any older version drops all
            // tables, including the saved routes, and reruns onCreate; IF EXISTS keeps a missing
            // table from failing the drop.
            for(int i = 0; i < Const.REGION_MAX; i++) {
                db.execSQL("DROP TABLE IF EXISTS " + STATION_TBL[i]);
            }
            db.execSQL("DROP TABLE IF EXISTS " + MID_POINT_TBL);
            db.execSQL("DROP TABLE IF EXISTS " + LOST_CENTER_TBL);
            db.execSQL("DROP TABLE IF EXISTS " + MY_ROUTE_TBL);
            onCreate(db);
        }
     
        // Executes each line of the raw resource (MS949 encoded) as one SQL statement
        private void insertSubwayData(SQLiteDatabase db, int rid) {
          // Statements run one at a time in the order they appear. An IOException stops the
          // reading and is only printed, which leaves the lines that already ran in place. A line
          // that is not valid SQL throws SQLException out of execSQL and on out of onCreate.
          try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getResources().
                            openRawResource(rid), "MS949"));
            String line;
            while ((line = reader.readLine()) != null) {
                db.execSQL(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
      }
    }
    
    /**
     * The single connection opened in onCreate and shared by every query and write in this
     * provider.
     */
    private SQLiteDatabase station = null;
    
    @Override
    public boolean onCreate() {
        // The first call to getWritableDatabase creates or upgrades the database, so the helper's
        // onCreate or onUpgrade runs here, while the provider is starting.
        subwayDbHelper dbHelper = new subwayDbHelper(getContext(), DATABASE_NAME);
        station = dbHelper.getWritableDatabase();
        return (station == null ? false : true);
    }

    @Override
    public String getType(Uri uri) {
        String type;
        // Collection codes give dir types and id codes give item types; any URI the matcher does
        // not recognise throws rather than returning null.
        switch(uriMatcher.match(uri)) {
        case STATION_CAPITAL: 
            type = "vnd.motorola.curosr.dir/capital";
            break;
        case STATION_CAPITAL_ID:
            type = "vnd.motorola.curosr.item/capital";
            break;
        case STATION_DAEGU:
            type = "vnd.motorola.curosr.dir/daegu";
            break;
        case STATION_DAEGU_ID:
            type = "vnd.motorola.curosr.item/daegu";
            break;
        case STATION_DAEJEON:
            type = "vnd.motorola.curosr.dir/daejeon";
            break;
        case STATION_DAEJEON_ID:
            type = "vnd.motorola.curosr.item/daejeon";
            break;
        case STATION_BUSAN:
            type = "vnd.motorola.curosr.dir/busan";
            break;
        case STATION_BUSAN_ID:
            type = "vnd.motorola.curosr.item/busan";
            break;
        case STATION_KWANGJU:
            type = "vnd.motorola.curosr.dir/kwangju";
            break;
        case STATION_KWANGJU_ID:
            type = "vnd.motorola.curosr.item/kwangju";
            break;
        case MID_POINT:
            type = "vnd.motorola.curosr.dir/mid_point";
            break;
        case MID_POINT_ID:
            type = "vnd.motorola.curosr.item/mid_point";
            break;
        case LOST_CENTER:
            type = "vnd.motorola.curosr.dir/lost_center";
            break;
        case LOST_CENTER_ID:
            type = "vnd.motorola.curosr.item/lost_center";
            break;
        case MY_ROUTE:
            type = "vnd.motorola.curosr.dir/my_route";
            break;
        case MY_ROUTE_ID:
            type = "vnd.motorola.curosr.item/my_route";
            break;
        default:
            throw new IllegalArgumentException("Unsupport URI : " + uri);
        }
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int matchIdx = uriMatcher.match(uri);
        // The match code is computed once and used both to pick the table here and to decide below
        // whether an id restriction applies.
        qb.setTables(getTableName(matchIdx));
        
        if (matchIdx == STATION_CAPITAL_ID ||
            matchIdx == STATION_DAEGU_ID ||
            matchIdx == STATION_DAEJEON_ID ||
            matchIdx == STATION_BUSAN_ID ||
            matchIdx == STATION_KWANGJU_ID ||
            matchIdx == MID_POINT_ID ||
            matchIdx == LOST_CENTER_ID || 
            matchIdx == MY_ROUTE_ID) {
            // For an id URI such as my_route/7 the second path segment, "7", becomes the condition
            // _id=7, which SQLiteQueryBuilder combines with AND with the caller's selection.
            qb.appendWhere(KEY_ID + "=" + uri.getPathSegments().get(1));
        }
        
        String orderBy;
        // A null or empty sort order falls back to _id, so rows come back in id order unless the
        // caller asks otherwise.
        if(TextUtils.isEmpty(sortOrder)) {
            orderBy = KEY_ID;
        } else {
            orderBy = sortOrder;
        }

        // The group-by and having arguments are null, so the result is the table rows filtered by
        // the id condition and the selection.
        Cursor c = qb.query(station, projection, selection, selectionArgs, null, null, orderBy);
        // Lets observers of this URI see later notifyChange calls, such as those from insert,
        // delete and update.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only URIs that map to my_route_tbl insert anything; any other URI, matched or not,
        // returns null without touching the database.
        String table = getTableName(uriMatcher.match(uri));
        Uri insert_uri = null;
        if(table != null && table.equals(MY_ROUTE_TBL) ) {
            // SQLiteDatabase.insert returns -1 when the row cannot be written, and the rowID > 0
            // check turns that result into an SQLException.
            long rowID = station.insert(table, " ", values);
            if(rowID > 0) {
                // The new id is appended to the URI that was passed in, so inserting at my_route
                // and getting row 5 returns my_route/5, and observers of that URI are told of the
                // change.
                insert_uri = ContentUris.withAppendedId(uri, rowID);
                getContext().getContentResolver().notifyChange(insert_uri, null);
            } else
                throw new SQLException("Failed to insert row into" + uri);
        }
        return insert_uri;
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        int matchIdx = uriMatcher.match(uri);
        String table = getTableName(matchIdx);
        int count = 0;
        
        if (matchIdx == STATION_CAPITAL_ID ||
            matchIdx == STATION_DAEGU_ID ||
            matchIdx == STATION_DAEJEON_ID ||
            matchIdx == STATION_BUSAN_ID ||
            matchIdx == STATION_KWANGJU_ID ||
            matchIdx == MID_POINT_ID ||
            matchIdx == LOST_CENTER_ID || 
            matchIdx == MY_ROUTE_ID) {
            // For capital/3 with where "line_no=2" the condition becomes _id=3 AND (line_no=2);
            // with no where it is _id=3 followed by a space, and the args still fill the ? marks
            // in the caller's part.
            String id = uri.getPathSegments().get(1);
            count = station.delete(table, KEY_ID + "=" + id +
                (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : " "), args);
        } else {
            // Collection URIs pass the caller's where unchanged, and a null where makes
            // SQLiteDatabase delete every row of that table.
            count = station.delete(table, where, args);
        }
        
        // The notification goes to the URI as given, even when the count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        int matchIdx = uriMatcher.match(uri);
        String table = getTableName(matchIdx);
        int count = 0;
        if (matchIdx == STATION_CAPITAL_ID ||
            matchIdx == STATION_DAEGU_ID ||
            matchIdx == STATION_DAEJEON_ID ||
            matchIdx == STATION_BUSAN_ID ||
            matchIdx == STATION_KWANGJU_ID ||
            matchIdx == MID_POINT_ID ||
            matchIdx == LOST_CENTER_ID || 
            matchIdx == MY_ROUTE_ID) {
            String id = uri.getPathSegments().get(1);
            // The id condition is built exactly as in delete, so an id URI updates at most the one
            // row with that _id, further narrowed by any caller where.
            count = station.update(table, values, KEY_ID + "=" + id +
                 (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : " "), args);
        } else {
            // On a collection URI a null where updates every row of the table; the method returns
            // the number of rows SQLite changed.
            count = station.update(table, values, where, args);
        }
        // Observers of the given URI are notified after every update, whatever the count.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * The collection code and the id code of each resource map to the same table. Any other code,
     * including NO_MATCH, matches no case and returns null.
     */
    private String getTableName(int matchIdx) {
        String table = null;
        switch(matchIdx) {
        case STATION_CAPITAL:
        case STATION_CAPITAL_ID:
            table = STATION_TBL[Const.REGION_CAPITAL];
            break;
        case STATION_DAEGU:
        case STATION_DAEGU_ID:
            table = STATION_TBL[Const.REGION_DAEGU];
            break;
        case STATION_DAEJEON:
        case STATION_DAEJEON_ID:
            table = STATION_TBL[Const.REGION_DAEJEON];
            break;
        case STATION_BUSAN:
        case STATION_BUSAN_ID:
            table = STATION_TBL[Const.REGION_BUSAN];
            break;
        case STATION_KWANGJU:
        case STATION_KWANGJU_ID:
            table = STATION_TBL[Const.REGION_KWANGJU];
            break;
        case MID_POINT:
        case MID_POINT_ID:
            table = MID_POINT_TBL;
            break;
        case LOST_CENTER:
        case LOST_CENTER_ID:
            table = LOST_CENTER_TBL;
            break;
        case MY_ROUTE:
        case MY_ROUTE_ID:
            table = MY_ROUTE_TBL;
            break;
        }
        return table;
    }
    
}
