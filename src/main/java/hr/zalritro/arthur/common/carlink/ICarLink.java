package hr.zalritro.arthur.common.carlink;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.plugins.IPlugin;

/**
 * A link to a car's head unit. CarLinks creates the links it knows by class name; a link whose
 * constructor fails is absent. What a link does not override behaves as the phone alone.
 */
public interface ICarLink extends IPlugin {
    boolean isConnected();

    default boolean call(String number) {
        return false;
    }

    default boolean canCall() {
        return false;
    }

    default boolean inCall() {
        return false;
    }

    default int dpi(View view) {
        return App.getDisplayDpi(view);
    }

    default boolean isDriving() {
        return false;
    }

    /** 0 unlocked, 1 portrait, 2 landscape: the engine's choice unless the link has one. */
    default int lockedOrientation() {
        return Natives.lockedOrientation();
    }

    default int mainScreenFlags() {
        return 0;
    }

    /** The key the engine gets for a key of the unit; -1 drops it. */
    default int mapKey(int keyCode, KeyEvent event) {
        return keyCode;
    }

    default void registerDialog(Dialog dialog) {
    }

    /** True when the link played the file on the unit. */
    default boolean playFile(String path) {
        return false;
    }

    /** True when spoken prompts are to be written to a file for playFile. */
    default boolean playToFile() {
        return false;
    }

    default String getProperty(String name) {
        return null;
    }

    default String getVehicleID() {
        return null;
    }

    /** The link's say in the navigation notification while the app is in the background. */
    default boolean showNotification(boolean show) {
        return show;
    }

    default void showHomeScreen() {
    }

    default void onSplashFinished(Activity mainActivity) {
    }
}
