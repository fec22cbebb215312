/*
 * Checks the lost-property centre screens. The map's options menu opens a StationList of centres
 * for a region. A centre row opens LostPropertyCenter, with one call button per phone number, and
 * the list's last row searches the web. The helpers chain these steps through Screens.follow to
 * pick up each started activity. The final test builds LostPropertyCenter directly and renders its
 * SubwayView with native graphics to find the centre's marker in real pixels.
 */
package com.motorola.subway;

import static com.motorola.subway.Screens.follow;
import static com.motorola.subway.Screens.items;
import static com.motorola.subway.Screens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko")
public class LostPropertyTest {

    /**
     * Menu item 5 of the map opens the station list as the lost-property list for the region
     * passed in DISPLAY_MAP.
     */
    private static StationList centres(int region) throws Exception {
        Intent intent = new Intent().putExtra(SubwayMap.DISPLAY_MAP, region);
        SubwayMap map = Robolectric.buildActivity(SubwayMap.class, intent).setup().get();
        map.onOptionsItemSelected(new RoboMenuItem(5));
        return follow(map);
    }

    /**
     * Always uses the capital list, whose rows are the centres in the order asserted in the first
     * test.
     */
    private static LostPropertyCenter centre(int row) throws Exception {
        StationList list = centres(Const.REGION_CAPITAL);
        tap((ListView) list.findViewById(R.id.list), row);
        return follow(list);
    }

    private static Uri call(LostPropertyCenter centre, int button) {
        centre.findViewById(button).performClick();
        Intent call = shadowOf(centre).getNextStartedActivity();
        // Each button must dial directly with ACTION_CALL; the intent's data is the tel URI that
        // is returned.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData();
    }

    @Test
    public void centreFromTheListCallsEitherNumber() throws Exception {
        StationList list = centres(Const.REGION_CAPITAL);
        assertEquals("유실물 센터", list.getTitle().toString());
        // The list has no text entry in this mode.
        assertEquals(View.GONE, list.findViewById(R.id.entry).getVisibility());
        assertArrayEquals(new CharSequence[] { "시청역 유실물센터", "충무로역 유실물센터", "웹에서 찾기" },
                items((ListView) list.findViewById(R.id.list)));

        tap((ListView) list.findViewById(R.id.list), 0);
        LostPropertyCenter centre = follow(list);
        assertEquals("시청역 유실물센터", centre.getTitle().toString());
        assertEquals("1호선 시청역 유실물센터에 전화 연결",
                ((TextView) centre.findViewById(R.id.station_name)).getText().toString());
        assertEquals("02-123-4567", ((Button) centre.findViewById(R.id.button1)).getText().toString());
        assertEquals("02-765-4321", ((Button) centre.findViewById(R.id.button2)).getText().toString());
        // Dashes are dropped from the shown number, so 02-123-4567 dials tel:021234567.
        assertEquals(Uri.parse("tel:021234567"), call(centre, R.id.button1));
        assertEquals(Uri.parse("tel:027654321"), call(centre, R.id.button2));
    }

    @Test
    public void oneNumberLeavesOneButton() throws Exception {
        LostPropertyCenter centre = centre(1);
        // With a single number the second button is absent from the layout, so the lookup returns
        // null.
        assertNull(centre.findViewById(R.id.button2));
        assertEquals(Uri.parse("tel:022345678"), call(centre, R.id.button1));
    }

    @Test
    public void webEntrySearchesTheRegionsCentre() throws Exception {
        StationList list = centres(Const.REGION_BUSAN);
        ListView view = list.findViewById(R.id.list);
        assertArrayEquals(new CharSequence[] { "서면역 유실물센터", "웹에서 찾기" }, items(view));
        tap(view, 1);
        Intent web = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The web query depends on the region: for Busan it is 부산지하철유실물센터, appended to
        // Const.NATE_URL.
        assertEquals(Uri.parse(Const.NATE_URL + "부산지하철유실물센터"), web.getData());
    }

    @Test
    public void searchKeyOpensTheRouteSearch() throws Exception {
        StationList list = centres(Const.REGION_DAEGU);
        list.onSearchRequested();
        // The search key starts a station list for the same region in mode 1.
        assertArrayEquals(new int[] { Const.REGION_DAEGU, 1 }, shadowOf(list)
                .getNextStartedActivity().getIntArrayExtra(StationList.DISPLAY_LIST));
    }

    /** The marker's tip sits on the centre's pos_3x (350,450): red above it, the map below. */
    private static void assertMarkerOnCentre(SubwayView view) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        float[] start = view.getMapStartXY();
        // At ZOOM_MAX the centre's 350,450 offsets are added to the map origin without scaling.
        assertEquals(SubwayView.ZOOM_MAX, view.getZoom(), 0.001);
        int x = (int) (start[0] + 350);
        int y = (int) (start[1] + 450);
        int above = screen.getPixel(x, y - 8);
        // The red check 8 pixels above the point and the green check 3 pixels below it place the
        // marker's tip on the centre.
        assertTrue(Color.red(above) > 200 && Color.green(above) < 60);
        int below = screen.getPixel(x, y + 3);
        assertTrue(Color.green(below) > 200);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapIsCentredOnTheCentreWithTheMarker() throws Exception {
        // The activity is built directly from a DISPLAY_LOST extra, without the list, so it must
        // centre the map on that centre by itself.
        Intent intent = new Intent().putExtra(LostPropertyCenter.DISPLAY_LOST, new int[] { 0, 1 });
        ActivityController<LostPropertyCenter> controller =
                Robolectric.buildActivity(LostPropertyCenter.class, intent).setup();
        SubwayView view = controller.get().findViewById(R.id.view);

        // the centre's point is the middle of the screen
        int[] window = new int[2];
        view.getLocationInWindow(window);
        float[] start = view.getMapStartXY();
        // The centre's point lands within one pixel of (160, 235) in the window.
        assertEquals(160, window[0] + start[0] + 350, 1);
        assertEquals(235, window[1] + start[1] + 450, 1);
        assertMarkerOnCentre(view);

        // pause lets the bitmaps go; resume decodes and places them again
        controller.pause();
        // Pausing recycles the map bitmap, so a paused screen holds no decoded image.
        assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().isRecycled());
        controller.resume();
        // Resuming decodes a new bitmap, and the marker is checked again at the same place.
        assertFalse(((BitmapDrawable) view.getDrawable()).getBitmap().isRecycled());
        assertMarkerOnCentre(view);

        // the same view then given a plain map draws it, with no marker left to draw
        controller.pause();
        view.setImageBitmap(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888),
                SubwayView.MAX_X, SubwayView.MAX_Y, SubwayView.ZOOM_MAX);
        // The check is that this draw completes without error, with the plain map that replaced
        // the centre's.
        view.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
    }
}
