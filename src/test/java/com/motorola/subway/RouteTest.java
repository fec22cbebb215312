/*
 * Drives route search end to end in Korean resources. The station list picks a start and an end,
 * the SearchRouteActivity tab host shows the two results, and the map view draws the route. Saved
 * routes are stored and deleted, and SubwaySearcher is also checked on its own. Screens builds
 * each activity from the intent the previous one started, so every test walks the same chain of
 * screens the app would. The route extra is an array of "id,name" for start and end plus a third
 * element. The map tests wait for the search thread with bounded loops of real sleeps and
 * main-looper idling.
 */
package com.motorola.subway;

import static com.motorola.subway.Screens.dialog;
import static com.motorola.subway.Screens.follow;
import static com.motorola.subway.Screens.idle;
import static com.motorola.subway.Screens.items;
import static com.motorola.subway.Screens.listFromMap;
import static com.motorola.subway.Screens.routeFromMap;
import static com.motorola.subway.Screens.pick;
import static com.motorola.subway.Screens.tap;
import static com.motorola.subway.Screens.tapName;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Route search from the map: picking start and end, the two result tabs, the route on the map,
 * and saved routes. 서울역 (1) to 동대문 (5) is fastest over line 2 (one transfer at 시청, 14
 * minutes) and has no transfer on line 1 (16 minutes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+ko")
public class RouteTest {

    /**
     * Reads the text of the view with that id; a view that is not a TextView throws
     * ClassCastException.
     */
    private static String text(Activity tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    /**
     * Switches the tab, then idles the main looper so the tab's embedded activity is created and
     * shown before it is returned.
     */
    private static SearchResultDisplayActivity showTab(SearchRouteActivity route, int tab) {
        route.getTabHost().setCurrentTab(tab);
        idle();
        return (SearchResultDisplayActivity) route.getCurrentActivity();
    }

    /** Saves the route "id,name-id,name" from its result screen. */
    private static void save(String route) {
        // Splits "id,name-id,name" at the dash into the start and end extras, with "0,1" as the
        // third element. Options item 1 on a freshly set-up result screen then stores the route,
        // as savedRouteIsSearchedAgain shows by its toast.
        Intent intent = new Intent().putExtra(SearchRouteActivity.DISPLAY_ROUTE,
                new String[] { route.split("-")[0], route.split("-")[1], "0,1" });
        Robolectric.buildActivity(SearchRouteActivity.class, intent).setup().get()
                .onOptionsItemSelected(new RoboMenuItem(1));
    }

    @Test
    public void listPicksStartThenEnd() throws Exception {
        // Options item 4 on the map opens the list in start-and-end picking mode, first titled for
        // the start station.
        StationList list = listFromMap(4);
        assertEquals("출발역 선택", list.getTitle().toString());
        tapName(list, "서울역");
        assertEquals("출발역으로 설정했습니다. 도착역을 선택하세요.", ShadowToast.getTextOfLatestToast());
        assertEquals("도착역 선택", list.getTitle().toString());

        // Picking the start station again as the end only shows a toast and leaves the list open
        // for another pick.
        tapName(list, "서울역");
        assertEquals("출발역과 같은 역입니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());

        // A different end finishes the list and starts route search; the end keeps its line suffix
        // in the extra, and the third element is "0,1".
        tapName(list, "동대문(1호선)");
        assertTrue(list.isFinishing());
        assertArrayEquals(new String[] { "1,서울역", "5,동대문(1호선)", "0,1" }, shadowOf(list)
                .getNextStartedActivity().getStringArrayExtra(SearchRouteActivity.DISPLAY_ROUTE));
    }

    @Test
    public void tabsShowFastestAndFewestTransfers() throws Exception {
        SearchRouteActivity route = routeFromMap().get();
        // Tab 0 holds the fastest route: one transfer, 5 stations, 14 minutes.
        SearchResultDisplayActivity time = showTab(route, 0);
        assertEquals("서울역 → 동대문", text(time, R.id.shortcut_fromto));
        assertEquals("환승 1회 · 5개 역 · 14분", text(time, R.id.info_textview));

        // Tab 1 gives no transfers at 16 minutes over the same 5 stations. Switching back to tab 0
        // must show the fastest figures again, so each tab keeps its own result.
        SearchResultDisplayActivity fewest = showTab(route, 1);
        assertEquals("환승 0회 · 5개 역 · 16분", text(fewest, R.id.info_textview));
        assertEquals("환승 1회 · 5개 역 · 14분", text(showTab(route, 0), R.id.info_textview));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewMapDrawsTheRouteInRed() throws Exception {
        SearchRouteActivity route = routeFromMap().get();
        // The view-map button starts SearchRoute, which follow builds from the started intent.
        showTab(route, 0).findViewById(R.id.viewmap_button).performClick();
        SearchRoute map = follow(route);
        assertEquals("서울역 → 동대문", text(map, R.id.title_text));

        // the search runs on its own thread and closes its progress dialog when done
        Dialog progress = ShadowDialog.getLatestDialog();
        // Up to 50 rounds of a 100 ms real sleep plus 600 ms of looper time, about 5 s of wall
        // time, let the search thread finish and its dismissal run on the main looper.
        for (int i = 0; i < 50 && progress.isShowing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        assertFalse(progress.isShowing());

        // NATIVE graphics mode renders real pixels, so the drawn bitmap can be sampled by colour.
        SubwayView view = map.mSubwayView;
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        float[] start = view.getMapStartXY();
        float zoom = view.getZoom();
        // on line 1 before the transfer, and between the two mid points of 시청 → 을지로입구
        int[][] onRoute = { { 250, 450 }, { 425, 545 } };
        for (int[] p : onRoute) {
            int c = screen.getPixel((int) (start[0] + p[0] * zoom), (int) (start[1] + p[1] * zoom));
            // A route pixel must be strongly red: its red channel above 150 and more than 80 above
            // green.
            assertTrue(Color.red(c) > 150 && Color.red(c) > Color.green(c) + 80);
        }
        // line 1 past 시청 is not on the fastest route
        int off = screen.getPixel((int) (start[0] + 650 * zoom), (int) (start[1] + 450 * zoom));
        // A green channel above 200 shows the red route paint did not cover this point.
        assertTrue(Color.green(off) > 200);
    }

    @Test
    public void routeFoundWhileTheMapIsAwayIsDrawnOnTheMainThread() throws Exception {
        SearchRouteActivity route = routeFromMap().get();
        showTab(route, 0).findViewById(R.id.viewmap_button).performClick();
        // the search thread logs before it searches, so it waits while the test holds the log
        AtomicReference<Thread> drawer = new AtomicReference<Thread>();
        // Output is discarded, but the override records which thread printed the line ending in ":
        // drawShortestPath() ".
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.endsWith(": drawShortestPath() ")) {
                    drawer.set(Thread.currentThread());
                }
                super.println(line);
            }
        };
        // PrintStream.println synchronizes on the stream, so any logging thread blocks while the
        // test holds this monitor. SearchRoute is therefore paused and resumed before the search
        // can get past its log.
        synchronized (ShadowLog.stream) {
            Screens.<SearchRoute>start(route).pause().resume();
        }
        // Up to about 5 s of sleeps, idling the main looper each round so a drawing step posted
        // there can run and set the recorded thread.
        for (int i = 0; i < 50 && drawer.get() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        // The drawing log line must have come from the main looper's thread, not from the search
        // thread.
        assertEquals(Looper.getMainLooper().getThread(), drawer.get());
    }

    @Test
    public void savedRouteIsSearchedAgain() throws Exception {
        SearchRouteActivity route = routeFromMap().get();
        // Options item 1 saves the current route, and saving it again is refused with a different
        // toast. The provider itself stores duplicates, so the activity makes that check.
        route.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals("내 경로에 저장했습니다.", ShadowToast.getTextOfLatestToast());
        route.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals("이미 저장된 경로입니다.", ShadowToast.getTextOfLatestToast());

        // Options item 1 on the map opens the saved routes; names show without their line suffix.
        StationList mine = listFromMap(1);
        assertEquals("내 경로", mine.getTitle().toString());
        ListView view = mine.findViewById(R.id.list);
        assertArrayEquals(new CharSequence[] { "서울역-동대문" }, items(view));
        tap(view, 0);
        // Tapping a saved route starts the search with the stored ids and names and "0,0" as the
        // third element, where the picker sent "0,1".
        assertArrayEquals(new String[] { "1,서울역", "5,동대문", "0,0" }, shadowOf(mine)
                .getNextStartedActivity().getStringArrayExtra(SearchRouteActivity.DISPLAY_ROUTE));
    }

    @Test
    public void savedRoutesAreDeletedOneOrAll() throws Exception {
        // Three routes are saved through the result screen so the list starts with three rows.
        save("1,서울역-5,동대문(1호선)");
        save("6,신촌-16,충무로");
        save("12,경복궁-9,을지로입구");
        StationList mine = listFromMap(1);
        ListView view = mine.findViewById(R.id.list);
        assertEquals(3, view.getCount());

        // Long-clicking the second row, position 1 and id 1, opens a dialog offering route search
        // or delete.
        view.getOnItemLongClickListener().onItemLongClick(view,
                view.getAdapter().getView(1, null, view), 1, 1);
        assertArrayEquals(new CharSequence[] { "경로 검색", "삭제" }, items(dialog()));
        // Choosing delete, then confirming, removes only that row; idling lets the list requery
        // before it is read.
        pick(dialog(), 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new CharSequence[] { "서울역-동대문", "경복궁-을지로입구" }, items(view));

        // Menu item 0 deletes every route. It is enabled while routes exist, and
        // onPrepareOptionsMenu is called again afterwards to show it disabled once the empty label
        // is visible.
        RoboMenu menu = new RoboMenu(mine);
        mine.onCreateOptionsMenu(menu);
        mine.onPrepareOptionsMenu(menu);
        assertTrue(menu.getItem(0).isEnabled());
        mine.onOptionsItemSelected(menu.getItem(0));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, view.getCount());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.empty_label).getVisibility());
        mine.onPrepareOptionsMenu(menu);
        assertFalse(menu.getItem(0).isEnabled());
    }

    @Test
    public void searcherRules() {
        // The searcher is built directly for the capital region, without any activity.
        SubwaySearcher searcher = new SubwaySearcher(
                org.robolectric.RuntimeEnvironment.getApplication(), Const.REGION_CAPITAL);

        // along line 2 only: 신촌 → 을지로입구
        SearchResult r = searcher.getDirection(6, 9, SubwaySearcher.FIND_MIN_TIME);
        // The result lists every station row passed; here four ids, four stations, 6 minutes.
        assertEquals(Arrays.asList(6, 7, 8, 9), r.getSearchRouteIds());
        assertEquals(0, r.getTransferCount());
        assertEquals(4, r.getPassedCount());
        assertEquals(6, r.getElapsedTime());

        // the fastest way changes lines at 시청 (2 → 8) and ends on line 2's 동대문 (11)
        r = searcher.getDirection(1, 5, SubwaySearcher.FIND_MIN_TIME);
        // Six ids but five stations passed: 시청 appears once per line, as 2 and 8, and is counted
        // once.
        assertEquals(Arrays.asList(1, 2, 8, 9, 10, 11), r.getSearchRouteIds());
        assertEquals(1, r.getTransferCount());
        assertEquals(5, r.getPassedCount());
        assertEquals(14, r.getElapsedTime());
        // The transfer info holds three entries, and the middle one is row 8, where the line
        // changes.
        assertEquals(3, r.getTransferStationInfo().size());
        assertEquals(8, r.getTransferStationInfo().get(1).mStationId);

        // fewest transfers stays on line 1
        r = searcher.getDirection(1, 5, SubwaySearcher.FIND_MIN_CHANGE);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), r.getSearchRouteIds());
        assertEquals(0, r.getTransferCount());
        assertEquals(16, r.getElapsedTime());

        // starting on the other line's row of a transfer station skips the transfer
        r = searcher.getDirection(2, 9, SubwaySearcher.FIND_MIN_TIME);
        // Row 8 is the line-2 row of the same station as row 2, so the route starts there with no
        // transfer and takes 2 minutes.
        assertEquals(Arrays.asList(8, 9), r.getSearchRouteIds());
        assertEquals(0, r.getTransferCount());
        assertEquals(2, r.getElapsedTime());

        // earlier searches leave nothing behind: 동대문 → 충무로 ties, and a new searcher breaks it
        assertEquals(new SubwaySearcher(org.robolectric.RuntimeEnvironment.getApplication(),
                Const.REGION_CAPITAL).getDirection(5, 16, SubwaySearcher.FIND_MIN_TIME)
                .getSearchRouteIds(), searcher.getDirection(5, 16, SubwaySearcher.FIND_MIN_TIME)
                .getSearchRouteIds());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void sketchShowsEachStopWithItsSegmentMinutesAndFitsTheScreen() throws Exception {
        // LEGACY graphics mode records drawText calls on the shadow canvas, which the sketch check
        // reads back.
        SearchRouteActivity route = routeFromMap().get();
        SearchResultDisplayActivity time = showTab(route, 0);
        ShortCutView sketch = time.findViewById(R.id.shortcut_view);
        int[] at = new int[2];
        sketch.getLocationInWindow(at);
        // Both edges of the sketch must lie inside the decor view's width.
        assertTrue(at[0] >= 0
                && at[0] + sketch.getWidth() <= route.getWindow().getDecorView().getWidth());
        // A 430 by 300 bitmap backs the canvas; only the recorded text is checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(430, 300, Bitmap.Config.ARGB_8888));
        sketch.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        StringBuilder texts = new StringBuilder();
        // Joins every drawn text in order, each followed by a space, giving station names
        // alternating with segment minutes.
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.append(drawn.getDrawnTextEvent(i).text).append(' ');
        }
        // 서울역 → 시청: 3 minutes before the 5-minute transfer; 시청 → 동대문: 6 minutes
        assertEquals("서울역 3 시청 6 동대문 ", texts.toString());

        // a sketch without a route draws nothing
        int before = drawn.getTextHistoryCount();
        // A ShortCutView built only from a context has no route, so drawing it must record no
        // text.
        new ShortCutView(time).draw(canvas);
        assertEquals(before, drawn.getTextHistoryCount());
    }
}
