/*
 * Checks StationList and StationInfo in Korean, and once in English. It covers the name filter
 * typed into the entry, the per-station dialog and what it starts, and the timetable, exit and
 * transfer rows StationInfo builds. StationInfo is opened from an int array extra {0, row id,
 * item}, where the item chooses the screen: 0 timetable, 1 exits, 2 transfers. rows flattens the
 * built children into strings, so whole screens compare as lists.
 */
package com.motorola.subway;

import static com.motorola.subway.Screens.dialog;
import static com.motorola.subway.Screens.idle;
import static com.motorola.subway.Screens.items;
import static com.motorola.subway.Screens.listFromMap;
import static com.motorola.subway.Screens.pick;
import static com.motorola.subway.Screens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The station list from the map's "station info" item, the station info screens it opens, and
 * the list as the home screen's search opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+ko")
public class StationListTest {

    /**
     * The adapter is read right after setText with no looper idle, so the filter must already have
     * been applied.
     */
    private static List<CharSequence> shown(StationList list, String typed) {
        ((EditText) list.findViewById(R.id.entry)).setText(typed);
        return Arrays.asList(items((ListView) list.findViewById(R.id.list)));
    }

    private static int position(ListView list, String name) {
        return Arrays.asList(items(list)).indexOf(name);
    }

    /** Headings in [brackets], rows as text=text. */
    private static List<String> rows(StationInfo info) {
        LinearLayout root = info.findViewById(R.id.station_info);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            // A child with the title_text id is a heading. Any other child is read as a row
            // holding content_text1 and content_text2, and throws if it lacks them.
            if (v.getId() == R.id.title_text) {
                rows.add("[" + ((TextView) v).getText() + "]");
            } else {
                rows.add(((TextView) v.findViewById(R.id.content_text1)).getText() + "="
                        + ((TextView) v.findViewById(R.id.content_text2)).getText());
            }
        }
        return rows;
    }

    private static StationInfo info(int id, int item) {
        Intent intent = new Intent().putExtra(StationInfo.DISPLAY_INFO, new int[] { 0, id, item });
        return Robolectric.buildActivity(StationInfo.class, intent).setup().get();
    }

    @Test
    public void listsStationsByNameAndFiltersAsYouType() throws Exception {
        StationList list = listFromMap(2);
        assertEquals("역 목록", list.getTitle().toString());
        List<CharSequence> all = shown(list, "");
        assertEquals(16, all.size());
        assertEquals("경복궁", all.get(0));
        assertEquals("충무로", all.get(15));

        // Matching works below the syllable: "시" also finds 신촌, since 신 begins with 시, while "신"
        // leaves out the 시청 rows. A lone initial consonant "ㅅ" matches every name whose first
        // syllable starts with it, and "ㅅ청" combines both kinds.
        assertEquals(Arrays.asList("시청(1호선)", "시청(2호선)", "신촌"), shown(list, "시"));
        assertEquals(Arrays.asList("신촌"), shown(list, "신"));
        assertEquals(Arrays.asList("서울역", "시청(1호선)", "시청(2호선)", "신촌"), shown(list, "ㅅ"));
        assertEquals(Arrays.asList("시청(1호선)", "시청(2호선)"), shown(list, "ㅅ청"));
        assertEquals(all, shown(list, ""));
    }

    @Test
    @Config(qualifiers = "+en")
    public void englishNamesCollapseMatchEitherCaseAndAskForTheLine() throws Exception {
        StationList list = listFromMap(2);
        List<CharSequence> all = shown(list, "");
        // In English, rows of one station on several lines share one name, so the 16 rows collapse
        // to 12, and matching ignores case.
        assertEquals(12, all.size());
        assertEquals(Arrays.asList("Chungmuro", "City Hall"), shown(list, "c"));
        assertEquals(Arrays.asList("Chungmuro", "City Hall"), shown(list, "C"));

        ListView view = list.findViewById(R.id.list);
        tap(view, position(view, "City Hall"));
        assertArrayEquals(new CharSequence[] { "1호선", "2호선" }, items(dialog()));
        pick(dialog(), 1);
        assertEquals("City Hall(2호선)", shadowOf(dialog()).getTitle().toString());
        pick(dialog(), 0);
        assertArrayEquals(new int[] { 0, 8, 0 }, shadowOf(list).getNextStartedActivity()
                .getIntArrayExtra(StationInfo.DISPLAY_INFO));
    }

    @Test
    public void aStationOpensItsMenu() throws Exception {
        StationList list = listFromMap(2);
        ListView view = list.findViewById(R.id.list);
        // Typing "종" leaves the matching row at position 0. The tap clears the filter, so later
        // position lookups use the full list.
        shown(list, "종");
        tap(view, 0);
        // the tap clears the filter
        assertEquals(16, view.getCount());
        assertEquals(4, items(dialog()).length);
        pick(dialog(), 1);
        // Item 1 of the station's dialog starts StationInfo for row 3 with item 1, the exits
        // screen.
        assertArrayEquals(new int[] { 0, 3, 1 }, shadowOf(list).getNextStartedActivity()
                .getIntArrayExtra(StationInfo.DISPLAY_INFO));

        tap(view, position(view, "시청(1호선)"));
        pick(dialog(), 4);
        // Item 4 on 시청(1호선) opens NATE_URL followed by the search name 서울시청역, not the list label.
        assertEquals(Uri.parse(Const.NATE_URL + "서울시청역"),
                shadowOf(list).getNextStartedActivity().getData());

        tap(view, position(view, "서울역"));
        // Item 2 on 서울역 sets it as the start and turns the list into the end picker, as the new
        // title shows.
        pick(dialog(), 2);
        assertEquals("도착역 선택", list.getTitle().toString());
    }

    @Test
    public void timetableFollowsTheSpinner() {
        // The timetable for row 1 starts on the spinner's first choice.
        StationInfo timetable = info(1, 0);
        assertEquals("서울역",
                ((TextView) timetable.findViewById(R.id.left_text)).getText().toString());
        Spinner days = timetable.findViewById(R.id.right_spinner);
        assertEquals(3, days.getCount());
        assertEquals(Arrays.asList("[첫차]", "동대문 방면=05:30", "서울역 방면=05:32",
                "[막차]", "동대문 방면=23:50", "서울역 방면=00:10"), rows(timetable));

        // the rows are replaced, and a time without ':' gives no row
        days.setSelection(2);
        // The spinner's selection listener runs from the main looper, so it is idled before the
        // rows are read.
        idle();
        assertEquals(Arrays.asList("[첫차]", "동대문 방면=05:40",
                "[막차]", "동대문 방면=23:30", "서울역 방면=23:40"), rows(timetable));

        // a station whose first trains are not listed shows the heading alone
        ContentValues none = new ContentValues();
        // Row 3's schedule_1 is cleared through the provider, and the new StationInfo built
        // afterwards reads it from there.
        none.put("schedule_1", "");
        timetable.getContentResolver().update(
                ContentUris.withAppendedId(Const.REGION_URI[0], 3), none, null, null);
        assertEquals(Arrays.asList("[첫차]", "[막차]", "동대문 방면=23:56", "서울역 방면=00:04"),
                rows(info(3, 0)));
    }

    @Test
    public void exitAndTransferInfo() {
        StationInfo exits = info(2, 1);
        // This screen's title is set on the window's title_text.
        assertEquals("시청(1호선)",
                ((TextView) exits.getWindow().findViewById(R.id.title_text)).getText().toString());
        // Exit rows have no second text, so each reads "name=" with an empty right side.
        assertEquals(Arrays.asList("[3번 출구]", "서울광장=", "덕수궁=", "[5번 출구]", "서울시청="),
                rows(exits));

        assertEquals(Arrays.asList("[1호선 → 2호선]", "중앙 계단 이용=", "환승 약 5분=",
                "[2호선 → 1호선]", "중앙 계단 이용="), rows(info(2, 2)));
    }

    @Test
    public void homeSearchOpensWithoutTitleAndFiltered() {
        Intent intent = new Intent().putExtra(StationList.DISPLAY_SEARCH_LIST, "종로");
        StationList list = Robolectric.buildActivity(StationList.class, intent).setup().get();
        assertTrue(list.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals("종로", ((EditText) list.findViewById(R.id.entry)).getText().toString());
        assertArrayEquals(new CharSequence[] { "종로3가(1호선)", "종로3가(3호선)" },
                items((ListView) list.findViewById(R.id.list)));
    }
}
