/*
 * Queues an asynchronous Volley GET and passes its outcome to a DoneCallback. On success the
 * callback gets the file content, and on failure it gets the error's text. The Basic Authorization
 * header is built from the credentials stored in Preferences when the request is sent.
 * getInstance(Context) must run once before the no-argument getInstance returns an instance.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class DMSRequest {
    /**
     * Fetches files from the DMS server through the Android Volley library
     */
    public static final String TAG = MainActivity.TAG_PREFIX + "DMSRequest";

    private Context mContext;

    private static DMSRequest mInstance;

    private DMSRequest(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Returns null until getInstance(Context) has created the instance.
     */
    public static synchronized DMSRequest getInstance() {
        return mInstance;
    }

    public static synchronized DMSRequest getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DMSRequest(context);
        }
        return mInstance;
    }

    public interface DoneCallback {
        public void done(String response);
    }

    public void getFile( final String url, final String username, final String password, final DoneCallback callback ) {

    StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String filecontent) {
                    Log.e(TAG, "request(" + url + ").onResponse, filecontent: " + filecontent);
                    // The callback is optional; a null callback means the result is only logged.
                    if (callback != null) callback.done(filecontent);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error text goes through the same done() method as real content, so the
                    // caller cannot tell the two apart by type.
                    if (callback != null) callback.done(error.toString());
                    Log.e(TAG, "get(" + url + ").onErrorResponse, error: " + error.toString());
                    if (error != null && error.networkResponse != null) {
                        Log.d(TAG, "getServices().onErrorResponse(), allHeaders: " + error.networkResponse.allHeaders);
                        if (error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                            Log.e(TAG, "request().onErrorResponse, networkResponse.data: " + new String( error.networkResponse.data ));
                        }
                    }
                }
            }) {

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Volley calls this when it sends the request. Username and password are read from
            // Preferences each time, so later changes to the stored credentials take effect.
            Map<String, String> headers = new HashMap<>();
            //If the server also offers non secure Basic Authentication
            //in this case the plaintext password will be sent over the internet to the server
            String encoding = Base64.encodeToString((
                    Preferences.getInstance(mContext).getUsername()
                    + ":" +
                    Preferences.getInstance(mContext).getPassword()
                    ).getBytes(), Base64.NO_WRAP);
            headers.put("Authorization", "Basic " + encoding.replace("\n", ""));
            return headers;
        }
    };
    // Returns right away; the listeners run later, when the shared queue finishes the request.
    CCBWRequestQueue.getInstance(mContext).addToRequestQueue(stringRequest);

    }
}
