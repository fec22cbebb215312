package com.motorola.subway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Steps the tests share: picking a row of the dialog on screen, and opening the activity an
 * activity started, the way Android would.
 */
final class Screens {

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static CharSequence[] items(AlertDialog dialog) {
        return items(dialog.getListView());
    }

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
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the given one started last, created and resumed. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
