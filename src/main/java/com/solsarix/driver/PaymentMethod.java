/*
 * Lists the two payment methods; toString returns each method's own upper-case label.
 */
package com.solsarix.driver;

public enum PaymentMethod {
    CASH("CASH"),
    CREDITCARD("CREDITCARD");

    private final String name;

    private PaymentMethod(String paymentMethod){
        name = paymentMethod;
    }

    public String toString() {
        return name;
    }
};
