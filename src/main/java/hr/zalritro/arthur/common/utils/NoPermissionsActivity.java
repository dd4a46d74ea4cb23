/*
 * A static list, seeded with fine location, holds the permissions needed, and addPermission can
 * extend it. missing() filters that list with each entry's own check. On every resume the screen
 * either relaunches or lists what is missing. Its button runs the custom asks and requests the
 * runtime permissions in one batch, and the answer only triggers a re-check. The intent to restart
 * travels as an extra from launch to relaunchIfGranted.
 */
package hr.zalritro.arthur.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shown instead of the main screen while a permission the app needs is missing. It lists them,
 * asks for them on its button, and starts the app again with its first intent once all are there.
 */
public class NoPermissionsActivity extends Activity {
    /** How to ask for a permission that is not a runtime one, and how to check it. */
    public interface PermissionAction {
        void ask(Context context, Runnable then);

        boolean check(Context context);
    }

    private static final String EXTRA_INTENT = "hr.zalritro.arthur.common.utils.INTENT";

    private static final class Required {
        final String permission;
        final int title;
        final int description;
        final PermissionAction action;

        Required(String permission, int title, int description, PermissionAction action) {
            this.permission = permission;
            this.title = title;
            this.description = description;
            this.action = action;
        }

        boolean granted(Context context) {
            // An entry with an action is judged by that action alone; its permission string is
            // then never requested at runtime.
            return action != null ? action.check(context) : PermissionHelper.hasPermission(context, permission);
        }
    }

    private static final List<Required> required = new ArrayList<>();

    static {
        required.add(new Required(Manifest.permission.ACCESS_FINE_LOCATION, R.string.location_permission,
                R.string.location_permission_d, null));
    }

    /**
     * Nothing filters duplicates, so adding a permission twice lists it twice; synchronized with
     * missing so the list does not change during a scan.
     */
    public static synchronized void addPermission(String permission, int title, int description, PermissionAction action) {
        required.add(new Required(permission, title, description, action));
    }

    private static synchronized List<Required> missing(Context context) {
        List<Required> list = new ArrayList<>();
        for (Required r : required)
            if (!r.granted(context))
                list.add(r);
        return list;
    }

    public static boolean hasAllPermissions(Context context) {
        return missing(context).isEmpty();
    }

    public static void launch(Activity from, Intent intent) {
        from.startActivity(new Intent(from, NoPermissionsActivity.class).putExtra(EXTRA_INTENT, intent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_permissions);
        findViewById(R.id.grant_button).setOnClickListener(v -> askMissing());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking on each resume catches permissions granted elsewhere, such as in the system
        // settings or on a screen an action opened.
        if (!relaunchIfGranted())
            showMissing();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and results are ignored: the real state is queried again, and if
        // something is still missing nothing changes here.
        relaunchIfGranted();
    }

    private void showMissing() {
        StringBuilder text = new StringBuilder();
        for (Required r : missing(this))
            text.append(getString(r.title)).append('\n').append(getString(r.description)).append("\n\n");
        ((TextView) findViewById(R.id.permissions_text)).setText(text.toString().trim());
    }

    private void askMissing() {
        List<String> runtime = new ArrayList<>();
        for (Required r : missing(this)) {
            if (r.action != null)
                r.action.ask(this, null);
            else
                runtime.add(r.permission);
        }
        if (!runtime.isEmpty())
            requestPermissions(runtime.toArray(new String[0]), 1);
    }

    private boolean relaunchIfGranted() {
        if (!hasAllPermissions(this))
            return false;
        Intent intent = getIntent().getParcelableExtra(EXTRA_INTENT);
        // Without the extra a fresh App activity is started; finish keeps this screen out of the
        // back stack.
        App.launchIntent(this, intent != null ? intent : new Intent(this, App.class));
        finish();
        return true;
    }
}
