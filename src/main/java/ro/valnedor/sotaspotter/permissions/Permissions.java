package ro.valnedor.sotaspotter.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

import ro.valnedor.sotaspotter.R;
import ro.valnedor.sotaspotter.common.Utils;

/**
 * Requests and asserts runtime permissions.
 */
public class Permissions {

    // Tag for logging
    private static final String TAG = "Permissions";

    // Permission request codes
    private static final int PERMISSION_REQUEST_SEND_SMS_AND_READ_PHONE_STATE = 1;
    /**
     * Request codes come back unchanged in the activity's permission result callback, so callers
     * match results on them. They also select the explanation text in
     * getPermissionExplanationStringId, so every code in use must stay distinct.
     */
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 2;
    public static final int PERMISSION_REQUEST_READ_WRITE_EXTERNAL_STORAGE = 3;

    /**
     * Checks and requests the given permission (if necessary).
     * @param context Application context.
     * @param activity Application parent activity.
     * @param permission Permission to check and request.
     * @param permissionRequestCode Permission request code.
     * @return True if the permission's granted or false otherwise.
     */
    public static boolean checkAndRequestPermission(Context context, Activity activity,
                                                    String permission, int permissionRequestCode) {
        // Check input parameters
        if (context == null || activity == null || permission == null) {
            // Null input counts the same as a denied permission, and no request is started.
            return false;
        }

        // Check and request the given permission (if necessary)
        if (ContextCompat.checkSelfPermission(context,
                permission) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the platform asks for one, typically after the user
            // has already denied the permission once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission)) {
                // Show an explanation to the user asynchronously. After the user
                // sees the explanation, try again to request the permission.
                Utils.LogD(context, TAG, "Show explanation for the "
                           + permission + " permission");
                // The dialog cannot be cancelled, so the OK button is the only way out, and it
                // always goes on to request the permission. The explanation resource is parsed as
                // HTML here.
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.permission_explanation_title)
                    .setMessage(Html.fromHtml(context.getText(
                        getPermissionExplanationStringId(permissionRequestCode)).toString()))
                    .setIcon(R.drawable.ic_baseline_warning_24px)
                    .setCancelable(false)
                    .setNeutralButton(R.string.ok,
                            (dialog, whichButton) -> {
                                // The request runs only after the user presses OK. Its outcome
                                // arrives later in the activity callback, not through this
                                // method's return value.
                                Utils.LogD(context, TAG, "Requesting the "
                                                         + permission + " permission");
                                ActivityCompat.requestPermissions(
                                        activity,
                                        new String[]{permission},
                                        permissionRequestCode);
                            }).create();

                // Display the dialog and shrink the message text
                alertDialog.show();
                // The message view is looked up after show(), because the dialog builds its views
                // only when it is first shown.
                TextView textView = alertDialog.findViewById(android.R.id.message);
                textView.setTextSize(12);
            } else {
                // No explanation needed, we can request the permission.
                Utils.LogD(context, TAG, "Requesting the "
                                         + permission + " permission");
                // This method still returns false after starting the request. Callers must act on
                // the result callback with permissionRequestCode.
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission},
                        permissionRequestCode);
            }

            // The permission's denied
            return false;
        }

        // The permission's granted
        return true;
    }

    /**
     * Checks and requests the given permissions (if necessary).
     * @param context Application context.
     * @param activity Application parent activity.
     * @param permissions Permissions to check and request.
     * @param permissionRequestCode Permission request code.
     * @return True if all the requested permissions are granted or false otherwise.
     */
    @SuppressWarnings("unused")
    public static boolean checkAndRequestPermissions(Context context, Activity activity,
                                                     String[] permissions,
                                                     int permissionRequestCode) {
        // Check input parameters
        if (context == null || activity == null || permissions == null) {
            // Null input returns false without requesting anything.
            return false;
        }

        // Check the given array
        if (permissions.length < 1) {
            // An empty array also returns false, not true, even though nothing is denied.
            return false;
        }

        // Any exception during checking or requesting is logged and reported as false.
        try {
            // Check the required permissions
            int deniedPermissionsCount = 0;
            // The first pass only counts denied permissions, to size the array filled by the
            // second pass.
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context,
                        permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissionsCount++;
                }
            }

            // Request the denied permissions (if necessary)
            String[] deniedPermissions = new String[deniedPermissionsCount];
            // The second pass checks each permission again and copies only the denied ones,
            // keeping their original order.
            int index = 0;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context,
                        permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions[index++] = permission;
                }
            }
            // Whether to show the rationale depends only on the first denied permission. The
            // dialog covers the whole set.
            if (deniedPermissionsCount > 0) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        deniedPermissions[0])) {
                    // Show an explanation to the user asynchronously. After the user
                    // sees the explanation, try again to request the permissions.
                    Utils.LogD(context, TAG,
                            "Show explanation for the " + Arrays.toString(permissions)
                            + " permissions");
                    // This message is read with getString as plain text, unlike the HTML message
                    // in the single-permission method.
                    new AlertDialog.Builder(activity)
                        .setTitle(R.string.permission_explanation_title)
                        .setMessage(context.getString(
                            getPermissionExplanationStringId(permissionRequestCode)))
                        .setIcon(R.drawable.ic_baseline_warning_24px)
                        .setCancelable(false)
                        .setNeutralButton(R.string.ok,
                                (dialog, which) -> {
                                    // Only the permissions still denied are requested, not the
                                    // full input array.
                                    Utils.LogD(context, TAG, "Requesting the "
                                             + Arrays.toString(deniedPermissions) + " permissions");
                                    ActivityCompat.requestPermissions(activity, deniedPermissions,
                                            permissionRequestCode);
                                }).show();
                } else {
                    // No explanation needed, we can request the permissions.
                    Utils.LogD(context, TAG, "Requesting the "
                                     + Arrays.toString(deniedPermissions) + " permissions");
                    // Without a rationale, all denied permissions go out in one request under the
                    // same code.
                    ActivityCompat.requestPermissions(activity, deniedPermissions,
                            permissionRequestCode);
                }

                // Some permissions are denied
                return false;
            } else {
                // All the requested permissions are granted
                return true;
            }
        } catch (Exception e) {
            Utils.LogE(context, TAG, "Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the string resource associated with a certain permission explanation.
     * @param permissionRequestCode Permission request code.
     * @return Corresponding permission explanation string id.
     */
    private static int getPermissionExplanationStringId(int permissionRequestCode) {
        // Maps a request code to its explanation string. Codes not listed here map to 0.
        switch (permissionRequestCode) {
            case PERMISSION_REQUEST_SEND_SMS_AND_READ_PHONE_STATE:
                return R.string.permission_explanation_send_sms_and_read_phone_state;
            case PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
                return R.string.permission_explanation_access_fine_location;
            case PERMISSION_REQUEST_READ_WRITE_EXTERNAL_STORAGE:
                return R.string.permission_explanation_read_write_external_storage;
            default:
                return 0;
        }
    }
}
