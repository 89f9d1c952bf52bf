/*
 * Gates three MainActivity actions behind Android runtime permissions. Each WithPermissionCheck
 * method runs its action at once when every listed permission is already granted; otherwise it
 * asks the system, and onRequestPermissionsResult runs the action later. The activity must forward
 * its own permission callback to onRequestPermissionsResult, or a granted request never leads to
 * the action.
 */
package com.briviren.boatcoach;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
    /**
     * Request codes 0, 1 and 2 tie each request to its branch in onRequestPermissionsResult, so
     * they must stay distinct.
     */
    private static final int REQUEST_GETBASICPERMISSIONS = 0;

    /**
     * hasSelfPermissions needs all four permissions to be granted; if any one is missing, all four
     * are requested together.
     */
    private static final String[] PERMISSION_GETBASICPERMISSIONS = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    private MainActivityPermissionsDispatcher() {
    }

    static void getBasicPermissionsWithPermissionCheck(@NonNull MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETBASICPERMISSIONS)) {
            target.getBasicPermissions();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_GETBASICPERMISSIONS, REQUEST_GETBASICPERMISSIONS);
        }
    }

    private static final int REQUEST_LAUNCHBTLE = 1;

    private static final String[] PERMISSION_LAUNCHBTLE = new String[] {Manifest.permission.BLUETOOTH_SCAN};

    static void launchBTLEWithPermissionCheck(@NonNull MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LAUNCHBTLE)) {
            target.launchBTLE();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_LAUNCHBTLE, REQUEST_LAUNCHBTLE);
        }
    }

    private static final int REQUEST_LAUNCHBTLEV2 = 2;

    private static final String[] PERMISSION_LAUNCHBTLEV2 = new String[] {Manifest.permission.BLUETOOTH_CONNECT};

    static void launchBTLEv2WithPermissionCheck(@NonNull MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LAUNCHBTLEV2)) {
            target.launchBTLEv2();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_LAUNCHBTLEV2, REQUEST_LAUNCHBTLEV2);
        }
    }

    static void onRequestPermissionsResult(@NonNull MainActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GETBASICPERMISSIONS:
                // The action runs only when verifyPermissions accepts the results; on denial
                // nothing happens, with no rationale or denied callback.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.getBasicPermissions();
                }
                break;
            case REQUEST_LAUNCHBTLE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.launchBTLE();
                }
                break;
            case REQUEST_LAUNCHBTLEV2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.launchBTLEv2();
                }
                break;
            // Codes from requests not made here fall through and are ignored.
            default:
                break;
        }
    }
}
