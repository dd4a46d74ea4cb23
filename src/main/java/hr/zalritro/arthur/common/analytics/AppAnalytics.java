package hr.zalritro.arthur.common.analytics;

import hr.zalritro.arthur.common.plugins.IPlugin;

/**
 * An analytics provider: the hits the engine sends through Callback.analytics*.
 */
public interface AppAnalytics {

    void sendScreen(String name);

    void sendEvent(String category, String action, String label);

    void sendCampaign(String url);

    void setDimension(int index, String value);

    void sendItemEvent(String action, String event, String sku, String desc, double price, String currency);

    /** Base of the providers: also a plugin, to follow the activity where it needs to. */
    abstract class BASE implements AppAnalytics, IPlugin {
    }
}
