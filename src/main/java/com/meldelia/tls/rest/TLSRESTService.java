package com.meldelia.tls.rest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.meldelia.tls.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * Client of the TLS server, whose address is the string resource tls_server_url. Every call runs
 * on a background thread with HTTP Basic auth and hands the HTTP code and the reply body (or,
 * without a body, a text that names the failure) to the callback that was set when the call was
 * made, on the main thread.
 */
public class TLSRESTService {

    private static final String TAG = "TLSRESTService";
    static final Charset UTF8 = Charset.forName("UTF-8");

    private static TLSRESTService instance;

    private CallbackActivity callbackActivity;

    private TLSRESTService() {
    }

    public static synchronized TLSRESTService getInstance() {
        if (instance == null) {
            instance = new TLSRESTService();
        }
        return instance;
    }

    /**
     * The callback for the calls made after this; a call already running keeps the one it had.
     */
    public void setCallbackActivity(CallbackActivity callbackActivity) {
        this.callbackActivity = callbackActivity;
    }

    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** GET login: {"TruckId","UserRealName","UserId"} of the user. */
    public void callREST_getTruckId(Context context, String user, String pass) {
        call(context, user, pass, "GET", "login", null);
    }

    public void callREST_getInstalls(Context context, String user, String pass) {
        call(context, user, pass, "GET", "installs", null);
    }

    public void callREST_getStates(Context context, String user, String pass) {
        call(context, user, pass, "GET", "states", null);
    }

    public void callREST_getNotes(Context context, String user, String pass) {
        call(context, user, pass, "GET", "notes", null);
    }

    public void callREST_getProducts(Context context, String user, String pass) {
        call(context, user, pass, "GET", "products", null);
    }

    public void callREST_getJobList(Context context, String user, String pass, String truckId) {
        String value;
        try {
            value = URLEncoder.encode(truckId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // every Java runtime has UTF-8
        }
        call(context, user, pass, "GET", "jobs?truckId=" + value, null);
    }

    /** POST jobs with the XML of one finished job. */
    public void callREST_sendData(Context context, String user, String pass, String xml) {
        call(context, user, pass, "POST", "jobs", xml);
    }

    private void call(Context context, String user, String pass, String method, String path, String xml) {
        String url = context.getString(R.string.tls_server_url) + path;
        String auth = "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(UTF8), Base64.NO_WRAP);
        new RESTTask(callbackActivity, url, method, auth, xml).execute();
    }

    /** One call: the request runs in doInBackground, the callback gets the reply in onPostExecute. */
    private static class RESTTask extends AsyncTask<Void, Void, Reply> {
        private final CallbackActivity callback;
        private final String url;
        private final String method;
        private final String auth;
        private final String xml;

        RESTTask(CallbackActivity callback, String url, String method, String auth, String xml) {
            this.callback = callback;
            this.url = url;
            this.method = method;
            this.auth = auth;
            this.xml = xml;
        }

        @Override
        protected Reply doInBackground(Void... params) {
            Reply reply;
            if (xml == null) {
                reply = send(url, method, null, "Authorization", auth, "Accept", "application/json");
            } else {
                reply = send(url, method, xml.getBytes(UTF8),
                        "Authorization", auth, "Content-Type", "text/xml; charset=utf-8");
            }
            if (reply.error != null) {
                Log.e(TAG, method + " " + url + " failed", reply.error);
            }
            return reply;
        }

        @Override
        protected void onPostExecute(Reply reply) {
            if (callback != null) {
                callback.onRESTResult(reply.code, (reply.body != null) ? reply.body : failure(reply));
            }
        }
    }

    /** The text handed on for a call without a reply body: the exception, else the HTTP status. */
    private static String failure(Reply reply) {
        return (reply.error != null) ? reply.error.toString() : "HTTP " + reply.code + " " + reply.message;
    }

    /**
     * What {@link #send} got back: the HTTP code (-1 without a reply), its status message and the
     * body (null when none).
     */
    static final class Reply {
        final int code;
        final String message;
        final String body;
        final Exception error;

        Reply(int code, String message, String body, Exception error) {
            this.code = code;
            this.message = message;
            this.body = body;
            this.error = error;
        }
    }

    /**
     * Sends one request on the calling thread (never the main thread) and reads the reply as
     * UTF-8. Headers are given as name, value pairs. Shared with the Dropbox services.
     */
    static Reply send(String url, String method, byte[] body, String... headers) {
        int code = -1;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            for (int i = 0; i + 1 < headers.length; i += 2) {
                conn.setRequestProperty(headers[i], headers[i + 1]);
            }
            if (body != null) {
                // No fixed-length streaming: the JDK's connection (the host under Robolectric)
                // throws instead of returning a 401 to a streamed POST.
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            code = conn.getResponseCode();
            InputStream in = (code < 400) ? conn.getInputStream() : conn.getErrorStream();
            return new Reply(code, conn.getResponseMessage(), readAll(in), null);
        } catch (IOException | RuntimeException e) {
            return new Reply(code, null, null, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The stream as a UTF-8 string; null for no stream or an empty one. */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        byte[] bytes = readBytes(in);
        return (bytes.length == 0) ? null : new String(bytes, UTF8);
    }

    /** Reads the stream to its end and closes it. */
    static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return buf.toByteArray();
        } finally {
            in.close();
        }
    }
}
