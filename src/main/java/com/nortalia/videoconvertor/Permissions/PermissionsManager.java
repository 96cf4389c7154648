/*
 * Checks a fixed set of runtime permissions for one activity. checkPermission reports whether all
 * of them are granted, and the request-result handler shows one toast when any answer was a
 * refusal.
 */
package com.nortalia.videoconvertor.Permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class PermissionsManager {
    private final Activity activity;
    private final String[] permissions;

    public PermissionsManager(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    // true when every permission is granted
    public boolean checkPermission() {
        for (String permission : permissions) {
            // Returns false at the first permission not granted; an empty array yields true.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    // tells the user when the answer to a request refused a permission
    public void fuckWithPermResult(int requestCode, int[] grantResults) {
        // requestCode is not read. An empty grantResults shows nothing, and at most one toast
        // appears however many answers were refusals.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, "Storage permission refused: converted files can't be saved", Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}
