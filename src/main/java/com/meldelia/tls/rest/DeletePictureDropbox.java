/*
 * Takes the file name from the intent on the service's worker thread, wraps it with the shared
 * folder into a JSON body, and posts it with a bearer token through TLSRESTService.send; the reply
 * goes to UploadToDropboxService.logFailure.
 */
package com.meldelia.tls.rest;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.meldelia.tls.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes /TLSImages/&lt;name&gt; from the picture store through Dropbox's HTTP API v2 call
 * files/delete_v2 (address dropbox_api_url, token dropbox_token). Failures are logged; there are
 * no retries.
 */
public class DeletePictureDropbox extends IntentService {

    public static final String EXTRA_FILENAME = "intent_delete_picture_at_dropbox";
    private static final String TAG = "DeletePictureDropbox";

    public DeletePictureDropbox() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;
        // A null intent or a missing extra ends the call before any request is sent.
        if (name == null) {
            Log.e(TAG, "No file to delete");
            return;
        }
        try {
            // For example, name "a.jpg" gives the body {"path":"/TLSImages/a.jpg"}.
            String json = new JSONObject().put("path", UploadToDropboxService.FOLDER + name).toString();
            TLSRESTService.Reply reply = TLSRESTService.send(getString(R.string.dropbox_api_url) + "files/delete_v2",
                    "POST", json.getBytes(TLSRESTService.UTF8),
                    "Authorization", "Bearer " + getString(R.string.dropbox_token),
                    "Content-Type", "application/json");
            // send catches connection errors itself, so a failed connection arrives here as code
            // -1 and is logged too.
            UploadToDropboxService.logFailure(TAG, "Delete of " + name, reply);
        } catch (JSONException e) {
            Log.e(TAG, "Delete of " + name + " failed", e);
        }
    }
}
