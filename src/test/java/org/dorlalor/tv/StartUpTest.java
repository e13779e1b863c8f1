/*
 * Robolectric tests that launch PreScreenActivity and check where its startup checks lead: the
 * media center install offer, the version check, the device registration lookup and the network
 * check. Each test prepares state, drains queued work with idle, then reads the next started
 * intent or the latest dialog. Shared state includes app preferences, Constant.mAppListArray and
 * the static url_deviceid field.
 */
package org.dorlalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.dorlalor.tv.utils.Constant;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class StartUpTest extends AppTest {

    /**
     * An expiry in the far future, so the registered trial is still running.
     */
    private static final String TRIAL_RUNS = "2099-01-01 00:00:00";
    /**
     * An expiry already in the past, so the trial has ended.
     */
    private static final String TRIAL_OVER = "2020-01-01 00:00:00";

    /**
     * Builds a fresh activity and runs its pending work before reading the next started intent. It
     * returns that intent's short class name, which keeps a leading dot, or null when nothing was
     * started.
     */
    private String startedAfterStart() {
        Robolectric.setupActivity(PreScreenActivity.class);
        idle();
        Intent intent = nextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void routesByRegistration() throws Exception {
        // Installing the media player first skips the download offer that
        // mediaCenterIsInstalledBeforeRouting shows, so startup goes straight to routing.
        install(Constant.MEDIA_PLAYER_PACKAGE);
        String macAddress = PreScreenActivity.getUniquePsuedoID();

        // An unregistered device goes to the email screen. The device ID is then expected under
        // MacAddress in all four preference files.
        assertEquals(".EmailScreenActivity", startedAfterStart());
        for (String prefs : new String[] {"MyPrefsFile11", "MyPrefsFile13", "MyPrefsFile16", "MyPrefsFile18"}) {
            assertEquals(macAddress, app.getSharedPreferences(prefs, 0).getString("MacAddress", null));
        }
        // The fetched app list must parse into exactly six entries. The last one, at index 5,
        // carries the zip download URL.
        assertEquals(6, Constant.mAppListArray.size());
        assertEquals("http://www.media-host.example/tv/iptv/iptv.zip", Constant.mAppListArray.get(5).ACTIONurl);

        // With a running trial the device routes to the dashboard, and the email is persisted.
        register("viewer@mail.test", TRIAL_RUNS);
        assertEquals(".DashboardActivity", startedAfterStart());
        assertEquals("viewer@mail.test", app.getSharedPreferences("MyPrefsFile31", 0).getString("Email", null));

        // The same email with an ended trial routes to payment instead.
        register("viewer@mail.test", TRIAL_OVER);
        assertEquals(".PaymentActivity", startedAfterStart());

        // Once the charge endpoint reports success, the next start routes to the thanks screen.
        withBillingAccepting(() -> {
            assertEquals("success", post(Constant.CHARGE_PHP_FILE_URL1, "stripeToken", "tok", "EmailAddress", "viewer@mail.test", "Period", "1"));
            return null;
        });
        assertEquals(".ThanksScreenActivity", startedAfterStart());
    }

    @Test
    public void reRegisteringNeverExtendsTheTrial() throws Exception {
        install(Constant.MEDIA_PLAYER_PACKAGE);
        // The ended trial is registered first. The running trial registered after it does not move
        // the user off the payment screen.
        register("viewer@mail.test", TRIAL_OVER);
        register("viewer@mail.test", TRIAL_RUNS);
        assertEquals(".PaymentActivity", startedAfterStart());
    }

    @Test
    public void failedAppListIsToasted() throws Exception {
        install(Constant.MEDIA_PLAYER_PACKAGE);
        // A null stub makes the app list request fail, and the only visible result is the toast.
        withStubFile("www.media-host.example/tv/applist.txt", null, () -> {
            Robolectric.setupActivity(PreScreenActivity.class);
            idle();
            assertTrue(ShadowToast.showedToast("IPTV information failed"));
            return null;
        });
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // Forcing the installed versionCode to 0 makes any server version count as newer. The
        // progress bar must reach 100 before the installer is launched with the downloaded updater
        // APK.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        PreScreenActivity activity = Robolectric.setupActivity(PreScreenActivity.class);
        idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(100, ((android.widget.ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertInstaller(nextStartedActivity(), download(Constant.UPDATER_APK_FILE_NAME));
    }

    @Test
    public void mediaCenterIsInstalledBeforeRouting() throws Exception {
        Robolectric.setupActivity(PreScreenActivity.class);
        idle();
        // Without the media player package, startup stops at this download offer instead of
        // routing.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        Button download = offer.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Download Media Center", download.getText().toString());
        download.performClick();
        idle();

        assertInstaller(nextStartedActivity(), download(Constant.MEDIA_PLAYER_FILE_NAME));

        // After the installer returns, a follow-up dialog appears. Its positive button relaunches
        // the installer while the package is still missing, and routes to the email screen once it
        // is installed.
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        next.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertInstaller(nextStartedActivity(), download(Constant.MEDIA_PLAYER_FILE_NAME));

        install(Constant.MEDIA_PLAYER_PACKAGE);
        next.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(EmailScreenActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadableVersionOffersRetryAndSettings() throws Exception {
        install(Constant.MEDIA_PLAYER_PACKAGE);
        // A one-element array holds the activity, because the lambda cannot assign a local
        // variable.
        PreScreenActivity[] activity = new PreScreenActivity[1];
        // A non-numeric version response must leave the activity on the status screen with retry
        // and settings shown, and start nothing.
        withStubFile("www.media-host.example/tv/version.txt", "not a number", () -> {
            activity[0] = Robolectric.setupActivity(PreScreenActivity.class);
            idle();
            return null;
        });
        assertEquals("Failed to check version", ((TextView) activity[0].findViewById(R.id.tvStatus)).getText().toString());
        Button retry = activity[0].findViewById(R.id.bRetry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("Retry Check", retry.getText().toString());
        assertEquals(View.VISIBLE, activity[0].findViewById(R.id.settingsbutton).getVisibility());
        assertNull(nextStartedActivity());

        activity[0].findViewById(R.id.settingsbutton).performClick();
        assertEquals(Settings.ACTION_SETTINGS, nextStartedActivity().getAction());
        // Retry runs after the stub is lifted, so the version check now passes and routing
        // continues.
        retry.performClick();
        idle();
        assertEquals(EmailScreenActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unansweredRegistrationCheckOffersRetry() throws Exception {
        install(Constant.MEDIA_PLAYER_PACKAGE);
        String url = ReflectionHelpers.getStaticField(PreScreenActivity.class, "url_deviceid");
        // Points the static url_deviceid at port 9 on the same host, so the registration check
        // gets no answer. The finally restores the value, because the static field outlives this
        // test.
        ReflectionHelpers.setStaticField(PreScreenActivity.class, "url_deviceid", url.replace(".example/", ".example:9/"));
        PreScreenActivity activity;
        try {
            activity = Robolectric.setupActivity(PreScreenActivity.class);
            idle();
        } finally {
            ReflectionHelpers.setStaticField(PreScreenActivity.class, "url_deviceid", url);
        }
        assertEquals("Failed to check registration", ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString());
        Button retry = activity.findViewById(R.id.bRetry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertNull(nextStartedActivity());
        retry.performClick();
        idle();
        assertEquals(EmailScreenActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noNetworkAsksToConnect() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so startup asks the user to connect.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.setupActivity(PreScreenActivity.class);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please connect to the internet to continue", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, nextStartedActivity().getAction());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Comparing by identity shows that a new dialog is built after returning from settings,
        // rather than the first one being reused.
        assertFalse(again == dialog);
        assertEquals("Next", again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
