package com.meldelia.tls.rest;

/**
 * Receives the reply of a call made through {@link TLSRESTService}, on the main thread.
 */
public interface CallbackActivity {

    /**
     * @param code   the HTTP status code, or -1 when no connection could be made
     * @param result the reply body, or when there is none (for example on 401 or a broken
     *               connection) a short text that names the failure; never null
     */
    void onRESTResult(int code, String result);
}
