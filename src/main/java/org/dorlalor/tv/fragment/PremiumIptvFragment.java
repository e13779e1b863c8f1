/*
 * Presents three tiles, a 24-hour plan, a 365-day plan and sign-in, that can be chosen by touch or
 * by a remote's arrow and centre keys. mCurrentItem holds the selection, 0 for none and 1 to 3 for
 * the tiles in left-to-right order, and setHighlight paints the chosen tile. Choosing a plan tile
 * opens PaymentDialogFragment with a price text that the dialog maps to a period, and choosing
 * sign-in opens LoginDialogFragment. The child dialogs receive references to these tiles so they
 * can clear the highlights when they close.
 */
package org.dorlalor.tv.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import org.dorlalor.tv.R;

public class PremiumIptvFragment extends DialogFragment {

    public LinearLayout mLayoutSignin;
    public LinearLayout mLayout365;
    public LinearLayout mLayout1;

    public ProgressDialog pg;

    /**
     * 0 means no tile has been highlighted yet; the key handler treats that state specially.
     */
    public int mCurrentItem = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        pg = new ProgressDialog(getActivity());
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_premium_iptv);

        mLayout1 = dialog.findViewById(R.id.iptv_1_linearlayout);
        mLayout365 = dialog.findViewById(R.id.iptv_365_linearlayout);
        mLayoutSignin = dialog.findViewById(R.id.iptv_signin_linearlayout);

        mLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPayment1();
            }
        });

        mLayout365.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPayment365();
            }
        });

        mLayoutSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSignin();
            }
        });

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {

                // The first key event of any kind, down or up and for any key, only highlights the
                // first tile and runs no action, so a centre press at this point does not open a
                // dialog.
                if(mCurrentItem == 0){
                    mCurrentItem ++;
                    setHighlight(mCurrentItem);
                }
                else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    int tempId = 0;
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            tempId = mCurrentItem;
                            // Left stops at tile 1; for example, from 2 one press moves to 1 and a
                            // further press leaves it at 1.
                            if(tempId > 1)
                            {
                                --tempId;
                                mCurrentItem = tempId;
                                setHighlight(tempId);
                            }

                            break;

                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            tempId = mCurrentItem;
                            // Right stops at tile 3; from 2 one press moves to sign-in and another
                            // press leaves it there.
                            if(tempId< 3)
                            {
                                ++tempId;
                                mCurrentItem = tempId;
                                setHighlight(tempId);
                            }

                            break;

                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            runSelectedAction(mCurrentItem);
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so the dialog still gets its
                // default key handling, such as back closing it.
                return false;
            }
        });

        return dialog;
    }

    public PremiumIptvFragment() {
        // Empty constructor required for DialogFragment
    }

    public void onPayment1(){

        mCurrentItem = 1;
        setHighlight(mCurrentItem);
        this.showPaymentDialog();

    }

    public void onPayment365(){

        mCurrentItem = 2;
        setHighlight(mCurrentItem);
        this.showPaymentDialog();

    }

    public void onSignin(){

        mCurrentItem = 3;
        setHighlight(mCurrentItem);
        this.showLoginDialog();

    }

    /**
     * Ids other than 1 to 3, including 0, do nothing.
     */
    public void runSelectedAction(int id){

        switch (id) {

            case 1:
                onPayment1();
                break;
            case 2:
                onPayment365();
                break;
            case 3:
                onSignin();
                break;
        }
    }

    public void showPaymentDialog() {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any payment dialog already under the same tag is removed in this transaction, so at most
        // one is shown.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog1");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        PaymentDialogFragment newFragment = new PaymentDialogFragment();
        newFragment.mLayout365 = this.mLayout365;
        newFragment.mLayout1 = this.mLayout1;
        // mCurrentItem is 1 or 2 here because only onPayment1 and onPayment365 call this; 2 gives
        // "Only: $99.99", which the payment dialog turns into period "365", and 1 gives period
        // "1".
        if(this.mCurrentItem == 2){
            newFragment.strValue = "Only: $99.99";
        }
        else if(this.mCurrentItem == 1){
            newFragment.strValue = "Only: $2.99";
        }

        // Both fields above must be set before show, because the payment dialog reads them while
        // building its view.
        newFragment.show(ft,"dialog1");

    }

    public void showLoginDialog() {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog2");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        LoginDialogFragment newFragment = new LoginDialogFragment();
        // Hands over the sign-in tile so the login dialog can act on it.
        newFragment.mLayoutLogin = mLayoutSignin;
        newFragment.show(ft,"dialog2");

    }

    public void setHighlight(int id){

        // Exactly one tile gets the selected colour and the other two turn transparent; any id
        // outside 1 to 3 leaves all three as they are.
        switch (id) {
            case 1:
                mLayout1.setBackgroundColor(getResources().getColor(R.color.dashboard_selected_item_background));
                mLayout365.setBackgroundColor(Color.TRANSPARENT);
                mLayoutSignin.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 2:
                mLayout365.setBackgroundColor(getResources().getColor(R.color.dashboard_selected_item_background));
                mLayout1.setBackgroundColor(Color.TRANSPARENT);
                mLayoutSignin.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 3:
                mLayoutSignin.setBackgroundColor(getResources().getColor(R.color.dashboard_selected_item_background));
                mLayout365.setBackgroundColor(Color.TRANSPARENT);
                mLayout1.setBackgroundColor(Color.TRANSPARENT);
                break;
        }


    }

}
