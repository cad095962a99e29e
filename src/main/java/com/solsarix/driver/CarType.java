/*
 * Car type constants whose toString returns the same upper-case name as the constant.
 */
package com.solsarix.driver;

/**
 * Car types
 */
public enum CarType {
    BUSINESS("BUSINESS"), MAX("MAX"), ECONOMY("ECONOMY"), MINI("MINI");
    private final String name;
    CarType(String s) {
        name = s;
    }
    public String toString() {
        return this.name;
    }
}
