/*
 * Walks an activity through runtime permissions one at a time. checkAndRequestPermissions checks a
 * fixed list in order and asks only for the first permission not granted, either directly or after
 * a rationale dialog shown at most once. The activity must forward its permission result to
 * checkPermissionsResults, which calls checkAndRequestPermissions again so the next missing
 * permission is asked for; when a denied permission can no longer show a rationale, it offers to
 * open the app's settings. The request code stored on the first call is reused for every later
 * request.
 */
package br.com.velnorex.apps.manager.util;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import br.com.velnorex.apps.manager.R;

public class PermissionHandler {

    private AppCompatActivity appCompatActivity;
    private int requestCode;
    /**
     * Set once the user taps OK on the rationale dialog; after that, every later rationale case
     * goes straight to the system request.
     */
    private boolean explanationShowed = false;

    public PermissionHandler(AppCompatActivity activity) {
        appCompatActivity = activity;
    }

    /**
     * Issues at most one request per call; with phone state granted and Wi-Fi state missing, only
     * Wi-Fi state is requested and the rest wait for the next call. When everything is granted
     * nothing happens.
     */
    public void checkAndRequestPermissions(int requestCode) {
        this.requestCode = requestCode;

        //check if permissions are granted
        //if permissions are not granted, this method calls method getPermission(permission) which requests the permission
        int phoneStatePermission = ContextCompat.checkSelfPermission(appCompatActivity, Manifest.permission.READ_PHONE_STATE);
        int wifiStatePermission = ContextCompat.checkSelfPermission(appCompatActivity, Manifest.permission.ACCESS_WIFI_STATE);
        int vibratePermission = ContextCompat.checkSelfPermission(appCompatActivity, Manifest.permission.VIBRATE);
        int internetPermission = ContextCompat.checkSelfPermission(appCompatActivity, Manifest.permission.INTERNET);
        int wakeLockPermission = ContextCompat.checkSelfPermission(appCompatActivity, Manifest.permission.WAKE_LOCK);
        int fineLocationPermission = ContextCompat.checkSelfPermission(appCompatActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        int networkStatePermission = ContextCompat.checkSelfPermission(appCompatActivity, Manifest.permission.ACCESS_NETWORK_STATE);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(appCompatActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
        int readStoragePermission = ContextCompat.checkSelfPermission(appCompatActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStoragePermission = ContextCompat.checkSelfPermission(appCompatActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int bootCompletedPermission = ContextCompat.checkSelfPermission(appCompatActivity, Manifest.permission.RECEIVE_BOOT_COMPLETED);

        //if you need ask more permission you can put in the sequence
        if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            getPermission(Manifest.permission.READ_PHONE_STATE);

        } else if (wifiStatePermission != PackageManager.PERMISSION_GRANTED) {
            getPermission(Manifest.permission.ACCESS_WIFI_STATE);

        } else if (vibratePermission != PackageManager.PERMISSION_GRANTED) {
            getPermission(Manifest.permission.VIBRATE);

        } else if (internetPermission != PackageManager.PERMISSION_GRANTED) {
            getPermission(Manifest.permission.INTERNET);

        } else if (wakeLockPermission != PackageManager.PERMISSION_GRANTED) {
            getPermission(Manifest.permission.WAKE_LOCK);

        } else if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            getPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        } else if (networkStatePermission != PackageManager.PERMISSION_GRANTED) {
            getPermission(Manifest.permission.ACCESS_NETWORK_STATE);

        } else if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            getPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

        } else if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            getPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

        } else if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        } else if (bootCompletedPermission != PackageManager.PERMISSION_GRANTED) {
            getPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED);

        }
    }

    private void getPermission(final String permission) {
        // True after an earlier denial that was not marked as never ask again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(appCompatActivity, permission)) {
            showExplanation(permission, requestCode);
        } else {
            requestPermission(permission, requestCode);
        }
    }

    private void showExplanation(final String permission, final int permissionRequestCode) {
        // If this dialog is dismissed without tapping OK, nothing is requested and
        // explanationShowed stays false.
        if (!explanationShowed) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(appCompatActivity);
            builder.setTitle(appCompatActivity.getString(R.string.special_permission_required_dialog_title))
                    .setMessage(appCompatActivity.getString(R.string.special_permission_required_dialog_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            explanationShowed = true;
                            requestPermission(permission, permissionRequestCode);
                        }
                    });

            android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            requestPermission(permission, permissionRequestCode);
        }
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        // The outcome arrives later in the activity's onRequestPermissionsResult, carrying this
        // request code.
        ActivityCompat.requestPermissions(appCompatActivity, new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Expects the arrays from the activity's permission callback; an empty permissions array makes
     * this a no-op.
     */
    public void checkPermissionsResults(String[] permissions, int[] grantResults) {

        if (permissions.length != 0) {
            boolean allGranted = true;

            // Empty grantResults leaves allGranted true, so the chain simply moves on to the next
            // permission.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }

            // When every result is granted, the else branch restarts the chain for the next
            // missing permission.
            if (!allGranted) {

                boolean allPermissionsAllowed = true;
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];

                    // A permission that can still show a rationale restarts the chain, which asks
                    // for it again because those earlier in the list are already granted.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(appCompatActivity, permission)) {
                        checkAndRequestPermissions(requestCode);
                    } else if (ActivityCompat.checkSelfPermission(appCompatActivity, permission) == PackageManager.PERMISSION_GRANTED) {
                        Log.e("allowed", permission);
                    } else {
                        // Denied with no rationale left is treated as never ask again, which only
                        // the system settings can undo.
                        allPermissionsAllowed = false;
                        Log.e("set to never ask again", permission);
                    }
                }

                // The dialog cannot be dismissed by back or an outside tap; Cancel just closes it
                // and nothing more is requested.
                if (!allPermissionsAllowed) {

                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(appCompatActivity);

                    alertDialogBuilder.setTitle(appCompatActivity.getString(R.string.special_permissions_disabled_dialog_title))
                            .setMessage(appCompatActivity.getString(R.string.special_permissions_disabled_dialog_message))
                            .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startSettings();
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .setCancelable(false)
                            .create()
                            .show();
                }

            } else  checkAndRequestPermissions(requestCode);
        }
    }

    /**
     * Opens this app's system details screen, where the user can grant permissions by hand;
     * NEW_TASK starts it in its own task.
     */
    private void startSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", appCompatActivity.getApplicationContext().getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appCompatActivity.startActivity(intent);
    }
}
