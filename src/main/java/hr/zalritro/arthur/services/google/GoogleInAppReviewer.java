/*
 * Starts the Play in-app review for the current activity: it first requests a ReviewInfo, then
 * launches the review flow with it. launch throws a RuntimeException when no activity is visible
 * or Google services are missing. Each later outcome is only logged, and a finished flow does not
 * tell whether a review was actually shown.
 */
package hr.zalritro.arthur.services.google;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;

import hr.zalritro.arthur.common.App;

public class GoogleInAppReviewer {
    public static final int NO_ERROR_CODE = 0;
    private static final String TAG = GoogleInAppReviewer.class.getSimpleName();

    public static void launch() {
        final Activity activity = App.getCurrentActivity();
        if (activity == null) {
            throw new RuntimeException("no visible activity");
        }
        if (!Helpers.hasGoogleServices(activity)) {
            throw new RuntimeException("no google services");
        }

        final ReviewManager manager = ReviewManagerFactory.create(activity);
        final Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(requestTask -> {
            if (requestTask.isSuccessful()) {
                Log.d(TAG, "review flow started");
                ReviewInfo reviewInfo = requestTask.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(launchTask -> Log.d(TAG, "review flow finished"));
            } else {
                Log.e(TAG, "could not start review flow");
            }
        });
    }
}
