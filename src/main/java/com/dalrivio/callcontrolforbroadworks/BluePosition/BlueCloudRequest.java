/*
 * Builds Volley JSON requests for the presence service and hands them back unsent; the caller must
 * add each one to a request queue. A single shared instance, created lazily from the application
 * context, holds the session token. setToken stores that token, and every request reads it when
 * Volley asks for its headers. put, post and get all pass through request, which connects the
 * caller's Callback to Volley's success and error listeners, logs slow replies, and sets a fixed
 * timeout with no retries.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalrivio.callcontrolforbroadworks.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BlueCloudRequest {
    private static final String TAG = "ccbw.BlueCloudRequest";

    private Context                 mContext;
    private static BlueCloudRequest mInstance;
    /**
     * Applied per request as the socket timeout in the retry policy set at the end of request.
     */
    static int                      kTimeout = 10000;  /* default is 2500 msec, increased to 10 seconds */

    public String                   mToken;

    /**
     * Synchronized so that concurrent first calls still create just one instance; later calls
     * ignore their context argument.
     */
    public static synchronized BlueCloudRequest getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BlueCloudRequest(context);
        }
        return mInstance;
    }

    private BlueCloudRequest(Context context) {
        // Keeping the application context instead of the caller's avoids holding on to an activity
        // for the life of the singleton.
        mContext = context.getApplicationContext();
        mToken = null;
    }

    public void setToken(String token) {
        mToken = token;
    }

    //
    //  Callback - generic interface for responses to requests
    public interface Callback {
        void onSuccessResponse(JSONObject response);
        void onErrorResponse (VolleyError error);
    }

    public JsonObjectRequest put(final JSONObject postdata, final String url, final Callback callback) {
        return request(Request.Method.PUT, postdata, url, callback);
    }
    public JsonObjectRequest post(final JSONObject postdata, final String url, final Callback callback) {
        return request(Request.Method.POST, postdata, url, callback);
    }
    public JsonObjectRequest get(final String url, final Callback callback) {
        return request(Request.Method.GET, null, url, callback);
    }


    private String method_name(int method) {
        // Fallback label for codes other than the four named below, e.g. method 7 gives
        // "request_with_method_7".
        String s = "request_with_method_"+Integer.toString(method);
        switch(method) {
            case Request.Method.GET:    s = "GET";      break;
            case Request.Method.DELETE: s = "DELETE";   break;
            case Request.Method.POST:   s = "POST";     break;
            case Request.Method.PUT:    s = "PUT";      break;
        }
        return s;
    }
    public JsonObjectRequest request(final int method, final JSONObject postdata, final String url, final Callback callback) {
        final long startTime = System.currentTimeMillis();
        // The URL check ignores letter case; clearing here means the login request carries no
        // token header unless setToken is called again before Volley sends it.
        if(url.toLowerCase().contains("login")) {
            mToken = null;          // reset/clear [invalid] token during login
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (method, url, postdata, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // startTime is taken when the request is built, so the elapsed time
                        // includes time spent waiting in the queue; only replies of 1000 ms or
                        // more are logged.
                        long elapsed = System.currentTimeMillis() - startTime;
                        if(elapsed > 999)
                            Log.d(TAG, method_name(method) + "(" + url + ").onResponse, slow response, elapsed: " + elapsed);
                        // With no callback, the reply is only logged and then dropped.
                        if(callback != null) {
                            callback.onSuccessResponse(response);
                        } else {
                            Log.d(TAG, method_name(method) + "().onResponse, response: " + response.toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        long elapsed = System.currentTimeMillis() - startTime;
                        if(elapsed > 999)
                            Log.e(TAG, method_name(method)+"("+url+").onErrorResponse, slow response, elapsed: "+elapsed);
                        if(callback != null) {
                            callback.onErrorResponse(error);
                        } else {    // No callback, just log and swallow message
                            Log.e(TAG, method_name(method) + "().onErrorResponse, error: " + error.getMessage());
                            if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                                // The error body is decoded with the platform default charset.
                                String errorDetails = new String(error.networkResponse.data);
                                Log.e(TAG, "get().onErrorResponse, networkResponse.data: " + errorDetails);
                            }
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Volley calls this when the request is sent, so it reads whatever token
                        // is current at that moment rather than at build time.
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Ocp-Apim-Subscription-Key", "YOUR_SUBSCRIPTION_KEY");
                        if(mToken != null)
                            headers.put("x-tdc-token", mToken);
                        return headers;
                    }
                };

        // no retries, no backoff
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                kTimeout,
                0,
                0.0f));

        // Tagging with BlueCloud.TAG lets all these requests be cancelled together through the
        // queue's cancelAll(tag).
        jsObjRequest.setTag(BlueCloud.TAG);

        return jsObjRequest;
    }
}
