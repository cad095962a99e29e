/*
 * Holds one public constant: a fixed date string in yyyy-MM-dd form.
 */
package com.solsarix.driver;

public class PaymentApiDemo {
    public static final String firstRideDate = "2016-08-28";
}
