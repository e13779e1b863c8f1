/*
 * Drives DashboardActivity against the stub back end, with fake installed packages, through the
 * shared helpers. The tests cover tiles loading and acting on click and Enter, title and action
 * data that is too short or malformed, the app bar at the bottom being used by touch and D-pad,
 * the clock thread stopping, the apps dialog, and the manifest entry. Several tests swap stub
 * files with withStubFile, which restores them afterwards, so the tests do not leak into one
 * another.
 */
package org.dorlalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.dorlalor.tv.fragment.AppsDialogFragment;
import org.dorlalor.tv.fragment.BuildsFragment;
import org.dorlalor.tv.fragment.GamesFragment;
import org.dorlalor.tv.fragment.PremiumIptvFragment;
import org.dorlalor.tv.utils.Constant;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DashboardTest extends AppTest {

    @Test
    public void tilesLoadAndRunTheirActions() throws Exception {
        DashboardActivity dashboard = startDashboard();
        // The tiles in the order the back end's title and action lines fill them; tiles[5] is the
        // last to load.
        ImageView[] tiles = {dashboard.mImage1, dashboard.mImage11, dashboard.mImage12,
                dashboard.mImage21, dashboard.mImage22, dashboard.mImage23};
        // Waits for the background, the last tile and the first clock tick, which all load on
        // threads of their own.
        waitFor(() -> dashboard.mBgImage.getDrawable() != null && tiles[5].getDrawable() != null
                && dashboard.mTxtTime.length() > 0);
        assertNotNull(dashboard.mBgImage.getDrawable());
        for (ImageView tile : tiles) {
            assertNotNull(tile.getDrawable());
        }
        // The clock shows two-digit hours and minutes.
        assertTrue(dashboard.mTxtTime.getText().toString().matches("\\d\\d:\\d\\d"));
        assertTrue(dashboard.mTxtDate.getText().toString().matches("\\w+day, \\w+ \\d+"));
        assertEquals("Media Center", dashboard.mTxtTitle1.getText().toString());
        assertEquals("Games", dashboard.mTxtTitle23.getText().toString());

        // Without the media player installed, its tile downloads the APK and opens the installer.
        tiles[0].performClick();
        idle();
        assertInstaller(nextStartedActivity(), download("Media Center.apk"));
        install(Constant.MEDIA_PLAYER_PACKAGE);
        // Once the package is installed, the same tile launches it instead.
        tiles[0].performClick();
        idle();
        assertEquals(new ComponentName(Constant.MEDIA_PLAYER_PACKAGE, Constant.MEDIA_PLAYER_PACKAGE + ".Main"),
                nextStartedActivity().getComponent());

        assertTrue(dialogAfter(dashboard, tiles[1]) instanceof PremiumIptvFragment);
        assertTrue(dialogAfter(dashboard, tiles[2]) instanceof AppsDialogFragment);
        assertTrue(dialogAfter(dashboard, tiles[3]) instanceof BuildsFragment);
        // This tile opens the system settings screen rather than a dialog.
        tiles[4].performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, nextStartedActivity().getAction());
        assertTrue(dialogAfter(dashboard, tiles[5]) instanceof GamesFragment);

        // Enter on the focused tile has to give the same result as a click.
        tiles[4].requestFocus();
        dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(Settings.ACTION_SETTINGS, nextStartedActivity().getAction());
    }

    @Test
    public void tilesNeedSixTitlesAndOneDigitActions() throws Exception {
        // Only two titles are given, and the action lines are one digit, a blank line and two
        // digits, with no fourth line.
        withStubFile("www.media-host.example/tv/title.txt", "One\nTwo\n", () -> {
            withStubFile("www.media-host.example/tv/action.txt", "5\n\n55\n", () -> {
                DashboardActivity dashboard = startDashboard();
                // With fewer than six titles, the first title stays blank.
                assertEquals("", dashboard.mTxtTitle1.getText().toString());
                dashboard.mImage1.performClick();
                idle();
                // The action "5" on the first line opens settings, just as it does for the
                // settings tile in the normal data.
                assertEquals(Settings.ACTION_SETTINGS, nextStartedActivity().getAction());
                for (ImageView tile : new ImageView[] {dashboard.mImage11, dashboard.mImage12, dashboard.mImage21}) {
                    tile.performClick();
                    idle();
                    // A blank, two-digit or missing action starts no activity and opens no dialog.
                    assertNull(nextStartedActivity());
                    assertNull(dashboard.getSupportFragmentManager().findFragmentByTag("dialog"));
                }
                return null;
            });
            return null;
        });
    }

    private static int background(View item) {
        // The highlight colour of a bar item, read from its container's background.
        return ((ColorDrawable) ((LinearLayout) item.findViewById(R.id.container_linearlayout)).getBackground()).getColor();
    }

    @Test
    public void appBarLaunchesOrInstallsByTapAndKeys() throws Exception {
        install("com.spotify.tv.android");
        // One app has only a TV launcher entry, so it can only be launched through the fallback in
        // launchIntent.
        install("com.plexapp.android", Intent.CATEGORY_LEANBACK_LAUNCHER);
        DashboardActivity dashboard = startDashboard();
        // The bar fills in once the package list and its images have loaded, so the test waits for
        // its three entries.
        waitFor(() -> dashboard.mListview.getChildCount() == 3);
        assertEquals(3, dashboard.mListview.getChildCount());
        waitFor(() -> ((ImageView) dashboard.mListview.getChildAt(2).findViewById(R.id.imageView)).getDrawable() != null);
        assertNotNull(((ImageView) dashboard.mListview.getChildAt(2).findViewById(R.id.imageView)).getDrawable());

        View first = dashboard.mListview.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        float x = first.getLeft() + first.getWidth() / 2f;
        // A down and an up at the first item's centre make a single tap, which HorizontalListView
        // passes on as an item click.
        dashboard.mListview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        dashboard.mListview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        idle();
        // The first entry is not installed, so tapping it downloads and opens the installer.
        assertInstaller(nextStartedActivity(), download("app.apk"));

        dashboard.mImage21.requestFocus();
        // DPAD_DOWN from a bottom-row tile moves the highlight to the first bar item and makes the
        // tile unfocusable, so the keys that follow go to the bar.
        dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        idle();
        assertEquals(Color.WHITE, background(dashboard.mListview.getChildAt(0)));
        assertFalse(dashboard.mImage21.isFocusable());
        dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        assertEquals(Color.TRANSPARENT, background(dashboard.mListview.getChildAt(0)));
        assertEquals(Color.WHITE, background(dashboard.mListview.getChildAt(1)));
        // Enter launches the highlighted entry, with no idle needed, so the launch happens during
        // the key handling itself.
        dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("com.spotify.tv.android", nextStartedActivity().getComponent().getPackageName());
        dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("com.plexapp.android", nextStartedActivity().getComponent().getPackageName());

        // DPAD_UP clears the highlight and gives focus back to the tiles.
        dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        idle();
        assertEquals(Color.TRANSPARENT, background(dashboard.mListview.getChildAt(1)));
        assertTrue(dashboard.mImage21.isFocusable());

        // With an empty package list there is no bar to enter, so DPAD_DOWN and Enter leave the
        // tile focusable.
        withStubFile("www.media-host.example/tv/apps/package.txt", "", () -> {
            DashboardActivity empty = startDashboard();
            empty.mImage21.requestFocus();
            empty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            empty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            assertTrue(empty.mImage21.isFocusable());
            return null;
        });
    }

    @Test
    public void clockStopsWhenTheDashboardCloses() throws Exception {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        // The thread that updates the clock, exposed by the activity.
        Thread clock = controller.get().clockThread;
        assertTrue(clock.isAlive());
        controller.destroy();
        // Allows up to five seconds for the thread to end after the activity is destroyed.
        clock.join(5000);
        assertFalse(clock.isAlive());
    }

    @Test
    public void appsDialogOpensTheChosenApp() throws Exception {
        // The pre-screen loads the back end's app list into Constant.mAppListArray, which the apps
        // dialog reads.
        Robolectric.setupActivity(PreScreenActivity.class);
        idle();
        DashboardActivity dashboard = startDashboard();
        AppsDialogFragment apps = (AppsDialogFragment) dialogAfter(dashboard, dashboard.mImage12);
        GridView grid = apps.getDialog().findViewById(R.id.gridView);
        // The stub app list has six lines, one per cell.
        assertEquals(6, grid.getAdapter().getCount());
        // Clicking position 4 fires the grid's listener, which has to open that same entry's
        // ACTIONurl.
        grid.performItemClick(null, 4, 4);
        Intent opened = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Constant.mAppListArray.get(4).ACTIONurl, opened.getDataString());
    }

    @Test
    public void fakeLauncherIsDeclared() throws Exception {
        // The activity must be declared in the manifest, or the package manager lookup throws.
        assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, FakeLauncherActivity.class), 0));
    }
}
