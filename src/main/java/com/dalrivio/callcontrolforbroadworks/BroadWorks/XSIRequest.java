/*
 * Builds Volley requests for an XSI server and turns their failures into ErrorInfo values for
 * callers. The string overloads all lead into one request() method. That method adds XML headers,
 * Basic credentials and optional cookies, and allows one attempt with a 9-second timeout. The JSON
 * request() sends JSON, with credentials read from Preferences when its headers are built. Both
 * return the request without queuing it, so the caller must add it to the queue; only a 301, 302
 * or 303 response makes deliverError build and queue a follow-up itself. Failures reach callbacks
 * as ErrorInfo from makeErrorInfoFrom, which prefers a parsed server error body and otherwise
 * falls back to a localized message chosen by the Volley error type.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.content.Context;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.dalrivio.callcontrolforbroadworks.CCBWRequestQueue;
import com.dalrivio.callcontrolforbroadworks.CCBWUtil;
import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;
import com.dalrivio.callcontrolforbroadworks.Preferences;
import com.dalrivio.callcontrolforbroadworks.R;
import com.dalrivio.callcontrolforbroadworks.Util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XSIRequest {
    private static final String TAG = MainActivity.TAG_PREFIX + "XSIRequest";

    /**
     * Result interface for the XML string requests: the success method receives the raw response
     * body, and the error method receives an ErrorInfo built by makeErrorInfoFrom.
     */
    public interface Callback {
        void onSuccessResponse(String response);
        void onErrorResponse(ErrorInfo errorInfo);
    }

    public interface JsonCallback {
        void onSuccessResponse(JSONObject response);
        void onErrorResponse(ErrorInfo errorInfo);
    }

    private Context mContext;
    private static XSIRequest mInstance;

    /**
     * Synchronized so threads racing on the first call still create one instance; contexts passed
     * on later calls are ignored because the first instance is kept.
     */
    public static synchronized XSIRequest getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new XSIRequest(context);
        }
        return mInstance;
    }

    private XSIRequest(Context context){
        // Keeping the application context rather than the caller's stops this process-lived
        // singleton from holding on to an Activity.
        mContext = context.getApplicationContext();
        // The map is static, so only the first construction creates it.
        if (redirect_locations == null) {
            redirect_locations = new HashMap<String, String>();
        }
    }

    private static HashMap<String, String> redirect_locations;

    /**
     * Empties the shared map in place, and does nothing before any instance exists, since the map
     * is still null then.
     */
    public void resetRedirectLocations() {
        if (redirect_locations != null) {
            redirect_locations.clear();
        }
    }

    /**
     * Overloads without cookies or credentials send no Cookie header and go through the
     * five-argument request(), which uses the username and password stored in Preferences.
     */
    public StringRequest put(final String postdata, final String url, final Callback callback) {
        return request(Request.Method.PUT, postdata, url, null, callback);
    }

    public StringRequest post(final String postdata, final String url, final Callback callback) {
        return request(Request.Method.POST, postdata, url, null, callback);
    }

    public StringRequest get(final String url, final Callback callback) {
        return request(Request.Method.GET, null, url, null, callback);
    }

    public StringRequest delete(final String url, final Callback callback) {
        return request(Request.Method.DELETE, null, url, null, callback);
    }

    /**
     * The given cookie string, when non-null, is sent verbatim as the Cookie header.
     */
    public StringRequest put(final String postdata, final String url, String cookies, final Callback callback) {
        return request(Request.Method.PUT, postdata, url, cookies, callback);
    }

    public StringRequest post(final String postdata, final String url, String cookies, final Callback callback) {
        return request(Request.Method.POST, postdata, url, cookies, callback);
    }


    /**
     * Uses the supplied credentials instead of the ones stored in Preferences.
     */
    public StringRequest post(final String postdata, final String url, String cookies, final Callback callback, final String username, final String password) {
        return request(Request.Method.POST, postdata, url, cookies, callback, username, password);
    }

    /**
     * Builds an HTTP Basic value from "user:password" encoded as US-ASCII, then Base64. For
     * example, user "a" and password "b" give "a:b", which becomes "Basic YTpi". If encoding
     * fails, the header becomes "Basic " with no credentials, and the log line masks the password.
     */
    private String makeAuthHeader(String email, String password) {
        String encoded = email + ":" + password;
        byte[] bytes;
        try {
            bytes = encoded.getBytes("US-ASCII");
            encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, email + ":*** caused an exception: " + e.getLocalizedMessage());
            encoded = "";
        }

        return "Basic " + encoded.replace("\n", "").trim();
    }

    /**
     * Timeout in milliseconds for string requests; it is read as each request is built, so a
     * change affects only requests built afterwards.
     */
    static int kTimeout = 9000;

    public StringRequest request(final int method, final String postdata, final String url, final String cookies, final Callback callback) {
        // Credentials are read from Preferences here, when the request is built, and captured by
        // it; changing them before the request is sent does not change its Authorization header.
        return request(method, postdata, url, cookies, callback, Preferences.getInstance(mContext).getUsername(), Preferences.getInstance(mContext).getPassword());
    }

    public StringRequest request(final int method, final String postdata, final String url, final String cookies, final Callback callback, final String username, final String password) {
        // Captured for the listeners, which log any reply that took 1000 ms or more; for example,
        // 1250 ms is logged and 999 ms is not.
        final long startTime = System.currentTimeMillis();
        StringRequest stringRequest = new StringRequest(method,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        long elapsed = System.currentTimeMillis() - startTime;
                        // Without a callback the response is only logged.
                        if (callback != null) {
                            callback.onSuccessResponse(response);
                        } else {
                            Log.d(TAG, method_name(method) + "(" + url + ").onResponse, response: " + response);
                        }
                        if (elapsed > 999) {
                            Log.d(TAG, method_name(method) + "(" + url + ").onResponse, slow response, elapsed: " + elapsed);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        long elapsed = System.currentTimeMillis() - startTime;
                        if (elapsed > 999) {
                            Log.e(TAG, method_name(method) + "(" + url + ").onErrorResponse, slow response, elapsed: " + elapsed);
                        }

                        // This listener runs only when deliverError below forwards the error
                        // through super.deliverError, so redirected requests never reach it.
                        if (callback != null) {
                            callback.onErrorResponse(makeErrorInfoFrom(error));
                        } else {
                            Log.e(TAG, method_name(method) + "(" + url + ").onErrorResponse, error: " + error.toString());
                            if (error != null &&
                                error.networkResponse != null && error.networkResponse.data != null &&
                                error.networkResponse.data.length > 0) {
                                    Log.e(TAG, "request().onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
                            }
                        }
                    }
                }
        ) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // GET and DELETE pass a null body. A body is encoded with String.getBytes, which
                // uses the platform default charset (UTF-8 on Android).
                return postdata == null ? null : postdata.getBytes();
            }

            // Volley calls this on failure before any listener runs; it logs the failure and then
            // either follows a redirect or passes the error on to the error listener.
            @Override
            public void deliverError(VolleyError error) {
                Log.e(TAG, method_name(method) + "(" + url + ").deliverError, error: " + error.toString());
                Log.e(TAG, method_name(method) + "(" + url + ").deliverError, authenticating as " + username);

                if (error.networkResponse != null) {
                    Log.e(TAG, method_name(method) + "(" + url + ").deliverError, networkResponse.statusCode: " + error.networkResponse.statusCode);
                }
                if (error.networkResponse != null && error.networkResponse.data != null &&
                    error.networkResponse.data.length > 0) {
                        Log.e(TAG, method_name(method) + "(" + url + ").deliverError, networkResponse.data: " + new String(error.networkResponse.data));
                }
                // Only status 301, 302 or 303 is followed; any other status, or no response at
                // all, falls through to normal error delivery.
                if (error != null &&
                    error.networkResponse != null && (301 == error.networkResponse.statusCode ||
                    error.networkResponse.statusCode == 302 ||
                    error.networkResponse.statusCode == 303)
                ) {
                    String location = error.networkResponse.headers.get("Location");
                    Log.d(TAG, method_name(method) + "(" + url + ") was redirected to " + location);

                    // An absolute Location yields a hostname, which is recorded in Preferences as
                    // the redirected-to hostname. A relative one such as "/v2.0/user" yields none
                    // and is prefixed with the configured hostname, giving that hostname followed
                    // by "/v2.0/user".
                    String hostname = CCBWUtil.getInstance(mContext).getHostamePartFrom(location);
                    if (!Util.isNullOrEmpty(hostname)) {
                        Preferences.getInstance(mContext).setRedirectedToHostname(hostname);
                    } else {
                        location = Preferences.getInstance(mContext).getHostname() + location;
                    }
                    // The follow-up keeps the method, body, cookies, credentials and callback, and
                    // is queued here rather than returned. The original error is never delivered,
                    // so the callback hears only from the follow-up. A chain of redirects is
                    // followed one hop at a time.
                    CCBWRequestQueue.getInstance(mContext).getRequestQueue().add(
                            request(method, postdata, location, cookies, callback, username, password));
                } else {
                    if (error.networkResponse != null && error.networkResponse.allHeaders != null) {
                        Log.e(TAG, method_name(method) + "(" + url + ").deliverError, networkResponse.allHeaders: " + error.networkResponse.allHeaders.toString());
                    }
                    // Volley's default handling calls the error listener above.
                    super.deliverError(error);
                }
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // getBody is overridden above, so this map does not shape the bytes sent.
                return new HashMap<String, String>();
            }

            /** Passing some values as header parameters */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> map = new HashMap<String,String>();
                // Accept is always XML; Content-Type is added only for a non-empty body, so GET
                // and DELETE carry none.
                map.put("Accept", "application/xml;charset=UTF-8");
                if (!Util.isNullOrEmpty(postdata)) {
                    map.put("Content-Type", "application/xml;charset=UTF-8");
                }
                if (cookies != null) {
                    map.put("Cookie", cookies);
                }

                map.put("Authorization", makeAuthHeader(username, password));

                map.put("User-agent", Preferences.getInstance(mContext).getAppName()+ " (Dalvik)");

                return map;
            }

        };

        // Zero retries means one attempt, which fails with a TimeoutError after about kTimeout
        // milliseconds without a reply.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(kTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The shared tag lets every request built here be cancelled together through the queue's
        // cancelAll.
        stringRequest.setTag(BroadWorks.TAG);

        return stringRequest;
    }

    /**
     * Chooses a display message in this order: the summaryEnglish of a parsed server error body if
     * one exists, then a localized string picked by the Volley error subtype, and otherwise the
     * error's toString text.
     */
    private String error_message(VolleyError error) {
        String msg = error.toString();
        ErrorInfo errorInfo = null;

        if (error != null &&
            error.networkResponse != null && error.networkResponse.data != null &&
            error.networkResponse.data.length > 0) {
            errorInfo = new ErrorInfo(error.networkResponse.data);
        }
        if (errorInfo != null) {
            msg = errorInfo.summaryEnglish;

        } else if (error instanceof NetworkError) {
            msg = mContext.getString(R.string.error_network_error);
        } else if (error instanceof ServerError) {
            msg = mContext.getString(R.string.error_internal_server_error);
        } else if (error instanceof AuthFailureError) {
            msg = mContext.getString(R.string.error_invalid_username_or_password);
        } else if (error instanceof ParseError) {
            msg = mContext.getString(R.string.error_parse_error);
        } else if (error instanceof NoConnectionError) {
            msg = mContext.getString(R.string.error_no_internet);
        } else if (error instanceof TimeoutError) {
            msg = mContext.getString(R.string.error_timeout_error);
        }
        return msg;
    }

    /**
     * A non-empty response body is parsed first, so a server error document takes priority over
     * the type-based text.
     */
    public ErrorInfo makeErrorInfoFrom(VolleyError volleyError) {
        ErrorInfo errorInfo = null;
        if (volleyError != null &&
                volleyError.networkResponse != null && volleyError.networkResponse.data != null &&
                volleyError.networkResponse.data.length > 0) {
            errorInfo = new ErrorInfo(volleyError.networkResponse.data);
        }

        // Fall back to a local error when the server sent no usable BroadWorks error
        if (errorInfo == null || errorInfo.summaryEnglish == null) {
            // The parsed object is replaced, not patched, so a body that parsed without
            // summaryEnglish loses any other fields it carried.
            errorInfo = new ErrorInfo();
            if (volleyError instanceof NetworkError) {
                errorInfo.summaryEnglish = mContext.getString(R.string.error_network_error);
            } else if (volleyError instanceof ServerError) {
                errorInfo.summaryEnglish = mContext.getString(R.string.error_internal_server_error);
            } else if (volleyError instanceof AuthFailureError) {
                errorInfo.summaryEnglish = mContext.getString(R.string.error_invalid_username_or_password);
            } else if (volleyError instanceof ParseError) {
                errorInfo.summaryEnglish = mContext.getString(R.string.error_parse_error);
            } else if (volleyError instanceof NoConnectionError) {
                errorInfo.summaryEnglish = mContext.getString(R.string.error_no_internet);
            } else if (volleyError instanceof TimeoutError) {
                errorInfo.summaryEnglish = mContext.getString(R.string.error_timeout_error);
            } else {
                // Any other error type, such as a plain VolleyError, uses its toString text.
                errorInfo.summaryEnglish = volleyError.toString();
            }
            // For example, a TimeoutError with no body yields code 1 and the error_timeout_error
            // string in both summary and summaryEnglish.
            errorInfo.summary = errorInfo.summaryEnglish;
            errorInfo.code = 1;
        }
        return errorInfo;
    }

    /**
     * Unlike makeErrorInfoFrom, this returns null when there is no response body and applies no
     * fallback, so callers must check for null.
     */
    public ErrorInfo getBroadWorksErrorFrom(VolleyError volleyError) {
        ErrorInfo errorInfo = null;

        if (volleyError != null &&
                volleyError.networkResponse != null && volleyError.networkResponse.data != null &&
                volleyError.networkResponse.data.length > 0) {
            errorInfo = new ErrorInfo(volleyError.networkResponse.data);
        }
        return errorInfo;
    }

    /**
     * Gives log lines a method name; codes other than the four handled ones become "GET_" plus the
     * number, so HEAD, which Volley numbers 4, gives "GET_4".
     */
    public String method_name(int method) {
        switch (method) {
            case Request.Method.GET:
                return "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            default:
                return "GET_" + Integer.toString(method);
        }
    }


    /**
     * Unlike the string requests, credentials are read from Preferences inside getHeaders, when
     * Volley sends the request. No retry policy is set here, so Volley's default timeout and retry
     * count apply.
     */
    public JsonObjectRequest request(final int method, final JSONObject jsonpostdata,
                                     final String url, final JsonCallback callback) {
        final long startTime = System.currentTimeMillis();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (method, url, jsonpostdata, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed > 999) {
                    Log.d(TAG, "JsonObjectRequest." + method_name(method)  + "(" +
                            url + ").onResponse, slow response, elapsed: " +
                            elapsed);
                }
                if (callback != null) {
                    callback.onSuccessResponse(response);
                } else {
                    Log.d(TAG, "JsonObjectRequest." +
                            method_name(method) + "().onResponse, response: " + response.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed > 999) {
                    Log.d(TAG, "JsonObjectRequest." + method_name(method)  + "(" +
                            url + ").onErrorResponse, slow response, elapsed: " +
                            elapsed);
                }

                // The error is logged below even after a callback has received it, unlike the
                // string request, which logs only when there is no callback.
                if (callback != null) {
                    callback.onErrorResponse(makeErrorInfoFrom(error));
                }

                Log.e(TAG, "JsonObjectRequest." + method_name(method)  + "(" + url + ").onErrorResponse, error: " + error.getMessage());
                if (error.networkResponse != null && error.networkResponse.data != null
                        && error.networkResponse.data.length > 0) {
                    Log.e(TAG, "JsonObjectRequest." + method_name(method)  + "(" + url + ").onErrorResponse, networkResponse.data: " +
                            new String(error.networkResponse.data));
                }
            }
        }) {
            @Override
            public void deliverError(VolleyError error) {
                Log.e(TAG, "JsonObjectRequest." + method_name(method)  + "(" + url + ").deliverError, error: " + error.toString());
                if (error.networkResponse != null && error.networkResponse.data != null
                    && error.networkResponse.data.length > 0) {
                        Log.e(TAG, "JsonObjectRequest.get().deliverError, networkResponse.data: " + new String(error.networkResponse.data));
                }
                // Redirects are handled as in the string request, except the Location value is
                // used unchanged: no hostname is recorded and a relative path gets no prefix.
                if (error != null &&
                    error.networkResponse != null && (301 == error.networkResponse.statusCode ||
                    error.networkResponse.statusCode == 302 ||
                    error.networkResponse.statusCode == 303)
                ) {
                    String location = error.networkResponse.headers.get("Location");
                    Log.d(TAG, "JsonObjectRequest." + method_name(method)  + "(" + url + ") was redirected to " + location);

                    // The follow-up reuses the method, JSON body and callback and is queued here,
                    // so the callback hears only from it.
                    CCBWRequestQueue.getInstance(mContext).getRequestQueue().add(
                        request(method, jsonpostdata, location, callback));
                } else {
                    if (error.networkResponse != null && error.networkResponse.allHeaders != null) {
                        Log.e(TAG, method_name(method)  + "(" + url + ").deliverError, networkResponse.allHeaders: " +
                            error.networkResponse.allHeaders.toString());
                    }
                    super.deliverError(error);
                }
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();

                map.put("Authorization", makeAuthHeader(
                        Preferences.getInstance(mContext).getUsername(),
                        Preferences.getInstance(mContext).getPassword()));
                // Content-Type is JSON even when jsonpostdata is null, unlike the string request,
                // which omits it when there is no body.
                map.put("Content-Type", "application/json;charset=UTF-8");
                map.put("Accept", "application/json;charset=UTF-8");
                map.put("User-agent", Preferences.getInstance(mContext).getAppName()+ " (Dalvik)");

                return map;
            }
        };
        jsonObjectRequest.setTag(BroadWorks.TAG);
        return jsonObjectRequest;
    }
}
