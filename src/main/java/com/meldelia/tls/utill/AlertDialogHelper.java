/*
 * Shows a two-button rationale dialog for a pending permission request and passes the user's
 * choice to it: the positive button calls proceed, the negative one calls cancel.
 */
package com.meldelia.tls.utill;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.meldelia.tls.R;

import permissions.dispatcher.PermissionRequest;

public class AlertDialogHelper {
    private Context context;

    public AlertDialogHelper(Context context) {
        this.context = context;
    }

    public void showRationaleDialog(String message, final PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // Button labels come from string resources through the same context that builds the
        // dialog.
        builder.setPositiveButton(context.getString(R.string.grant), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.proceed();
            }
        });
        builder.setNegativeButton(context.getString(R.string.annuller), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.cancel();
            }
        });
        // No cancel listener is set, so dismissing the dialog with the back key calls neither
        // proceed nor cancel.
        AlertDialog alert = builder.create();
        alert.show();
    }
}
