/*
 * Holds the phone number that BlockedActivity's call button dials.
 */
package com.solsarix.driver;

class CallUtils {
    public static final String NUMBER_1 = "900000001";
}
