/*
 * Shows the same payment form as a plain fragment, prefilling the email from saved preferences and
 * handing itself to the host PaymentActivity when save is pressed. The host does the validation
 * and charging through the PaymentForm getters, which read the current text of the fields each
 * time they are called.
 */
package org.dorlalor.tv.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.dorlalor.tv.PaymentActivity;
import org.dorlalor.tv.R;
import org.dorlalor.tv.utils.Log;
import org.dorlalor.tv.utils.PaymentForm;

public class PaymentFormFragment extends Fragment implements PaymentForm {

    EditText cardNumber;
    EditText EmailAddress;
    EditText cvc;
    EditText expMonth;
    EditText expYear;
    Button saveButton;

    private String m;
    private String y;

    private String email;


    public static final String PREFS_NAME31 = "MyPrefsFile31";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_form_fragment, container, false);

        saveButton = view.findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("formview", "formview");
                saveForm(view);
            }
        });

        // If no "Email" key has been saved, the default is the literal word "Email", which then
        // appears in the email field.
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME31, Context.MODE_PRIVATE);
        email = settings.getString("Email", "Email");

        cardNumber = view.findViewById(R.id.number);
        EmailAddress = view.findViewById(R.id.email);
        cvc = view.findViewById(R.id.cvc);
        expMonth = view.findViewById(R.id.expMonth);
        expYear = view.findViewById(R.id.expYear);

        // Must come after the findViewById calls above, since setEmailAddress writes into the
        // EmailAddress field.
        setEmailAddress(email);

        return view;
    }

    @Override
    public String getCardNumber() {
        return cardNumber.getText().toString();
    }

    @Override
    public String getEmailAddress(){
        return EmailAddress.getText().toString();
    }

    @Override
    public String getCvc() {
        return cvc.getText().toString();
    }

    @Override
    public Integer getExpMonth() {
        // Empty text yields 0 rather than an exception; text with non-digits still makes parseInt
        // throw NumberFormatException.
        return expMonth.getText().toString().isEmpty() ? 0 :
                Integer.parseInt(expMonth.getText().toString());
    }

    @Override
    public Integer getExpYear() {
        return expYear.getText().toString().isEmpty() ? 0 :
                Integer.parseInt(expYear.getText().toString());
    }

    @Override
    public void setEmailAddress(String email) { EmailAddress.setText(email); }

    public void saveForm(View button){
        Log.d("buttonview", "buttonview");
        ((PaymentActivity) getActivity()).saveCreditCard(this);
    }

    private Integer getInteger(Spinner spinner) {
        Integer number;
        try {
            number = Integer.parseInt(spinner.getSelectedItem().toString());
        } catch(NumberFormatException ex) {
            number = 0;
        }
        return number;
    }

}
