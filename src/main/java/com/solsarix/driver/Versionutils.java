package com.solsarix.driver;

/**
 * The app's version, the manifest's versionName.
 */
public class Versionutils {

    private static final String VERSION = "1.0";

    public static String getVersion() {
        return VERSION;
    }
}
