/*
 * Lists the two pickup timings; toString returns each timing's own upper-case label.
 */
package com.solsarix.driver;

public enum PickupSchedule {
    NOW("NOW"),
    LATER("LATER");

    private final String name;

    private PickupSchedule(String pickUpSchedule){
        name = pickUpSchedule;
    }

    public String toString() {
        return name;
    }
};
