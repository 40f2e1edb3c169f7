/*
 * Decides a geolocation request in steps, calling back into a Host for each check, request and
 * final answer. A request needs a user gesture, then the permission, then the system location
 * setting; each asynchronous step resumes through afterPermission or afterLocationSettings, and
 * every path ends in exactly one answer call.
 */
package com.zalveren.salah;

/**
 * The geolocation permission flow: pure decision logic over a {@link Host}, which supplies
 * the real permission, settings and answer calls.
 */
public final class GeoFlow {

    /** The native capabilities the flow orchestrates. */
    public interface Host {
        /** Is location permission already granted to this app? */
        boolean hasPermission();

        /** Is the system location toggle on? */
        boolean locationEnabled();

        /** Ask for the location permission; the result should re-enter {@link #afterPermission}. */
        void askPermission();

        /** Send the user to turn location on; the result should re-enter {@link #afterLocationSettings}. */
        void askLocationSettings();

        /** Report the final outcome. */
        void answer(boolean granted);
    }

    private GeoFlow() {}

    /**
     * Entry point of the flow. When {@code userGesture} is false the request is denied
     * straight away.
     */
    public static void start(boolean userGesture, Host h) {
        // A request without a user gesture is denied without checking or asking anything.
        if (!userGesture) {
            h.answer(false);
            return;
        }
        if (!h.hasPermission()) {
            h.askPermission();
            return;
        }
        continueWithLocation(h);
    }

    /** Re-entry once the permission request has answered. */
    public static void afterPermission(Host h) {
        if (!h.hasPermission()) {
            h.answer(false);                // denied
            return;
        }
        continueWithLocation(h);
    }

    /** Re-entry once the location settings screen has answered. */
    public static void afterLocationSettings(Host h) {
        // Both conditions are read again here, and the answer is true only when the permission is
        // held and location is on.
        h.answer(h.hasPermission() && h.locationEnabled());
    }

    /**
     * Shared tail of start and afterPermission, reached only once permission is held.
     */
    private static void continueWithLocation(Host h) {
        if (!h.locationEnabled()) {
            h.askLocationSettings();
            return;
        }
        h.answer(true);
    }
}
