/*
 * Resolves the app's single launcher activity through the package manager and starts it with the
 * launch intent. It checks that the activity opened the capital map with its title, a map drawable
 * and a five-item options menu. It then draws the whole decor view into an ARGB bitmap and writes
 * it as a PNG, so every run leaves an image of the first screen.
 */
package com.motorola.subway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app the way the launcher does and writes what the screen shows to
 * target/screen.png (the README's start command runs this class alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherOpensCapitalMapWithTitleAndMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Exactly one activity in this package must answer MAIN with the LAUNCHER category; its
        // class is then loaded by that name.
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        launch.setClassName(context, found.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);

        // setup creates, starts and resumes the activity, so the layout is measured and the decor
        // view has a size to draw.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        SubwayMap map = (SubwayMap) activity;
        // The cast fails the test if the launcher activity is not SubwayMap.
        assertEquals(Const.REGION_CAPITAL, map.mRegion);
        assertEquals("지하철 노선도",
                ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        assertNotNull(map.mSubwayView.getDrawable());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(5, menu.size());
        assertEquals("내 경로", menu.getItem(0).getTitle().toString());
        assertEquals("유실물 센터", menu.getItem(4).getTitle().toString());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory must
        // already exist for the stream to open.
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
