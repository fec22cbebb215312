/*
 * Checks the subway content provider through the application's ContentResolver under Robolectric.
 * It covers row counts for each region's station table and for the lost-center and mid-point
 * tables, and a single station row read by id. It also covers insert, update and delete on the
 * saved-route table and the MIME types the provider reports. Every test goes through the one
 * resolver field, so each reads the tables the provider builds from its raw files in that test's
 * fresh application.
 */
package com.motorola.subway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Queries with no projection, selection arguments or sort order, and closes the cursor before
     * returning the row count, so callers can compare counts without leaving cursors open.
     */
    private int count(Uri uri, String where) {
        Cursor c = mResolver.query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void buildsEveryTableFromRawFilesAndServesListAndItemUris() {
        // The capital table holds 16 rows and every other region holds 5; the loop starts at 1, so
        // index 0 is only checked by the line above.
        assertEquals(16, count(Const.REGION_URI[Const.REGION_CAPITAL], null));
        for (int region = 1; region < Const.REGION_MAX; region++) {
            assertEquals(5, count(Const.REGION_URI[region], null));
        }
        assertEquals(6, count(Const.LOST_CENTER_URI, null));
        // The lost-center table holds six rows in all, and the where clause narrows them to the
        // two whose location is 0.
        assertEquals(2, count(Const.LOST_CENTER_URI, "location=0"));
        assertTrue(count(Const.MID_POINT_URI, "location=0") > 0);

        // an item uri reads its row id from the path; MS949 text comes back as Korean
        Cursor c = mResolver.query(Uri.withAppendedPath(Const.REGION_URI[Const.REGION_DAEGU], "203"),
                null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("반월당", c.getString(c.getColumnIndexOrThrow("station_name")));
        assertEquals(Const.REGION_DAEGU, c.getInt(c.getColumnIndexOrThrow("location")));
        c.close();
    }

    @Test
    public void myRouteInsertUpdateDelete() {
        ContentValues values = new ContentValues();
        values.put("location", 0);
        values.put("start_id", 1);
        values.put("end_id", 5);
        // The same values inserted twice give two rows with consecutive ids, so the provider
        // stores duplicate routes rather than rejecting them.
        Uri first = mResolver.insert(Const.MY_ROUTE_URI, values);
        Uri second = mResolver.insert(Const.MY_ROUTE_URI, values);
        assertEquals(ContentUris.parseId(first) + 1, ContentUris.parseId(second));

        ContentValues end = new ContentValues();
        end.put("end_id", 16);
        // Updating through the second row's item uri changes exactly one row, and the count on
        // end_id=16 confirms the new value landed.
        assertEquals(1, mResolver.update(second, end, null, null));
        assertEquals(1, count(Const.MY_ROUTE_URI, "end_id=16"));

        // Deleting by item uri removes only that row; deleting on the list uri with no selection
        // then removes the one left, emptying the table.
        assertEquals(1, mResolver.delete(first, null, null));
        assertEquals(1, count(Const.MY_ROUTE_URI, null));
        assertEquals(1, mResolver.delete(Const.MY_ROUTE_URI, null, null));
        assertEquals(0, count(Const.MY_ROUTE_URI, null));

        // the station tables take no inserts
        assertNull(mResolver.insert(Const.REGION_URI[0], values));
    }

    @Test
    public void typesAndUnknownUri() {
        // The list uri reports a dir type ending in the region's table name and the item uri an
        // item type ending in its table name; these strings must match exactly as spelled.
        assertEquals("vnd.motorola.curosr.dir/daejeon", mResolver.getType(Const.REGION_URI[1]));
        assertEquals("vnd.motorola.curosr.item/my_route",
                mResolver.getType(Uri.withAppendedPath(Const.MY_ROUTE_URI, "3")));
        // A path the provider does not match makes getType throw IllegalArgumentException;
        // reaching fail() means nothing was thrown.
        try {
            mResolver.getType(Uri.parse("content://com.motorola.provider.subway/seoul"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
