/*
 * Collects card details and an email in a dialog, validates them, asks Stripe for a card token and
 * posts that token with the email and a plan period to the charge endpoint. The opener must set
 * strValue and the two tile layouts before showing it: onCreateDialog turns strValue into period,
 * and onDismiss clears the tiles' backgrounds. Pressing save runs saveCreditCard, which validates
 * and shows the progress dialog before the token request. A successful token starts SendToken,
 * whose background post returns the server's reply, and the dialog closes only when that reply is
 * exactly "success".
 */
package org.dorlalor.tv.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.dorlalor.tv.R;
import org.dorlalor.tv.utils.Constant;
import org.dorlalor.tv.utils.Log;
import org.dorlalor.tv.utils.PaymentForm;

/**
 * Implements PaymentForm so that saveCreditCard can read the entered values through the same
 * interface a host activity would use.
 */
public class PaymentDialogFragment extends DialogFragment  implements PaymentForm{

    private EditText cardNumber;
    private EditText EmailAddress;
    private EditText cvc;
    private EditText expMonth;
    private EditText expYear;
    private Button saveButton;

    private String m;
    private String y;
    /**
     * Either "365" or "1", fixed in onCreateDialog and read by SendToken when it posts, so it
     * follows the plan that opened this dialog.
     */
    private String period;

    public static final String PREFS_NAME31 = "MyPrefsFile31";


    private TextView mTxtTitle;
    private TextView mTxtValue;

    public LinearLayout container;
    /**
     * Set by the opening picker before show; used only in onDismiss to clear the highlight on
     * these tiles, so both must be non-null by then.
     */
    public LinearLayout mLayout365;
    public LinearLayout mLayout1;

    /**
     * Must be assigned before the dialog is created, because onCreateDialog displays it and calls
     * equals on it.
     */
    public String strValue;

    /**
     * Created in onCreateDialog, shown by startProgress and closed either by the token error
     * callback or after the post finishes.
     */
    private ProgressDialog pg;


    private String email;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        pg = new ProgressDialog(getActivity());
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.payment_form_fragment);

        container = dialog.findViewById(R.id.container_linearlayout);
        saveButton = dialog.findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("formview", "formview");
                saveForm(view);
            }
        });
        cardNumber = dialog.findViewById(R.id.number);

        EmailAddress = dialog.findViewById(R.id.email);
        cvc = dialog.findViewById(R.id.cvc);
        expMonth = dialog.findViewById(R.id.expMonth);
        expYear = dialog.findViewById(R.id.expYear);

        mTxtValue = dialog.findViewById(R.id.valuetext);
        mTxtTitle = dialog.findViewById(R.id.streamztext);

        mTxtValue.setText(strValue);

        // The exact text "Only: $99.99" selects the yearly plan; any other value, such as "Only:
        // $2.99", gives period "1" and the 24-hour title.
        if(strValue.equals("Only: $99.99")){
            period = "365";
            mTxtTitle.setText("IPTV HD - 12 months Access");
        }
        else{
            period = "1";
            mTxtTitle.setText("IPTV HD - 24 hours Access");
        }

        setEmailAddress(email);


        return dialog;
    }
    public PaymentDialogFragment() {

    }

    @Override
    public String getCardNumber() {
        return cardNumber.getText().toString();
    }



    @Override
    public String getEmailAddress() { return EmailAddress.getText().toString();}

    @Override
    public String getCvc() {
        return cvc.getText().toString();
    }

    @Override
    public Integer getExpMonth() {
        // Empty text becomes 0 instead of reaching parseInt; text like "1a" still throws
        // NumberFormatException from parseInt.
        return expMonth.getText().toString().isEmpty() ? 0 :
                Integer.parseInt(expMonth.getText().toString());
    }

    @Override
    public Integer getExpYear() {
        // Same rule as the month: empty gives 0, and non-digit text throws.
        return expYear.getText().toString().isEmpty() ? 0 :
                Integer.parseInt(expYear.getText().toString());
    }

    @Override
    public void setEmailAddress(String email) {
        EmailAddress.setText(email);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Resets the picker's tiles when this dialog closes by any path, including after a
        // successful charge.
        mLayout1.setBackgroundColor(Color.TRANSPARENT);
        mLayout365.setBackgroundColor(Color.TRANSPARENT);
    }

    public void saveForm(View button){
        saveCreditCard(this);
    }

    /**
     * Works against any PaymentForm, so the values come from whatever form is passed, not
     * necessarily this dialog's fields.
     */
    public void saveCreditCard(final PaymentForm form) {
        final Card card = new Card(
                form.getCardNumber(),
                form.getExpMonth(),
                form.getExpYear(),
                form.getCvc());

        android.util.Log.d("cardform", "cardform");

        // A null result means the card and email both passed; any other value is the message shown
        // to the user.
        String error = validationError(card, form.getEmailAddress());

        if (error == null) {
            // The progress dialog goes up before the asynchronous token request; neither branch of
            // the callback closes it directly except onError, and the success path leaves it to
            // SendToken.
            startProgress();
            new Stripe().createToken(
                    card,
                    "YOUR_STRIPE_PUBLISHABLE_KEY",
                    new TokenCallback() {
                        public void onSuccess(Token token) {
                            // Send token to your server
                            String email = form.getEmailAddress();
                            // The email is read again at token time, so edits made while the token
                            // was requested are what gets posted.
                            SendToken to = new SendToken(token.getId(),email);
                            to.execute();
                        }
                        public void onError(Exception error) {
                            // Show localized error message
                            handleError(error.getLocalizedMessage());
                            // Closes the progress dialog opened above, because no SendToken runs
                            // on this path.
                            finishProgress();
                        }
                    }
            );
        } else {
            // Validation failures never show the progress dialog, so there is nothing to close
            // here.
            handleError(error);
        }
    }

    /**
     * The message of the first check that fails, in this order: number, expiry, email, CVC, then a
     * generic one; null when both the card and the email pass.
     */
    public static String validationError(Card card, String emailAddress) {
        // Both checks run first so the whole chain can return null at once; for example, a card
        // whose only fault is its CVC, paired with "bob@mail", gets the email message because the
        // email check comes before the CVC check.
        boolean validation = card.validateCard();
        boolean emailValidation = isValidEmailAddress(emailAddress);

        if (validation&&emailValidation) {
            return null;
        }else if (!card.validateNumber()) {
            return "The card number that you entered is invalid";
        } else if (!card.validateExpiryDate()) {
            return "The expiration date that you entered is invalid";
        }
        else if(!emailValidation){
            return "The Email address that you entered is invalid";
        }
        else if (!card.validateCVC()) {
            return "The CVC code that you entered is invalid";
        } else {
            return "The card details that you entered are invalid";
        }
    }
    private void startProgress() {
        pg.setMessage("Subscribing...");
        pg.setCancelable(false);
        pg.show();
    }

    private void finishProgress() {
        pg.dismiss();
    }
    private void handleError(String error) {
        DialogFragment fragment = ErrorDialogFragment.newInstance(R.string.validationErrors, error);
        fragment.show(getFragmentManager(), "error");
    }

    public static boolean isValidEmailAddress(String emailAddress) {
        String emailRegEx = "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,4}$";
        // Compile regular expression
        Pattern pattern = Pattern.compile(emailRegEx);
        // Match the given input against this pattern
        Matcher matcher = pattern.matcher(emailAddress);
        return matcher.find();
    }
    /**
     * Carries the token id and email given at construction; the varargs params are not read, which
     * is why execute() is called with no arguments.
     */
    public class SendToken extends  AsyncTask<String, Void, String> {
        String token ="";
        String Emailaddress ="";
        String strRes="";

        public  SendToken(String Token,String email){
            this.token = Token;
            this.Emailaddress = email;
        }

        @Override
        protected String doInBackground(String... params) {

            try{

                // Reads period from the enclosing fragment when it runs, not when the task was
                // created.
                strRes = postToken(token, Emailaddress, period);

                finishProgress();

            } catch (IOException e) {
                // On an IOException strRes keeps its initial empty value, so onPostExecute toasts
                // an empty string and the form stays open.
                finishProgress();
            }

            return strRes;
        }

        @Override
        protected void onPostExecute(final String result) {

            Toast.makeText(getActivity(),result, Toast.LENGTH_SHORT).show();
            // Only a body that is exactly "success" closes the dialog; any other reply is shown in
            // the toast and leaves the form for another try.
            if(result.equals("success")){
                dismiss();
            }
        }
    }

    /**
     * Posts stripeToken, EmailAddress and Period (the dialog's "365" or "1") as a form-encoded
     * body to the charge script and returns the response body.
     */
    public static String postToken(String token, String Emailaddress, String period) throws IOException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(Constant.CHARGE_PHP_FILE_URL1);
        BasicNameValuePair stripeTokenType = new BasicNameValuePair("stripeToken", String.valueOf(token));
        BasicNameValuePair EmailaddressType = new BasicNameValuePair("EmailAddress",String.valueOf(Emailaddress));
        BasicNameValuePair Type = new BasicNameValuePair("Period",String.valueOf(period));
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(stripeTokenType);
        nameValuePairs.add(EmailaddressType);
        nameValuePairs.add(Type);

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        // execute blocks until the server replies, so callers must run this off the main thread,
        // as SendToken does.
        HttpResponse response = httpclient.execute(httppost);
        return EntityUtils.toString(response.getEntity());
    }
}
