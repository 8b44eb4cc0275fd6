/*
 * Uses the Dexter library to request storage read and write and internet access from the given
 * activity, all in a single request.
 */
package com.ixremex.singaporebusarrival.util;

import android.Manifest;
import android.support.v7.app.AppCompatActivity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class PermissionRequester {

    /**
     * Request the storage and internet permissions.
     *
     * @param activity Activity from where the request will originate.
     */
    public static void requestPermissions(AppCompatActivity activity) {
        Dexter.withActivity(activity)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission
                                .READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET).withListener(new
                MultiplePermissionsListener() {
            // The report is ignored, so this code takes no action whether the permissions are
            // granted or denied.
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
            }

            // The request continues without any explanation being shown, so the system prompt
            // appears again.
            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                           PermissionToken token) {
                token.continuePermissionRequest();
            }
        }).check();
    }

}
