/*
 * Exercises SubwayMap by sending synthetic motion and key events to its window, then reading
 * SubwayView's zoom and map origin. The one-finger helpers pan, the two-finger helper builds
 * pointer events for pinches, and longPress converts a station's x3 map position into window
 * pixels from the current origin and zoom before holding it for a second. Long presses open
 * station menus whose picks start StationInfo, the route search or a web search. Other tests cover
 * region switching, the overview box, the restored position after a restart and the options menu's
 * station lists.
 */
package com.motorola.subway;

import static com.motorola.subway.Screens.dialog;
import static com.motorola.subway.Screens.follow;
import static com.motorola.subway.Screens.idle;
import static com.motorola.subway.Screens.items;
import static com.motorola.subway.Screens.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The map screen as the launcher opens it: pan, pinch, region, stations under a long press.
 * Positions are the stations' x3 pixels of the capital map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko")
public class MapTest {

    private ActivityController<SubwayMap> mController;
    private SubwayMap mMap;

    @Before
    public void openMap() {
        mController = Robolectric.buildActivity(SubwayMap.class).setup();
        mMap = mController.get();
    }

    /**
     * Each event is recycled after dispatch, since MotionEvent.obtain takes it from a shared pool.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        mMap.dispatchTouchEvent(e);
        e.recycle();
    }

    private void drag(float x, float y, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        // The single move carries the whole displacement, so the map origin shifts by toX − x and
        // toY − y.
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    private void twoFingers(int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 continue the single pointer of the preceding ACTION_DOWN, and
            // both fingers share one y.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // The event has two pointers, x and y precision of 1, and every other field zero.
        MotionEvent e = MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        mMap.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Spreads (or closes) two fingers from one distance to another around x = 160. */
    private void pinch(float fromHalf, float toHalf) {
        touch(MotionEvent.ACTION_DOWN, 160 - fromHalf, 250);
        // Pointer index 1 shifted into the action marks the second finger going down, which starts
        // a pinch at the first spread.
        twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                160 - fromHalf, 160 + fromHalf, 250);
        // The tests expect the zoom to scale with the change in spread, within ZOOM_MIN and
        // ZOOM_MAX. For example, pinch(40, 30) from ZOOM_MAX gives 0.75.
        twoFingers(MotionEvent.ACTION_MOVE, 160 - toHalf, 160 + toHalf, 250);
        twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                160 - toHalf, 160 + toHalf, 250);
        touch(MotionEvent.ACTION_UP, 160 - toHalf, 250);
    }

    private AlertDialog longPress(int x3, int y3) {
        // A station's x3 pixel becomes a window point as view origin + map origin + x3 × zoom, so
        // the press hits the same station at any pan or zoom.
        float[] start = mMap.mSubwayView.getMapStartXY();
        float zoom = mMap.mSubwayView.getZoom();
        int[] view = new int[2];
        mMap.mSubwayView.getLocationInWindow(view);
        float x = view[0] + start[0] + x3 * zoom;
        float y = view[1] + start[1] + y3 * zoom;
        // Resetting makes the returned dialog null when the press opens none, rather than one left
        // from earlier.
        ShadowDialog.reset();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Holding for one second of main-looper time lets the long press fire before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, x, y);
        return dialog();
    }

    private void key(int code) {
        // Keys go through the decor view so that the activity's own key handling, including back,
        // receives them.
        View decor = mMap.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    private int[] listExtra() {
        return shadowOf(mMap).getNextStartedActivity().getIntArrayExtra(StationList.DISPLAY_LIST);
    }

    @Test
    public void dragPansWithoutLeavingAGap() {
        float[] before = mMap.mSubwayView.getMapStartXY();
        drag(160, 300, 100, 250);
        float[] after = mMap.mSubwayView.getMapStartXY();
        // Dragging 60 pixels left and 50 up moves the map origin by the same amounts.
        assertEquals(before[0] - 60, after[0], 0.01);
        assertEquals(before[1] - 50, after[1], 0.01);

        // A drag of 300 right and 300 down would expose empty space, so the origin stops at 0,0.
        drag(10, 100, 310, 400);
        after = mMap.mSubwayView.getMapStartXY();
        assertEquals(0, after[0], 0.01);
        assertEquals(0, after[1], 0.01);
    }

    @Test
    public void pinchZoomsInAndOutWithinLimits() {
        pinch(20, 40);
        // A spread from 20 to 40 is expected to hit the ZOOM_MAX limit.
        assertEquals(SubwayView.ZOOM_MAX, mMap.mSubwayView.getZoom(), 0.001);

        pinch(40, 30);
        assertEquals(0.75f, mMap.mSubwayView.getZoom(), 0.001);

        pinch(100, 10);
        // A spread from 100 to 10 clamps at ZOOM_MIN, and once both fingers lift the map has left
        // multi-touch mode.
        assertEquals(SubwayView.ZOOM_MIN, mMap.mSubwayView.getZoom(), 0.001);
        assertFalse(mMap.isMultiTouch());
    }

    /** Left and top of the red "you are here" box in the overview, or null when none shows. */
    private int[] overviewMarker() {
        SubwayView view = mMap.mSubwayView;
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        for (int y = 0; y < 70; y++) {
            for (int x = view.getWidth() - 90; x < view.getWidth(); x++) {
                if (screen.getPixel(x, y) == Color.RED) {
                    return new int[] { x, y };
                }
            }
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overviewBoxFollowsTheMap() {
        int[] before = overviewMarker();
        drag(200, 300, 100, 200);
        int[] after = overviewMarker();
        // Panning the map left and up moves its box right and down in the overview.
        assertTrue(after[0] > before[0]);
        assertTrue(after[1] > before[1]);

        pinch(100, 10);
        // At ZOOM_MIN no red box is drawn.
        assertNull(overviewMarker());
    }

    @Test
    public void noDragWhileTwoFingersAreDown() {
        touch(MotionEvent.ACTION_DOWN, 140, 250);
        twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                140, 180, 250);
        float[] before = mMap.mSubwayView.getMapStartXY();
        // both fingers slide together: no pinch, and the map must not pan either
        twoFingers(MotionEvent.ACTION_MOVE, 100, 140, 250);
        assertTrue(mMap.isMultiTouch());
        assertArrayEquals(before, mMap.mSubwayView.getMapStartXY(), 0.01f);
    }

    @Test
    public void viewLineReopensTheMapOnAnotherRegion() throws Exception {
        // Options item 3 lists the regions in the order of the Const indices picked below.
        mMap.onOptionsItemSelected(new RoboMenuItem(3));
        AlertDialog regions = dialog();
        assertArrayEquals(new CharSequence[] { "수도권", "대전", "대구", "부산", "광주" }, items(regions));

        pick(regions, Const.REGION_CAPITAL);
        // Picking the region already shown neither starts a new map nor finishes this one.
        assertNull(shadowOf(mMap).getNextStartedActivity());
        assertFalse(mMap.isFinishing());

        mMap.onOptionsItemSelected(new RoboMenuItem(3));
        pick(dialog(), Const.REGION_DAEGU);
        // Choosing another region finishes this map and starts one for Daegu, whose map image is
        // 800 pixels wide, and stores the region under "region" in the default preferences.
        assertTrue(mMap.isFinishing());
        SubwayMap daegu = follow(mMap);
        assertEquals(Const.REGION_DAEGU, daegu.mRegion);
        assertEquals(800, daegu.mSubwayView.getDrawable().getIntrinsicWidth());
        assertEquals(Const.REGION_DAEGU, PreferenceManager.getDefaultSharedPreferences(daegu)
                .getInt("region", -1));
    }

    @Test
    public void positionAndZoomSurvivePauseAndResume() {
        pinch(40, 50);
        drag(200, 300, 150, 260);
        float zoom = mMap.mSubwayView.getZoom();
        float[] start = mMap.mSubwayView.getMapStartXY();
        // The activity is destroyed outright, so the zoom and origin below must be read back by a
        // new launch.
        mController.pause().stop().destroy();

        SubwayMap again = Robolectric.buildActivity(SubwayMap.class).setup().get();
        assertEquals(zoom, again.mSubwayView.getZoom(), 0.001);
        // The origin is compared within half a pixel.
        assertArrayEquals(start, again.mSubwayView.getMapStartXY(), 0.5f);
    }

    @Test
    public void longPressOnAStationVibratesAndOpensItsMenu() throws Exception {
        // (550, 450) is a single-line station: the press vibrates briefly and opens a four-item
        // menu.
        AlertDialog menu = longPress(550, 450);
        assertEquals(4, items(menu).length);
        Vibrator vibrator = (Vibrator) mMap.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] { 1, 40 }, shadowOf(vibrator).getPattern());

        pick(menu, 1);
        StationInfo info = follow(mMap);
        // In these tests the last value of DISPLAY_INFO matches the picked menu item, here 1.
        assertArrayEquals(new int[] { Const.REGION_CAPITAL, 3, 1 },
                info.getIntent().getIntArrayExtra(StationInfo.DISPLAY_INFO));
    }

    @Test
    public void transferStationAsksForTheLineFirst() {
        // (750, 450) has stations on two lines, so a line picker comes before the station menu.
        AlertDialog lines = longPress(750, 450);
        assertArrayEquals(new CharSequence[] { "1호선", "3호선" }, items(lines));

        pick(lines, 1);
        AlertDialog menu = dialog();
        // This station's menu has five items, one more than the single-line station's menu.
        assertEquals(5, items(menu).length);
        pick(menu, 2);
        assertArrayEquals(new int[] { Const.REGION_CAPITAL, 14, 2 }, shadowOf(mMap)
                .getNextStartedActivity().getIntArrayExtra(StationInfo.DISPLAY_INFO));
    }

    @Test
    public void rowsOfOneLineGiveNoLinePicker() {
        // A query through the provider comes first, so station.db is in place before it is opened
        // by its path.
        mMap.getContentResolver().query(Const.REGION_URI[0], null, null, null, null).close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                mMap.getDatabasePath("station.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO station_capital_tbl (_id, same_stations, station_name,"
                + " station_name_e, location, line_no, x_x3_pos, y_x3_pos, trans_info, exit_info)"
                + " VALUES (?, '', ?, ?, 0, 0, 750, 450, '', '')",
                new Object[] { 99, "종로3가(1호선 북측)", "Jongno 3-ga" });
        db.close();

        // rows 99 and 4 (sorted by name) are both on line 1: the first row's menu comes at once
        AlertDialog menu = longPress(750, 450);
        assertEquals(4, items(menu).length);
        pick(menu, 0);
        // The menu belongs to row 99, and the last value again follows the picked item, 0.
        assertArrayEquals(new int[] { Const.REGION_CAPITAL, 99, 0 }, shadowOf(mMap)
                .getNextStartedActivity().getIntArrayExtra(StationInfo.DISPLAY_INFO));
    }

    @Test
    public void startThenEndOpensTheRouteSearch() {
        // Item 2 sets the start station and puts the map into end-picking mode, with a toast.
        pick(longPress(550, 450), 2);
        assertEquals("출발역으로 설정했습니다. 도착역을 선택하세요.", ShadowToast.getTextOfLatestToast());

        // the start station again is refused
        AlertDialog end = longPress(550, 450);
        // For the start station itself the menu offers only setting it as the end, and that pick
        // is refused.
        assertArrayEquals(new CharSequence[] { "도착역으로 설정" }, items(end));
        pick(end, 0);
        assertEquals("출발역과 같은 역입니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mMap).getNextStartedActivity());

        // A different station picked as the end starts SearchRouteActivity at once, with string
        // extras for both stations.
        pick(longPress(500, 600), 0);
        Intent route = shadowOf(mMap).getNextStartedActivity();
        assertEquals(SearchRouteActivity.class.getName(), route.getComponent().getClassName());
        assertArrayEquals(new String[] { "3,종각", "9,을지로입구", "0,1" },
                route.getStringArrayExtra(SearchRouteActivity.DISPLAY_ROUTE));
    }

    @Test
    public void backWhilePickingTheEndAsksToCancel() {
        pick(longPress(550, 450), 2);
        // Back in end-picking mode opens a cancel dialog instead of finishing the map.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(mMap.isFinishing());
        AlertDialog cancel = dialog();
        cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // out of end mode: a station shows its own menu again
        assertEquals(4, items(longPress(500, 600)).length);
    }

    @Test
    public void webItemSearchesTheStationWithItsRegion() {
        // The map is panned 100 pixels right before the press at (350, 450).
        drag(100, 300, 200, 300);
        AlertDialog lines = longPress(350, 450);
        pick(lines, 0);
        pick(dialog(), 4);
        Intent web = shadowOf(mMap).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The query is 서울시청역, not only the station's name as shown on the map.
        assertEquals(Uri.parse(Const.NATE_URL + "서울시청역"), web.getData());
    }

    @Test
    public void longPressBelowTwoThirdsFindsNothing() {
        pinch(40, 30);
        pinch(40, 30);
        // Two pinches from 40 to 30 leave the zoom below two thirds, where a long press finds no
        // station.
        assertTrue(mMap.mSubwayView.getZoom() < 2.0f / 3);
        assertNull(longPress(550, 450));
        Vibrator vibrator = (Vibrator) mMap.getSystemService(Context.VIBRATOR_SERVICE);
        // When no station is found there is no vibration either.
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void menuItemsAndSearchKeyOpenTheStationList() {
        // Each pair is an options item id and the list mode it must send with the capital region.
        int[][] modes = { { 1, 3 }, { 2, 0 }, { 4, 1 }, { 5, 2 } };
        for (int[] mode : modes) {
            mMap.onOptionsItemSelected(new RoboMenuItem(mode[0]));
            assertArrayEquals(new int[] { Const.REGION_CAPITAL, mode[1] }, listExtra());
        }
        // The search key takes its region from the stored "region" preference, here 3, which the
        // test expects to equal REGION_BUSAN.
        PreferenceManager.getDefaultSharedPreferences(mMap).edit().putInt("region", 3).commit();
        // what the window calls for the search key
        mMap.onSearchRequested();
        assertArrayEquals(new int[] { Const.REGION_BUSAN, 1 }, listExtra());
    }
}
