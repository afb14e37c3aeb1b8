/*
 * Gates CameraComponent.startCamera behind the camera and two storage permissions.
 * startCameraWithCheck starts the camera at once when all are held, asks the fragment to show its
 * rationale when Android says one is due, and otherwise requests them. The answer comes back
 * through the fragment's onRequestPermissionsResult to this class, matched by REQUEST_STARTCAMERA,
 * and ends in startCamera or showDeniedForCamera.
 */
package com.meldelia.tls.detailcomponents;

import android.os.Build;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CameraComponentPermissionsDispatcher {
    /**
     * Permission request code; results with any other code are ignored here.
     */
    private static final int REQUEST_STARTCAMERA = 1;
    
    /**
     * Must list the same three permissions as the annotations on CameraComponent's camera methods.
     */
    private static final String[] PERMISSION_STARTCAMERA =
            {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"};
    
    private CameraComponentPermissionsDispatcher() {}
    
    static void startCameraWithCheck(CameraComponent target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_STARTCAMERA)) {
            target.startCamera();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_STARTCAMERA)) {
            target.showRationaleForCamera(new StartCameraPermissionRequest(target));
        } else {
            target.requestPermissions(PERMISSION_STARTCAMERA, REQUEST_STARTCAMERA);
        }
    }
    
    static void onRequestPermissionsResult(CameraComponent target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STARTCAMERA:
                // For apps targeting below Android M the grant results aren't relied on; the held
                // permissions are checked again directly and a missing one counts as denied.
                if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_STARTCAMERA)) {
                    target.showDeniedForCamera();
                    break;
                }
                // Every requested permission must be granted; a single refusal ends in
                // showDeniedForCamera.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startCamera();
                } else {
                    target.showDeniedForCamera();
                }
            default:
                break;
        }
    }
    
    /**
     * Holds the fragment weakly so an open rationale dialog doesn't keep a destroyed fragment
     * alive; both methods do nothing once it is gone.
     */
    private static final class StartCameraPermissionRequest implements PermissionRequest {
        private final WeakReference<CameraComponent> weakTarget;
        
        private StartCameraPermissionRequest(CameraComponent target) {
            this.weakTarget = new WeakReference<CameraComponent>(target);
        }
        
        @Override
        public void proceed() {
            CameraComponent target = weakTarget.get();
            if (target == null) return;
            target.requestPermissions(PERMISSION_STARTCAMERA, REQUEST_STARTCAMERA);
        }
        
        @Override
        public void cancel() {
            CameraComponent target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForCamera();
        }
    }
}
