/*
 * Shared Robolectric steps for the activity tests. Each helper acts on a widget the way a tap
 * would, then idles the main looper so posted work runs before the test reads the screen. start
 * reads the intent an activity last started, loads its class by name and sets it up with that
 * intent, which lets tests chain the map, list and route screens. getNextStartedActivity takes the
 * intent off the queue, so each started activity can be followed only once.
 */
package com.motorola.subway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Steps the tests share: picking a row of the dialog on screen, and opening the activity an
 * activity started, the way Android would.
 */
final class Screens {

    /**
     * Casts the latest dialog to AlertDialog, which throws if the latest one is another kind.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static CharSequence[] items(AlertDialog dialog) {
        return items(dialog.getListView());
    }

    /**
     * Uses each adapter item's toString, so the strings are what the adapter holds rather than the
     * text drawn in the row.
     */
    static CharSequence[] items(ListView list) {
        CharSequence[] items = new CharSequence[list.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getAdapter().getItem(i).toString();
        }
        return items;
    }

    static void pick(AlertDialog dialog, int item) {
        tap(dialog.getListView(), item);
    }

    static void tap(ListView list, int item) {
        // The row view is made fresh from the adapter, and the position is passed as both position
        // and id.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The station list that the map's options item opens. */
    static StationList listFromMap(int item) throws ClassNotFoundException {
        // A new map is set up on every call, so nothing from an earlier list carries over.
        SubwayMap map = Robolectric.buildActivity(SubwayMap.class).setup().get();
        map.onOptionsItemSelected(new RoboMenuItem(item));
        return follow(map);
    }

    static void tapName(StationList list, String name) {
        ListView view = list.findViewById(R.id.list);
        // A name not in the list gives index -1 to tap.
        tap(view, Arrays.asList(items(view)).indexOf(name));
    }

    /** The route search from the map, 서울역 to 동대문 picked in the list. */
    static ActivityController<SearchRouteActivity> routeFromMap() throws ClassNotFoundException {
        StationList list = listFromMap(4);
        tapName(list, "서울역");
        tapName(list, "동대문(1호선)");
        return start(list);
    }

    /** The activity the given one started last, created and resumed. */
    static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        return Screens.<T>start(from).get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Activity from)
            throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class comes from the intent's component, so the started intent must name its
        // activity class explicitly.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }
}
