/*
 * Walks the account screens in turn: terms, e-mail and PIN entry, thanks, cancellation, and
 * payment after the trial. Each check types into a field, clicks a button, drains the looper, then
 * reads the error dialog through errorFor, the latest toast, the next started activity, or a value
 * fetched with post for this device's MAC address. EmailScreenActivity keeps its mode in a static
 * field, so the PIN test sets it before setup and restores it in finally, keeping the other tests
 * in e-mail mode.
 */
package org.dorlalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.security.Permission;

import org.dorlalor.tv.utils.Constant;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

    /** Enters the text, presses the button and returns the error dialog's message, or null. */
    private String errorFor(FragmentActivity activity, int field, String text, int button) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
        idle();
        // A null result means validation passed and no error dialog was shown.
        return errorShown(activity);
    }

    @Test
    public void termsLeadToEmailUnlessLoggedIn() {
        FirstScreenActivity first = Robolectric.setupActivity(FirstScreenActivity.class);
        // Accepting the terms opens the e-mail screen.
        first.findViewById(R.id.agreebutton).performClick();
        assertEquals(EmailScreenActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Once hasLoggedIn is set in the terms screen's preferences, setup forwards straight to
        // the dashboard and the terms screen finishes itself.
        app.getSharedPreferences(FirstScreenActivity.PREFS_NAME, 0).edit().putBoolean("hasLoggedIn", true).commit();
        first = Robolectric.setupActivity(FirstScreenActivity.class);
        assertEquals(DashboardActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
    }

    @Test
    public void emailIsCheckedThenRegistered() throws Exception {
        // The stored MAC address keys the back-end lookups at the end of the test.
        String macAddress = storeMacAddress();
        EmailScreenActivity screen = Robolectric.setupActivity(EmailScreenActivity.class);
        assertEquals("SEND PIN", ((Button) screen.findViewById(R.id.agreebutton)).getText().toString());
        // Input of only a space counts as empty, and "viewer@mail" counts as invalid; neither
        // starts an activity.
        assertEquals("Please enter your e-mail address!", errorFor(screen, R.id.email, " ", R.id.agreebutton));
        assertEquals("The Email address that you entered is invalid", errorFor(screen, R.id.email, "viewer@mail", R.id.agreebutton));
        assertNull(nextStartedActivity());

        // A valid address gives no error dialog: it is saved as Email in preferences, a toast says
        // the PIN was sent, the dashboard opens, selectEmail.php returns the address and
        // GetDeviceID.php answers "success".
        assertNull(errorFor(screen, R.id.email, "viewer@mail.test", R.id.agreebutton));
        assertEquals("viewer@mail.test", app.getSharedPreferences(EmailScreenActivity.PREFS_NAME13, 0).getString("Email", null));
        assertEquals("We sent your activation PIN to viewer@mail.test", ShadowToast.getTextOfLatestToast());
        assertEquals(DashboardActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals("viewer@mail.test", post(Constant.DEVICEID_FOLDER_URL + "selectEmail.php", "MacAddress", macAddress));
        assertEquals("success", post(Constant.DEVICEID_FOLDER_URL + "GetDeviceID.php", "MacAddress", macAddress));
    }

    @Test
    public void pinIsChecked() throws Exception {
        register("viewer@mail.test", "2099-01-01 00:00:00");
        // Setting the static state before setup opens the screen in PIN mode, shown by the
        // ACTIVATE label.
        EmailScreenActivity.mCurrentState = EmailScreenActivity.PIN_INPUT_STATE;
        try {
            EmailScreenActivity screen = Robolectric.setupActivity(EmailScreenActivity.class);
            assertEquals("ACTIVATE", ((Button) screen.findViewById(R.id.agreebutton)).getText().toString());
            assertEquals("Please enter your pin code!", errorFor(screen, R.id.email, "", R.id.agreebutton));

            // The real PIN is the last space-separated word of logLine(1). The wrong PIN is built
            // never to equal it: 0001 when the PIN is 0000, otherwise 0000. A wrong PIN gives a
            // toast rather than an error dialog and opens nothing.
            String mail = logLine(1);
            String pin = mail.substring(mail.lastIndexOf(' ') + 1);
            assertNull(errorFor(screen, R.id.email, pin.equals("0000") ? "0001" : "0000", R.id.agreebutton));
            assertEquals("Invalid pin code", ShadowToast.getTextOfLatestToast());
            assertNull(nextStartedActivity());

            assertNull(errorFor(screen, R.id.email, pin, R.id.agreebutton));
            assertEquals(DashboardActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

            // On a new screen, the another-email button switches the static state back to e-mail
            // input, restores the SEND PIN label and hides itself.
            screen = Robolectric.setupActivity(EmailScreenActivity.class);
            screen.findViewById(R.id.anotheremailbutton).performClick();
            assertEquals(EmailScreenActivity.EMAIL_INPUT_STATE, EmailScreenActivity.mCurrentState);
            assertEquals("SEND PIN", ((Button) screen.findViewById(R.id.agreebutton)).getText().toString());
            assertEquals(View.GONE, screen.findViewById(R.id.anotheremailbutton).getVisibility());
        } finally {
            // Restored even when an assertion fails, since the static field outlives this test and
            // would start later tests in PIN mode.
            EmailScreenActivity.mCurrentState = EmailScreenActivity.EMAIL_INPUT_STATE;
        }
    }

    @Test
    public void thanksContinuesOrCancels() {
        ThanksScreenActivity thanks = Robolectric.setupActivity(ThanksScreenActivity.class);
        thanks.findViewById(R.id.continuebutton).performClick();
        assertEquals(DashboardActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // The same thanks screen instance serves both buttons: continue opens the dashboard,
        // cancel-plan opens the cancel screen.
        thanks.findViewById(R.id.cancelplanbutton).performClick();
        assertEquals(CancelScreenActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelNeedsTheRegisteredEmail() throws Exception {
        register("viewer@mail.test", "2099-01-01 00:00:00");
        CancelScreenActivity cancel = Robolectric.setupActivity(CancelScreenActivity.class);
        // Empty, malformed and unregistered addresses are checked in that order, each with its own
        // message; only the address registered above gets through.
        assertEquals("Please enter your e-mail address!", errorFor(cancel, R.id.email, "", R.id.agreebutton));
        assertEquals("The Email address that you entered is invalid", errorFor(cancel, R.id.email, "viewer", R.id.agreebutton));
        assertEquals("Please enter your registered e-mail", errorFor(cancel, R.id.email, "other@mail.test", R.id.agreebutton));

        // The registered address makes the screen call System.exit. This security manager records
        // the status and refuses the exit by throwing, while allowing every other permission so
        // the test run continues.
        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            // The refusal comes back wrapped, with the "exit" exception as its cause. If nothing
            // is thrown, the status check below still fails, because exitStatus stays at -1.
            errorFor(cancel, R.id.email, "viewer@mail.test", R.id.agreebutton);
        } catch (RuntimeException refusedExit) {
            assertEquals("exit", refusedExit.getCause().getMessage());
        } finally {
            // Cleared in finally so later tests run without the exit-refusing manager.
            System.setSecurityManager(null);
        }
        // Exit status 0, the finishing activity and "not registered" from GetDeviceID.php together
        // show the account was dropped before the app asked to exit.
        assertEquals(0, exitStatus[0]);
        assertTrue(cancel.isFinishing());
        assertEquals("not registered", post(Constant.DEVICEID_FOLDER_URL + "GetDeviceID.php", "MacAddress", storeMacAddress()));
    }

    @Test
    public void paymentAfterTrialChecksChargesAndOpensDashboard() throws Exception {
        // With the player installed and this registration, PreScreenActivity forwards to
        // PaymentActivity; that intent is replayed to build the payment screen, which comes
        // prefilled with the registered e-mail.
        install(Constant.MEDIA_PLAYER_PACKAGE);
        register("payer@mail.test", "2020-01-01 00:00:00");
        Robolectric.setupActivity(PreScreenActivity.class);
        idle();
        Intent intent = nextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        assertEquals("payer@mail.test", ((EditText) payment.findViewById(R.id.email)).getText().toString());

        assertCardChecks(payment, payment.getWindow().getDecorView());

        // Same unpaid-then-accepted sequence as the payment dialog: unpaid keeps the user on the
        // screen with no activity started, while accepted toasts success, opens the dashboard and
        // leaves the device with "access".
        assertEquals("Charge payer@mail.test for 365 days: unpaid", payWithCard(payment.getWindow().getDecorView(), "payer@mail.test"));
        assertEquals("unpaid", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedActivity());
        withBillingAccepting(() -> {
            assertEquals("Charge payer@mail.test for 365 days: accepted", payWithCard(payment.getWindow().getDecorView(), "payer@mail.test"));
            return null;
        });
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        assertEquals(DashboardActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals("access", post(Constant.DEVICEID_FOLDER_URL + "GetDeviceID.php", "MacAddress", storeMacAddress()));
    }
}
