/*
 * Base for the Robolectric tests: it sets up each test as a fresh device and offers helpers for
 * installing fake packages and running the main looper. Other helpers fill payment forms, read
 * dialogs, and talk to the stub back end and its files and log directly. Each test first gets
 * AsyncTask bodies run on the calling thread and a new Build.SERIAL. Results that the tasks post
 * back still need idle() or waitFor() before assertions can see them.
 */
package org.dorlalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.dorlalor.tv.utils.Constant;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: AsyncTasks run in line, each test is a device of its own (a new serial
 * gives a new MacAddress at the stand-in), installed apps are device state, and a test may call
 * the stand-in itself.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The application under test, shared by every helper that reads preferences, packages or
     * started activities.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newDevice() {
        // AsyncTask bodies run at once on the thread that calls execute; their onPostExecute is
        // still posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // SERIAL is a static final field, so it is set by reflection; a random value gives each
        // test its own device id.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", UUID.randomUUID().toString());
    }

    /** What PreScreenActivity stores for the other screens. */
    protected String storeMacAddress() {
        String macAddress = PreScreenActivity.getUniquePsuedoID();
        // The same MacAddress is written to each preferences file that the screens read it from.
        for (String prefs : new String[] {"MyPrefsFile11", "MyPrefsFile13", "MyPrefsFile16", "MyPrefsFile18"}) {
            // commit writes synchronously, so any screen started afterwards already sees the
            // value.
            app.getSharedPreferences(prefs, 0).edit().putString("MacAddress", macAddress).commit();
        }
        return macAddress;
    }

    /** Installs a package with a launcher activity. */
    protected void install(String packageName) {
        install(packageName, Intent.CATEGORY_LAUNCHER);
    }

    /** Installs a package whose main activity has the given launcher category. */
    protected void install(String packageName, String launcherCategory) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package manager needs applicationInfo with a matching package name to report the
        // package as installed.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(info);
        // Its main activity is always packageName + ".Main", which DashboardTest compares the
        // launched component against.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // The MAIN filter with this category is what getLaunchIntentForPackage, or its TV launcher
        // variant, looks for.
        filter.addCategory(launcherCategory);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    protected void idle() {
        // Runs every task already posted to the main looper, including AsyncTask results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on threads of its own. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 200 times with 50 ms sleeps, about 10 seconds in all, and does not fail on
        // timeout; callers assert the condition themselves afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        // A last idle so that work posted right as the condition became true also runs.
        idle();
    }

    protected Intent nextStartedActivity() {
        // Returns the oldest started intent not yet read, or null when there is none, so each call
        // reads a new launch.
        return shadowOf(app).getNextStartedActivity();
    }

    protected DashboardActivity startDashboard() {
        // Creates, starts and resumes the activity; the following idle runs the work it posted.
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        idle();
        return dashboard;
    }

    /** Clicks the tile and returns the dialog it opened, or null. */
    protected Object dialogAfter(DashboardActivity dashboard, View tile) {
        tile.performClick();
        idle();
        // Dialogs opened from tiles use the tag "dialog", so this finds the one just opened.
        return dashboard.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** An installer opened for the downloaded APK. */
    protected static void assertInstaller(Intent intent, File apk) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The MIME type of an APK, which makes the intent open the installer.
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(apk.getPath(), intent.getData().getPath());
        // The file must also be non-empty, which proves the download finished.
        assertTrue(apk.length() > 0);
    }

    /** A file in the Download folder. */
    protected static File download(String name) {
        // Resolves the name under the public Download directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /** The message of the error dialog shown, with the validationErrors title, which is then closed; or null. */
    protected String errorShown(FragmentActivity activity) {
        // The tag "error" is the one PaymentActivity.handleError shows its dialog under.
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error");
        if (error == null) {
            return null;
        }
        AlertDialog dialog = (AlertDialog) error.getDialog();
        assertEquals(activity.getString(R.string.validationErrors), shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        // Pressing OK closes the dialog, so the next check starts with none showing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    /** Fills a payment form (the activity's or the dialog's) and presses its save button. */
    protected static void fillCard(View form, String number, String month, String cvc, String email) {
        ((EditText) form.findViewById(R.id.number)).setText(number);
        ((EditText) form.findViewById(R.id.expMonth)).setText(month);
        ((EditText) form.findViewById(R.id.expYear)).setText("2030");
        ((EditText) form.findViewById(R.id.cvc)).setText(cvc);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        // The expiry year is always the same; only the other fields vary between callers.
        form.findViewById(R.id.save).performClick();
    }

    /**
     * Pays with a valid card through the form's save button, waits until the progress closes, checks
     * that the card's token was made and returns the charge that the stand-in logged after it.
     */
    protected String payWithCard(View form, String email) throws Exception {
        fillCard(form, "5555555555554444", "11", "321", email);
        // The progress dialog is the latest one shown because validation passed and saveCreditCard
        // has just shown it.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The dialog closes only after the token and charge round trip ends, so the log lines
        // below are written by then.
        waitFor(() -> !progress.isShowing());
        // The token line sits second from the end because the charge is logged after it.
        assertEquals("Token for card ending 4444, expiring 11/2030", logLine(2));
        return logLine(1);
    }

    /** Each bad field of the form gives its message, checked in the order number, expiry, e-mail, CVC. */
    protected void assertCardChecks(FragmentActivity host, View form) {
        // Each row fixes the field that failed in the row before, so the messages show the order
        // of the checks. For example, the third row has a valid number and month but "payer" as
        // its e-mail, which is reported ahead of the bad CVC "1".
        String[][] cases = {
                {"1234", "13", "1", "payer", "The card number that you entered is invalid"},
                {"4242424242424242", "13", "1", "payer", "The expiration date that you entered is invalid"},
                {"4242424242424242", "12", "1", "payer", "The Email address that you entered is invalid"},
                {"4242424242424242", "12", "1", "payer@mail.test", "The CVC code that you entered is invalid"}};
        for (String[] bad : cases) {
            fillCard(form, bad[0], bad[1], bad[2], bad[3]);
            idle();
            // errorShown also checks the dialog's title and closes the dialog before the next row.
            assertEquals(bad[4], errorShown(host));
        }
    }

    /** A test's own call to the stand-in: posts the fields and returns the reply. */
    protected static String post(String url, String... namesAndValues) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            // The first pair has no leading "&"; values are URL-encoded while names are sent as
            // they are.
            body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output makes the connection send a POST with this body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // The whole reply is read as UTF-8 text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers this device at the stand-in with its trial ending at endTrial. */
    protected String register(String email, String endTrial) throws IOException {
        // Stores this device's MacAddress in preferences as well, so the app's screens and the
        // stub back end agree on the device; the account starts unpaid.
        return post(Constant.DEVICEID_FOLDER_URL + "deviceId.php", "DeviceID", "test", "MacAddress", storeMacAddress(),
                "RegDate", "2026-12-01 00:00:00", "EndTrial", endTrial, "Email", email, "Paid", "0");
    }

    /** Runs the body with the billing stand-in set to accept, by the test's own call. */
    protected static void withBillingAccepting(Callable<Void> body) throws Exception {
        // The finally block switches accepting off again even when the body fails, so later tests
        // start with billing refusing.
        post("http://www.media-host.example/stub/billing", "accept", "1");
        try {
            body.call();
        } finally {
            post("http://www.media-host.example/stub/billing", "accept", "0");
        }
    }

    /** Runs the body with a file of the stand-in's data replaced (null: missing), then puts it back. */
    protected static void withStubFile(String path, String content, Callable<Void> body) throws Exception {
        // The path is relative to the working directory's stubs folder.
        Path file = Paths.get("stubs", path);
        // The original content is read first, so the file has to exist; a missing file throws
        // before the body runs.
        byte[] saved = Files.readAllBytes(file);
        try {
            if (content == null) {
                // Null deletes the file, so the body can test a missing reply.
                Files.delete(file);
            } else {
                Files.write(file, content.getBytes(StandardCharsets.UTF_8));
            }
            body.call();
        } finally {
            // The saved bytes are written back even when the body throws, which also recreates a
            // deleted file.
            Files.write(file, saved);
        }
    }

    /** A line of the stand-in's log (its mails, card tokens and charges), counted from the end: 1 is the last. */
    protected static String logLine(int fromEnd) throws IOException {
        // The log's location comes from the stubs.log system property.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("stubs.log")));
        // fromEnd 1 gives the last line and 2 the one before it.
        return lines.get(lines.size() - fromEnd);
    }
}
