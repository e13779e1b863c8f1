/*
 * Drives the dashboard's dialog fragments under Robolectric and checks what they leave behind:
 * files under the media player's external data folder, toasts, alert dialog messages and the
 * activities they start. Each test opens a fragment from a dashboard image, clicks grid items,
 * rows or dialog buttons, then drains the main looper so queued work and callbacks finish before
 * asserting. Chained alert dialogs are answered one at a time through clickOnLatest, so each
 * assertion reads the dialog the previous step produced. Installed packages, download files,
 * stubbed host files and values read back through post come from AppTest helpers.
 */
package org.dorlalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.dorlalor.tv.fragment.BuildsFragment;
import org.dorlalor.tv.fragment.GamesFragment;
import org.dorlalor.tv.fragment.LoginDialogFragment;
import org.dorlalor.tv.fragment.PaymentDialogFragment;
import org.dorlalor.tv.fragment.PremiumIptvFragment;
import org.dorlalor.tv.utils.Constant;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DialogsTest extends AppTest {

    /**
     * Root of the media player package's folder under Android/data on external storage; every
     * build and sign-in file assertion resolves its path below it.
     */
    private final File kodi = new File(Environment.getExternalStorageDirectory(), "Android/data/" + Constant.MEDIA_PLAYER_PACKAGE);
    /**
     * Component expected whenever a finished install launches the player: the package's .Main
     * activity.
     */
    private final ComponentName kodiMain = new ComponentName(Constant.MEDIA_PLAYER_PACKAGE, Constant.MEDIA_PLAYER_PACKAGE + ".Main");

    /**
     * Clicks the given DialogInterface.BUTTON_* button on the most recently shown alert dialog and
     * returns that clicked dialog, so callers can still read the message that led to the click.
     */
    private static AlertDialog clickOnLatest(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Without idling, work posted by the click would not run yet, and the next
        // getLatestAlertDialog call would still return this same dialog instead of the one the
        // click opens.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Seeds leftovers a build or sign-in must wipe: an addon file with content and an empty
     * userdata file. Parent folders are created first because Files.write and createNewFile fail
     * when the folder is missing. Returns the addon file so the caller can assert it is gone.
     */
    private File oldPlayerFiles() throws Exception {
        File old = new File(kodi, "files/.kodi/addons/old.addon/addon.xml");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old".getBytes());
        new File(kodi, "files/.kodi/userdata").mkdirs();
        new File(kodi, "files/.kodi/userdata/old.xml").createNewFile();
        return old;
    }

    @Test
    public void buildReplacesThePlayersAddonsAndUserdata() throws Exception {
        DashboardActivity dashboard = startDashboard();
        BuildsFragment builds = (BuildsFragment) dialogAfter(dashboard, dashboard.mImage21);
        GridView grid = builds.getDialog().findViewById(R.id.gridView);
        // Before the player package is installed, choosing a build only shows a toast asking to
        // install the player; nothing is written.
        grid.performItemClick(null, 1, 1);
        idle();
        assertEquals("Please download and install our Media Player first.", ShadowToast.getTextOfLatestToast());

        // With the package present, old files are seeded first so the install can be seen
        // replacing them rather than adding beside them.
        install(Constant.MEDIA_PLAYER_PACKAGE);
        File old = oldPlayerFiles();
        // The adapter lists exactly two builds; position 1 is rendered through getView to check
        // its title and description, and that rendered view is the one clicked.
        assertEquals(2, grid.getAdapter().getCount());
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("Full", ((TextView) second.findViewById(R.id.title_textview)).getText().toString());
        assertEquals("Everything included", ((TextView) second.findViewById(R.id.description_textview)).getText().toString());
        grid.performItemClick(second, 1, 1);
        idle();

        // After idle the install has finished: the old addon and userdata files are removed, the
        // build-2 skin and guisettings are in place, and the update.zip archive is not left in
        // downloads.
        assertFalse(old.exists());
        assertFalse(new File(kodi, "files/.kodi/userdata/old.xml").exists());
        assertTrue(new File(kodi, "files/.kodi/addons/skin.build2/addon.xml").exists());
        assertEquals("<settings build=\"2\"/>\n",
                new String(Files.readAllBytes(new File(kodi, "files/.kodi/userdata/guisettings.xml").toPath()), StandardCharsets.UTF_8));
        assertFalse(download("update.zip").exists());
        // The positive answer on the success dialog starts the player's Main activity.
        AlertDialog done = clickOnLatest(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Full Build successfully installed. Would you like to launch it now?", message(done));
        assertEquals(kodiMain, nextStartedActivity().getComponent());

        // With the builds host's title.txt stubbed to null content, installing the first build
        // (position 0) gives a success message with no build title in front: "Build successfully
        // installed" rather than "Full Build successfully installed".
        withStubFile("builds.example/files/title.txt", null, () -> {
            BuildsFragment untitled = (BuildsFragment) dialogAfter(dashboard, dashboard.mImage21);
            ((GridView) untitled.getDialog().findViewById(R.id.gridView)).performItemClick(null, 0, 0);
            idle();
            return null;
        });
        // Read after the stub block ends; the dialog was shown inside it and is still the latest.
        assertEquals("Build successfully installed. Would you like to launch it now?", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void gamesNeedTheEmulatorThenTheirRoms() throws Exception {
        DashboardActivity dashboard = startDashboard();
        GamesFragment games = (GamesFragment) dialogAfter(dashboard, dashboard.mImage23);
        GridView grid = games.getDialog().findViewById(R.id.gridView);
        // The games grid holds two entries; only position 0 is used below.
        assertEquals(2, grid.getAdapter().getCount());

        // First pass with the emulator absent: confirming the intro starts the installer for
        // Arcade.apk, and the follow-up dialog asking to click Next starts the same installer
        // again.
        grid.performItemClick(null, 0, 0);
        idle();
        assertTrue(message(clickOnLatest(DialogInterface.BUTTON_POSITIVE)).startsWith("First we need to download the emulator."));
        assertInstaller(nextStartedActivity(), download("Arcade.apk"));
        assertEquals("Please click Next to continue.", message(clickOnLatest(DialogInterface.BUTTON_POSITIVE)));
        assertInstaller(nextStartedActivity(), download("Arcade.apk"));

        // Second pass, emulator still absent: the prompt now opens with different wording, and
        // confirming it again starts the installer for the same Arcade.apk.
        grid.performItemClick(null, 0, 0);
        idle();
        assertTrue(message(clickOnLatest(DialogInterface.BUTTON_POSITIVE)).startsWith("Once the emulator has installed"));
        assertInstaller(nextStartedActivity(), download("Arcade.apk"));
        // Installing com.retro.arcade before answering the next dialog makes that answer fetch the
        // games: game1.rom appears under APPY on external storage and update.zip is removed
        // afterwards.
        install("com.retro.arcade");
        clickOnLatest(DialogInterface.BUTTON_POSITIVE);
        File rom = new File(Environment.getExternalStorageDirectory(), "APPY/game1.rom");
        assertTrue(rom.exists());
        assertFalse(download("update.zip").exists());
        // The closing hint dialog launches the emulator package when confirmed.
        assertEquals("Select Load game and look for the APPY folder", message(clickOnLatest(DialogInterface.BUTTON_POSITIVE)));
        assertEquals("com.retro.arcade", nextStartedActivity().getComponent().getPackageName());

        // With the ROM deleted, the prompt ends by offering to download the games again; the
        // positive answer restores game1.rom, the next positive answer launches the emulator, and
        // on a further pass the negative answer still launches it.
        rom.delete();
        grid.performItemClick(null, 0, 0);
        idle();
        assertTrue(message(clickOnLatest(DialogInterface.BUTTON_POSITIVE)).endsWith("download the games again?"));
        assertTrue(rom.exists());
        clickOnLatest(DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.retro.arcade", nextStartedActivity().getComponent().getPackageName());
        grid.performItemClick(null, 0, 0);
        idle();
        clickOnLatest(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("com.retro.arcade", nextStartedActivity().getComponent().getPackageName());
    }

    private PremiumIptvFragment openPremium(DashboardActivity dashboard) {
        // Premium IPTV is the dialog fragment that clicking dashboard image mImage11 opens.
        return (PremiumIptvFragment) dialogAfter(dashboard, dashboard.mImage11);
    }

    private static void key(Dialog dialog, int keyCode) {
        // Sends a full press, down then up, straight to the dialog, so the fragment's key handling
        // fires whichever of the two actions it reacts to.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static int color(View row) {
        // A row with no background counts as transparent; otherwise its background is read as a
        // ColorDrawable.
        return row.getBackground() == null ? Color.TRANSPARENT : ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void premiumRowsByClickAndKeys() throws Exception {
        // PreScreenActivity runs and is drained before the dashboard starts, the same order
        // openLogin uses.
        Robolectric.setupActivity(PreScreenActivity.class);
        idle();
        DashboardActivity dashboard = startDashboard();
        int selected = dashboard.getResources().getColor(R.color.dashboard_selected_item_background);
        PremiumIptvFragment premium = openPremium(dashboard);
        // Per row: expected price label, expected description label, and the day count the charge
        // log line must name. Index 0 is the 24-hour row, index 1 the 12-month row.
        String[][] rows = {{"Only: $2.99", "IPTV HD - 24 hours Access", "1"}, {"Only: $99.99", "IPTV HD - 12 months Access", "365"}};
        View[] layouts = {premium.mLayout1, premium.mLayout365};
        for (int i = 0; i < 2; i++) {
            // Clicking a row highlights it and opens a PaymentDialogFragment under tag dialog1
            // showing that row's price and description.
            layouts[i].performClick();
            idle();
            assertEquals(selected, color(layouts[i]));
            PaymentDialogFragment payment = (PaymentDialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("dialog1");
            assertEquals(rows[i][0], ((TextView) payment.getDialog().findViewById(R.id.valuetext)).getText().toString());
            assertEquals(rows[i][1], ((TextView) payment.getDialog().findViewById(R.id.streamztext)).getText().toString());
            // Runs the dialog's SendToken inner task with a fixed token and e-mail; outside
            // withBillingAccepting the logged charge ends unpaid, naming 1 or 365 days by row.
            payment.new SendToken("tok_test", "viewer@mail.test").execute();
            idle();
            assertEquals("Charge viewer@mail.test for " + rows[i][2] + " days: unpaid", logLine(1));
            // Dismissing the payment dialog clears the clicked row's highlight back to
            // transparent.
            payment.dismiss();
            idle();
            assertEquals(Color.TRANSPARENT, color(layouts[i]));
        }

        // Key navigation on a fresh premium dialog: items are numbered 1 for mLayout1, 2 for
        // mLayout365 and 3 for mLayoutSignin, and one DPAD_RIGHT from the start reaches item 1.
        premium = openPremium(dashboard);
        Dialog dialog = premium.getDialog();
        key(dialog, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, premium.mCurrentItem);
        assertEquals(selected, color(premium.mLayout1));
        // A second right reaches item 2; ENTER then opens exactly one payment dialog, the $99.99
        // one.
        key(dialog, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(dialog, KeyEvent.KEYCODE_ENTER);
        idle();
        assertEquals(List.of("Only: $99.99"), paymentDialogs(dashboard));
        ((PaymentDialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("dialog1")).dismiss();
        idle();
        // Two lefts from item 2 stop at 1, not 0: the index does not go below the first row.
        key(dialog, KeyEvent.KEYCODE_DPAD_LEFT);
        key(dialog, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, premium.mCurrentItem);
        // Three rights from 1 reach 3; the sign-in row takes the highlight and the 12-month row
        // loses it.
        for (int i = 0; i < 3; i++) {
            key(dialog, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals(3, premium.mCurrentItem);
        assertEquals(selected, color(premium.mLayoutSignin));
        assertEquals(Color.TRANSPARENT, color(premium.mLayout365));
        // ENTER on item 3 opens a LoginDialogFragment under tag dialog2 and leaves no payment
        // dialog in the fragment manager.
        assertNull(dashboard.getSupportFragmentManager().findFragmentByTag("dialog2"));
        key(dialog, KeyEvent.KEYCODE_ENTER);
        idle();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentByTag("dialog2") instanceof LoginDialogFragment);
        assertEquals(List.of(), paymentDialogs(dashboard));
    }

    /** The price label of each payment dialog that the fragment manager holds. */
    private static List<String> paymentDialogs(DashboardActivity dashboard) {
        // Every PaymentDialogFragment found must still have its dialog; one without would throw a
        // NullPointerException here.
        return dashboard.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof PaymentDialogFragment)
                .map(payment -> ((TextView) ((PaymentDialogFragment) payment).getDialog().findViewById(R.id.valuetext)).getText().toString())
                .collect(Collectors.toList());
    }

    @Test
    public void paymentDialogChecksThenCharges() throws Exception {
        // The payer is registered before the dashboard starts; the 12-month row then opens the
        // payment dialog exercised below.
        register("payer@mail.test", "2020-01-01 00:00:00");
        DashboardActivity dashboard = startDashboard();
        openPremium(dashboard).mLayout365.performClick();
        idle();
        PaymentDialogFragment payment = (PaymentDialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("dialog1");
        Dialog form = payment.getDialog();

        // Card field checks run on the dialog's own window before any charge is attempted.
        assertCardChecks(dashboard, form.getWindow().getDecorView());

        // Unaccepted billing logs the charge as unpaid, toasts that result and keeps the form
        // open; inside withBillingAccepting the charge is accepted, a success toast shows and the
        // form closes.
        assertEquals("Charge payer@mail.test for 365 days: unpaid", payWithCard(form.getWindow().getDecorView(), "payer@mail.test"));
        assertEquals("unpaid", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        withBillingAccepting(() -> {
            assertEquals("Charge payer@mail.test for 365 days: accepted", payWithCard(form.getWindow().getDecorView(), "payer@mail.test"));
            return null;
        });
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isShowing());
        // After the accepted charge, GetDeviceID.php answers "access" for this device's MAC
        // address.
        assertEquals("access", post(Constant.DEVICEID_FOLDER_URL + "GetDeviceID.php", "MacAddress", storeMacAddress()));
    }

    /**
     * Reaches the login dialog by clicking the premium sign-in row and returns the fragment stored
     * under tag dialog2.
     */
    private LoginDialogFragment openLogin() {
        Robolectric.setupActivity(PreScreenActivity.class);
        idle();
        DashboardActivity dashboard = startDashboard();
        openPremium(dashboard).mLayoutSignin.performClick();
        idle();
        return (LoginDialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("dialog2");
    }

    /**
     * Fills both fields, presses sign in, then drains the looper so toasts, dialogs and file
     * writes from the attempt are visible to the caller.
     */
    private void signIn(LoginDialogFragment login, String username, String password) {
        login.mEdtUsername.setText(username);
        login.mEdtPassword.setText(password);
        login.mBtnSignin.performClick();
        idle();
    }

    @Test
    public void signInFillsTheStoredUserAndInstallsIptv() throws Exception {
        // A user saved for this MAC address beforehand is filled into both login fields when the
        // dialog opens.
        post(Constant.DEVICEID_FOLDER_URL + "saveUser.php", "MacAddress", storeMacAddress(), "Username", "stored", "Password", "secret");
        install(Constant.MEDIA_PLAYER_PACKAGE);
        LoginDialogFragment login = openLogin();
        assertEquals("stored", login.mEdtUsername.getText().toString());
        assertEquals("secret", login.mEdtPassword.getText().toString());

        // An empty username or an empty password each stop the attempt with its own toast.
        signIn(login, "", "secret");
        assertEquals("Please enter username.", ShadowToast.getTextOfLatestToast());
        signIn(login, "viewer", "");
        assertEquals("Please enter password.", ShadowToast.getTextOfLatestToast());

        // With no local ID file, a successful sign-in goes straight to installing: the seeded old
        // addon is removed, and the IPTV addon's ID.txt and settings.xml are written.
        new File(Constant.localIDFilePath).delete();
        File old = oldPlayerFiles();
        // The "&" in the password checks escaping: settings.xml holds p&amp;ss, while the user
        // read back from getUser.php keeps the raw p&ss, tab-separated from the username and
        // ending in a newline.
        signIn(login, "viewer", "p&ss");
        assertFalse(old.exists());
        assertTrue(new File(kodi, "files/.kodi/addons/plugin.video.rootiptv/ID.txt").exists());
        String settings = new String(Files.readAllBytes(
                new File(kodi, "files/.kodi/userdata/addon_data/plugin.video.rootiptv/settings.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(settings.contains("<setting id=\"Username\" value=\"viewer\" />"));
        assertTrue(settings.contains("<setting id=\"Password\" value=\"p&amp;ss\" />"));
        assertEquals("Signed in successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("viewer\tp&ss\n", post(Constant.DEVICEID_FOLDER_URL + "getUser.php", "MacAddress", storeMacAddress()));
        // The player's Main activity starts and the login dialog is closed or gone.
        assertEquals(kodiMain, nextStartedActivity().getComponent());
        assertFalse(login.getDialog() != null && login.getDialog().isShowing());
    }

    @Test
    public void signInComparesTheIptvIdAndDate() throws Exception {
        install(Constant.MEDIA_PLAYER_PACKAGE);
        LoginDialogFragment login = openLogin();
        File localId = new File(Constant.localIDFilePath);
        localId.getParentFile().mkdirs();
        // The local ID file holds an ID line then a date line. Each pair here differs from the
        // host's file in the ID or the date, and each leads to the "General disclaimer" dialog.
        for (String differing : new String[] {"1\n2026-12-01\n", "2\n2025-01-01\n"}) {
            Files.write(localId.toPath(), differing.getBytes());
            signIn(login, "viewer", "secret");
            assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("General disclaimer"));
        }
        // The local file still holds 2 and 2025-01-01 from the loop; with the host's ID.txt
        // stubbed to "2 " and the same date, the result is "No updates are required", so the
        // trailing space on the served ID does not count as a difference.
        withStubFile("www.media-host.example/tv/iptv/ID.txt", "2 \n2025-01-01\n", () -> {
            signIn(login, "viewer", "secret");
            return null;
        });
        assertEquals("No updates are required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Local 2 and 2026-12-01 match what the host serves by default; the negative answer on the
        // "No updates are required" dialog still leaves settings.xml in place and launches the
        // player.
        Files.write(localId.toPath(), "2\n2026-12-01\n".getBytes());
        signIn(login, "viewer", "secret");
        AlertDialog same = clickOnLatest(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("No updates are required", shadowOf(same).getTitle().toString());
        assertTrue(new File(kodi, "files/.kodi/userdata/addon_data/plugin.video.rootiptv/settings.xml").exists());
        assertEquals(kodiMain, nextStartedActivity().getComponent());
    }

    @Test
    public void signInWithoutPlayerInstallsMediaCenterFirst() throws Exception {
        LoginDialogFragment login = openLogin();
        // Discards an activity start queued while opening the screens, so later assertions see
        // only starts caused by the sign-in.
        nextStartedActivity();
        signIn(login, "viewer", "secret");
        // Without the player, the positive answer on the first prompt is given to the offer whose
        // positive button reads "Download Media Center"; that click starts the installer, and the
        // next prompt asks to click Next, which starts it again.
        AlertDialog offer = clickOnLatest(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Download Media Center", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertInstaller(nextStartedActivity(), download(Constant.MEDIA_PLAYER_FILE_NAME));
        assertEquals("Media Center Downloaded. Click Next.", message(clickOnLatest(DialogInterface.BUTTON_POSITIVE)));
        assertInstaller(nextStartedActivity(), download(Constant.MEDIA_PLAYER_FILE_NAME));

        // Once the package is installed and the local ID removed, the next positive answer
        // completes the sign-in and launches the player.
        install(Constant.MEDIA_PLAYER_PACKAGE);
        new File(Constant.localIDFilePath).delete();
        clickOnLatest(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Signed in successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(kodiMain, nextStartedActivity().getComponent());
    }
}
