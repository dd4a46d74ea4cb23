/*
 * Checks runtime permissions and tracks permission requests so that each answer reaches the
 * callback that asked for it. When every requested permission is already granted, the callback
 * runs at once with the current grant results. Otherwise a new request code is mapped to a
 * PendingRequest in a static table shared by all callers. The entry stays there until
 * dispatchPermissionResult delivers the answer and removes it. requestPermissions asks the system
 * through an Activity, while requestPermissionsAndNotify only registers the entry and posts its
 * code and permission list on EventBus.
 */
package hr.zalritro.arthur.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import hr.zalritro.arthur.common.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class PermissionHelper {
    public interface PermissionCallback {
        void onResult(String[] permissions, int[] grantResults);
    }
    /**
     * Stops at the first permission that is not granted; an empty array yields true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    /**
     * Writes each permission's status into the same index of grantResults, which must be at least
     * as long as permissions. The loop keeps going after a denial so that every slot is filled;
     * the return value is true only if all of them are granted.
     */
    private static boolean checkPermissionsInto(Context context, String[] permissions, int[] grantResults) {
        boolean result = true;
        for (int i = 0; i < permissions.length; ++i) {
            grantResults[i] = ContextCompat.checkSelfPermission(context, permissions[i]);
            result = result && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        return result;
    }

    /**
     * From Android Q (API 29) on this returns false without checking anything. Below that it
     * returns true only when both GET_ACCOUNTS and READ_PHONE_STATE are granted.
     */
    public static boolean hasAccountAndPhoneState(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return false;
        // The DENIED values are overwritten by checkPermissionsInto, and the filled array is
        // discarded afterwards.
        int[] grantedAlready = new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        return checkPermissionsInto(context, new String[] {
                android.Manifest.permission.GET_ACCOUNTS,
                android.Manifest.permission.READ_PHONE_STATE
        }, grantedAlready);
    }

    // Request codes wrap around within the positive short range
    private static short requestCounter = 0;

    /**
     * Holds the permission list that is reported back when the system returns no results, together
     * with the callback to run.
     */
    static class PendingRequest
    {
        final String[] permissions;
        final PermissionCallback callback;

        PendingRequest(String[] permissions, PermissionCallback callback) {
            this.permissions = permissions;
            this.callback = callback;
        }
    }

    /**
     * Keyed by request code; an entry lives from registration until dispatchPermissionResult
     * handles that code.
     */
    static SparseArray<PendingRequest> pendingRequests = new SparseArray<>();

    /**
     * Returns codes from 1 to Short.MAX_VALUE and never 0, which requestPermissionsAndNotify
     * treats as "already granted". Example: when the counter is at 32767, it resets to 0 and this
     * returns 1.
     */
    private static int nextRequestCode() {
        if (requestCounter == Short.MAX_VALUE)
            requestCounter = 0;
        return ++requestCounter;
    }

    /**
     * An unknown code is only logged. An empty grantResults, as in an interrupted request, is
     * reported as the stored permission list with every entry DENIED; for two stored permissions
     * that is {DENIED, DENIED}. Any other answer is passed through unchanged. The entry is removed
     * after its callback has run.
     */
    public static void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        PendingRequest request = pendingRequests.get(requestCode);
        if (request == null) {
            AppLog.d("onRequestPermissionsResult: callback not found, code: " + requestCode);
            AppLog.d("onRequestPermissionsResult: permissions: " + TextUtils.join(",", permissions));
        } else {
            if (grantResults.length == 0) {
                // Request was interrupted
                grantResults = new int[request.permissions.length];
                Arrays.fill(grantResults, PackageManager.PERMISSION_DENIED);
                request.callback.onResult(request.permissions, grantResults);
            } else
                request.callback.onResult(permissions, grantResults);
            pendingRequests.remove(requestCode);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If all permissions are already granted, the listener runs now and 0 is returned. Otherwise a
     * pending request is stored under a new code and that code is returned; the system is not
     * asked here.
     */
    private static int requestWithLocationFallback(Context context, String [] permissions, PermissionCallback listener) {
        int[] grantedAlready = new int[permissions.length];

        if (checkPermissionsInto(context, permissions, grantedAlready)) {
            listener.onResult(permissions, grantedAlready);
            return 0;
        }

        // Whenever fine location is requested, coarse location is requested as well.
        List<String> requested = new ArrayList<String>();
        Collections.addAll(requested, permissions);
        // A request for fine location without coarse location gets coarse location appended, so
        // the stored list can be one entry longer than the caller's array.
        if (requested.contains(android.Manifest.permission.ACCESS_FINE_LOCATION) && !requested.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            requested.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        int code = nextRequestCode();
        pendingRequests.put(code, new PendingRequest(requested.toArray(new String[0]), listener));
        return code;
    }

    /**
     * Takes the same immediate path when everything is already granted.
     */
    public static void requestPermissions(Activity activity, String [] permissions, PermissionCallback listener) {
        int[] grantedAlready = new int[permissions.length];
        if (checkPermissionsInto(activity, permissions, grantedAlready)) {
            listener.onResult(permissions, grantedAlready);
            return;
        }
        int code = nextRequestCode();
        // The entry is stored before the system request is made, so dispatchPermissionResult can
        // find it under this code.
        pendingRequests.put(code, new PendingRequest(permissions, listener));
        ActivityCompat.requestPermissions(activity, permissions, code);
    }

    public static void requestPermissionsAndNotify(Context context, String [] permissions, PermissionCallback listener) {
        int requestCode = requestWithLocationFallback(context, permissions, listener);
        // A code of 0 means the listener has already run, so nothing is posted.
        if (requestCode != 0) {
            // The pending request's list, which holds coarse location too when fine is asked.
            EventBus.getInstance().post(4, new EventBus.StringsWithCode(pendingRequests.get(requestCode).permissions, requestCode));
        }
    }
}
