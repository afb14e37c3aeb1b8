package com.meldelia.tls.rest;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.meldelia.tls.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one photo to /TLSImages/&lt;name&gt; in the picture store through Dropbox's HTTP API v2
 * call files/upload (address dropbox_content_url, token dropbox_token), overwriting a file of the
 * same name. Failures are logged; there are no retries.
 */
public class UploadToDropboxService extends IntentService {

    public static final String EXTRA_FILENAME = "upload_service_filename";
    public static final String EXTRA_FILEPATH = "upload_service_filepath";
    static final String FOLDER = "/TLSImages/";
    private static final String TAG = "UploadToDropboxService";

    public UploadToDropboxService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;
        String path = (intent != null) ? intent.getStringExtra(EXTRA_FILEPATH) : null;
        if (name == null || path == null) {
            Log.e(TAG, "No file to upload");
            return;
        }
        File file = new File(path);
        // CameraComponent also starts the upload after a cancelled capture, which leaves an empty file.
        if (file.length() == 0) {
            Log.w(TAG, "Not uploading missing or empty " + path);
            return;
        }
        try {
            byte[] bytes = TLSRESTService.readBytes(new FileInputStream(file));
            String arg = new JSONObject().put("path", FOLDER + name).put("mode", "overwrite").toString();
            TLSRESTService.Reply reply = TLSRESTService.send(getString(R.string.dropbox_content_url) + "files/upload",
                    "POST", bytes,
                    "Authorization", "Bearer " + getString(R.string.dropbox_token),
                    "Content-Type", "application/octet-stream",
                    "Dropbox-API-Arg", arg);
            logFailure(TAG, "Upload of " + name, reply);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Upload of " + name + " failed", e);
        }
    }

    /** Logs a reply other than 200, with its code and body or the exception. */
    static void logFailure(String tag, String what, TLSRESTService.Reply reply) {
        if (reply.code != HttpURLConnection.HTTP_OK) {
            Log.e(tag, what + " failed: " + reply.code + " " + reply.body, reply.error);
        }
    }
}
