package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CCBWRequest {
    public static final String TAG = "ccbw.CCBWRequest";

    /**
     * Scheme, kHome and kDomain combine into the authority cc.vendor.example, which all three
     * endpoints share.
     */
    public static final String kHttps        = "https";
    public static final String kDomain       = "vendor.example";
    public static final String kHome         = "cc";
    /**
     * cc.php receives usage reports, responsetime.php receives timing reports, and ccbw_sp.php
     * serves the service-provider list.
     */
    public static final String kReport_path  = "cc.php";

    public static final String kResponseTimePath  = "responsetime.php";

    public static final String kSP_path      = "ccbw_sp.php";
    public static final String kGetServiceProviders = "getsp";
    public static final String kReportUsage  = "report";

    static int kTimeout = 10 * 1000;

    public static void report_usage(final Context context) {
        String appVersion = "";

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(kHttps)
                .authority(kHome + "." + kDomain);

        // The version string is versionName.versionCode; for example, name 2.1 and code 45 give
        // 2.1.45. If the package lookup throws, the string stays empty.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion += pInfo.versionName;
            appVersion = appVersion + "." + pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        // The username is digested with MD5, and that result is digested again with SHA-512, so
        // only the second digest appears in the query.
        String hash = Util.md5MessageDigest(Preferences.getInstance(context).getUsername());

        // appendQueryParameter percent-encodes each value, so values with spaces or symbols need
        // no escaping here.
        builder.appendPath(kReport_path)
                .appendQueryParameter("h", Preferences.getInstance(context).getHostname())
                .appendQueryParameter("sha512", Util.sha512MessageDigest(hash))
                .appendQueryParameter("model", Build.MODEL)
                .appendQueryParameter("version", Build.VERSION.RELEASE)
                .appendQueryParameter("appversion", appVersion)
                .appendQueryParameter("appname", context.getString(R.string.app_name));

        final String url = builder.build().toString();

        // The request runs asynchronously on the queue, so this method returns before any reply
        // arrives.
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null && response.length() > 0) {
                    Log.d(TAG, "GET(" + url + ").onResponse() - response: " + response);
                } else {
                    Log.d(TAG, "GET(" + url + ").onResponse() - OK");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "GET(" + url + ").onErrorResponse, error: " + error.toString());

                // The server's error body, when present, is logged as text after the error itself.
                if (error != null && error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                    Log.e(TAG, "request().onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
                }
            }
        }) {
            // Volley's default getHeaders returns an empty map, so this override supplies the only
            // custom header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("USER-AGENT", Preferences.getInstance(context).getAppName() + " (Dalvik)");

                return headers;
            }
        };

        CCBWRequestQueue.getInstance(context).addToRequestQueue(request);
    }

  /**
   * Convenience form that reports no event and no target id.
   */
  public static void report_responsetime(final Context context, final String url, final String path, final int responsesize, final double responsetime, final int responsecode) {
        report_responsetime(context, url, path, responsesize, responsetime, responsecode, null, null);
  }

  /**
   * Does nothing unless the shouldReportResponseTimes preference is on. Otherwise it builds the
   * same metadata query as report_usage against responsetime.php and sends the timing fields in a
   * POST body.
   */
  public static void report_responsetime(final Context context, final String url, final String path, final int responsesize, final double responsetime, final int responsecode, final String event, final String targetId) {
        if (Preferences.getInstance().shouldReportResponseTimes()) {
            String appVersion = "";

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(kHttps)
                    .authority(kHome + "." + kDomain);

            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion += pInfo.versionName;
                appVersion = appVersion + "." + pInfo.versionCode;

            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
            } catch (NullPointerException e) {
                Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
            }

            String hash = Util.md5MessageDigest(Preferences.getInstance(context).getUsername());

            builder.appendPath(kResponseTimePath)
                    .appendQueryParameter("h", Preferences.getInstance(context).getHostname())
                    .appendQueryParameter("sha512", Util.sha512MessageDigest(hash))
                    .appendQueryParameter("model", Build.MODEL)
                    .appendQueryParameter("version", Build.VERSION.RELEASE)
                    .appendQueryParameter("appversion", appVersion)
                    .appendQueryParameter("appname", context.getString(R.string.app_name));

            // replace any use of username with userId; values are form-encoded
            String posturl = "url=" + Uri.encode(url.replace(Preferences.getInstance(context).getUsername(), "userId"));

            if (path != null) {
              posturl += "&path=" + Uri.encode(path.replace(Preferences.getInstance(context).getUsername(), "userId"));
            }
            // groupId is added only when a profile with a group id has been loaded into
            // BroadworksSettings.
            if (BroadworksSettings.profile != null && BroadworksSettings.profile.groupId != null) posturl += "&groupId=" + Uri.encode(String.valueOf(BroadworksSettings.profile.groupId));
            posturl += "&responsecode=" + responsecode;
            // The time is truncated, not rounded: 123.9 is sent as 123.
            posturl += "&responsetime=" + (int)responsetime;
            posturl += "&responsesize=" + responsesize;

            // optionally report event and targetId
            if (event != null && !event.isEmpty()) {
              posturl += "&event=" + Uri.encode(event);
            }
            if (targetId != null && !targetId.isEmpty()) {
              posturl += "&targetId=" + Uri.encode(targetId);
            }

            // A final copy lets the anonymous request class read the body.
            final String postdata = posturl;

            final String finalurl = builder.build().toString();
            // Uses the same success and error logging as report_usage; only the method and the
            // body differ.
            StringRequest request = new StringRequest(Request.Method.POST, finalurl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response != null && response.length() > 0) {
                        Log.d(TAG, "GET(" + finalurl + ").onResponse() - response: " + response);
                    } else {
                        Log.d(TAG, "GET(" + finalurl + ").onResponse() - OK");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "GET(" + finalurl + ").onErrorResponse, error: " + error.toString());

                    if (error != null && error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                        Log.e(TAG, "request().onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
                    }
                }
            }) {
                // Every value was passed through Uri.encode and the rest is ASCII names and
                // digits, so the default charset of getBytes does not alter the body.
                @Override
                public byte[] getBody() throws AuthFailureError {
                    return (postdata != null) ? postdata.getBytes() : null;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();

                    headers.put("USER-AGENT", Preferences.getInstance(context).getAppName() + " (Dalvik)");

                    // Tells the server to parse the body as form fields, which matches the
                    // name=value&name=value layout built above.
                    headers.put("Content-Type", "application/x-www-form-urlencoded");

                    return headers;
                }
            };

            CCBWRequestQueue.getInstance(context).addToRequestQueue(request);
        }
    }

  public static void get_service_providers(final Context context) {
    Uri.Builder builder = new Uri.Builder();
    builder.scheme(kHttps)
            .authority(kHome + "." + kDomain);

    builder.appendPath(kSP_path);

    final String url = builder.build().toString();

    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, /*params*/ null, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        // A body that is not a JSON object reaches the error listener instead of this method.
        if (response != null) {
          Log.d(TAG, "GET(" + url + ").onResponse() - response: " + response);
          BroadworksSettings.getInstance().setServiceProviders(response);
        } else {
          Log.d(TAG, "GET(" + url + ").onResponse() - OK");
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "GET(" + url + ").onErrorResponse, error: " + error.toString());

        if (error != null && error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
          Log.e(TAG, "request().onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
        }
      }
    }) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();

        headers.put("USER-AGENT", Preferences.getInstance(context).getAppName() + " (Dalvik)");

        return headers;
      }
    };

    CCBWRequestQueue.getInstance(context).addToRequestQueue(request);

    // This request's reply is never stored; only the JSON request above updates
    // BroadworksSettings.
    StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        if (response != null && response.length() > 0) {
          Log.d(TAG, "GET(" + url + ").onResponse() - response: " + response);
        } else {
          Log.d(TAG, "GET(" + url + ").onResponse() - OK");
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "GET(" + url + ").onErrorResponse, error: " + error.toString());

        if (error != null && error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
          Log.e(TAG, "request().onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
        }
      }
    }) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();

        headers.put("USER-AGENT", Preferences.getInstance(context).getAppName() + " (Dalvik)");

        return headers;
      }
    };

    CCBWRequestQueue.getInstance(context).addToRequestQueue(stringRequest);
  }
}
