package com.alvivo.android.dynamicsm.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Cliente HTTP compartido: todas las llamadas de ServerClient se envian como POST a un endpoint
 * relativo a una sola URL base.
 */
public class RestClient {

    /**
     * One shared AsyncHttpClient serves every request.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * The base URL ends with "/". The JVM property dynamicsm.baseUrl overrides the default, so
     * runs and tests can point the app at another server.
     */
    public static String getBaseUrl() {
        return System.getProperty("dynamicsm.baseUrl", "https://sales-data.example/");
    }

    public static void post(String endpoint, RequestParams params, AsyncHttpResponseHandler handler) {
        // The base URL is read again on every call, so a changed property applies to the next
        // request. The base already ends in "/", so endpoint must not start with one.
        client.post(getBaseUrl() + endpoint, params, handler);
    }
}
