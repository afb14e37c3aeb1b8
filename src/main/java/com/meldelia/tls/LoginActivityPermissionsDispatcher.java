/*
 * Decides for LoginActivity whether doLogin can run now, needs a rationale first, or must wait for
 * the system permission dialog, and routes that dialog's answer back. The same request code is
 * used by both request sites and checked in onRequestPermissionsResult, which ties each result to
 * this request.
 */
package com.meldelia.tls;

import android.support.v4.app.ActivityCompat;
import android.os.Build;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LoginActivityPermissionsDispatcher {

    private static final int REQUEST_DOLOGIN = 2;

    /**
     * Must match the permissions listed in LoginActivity's annotations.
     */
    private static final String[] PERMISSION_DOLOGIN = new String[] {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};

    private LoginActivityPermissionsDispatcher() {
    }

    static void doLoginWithCheck(LoginActivity target) {
        // The order matters: already granted runs doLogin at once, a suggested rationale is shown
        // before asking, and otherwise the system dialog is requested.
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_DOLOGIN)) {
            target.doLogin();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOLOGIN)) {
            target.showRationaleForLogin(new DoLoginPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_DOLOGIN, REQUEST_DOLOGIN);
        }
    }

    static void onRequestPermissionsResult(LoginActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_DOLOGIN:
            // For an app targeting below Android M, the current permission state is checked
            // directly, and any missing permission counts as denied before grantResults are used.
            if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_DOLOGIN)) {
                target.showDeniedForLogin();
                return;
            }
            // doLogin runs only if every entry in grantResults is granted.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.doLogin();
            } else {
                target.showDeniedForLogin();
            }
            break;
        default:
            break;
        }
    }

    private static final class DoLoginPermissionRequest implements PermissionRequest {

        /**
         * Holding the activity weakly keeps a pending rationale from keeping it alive; proceed and
         * cancel do nothing once it is gone.
         */
        private final WeakReference<LoginActivity> weakTarget;

        private DoLoginPermissionRequest(LoginActivity target) {
            this.weakTarget = new WeakReference<LoginActivity>(target);
        }

        @Override
        public void proceed() {
            LoginActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_DOLOGIN, REQUEST_DOLOGIN);
        }

        @Override
        public void cancel() {
            LoginActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForLogin();
        }
    }
}
