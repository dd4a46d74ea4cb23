/*
 * Registry and dispatcher for the app's plugins, created once through getInstance. The constructor
 * loads the listed plugin classes by reflection, picks the first available device plugin and adds
 * the car-link and analytics plugins; any class that cannot be built is skipped. Lifecycle
 * callbacks fan out to every registered plugin. Audio and location calls go to one current
 * delegate: a caller's override, else the device plugin, else a built-in fallback. Service calls
 * arrive as JSON, are routed by namespace to a registered IServiceProvider, and replies or errors
 * are queued back through FrameScheduler under the caller's tag.
 */
package hr.zalritro.arthur.common.plugins;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.AppLog;
import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.analytics.AppAnalyticsCreator;
import hr.zalritro.arthur.common.carlink.CarLinks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugins implements IPlugin, IPluginAudio, IPluginLocation {

    /**
     * Built lazily by getInstance, whose lock keeps two threads from constructing it twice.
     */
    private static Plugins instance;
    /**
     * Set only by loadDevicePlugin; stays null when no listed device class is available, and each
     * device query below handles that case.
     */
    private IPluginDevice device;
    private boolean callActive;
    private final List<IPlugin> plugins = new ArrayList<>();
    /**
     * Keyed by the namespace before the slash in a service call's method.
     */
    private final HashMap<String, IServiceProvider> serviceProviders = new HashMap<>();
    /**
     * Not final because setDeviceAudio replaces it, so clearing an audio override falls back to
     * device audio rather than to this object.
     */
    private IPluginAudio defaultAudio = new IPluginAudio() {
        @Override
        public boolean audioData(byte[] data, int offset, int length) {
            return IPluginAudio.super.audioData(data, offset, length);
        }

        @Override
        public void audioFlush() {
            IPluginAudio.super.audioFlush();
        }

        @Override
        public int audioStream() {
            return IPluginAudio.super.audioStream();
        }

        @Override
        public int getVolume() {
            return Plugins.getStreamVolumePercent(audioStream());
        }

        @Override
        public boolean isAudioCaptured() {
            return IPluginAudio.super.isAudioCaptured();
        }

        @Override
        public void setVolume(int percent) {
            Plugins.setStreamVolumePercent(audioStream(), percent);
        }

        @Override
        public int voiceDelay() {
            return IPluginAudio.super.voiceDelay();
        }

        @Override
        public void abandonFocus() {
        }

        @Override
        public boolean playTone(String tone, byte[] data) {
            return false;
        }

        @Override
        public int requestFocus() {
            // 1 is the value of AudioManager.AUDIOFOCUS_REQUEST_GRANTED, so the fallback always
            // reports focus as granted.
            return 1;
        }
    };
    /**
     * Fallback that reports no fix: a null location, a zero timestamp, and update requests that do
     * nothing. hasCustomLocation compares against this exact object.
     */
    private final IPluginLocation defaultLocation = new IPluginLocation() {
        @Override
        public int externalLocationType() {
            return 0;
        }

        @Override
        public android.location.Location getLocation() {
            return null;
        }

        @Override
        public boolean hasLocation() {
            return false;
        }

        @Override
        public long locationTimestamp() {
            return 0;
        }

        @Override
        public void startLocationUpdates(int aggressiveness) {
        }

        @Override
        public void stopLocationUpdates() {
        }
    };
    /**
     * Every IPluginAudio method of this class forwards to this current target.
     */
    private IPluginAudio audio = defaultAudio;
    /**
     * Current location target; it points to deviceLocation unless an override is set.
     */
    private IPluginLocation location = defaultLocation;
    /**
     * Location that setLocationOverride(null) falls back to.
     */
    private IPluginLocation deviceLocation = defaultLocation;
    private final String[] overlayPluginNames = {"hr.zalritro.arthur.overlay.ScreenOverlayPlugin"};
    /**
     * Tried in this order; only the first class that constructs and reports isAvailable is used.
     */
    private final String[] deviceClassNames = {"hr.zalritro.arthur.plugins.device.HondaDevice", "hr.zalritro.arthur.streamax_lcd.StreamaxLCDPlugin", "hr.zalritro.arthur.thtc.ThtcPlugin"};

    /**
     * Plugins are added in this order, which is the order the lifecycle fan-out later calls them
     * in.
     */
    private Plugins() {
        addDefaultPlugins();
        loadDevicePlugin();
        addPlugin(CarLinks.getInstance());
        addPlugin(AppAnalyticsCreator.getAnalyticsPlugin());
        loadNuanceModule();
    }

    /**
     * Stops at the first usable device, so later class names are never tried once one is found.
     * That device may also replace the audio and location targets. If none qualifies, device stays
     * null.
     */
    private void loadDevicePlugin() {
        for (String className : deviceClassNames) {
            IPluginDevice device = createDevice(className);
            if (device != null && device.isAvailable()) {
                AppLog.info(this, "Loaded device plugin: " + className);
                this.device = device;
                if (device instanceof IPlugin) {
                    plugins.add((IPlugin) device);
                }
                if (device instanceof IPluginAudio) {
                    AppLog.info(this, "Device plugin " + className + " is also an audio plugin");
                    setDeviceAudio((IPluginAudio) device);
                }
                if (device instanceof IPluginLocation) {
                    AppLog.info(this, "Device plugin " + className + " is also an location plugin");
                    setDeviceLocation((IPluginLocation) device);
                    return;
                }
                return;
            }
        }
    }

    private void addDefaultPlugins() {
        for (String name : overlayPluginNames) {
            IPlugin plugin = createPlugin(name);
            if (plugin != null) {
                AppLog.info(this, "Added plugin: " + name);
                plugins.add(plugin);
            }
        }
    }

    /**
     * Integer percent of the stream's maximum, for example 7 of 15 gives 700 / 15 = 46. Returns -1
     * when there is no audio service.
     */
    public static int getStreamVolumePercent(int stream) {
        AudioManager audioManager = (AudioManager) AppClass.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return -1;
        }
        int maxVolume = audioManager.getStreamMaxVolume(stream);
        int curVolume = audioManager.getStreamVolume(stream);
        return (curVolume * 100) / maxVolume;
    }

    public static void setStreamVolumePercent(int stream, int percent) {
        AudioManager audioManager = (AudioManager) AppClass.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        // The percent is scaled to the stream's own steps and truncated, for example 50% of 15
        // gives 750 / 100 = 7. Flags 0 means no volume UI is shown.
        audioManager.setStreamVolume(stream, (audioManager.getStreamMaxVolume(stream) * percent) / 100, 0);
    }

    public static synchronized Plugins getInstance() {
        if (instance == null) {
            instance = new Plugins();
        }
        return instance;
    }

    /**
     * Any failure gives null so the caller can skip the class: a missing class, no public
     * no-argument constructor, a throwing constructor, or a class that is not an IPluginDevice.
     */
    private IPluginDevice createDevice(String className) {
        try {
            Class cls = Class.forName(className);
            return (IPluginDevice) cls.getConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    private IPlugin createPlugin(String className) {
        try {
            Class cls = Class.forName(className);
            return (IPlugin) cls.getConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void abandonFocus() {
        audio.abandonFocus();
    }

    @Override
    public boolean audioData(byte[] data, int offset, int length) {
        return audio.audioData(data, offset, length);
    }

    @Override
    public void audioFlush() {
        audio.audioFlush();
    }

    @Override
    public int audioStream() {
        return audio.audioStream();
    }

    /**
     * With no device plugin loaded, every feature counts as allowed.
     */
    public boolean isDeviceAllowed(int feature) {
        IPluginDevice device = this.device;
        return device == null || device.isFeatureAllowed(feature);
    }

    /**
     * contains uses equals, so adding the same plugin twice keeps one entry.
     */
    public void addPlugin(IPlugin plugin) {
        if (!plugins.contains(plugin)) {
            plugins.add(plugin);
        }
    }

    @Override
    public void exitApplication(Application application) {
        // Iterates over a copy, so a plugin that registers another plugin during this callback
        // does not disturb the loop.
        for (IPlugin p : plugins.toArray(new IPlugin[0])) {
            p.exitApplication(application);
        }
    }

    @Override
    public int externalLocationType() {
        return location.externalLocationType();
    }

    /**
     * Expects an object such as {"method":"ns/name","arguments":[...]}. The namespace picks the
     * provider, and the name and arguments go to its invoke with the same tag. Every failure path
     * replies with an error under that tag instead of returning silently.
     */
    public void handleServiceCall(int tag, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String path = jsonObject.optString("method");
            if (path.isEmpty()) {
                sendError(tag, "no method specified");
                return;
            }
            // Exactly one slash is accepted: "a/b" gives two parts, while "a/b/c" gives three and
            // "a/" gives one, since split drops trailing empty strings.
            String[] parts = path.split("/");
            if (parts.length != 2) {
                sendError(tag, path + " - wrong argument");
                return;
            }
            IServiceProvider provider = serviceProviders.get(parts[0]);
            if (provider == null) {
                sendError(tag, path + " - does not exists!");
                return;
            }
            // optJSONArray yields null when "arguments" is missing or not an array, so providers
            // must accept a null args.
            JSONArray args = jsonObject.optJSONArray("arguments");
            provider.invoke(tag, parts[1], args);
        } catch (JSONException e) {
            sendError(tag, "Invalid JSON: + " + e.getMessage());
        } catch (Exception e) {
            sendError(tag, "Java exception :" + e.getMessage());
        }
    }

    @Override
    public Location getLocation() {
        return location.getLocation();
    }

    @Override
    public int getVolume() {
        return audio.getVolume();
    }

    @Override
    public boolean hasLocation() {
        return location.hasLocation();
    }

    public String getDeviceName() {
        IPluginDevice device = this.device;
        if (device == null) {
            return null;
        }
        return device.getName();
    }

    @Override
    public boolean isAudioCaptured() {
        return audio.isAudioCaptured();
    }

    /**
     * True if the flag is set or the car link reports a call.
     */
    public boolean isCallActive() {
        return this.callActive || CarLinks.getInstance().inCall();
    }

    @Override
    public long locationTimestamp() {
        return location.locationTimestamp();
    }

    public void loadNuanceModule() {
        try {
            Class cls = Class.forName("hr.zalritro.arthur.nuance.Nuance");
            cls.getConstructor().newInstance();
        } catch (Exception ignore) {
        }
    }

    public void forwardIntent(Intent intent) {
        IPluginDevice device = this.device;
        if (device != null) {
            device.handleIntent(intent);
        }
    }

    @Override
    public void onActivityCreated(Activity activity) {
        for (IPlugin p : plugins) {
            p.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (IPlugin p : plugins) {
            p.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (IPlugin p : plugins) {
            p.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (IPlugin p : plugins) {
            p.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (IPlugin p : plugins) {
            p.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (IPlugin p : plugins) {
            p.onActivityStopped(activity);
        }
    }

    /**
     * Identity check: true once a device plugin, or any caller of setDeviceLocation, has supplied
     * a location source.
     */
    public boolean hasCustomLocation() {
        return deviceLocation != defaultLocation;
    }

    @Override
    public boolean playTone(String tone, byte[] data) {
        return audio.playTone(tone, data);
    }

    /**
     * Replaces both the current target and the fallback, so any active override is dropped.
     */
    public void setDeviceAudio(IPluginAudio deviceAudio) {
        defaultAudio = deviceAudio;
        audio = deviceAudio;
    }

    /**
     * Also replaces the current target, so an active location override is dropped.
     */
    public void setDeviceLocation(IPluginLocation source) {
        deviceLocation = source;
        location = source;
    }

    @Override
    public void registerApplication(Application application) {
        for (IPlugin p : plugins.toArray(new IPlugin[0])) {
            p.registerApplication(application);
        }
    }

    @Override
    public int requestFocus() {
        return audio.requestFocus();
    }

    /**
     * JSONObject.quote escapes quotes and control characters, so the message always forms a valid
     * JSON string.
     */
    public void sendError(int tag, String errorMsg) {
        sendResponse(tag, "{\"error\":" + JSONObject.quote(errorMsg) + "}");
    }

    @Override
    public void setVolume(int percent) {
        audio.setVolume(percent);
    }

    @Override
    public void startLocationUpdates(int aggressiveness) {
        location.startLocationUpdates(aggressiveness);
    }

    @Override
    public void stopLocationUpdates() {
        location.stopLocationUpdates();
    }

    /**
     * Every response is logged before the tag check.
     */
    public void sendResponse(int tag, String data) {
        AppLog.info(this, data);
        // responses for this tag are only logged
        if (tag == 559038737) {
            return;
        }
        FrameScheduler.enqueueRequest(tag, "svc", data);
    }

    public Bundle getDeviceExtras(Intent intent) {
        IPluginDevice device = this.device;
        if (device != null) {
            return device.getExtras(intent);
        }
        return null;
    }

    /**
     * Returns false and keeps the first provider when the namespace is taken. On success the
     * provider is also added to the plugin list, so it receives lifecycle callbacks.
     */
    public boolean registerServiceProvider(String namespace, IServiceProvider provider) {
        if (serviceProviders.containsKey(namespace)) {
            AppLog.warn(this, "Service provider: " + namespace + " already exists!");
            return false;
        }
        serviceProviders.put(namespace, provider);
        plugins.add(provider);
        return true;
    }

    @Override
    public int voiceDelay() {
        return audio.voiceDelay();
    }

    public boolean hasServiceProvider(String namespace) {
        return serviceProviders.containsKey(namespace);
    }

    /**
     * Passing null restores defaultAudio, which is the device's audio if one was set.
     */
    public void setAudioOverride(IPluginAudio override) {
        this.audio = override == null ? this.defaultAudio : override;
    }

    /**
     * Passing null restores deviceLocation rather than the built-in fallback.
     */
    public void setLocationOverride(IPluginLocation override) {
        this.location = override == null ? this.deviceLocation : override;
    }

    /**
     * False when there is no device. Otherwise true only if the device needs identification and
     * still reports no name.
     */
    public boolean isDeviceUnidentified() {
        IPluginDevice device = this.device;
        if (device == null) {
            return false;
        }
        return device.isIdentificationRequired() && this.device.getName() == null;
    }
}
