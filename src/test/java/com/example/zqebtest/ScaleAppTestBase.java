/*
 * Gives each test a scale process and a MainActivity built against it, and tears both down
 * afterwards. start creates the scale and calls restart; restart destroys any earlier screen
 * before building the next, so main always refers to the latest one. openFromMenu leaves main
 * paused behind the screen it opens, so callers resume controller when they are done with it.
 */
package com.example.zqebtest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the main screen against a stand-in scale, and the screens its menu opens. */
abstract class ScaleAppTestBase {
    ScaleStandIn scale;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // A read thread that outlives its test would post into the next one.
        assertTrue(ScaleStandIn.await(ScaleAppTestBase::readThreadsEnded));
        if (scale != null) scale.close();
    }

    static boolean readThreadsEnded() {
        // True once no thread's stack holds a frame from a nested class of any class ending in
        // Activity in this package.
        return Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().matches("com\\.example\\.zqebtest\\.\\w+Activity\\$.*")));
    }

    void start(String type, String... scaleArgs) throws Exception {
        scale = new ScaleStandIn(scaleArgs).useFor(type);
        restart();
    }

    void restart() {
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Opens a screen from the main menu; the main screen is paused behind it, as on a device. */
    <T extends Activity> ActivityController<T> openFromMenu(int itemId, Class<T> screen) {
        // The PopupMenu only supplies an empty Menu for the screen to fill; prepare runs as well,
        // so items it enables or disables there are in their final state.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(itemId).isEnabled());
        main.onOptionsItemSelected(menu.findItem(itemId));
        // The item's handler starts the screen; the recorded intent builds it, and main is paused
        // first as it would be behind a new screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller.pause();
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(main, id);
    }

    static void click(Activity activity, int id) {
        // Failing on a disabled view stops a test from clicking a button the screen meant to
        // block.
        assertTrue(activity.findViewById(id).isEnabled());
        activity.findViewById(id).performClick();
    }

    void click(int id) {
        click(main, id);
    }
}
