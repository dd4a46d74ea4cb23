/*
 * Plugin that answers the service calls Plugins routes to it by namespace.
 */
package hr.zalritro.arthur.common.plugins;

import org.json.JSONArray;

public interface IServiceProvider extends IPlugin {
    void invoke(int msgId, String method, JSONArray args);
}
