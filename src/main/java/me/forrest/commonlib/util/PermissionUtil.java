/*
 * Checks and requests runtime permissions from an Activity or a Fragment. Both request paths find
 * out whether any permission wants a rationale, then pass ask a Runnable that makes the real
 * request. ask runs that request at once, or first shows the reason in a dialog and runs it on OK.
 */
package me.forrest.commonlib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Runtime permissions. The answer reaches the caller's onRequestPermissionsResult.
 */
public class PermissionUtil {

    /**
     * Returns false at the first permission that is not granted; an empty array gives true.
     */
    public static boolean hasPermissionsGranted(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks the system; when a reason is due, first shows why, and asks on OK. */
    public static void requestPermission(Activity activity, String[] permissions, int requestCode, String why) {
        boolean rationale = false;
        for (String permission : permissions) {
            // The flag becomes true if any one permission needs a rationale, because |= never
            // turns it back to false.
            rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        ask(activity, rationale, why, () -> ActivityCompat.requestPermissions(activity, permissions, requestCode));
    }

    /** As for an Activity; the answer reaches the fragment's onRequestPermissionsResult. */
    @SuppressWarnings("deprecation")
    public static void requestPermission(Fragment fragment, String[] permissions, int requestCode, String why) {
        boolean rationale = false;
        for (String permission : permissions) {
            rationale |= fragment.shouldShowRequestPermissionRationale(permission);
        }
        // requireContext throws when the fragment is not attached, so this must be called while it
        // is.
        ask(fragment.requireContext(), rationale, why, () -> fragment.requestPermissions(permissions, requestCode));
    }

    private static void ask(Context context, boolean rationale, String why, Runnable request) {
        // With no rationale due, or no reason text to show, the system is asked straight away.
        if (!rationale || why == null || why.isEmpty()) {
            request.run();
            return;
        }
        // The dialog can't be cancelled and has only OK, so the request always follows once it is
        // dismissed.
        new AlertDialog.Builder(context)
                .setMessage(why)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> request.run())
                .show();
    }
}
