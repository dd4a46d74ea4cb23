package hr.zalritro.arthur.common.carlink;

import android.app.Activity;
import android.app.Application;

import hr.zalritro.arthur.common.AppLog;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.plugins.IPluginAudio;
import hr.zalritro.arthur.common.plugins.IPluginLocation;
import hr.zalritro.arthur.common.plugins.IPlugin;
import hr.zalritro.arthur.common.plugins.Plugins;
import hr.zalritro.arthur.common.services.NotificationService;

import java.util.ArrayList;
import java.util.List;

/**
 * The car links present on this phone and the one that is active. Links are created by class
 * name; those that are absent or fail to start are skipped. Calls that concern the car go to the
 * active link; lifecycle callbacks go to every link.
 */
public class CarLinks implements IPlugin {
    private static CarLinks instance;

    private final String[] carLinkClassNames = {
            "hr.zalritro.arthur.harman.HarmanCarlink",
            "hr.zalritro.arthur.pioneer.PioneerCarlink",
            "hr.zalritro.arthur.bosch.BoschCarlink"};
    private final List<ICarLink> links = new ArrayList<>();
    private ICarLink active;

    private CarLinks() {
        for (String className : carLinkClassNames) {
            try {
                links.add((ICarLink) Class.forName(className).getConstructor().newInstance());
                AppLog.info(this, "Car link: " + className);
            } catch (Throwable e) {
                AppLog.debug(this, "No car link " + className);
            }
        }
    }

    public static synchronized CarLinks getInstance() {
        if (instance == null)
            instance = new CarLinks();
        return instance;
    }

    public static boolean isActive() {
        return getInstance().active != null;
    }

    /**
     * The link that now shows the app in the car, or null when none does. Its location and audio,
     * where it has them, stand in for the phone's while it is active.
     */
    public void setActiveLink(ICarLink link) {
        active = link;
        Plugins.getInstance().setLocationOverride(link instanceof IPluginLocation ? (IPluginLocation) link : null);
        Plugins.getInstance().setAudioOverride(link instanceof IPluginAudio ? (IPluginAudio) link : null);
    }

    public boolean hasCarlink(String className) {
        for (ICarLink link : links)
            if (link.getClass().getName().equals(className))
                return true;
        return false;
    }

    public boolean canCall() {
        ICarLink link = active;
        return link != null && link.canCall();
    }

    public boolean call(String number) {
        ICarLink link = active;
        return link != null && link.call(number);
    }

    public boolean inCall() {
        ICarLink link = active;
        return link != null && link.inCall();
    }

    public int lockedOrientation() {
        ICarLink link = active;
        return link != null ? link.lockedOrientation() : Natives.lockedOrientation();
    }

    /** The main screen goes full screen while a car shows it. */
    public boolean isFullscreen() {
        return active != null;
    }

    public String getProperty(String name) {
        ICarLink link = active;
        return link != null ? link.getProperty(name) : null;
    }

    /** The vehicle ids of the connected links. */
    public List<String> getDeviceIds() {
        List<String> ids = new ArrayList<>();
        for (ICarLink link : links) {
            String id = link.isConnected() ? link.getVehicleID() : null;
            if (id != null)
                ids.add(id);
        }
        return ids;
    }

    public void showHomeScreen() {
        ICarLink link = active;
        if (link != null)
            link.showHomeScreen();
    }

    public boolean playToFile() {
        ICarLink link = active;
        return link != null && link.playToFile();
    }

    public boolean playFile(String path) {
        ICarLink link = active;
        return link != null && link.playFile(path);
    }

    public void onSplashFinished(Activity mainActivity) {
        for (ICarLink link : links)
            link.onSplashFinished(mainActivity);
    }

    /**
     * The navigation notification shows while the app runs in the background, unless the active
     * link says otherwise.
     */
    public void setRunningInBackground(boolean background) {
        ICarLink link = active;
        NotificationService.showNotification(link != null ? link.showNotification(background) : background);
    }

    @Override
    public void registerApplication(Application application) {
        for (ICarLink link : links)
            link.registerApplication(application);
    }

    @Override
    public void exitApplication(Application application) {
        for (ICarLink link : links)
            link.exitApplication(application);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        for (ICarLink link : links)
            link.onActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ICarLink link : links)
            link.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ICarLink link : links)
            link.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ICarLink link : links)
            link.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ICarLink link : links)
            link.onActivityStopped(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ICarLink link : links)
            link.onActivityDestroyed(activity);
    }
}
