package hr.zalritro.arthur.common.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.services.google.GoogleBilling;

import java.lang.ref.WeakReference;

import billing.BillingProvider;

/**
 * Sets up the app store's billing for the engine and keeps the activity its purchase flows run
 * on.
 */
public class BillingManager {
    /** Store bits for addSupported. */
    public static final int GOOGLE_PLAY = 1;
    public static final int HUAWEI_APP_GALLERY = 2;

    private static BillingManager instance;

    private WeakReference<Activity> parent = new WeakReference<>(null);
    private int supported;
    private BillingProvider provider;

    /**
     * The first call sets up the store's provider and hands it to the engine; null tells the engine
     * that no store sells here (no Play Store on the device, or no billing permission).
     */
    public static synchronized BillingManager create() {
        if (instance == null) {
            instance = new BillingManager();
            instance.setup(AppClass.getAppContext());
        }
        return instance;
    }

    private void setup(Context context) {
        provider = GoogleBilling.create(context, this);
        Natives.initBilling(provider);
    }

    public static BillingManager instance() {
        return create();
    }

    public static synchronized void destroy() {
        if (instance != null && instance.provider != null)
            instance.provider.destroy();
        instance = null;
    }

    /** Results of the store screens started with 6666/6667; Google Play's flow returns none. */
    public static void onActivityResult(int requestCode, Intent data) {
    }

    public void attachActivity(Activity activity) {
        parent = new WeakReference<>(activity);
    }

    public Activity getParentActivity() {
        return parent.get();
    }

    public synchronized void addSupported(int store) {
        supported |= store;
    }

    public synchronized boolean isAppStoreSupported(String name) {
        switch (name) {
            case "google_play": return (supported & GOOGLE_PLAY) != 0;
            case "huawei_app_gallery": return (supported & HUAWEI_APP_GALLERY) != 0;
        }
        return false;
    }
}
