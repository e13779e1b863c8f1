/*
 * Takes a filled PaymentForm, checks it, turns the card into a Stripe token, then posts the token
 * and e-mail to the charge script. The activity moves on to DashboardActivity only when the reply
 * is exactly "success". Control runs from saveCreditCard to the Stripe callback, then to SendToken
 * off the main thread, and back in its onPostExecute. The one ProgressDialog pg is shared by these
 * steps: it is shown before tokenising and dismissed either on a token error or when the charge
 * reply arrives.
 */
package org.dorlalor.tv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.io.IOException;

import org.dorlalor.tv.fragment.ErrorDialogFragment;
import org.dorlalor.tv.fragment.PaymentDialogFragment;
import org.dorlalor.tv.utils.PaymentForm;

/**
 * Shown when the trial is over: PaymentFormFragment collects the card and e-mail, this activity
 * gets a Stripe token for the card and posts it to the charge script for the 365-day plan that
 * the form shows.
 */
public class PaymentActivity extends FragmentActivity {

    private static final String PERIOD = "365";

    private ProgressDialog pg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView below, because the
        // platform refuses window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.payment_activity);
        pg = new ProgressDialog(this);
    }

    public void saveCreditCard(final PaymentForm form) {
        final Card card = new Card(
                form.getCardNumber(),
                form.getExpMonth(),
                form.getExpYear(),
                form.getCvc());

        // Validation runs before any network work; a non-null message stops here before pg is
        // shown, so this path never has to dismiss it.
        String error = PaymentDialogFragment.validationError(card, form.getEmailAddress());
        if (error != null) {
            handleError(error);
            return;
        }
        pg.setMessage("Subscribing...");
        // Not cancelable, so the user cannot close it while a token or a charge is still in
        // flight.
        pg.setCancelable(false);
        pg.show();
        new Stripe().createToken(
                card,
                "YOUR_STRIPE_PUBLISHABLE_KEY",
                new TokenCallback() {
                    public void onSuccess(Token token) {
                        // The arguments go in the order token id, then e-mail, which
                        // doInBackground reads as indices 0 and 1; pg stays up until SendToken
                        // finishes.
                        new SendToken().execute(token.getId(), form.getEmailAddress());
                    }

                    public void onError(Exception error) {
                        // Token failures use the same titled error dialog as validation failures;
                        // pg is closed here because SendToken never runs on this path.
                        handleError(error.getLocalizedMessage());
                        pg.dismiss();
                    }
                }
        );
    }

    private void handleError(String error) {
        DialogFragment fragment = ErrorDialogFragment.newInstance(R.string.validationErrors, error);
        fragment.show(getSupportFragmentManager(), "error");
    }

    /**
     * Posts the token and e-mail given to execute(); "success" takes the paid user on to the
     * dashboard, any other reply is shown.
     */
    public class SendToken extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... tokenAndEmail) {
            try {
                return PaymentDialogFragment.postToken(tokenAndEmail[0], tokenAndEmail[1], PERIOD);
            } catch (IOException e) {
                // An I/O failure becomes the empty string, which is shown as an empty toast and is
                // not "success", so the user stays on this screen.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pg.dismiss();
            Toast.makeText(PaymentActivity.this, result, Toast.LENGTH_SHORT).show();
            // Only the exact text "success" moves on; any other reply, such as an error message
            // from the script, is only toasted.
            if (result.equals("success")) {
                startActivity(new Intent(PaymentActivity.this, DashboardActivity.class));
                // Finishing drops the payment screen, so Back from the dashboard does not return
                // to it.
                finish();
            }
        }
    }
}
