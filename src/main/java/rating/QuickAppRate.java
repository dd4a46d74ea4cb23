package rating;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.AppLog;
import hr.zalritro.arthur.services.google.GoogleInAppReviewer;
import hr.zalritro.arthur.services.google.Helpers;

/**
 * The store's in-app rating dialog (zalritro-quick-app-rate://), through Google Play's review flow.
 */
public class QuickAppRate {

    public static boolean isAvailable() {
        return Helpers.hasGoogleServices(AppClass.getContext());
    }

    /** False when the review flow could not be started (no visible activity, no Play services). */
    public static boolean launch() {
        try {
            GoogleInAppReviewer.launch();
            return true;
        } catch (RuntimeException e) {
            AppLog.error("QuickAppRate: " + e.getMessage());
            return false;
        }
    }
}
