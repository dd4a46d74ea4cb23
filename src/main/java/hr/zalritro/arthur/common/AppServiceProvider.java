/*
 * Service provider whose invoke passes the tag, method name and JSON arguments unchanged to
 * AppClass.dispatchServiceCall.
 */
package hr.zalritro.arthur.common;

import hr.zalritro.arthur.common.plugins.ServiceProvider;

import org.json.JSONArray;

final public class AppServiceProvider extends ServiceProvider {

    @Override
    public final void invoke(int tag, String method, JSONArray args) {
        AppClass.dispatchServiceCall(tag, method, args);
    }
}
