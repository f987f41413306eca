/*
 * Lazily created shared instance whose event, location and session methods take their arguments
 * and do nothing, so calling them has no effect. errorTimestamp is held but not read here.
 */
package com.zendelix.skyline.dummys;

import android.location.Location;

public class VEAnalytics {

    long errorTimestamp = 0;
    private static VEAnalytics sInstance;

    /**
     * The first call creates the instance; later calls return the same one.
     */
    public static VEAnalytics getInstance() {
        if (sInstance == null) {
            sInstance = new VEAnalytics();
        }
        return sInstance;
    }

    public void onNavigating(String category, String label) {

    }

    public void onEnteredSkyline() {

    }

    public void onSharedToFacebook() {

    }

    public void onSharedToTwitter() {

    }

    public void onSharedToOthers() {

    }

    public void onPhotoTaken() {

    }

    public void onSessionDuration(long duration) {

    }

    public void onSignupShown() {
    }

    public void onSignupSuccess() {
    }

    public void onSignupDismissed() {
    }

    private void sendOpenSession() {
    }

    public void addLocation(Location location, String type) {

    }

    public void checkIfSessionIsClosed() {

    }

    public void sendClosedSessions() {

    }

    /**
     * Takes a session and a closed flag and ignores both.
     */
    public void sendSession(VEAnalyticsSession session, boolean sessionClosed) {

    }
}
