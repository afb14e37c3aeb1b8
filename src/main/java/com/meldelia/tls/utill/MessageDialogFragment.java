package com.meldelia.tls.utill;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.meldelia.tls.R;

/**
 * A yes/no question. Title, message and listener are kept in fields rather than in the arguments,
 * because callers may replace the arguments Bundle with their own data after newInstance.
 */
public class MessageDialogFragment extends DialogFragment {

    /**
     * Receives the answer together with the fragment, so the caller can read the arguments it set.
     */
    public interface MessageDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private String title;
    private String message;
    private MessageDialogListener listener;

    public static MessageDialogFragment newInstance(String title, String message, MessageDialogListener listener) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.title = title;
        fragment.message = message;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // A fragment recreated by the system has lost its listener, so the buttons then only close
        // the dialog.
        builder.setPositiveButton(R.string.changes_alert_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onDialogPositiveClick(MessageDialogFragment.this);
                }
            }
        });
        builder.setNegativeButton(R.string.changes_alert_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onDialogNegativeClick(MessageDialogFragment.this);
                }
            }
        });
        return builder.create();
    }
}
