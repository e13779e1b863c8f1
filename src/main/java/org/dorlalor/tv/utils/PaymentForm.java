/*
 * Read access to a payment form's card fields and e-mail, plus a setter for the e-mail, as
 * PaymentActivity uses them.
 */
package org.dorlalor.tv.utils;

/**
 * The card and e-mail fields of a payment form.
 */
public interface PaymentForm {

    String getCardNumber();

    String getEmailAddress();

    String getCvc();

    Integer getExpMonth();

    Integer getExpYear();

    void setEmailAddress(String email);
}
