/*
 * Holds fixed ad identifiers, an application id and one ad unit id, with no logic.
 */
package com.zalveren.salah;

/**
 * AdMob configuration.
 */
public final class Ads {
    private Ads() {}

    /** AdMob application id. */
    public static final String APP_ID = "ca-app-pub-0000000000000000~0000000000";

    /** Production ad unit. */
    public static final String UNIT_REAL = "ca-app-pub-0000000000000000/0000000000";

}
