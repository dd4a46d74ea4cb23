package media;

import android.content.Context;

import hr.zalritro.arthur.common.AppClass;

/**
 * The app's named settings (google_app_id, drive_client_id, ...), kept as string resources of the
 * same name.
 */
public class ConfigStore {

    /** The value of the named setting, or "" when the app has none. */
    public String get(String name) {
        Context context = AppClass.getContext();
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
