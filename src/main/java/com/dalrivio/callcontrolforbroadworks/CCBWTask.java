/*
 * Runs one of three commands against a fixed HTTPS host on an AsyncTask background thread; the
 * first execute argument selects the command. "getsp" fetches the provider list and stores the
 * parsed JSON through the settings singleton. "report" and "responsetime" send device and app
 * details plus a digest of the username as query parameters, and "responsetime" also sends the
 * rest of the arguments as a body. request performs each HTTP exchange, keeps a parsed JSON reply
 * in mJSONAnswer, and returns null on success or error text otherwise; doInBackground returns that
 * value and onPostExecute only logs it.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CCBWTask extends AsyncTask<String, Void, String> {

    /**
     * Compared with params[0] in doInBackground to choose the branch.
     */
    public static final String kGetServiceProviders = "getsp";
    public static final String kReportUsage = "report";
    public static final String kReportResponseTIme = "responsetime";
    public static final String kDomain = "directory.example";
    /**
     * The host is kHome + "." + kDomain, and each command appends one of these paths to it.
     */
    public final String
            kSP_path = "ccbw_sp.php",
            kResponseTimePath = "responsetime.php",
            kReport_path = "cc.php",
            kHttps = "https",
            kHome = "cc"
            ;
    String mCommand = null;
    String TAG = "ccbw.CCBWTask";
    /**
     * Written only by request, when a 2xx body parses as a JSON object, and read by the getsp
     * branch; it starts null for each new task instance.
     */
    JSONObject mJSONAnswer = null;
    /**
     * 1 * 10 * 1000 = 10000 ms, so both the connect timeout and the read timeout are 10 seconds.
     */
    static int kTimeout = (1 * 10 * 1000);

    @Override
    protected String doInBackground(String... params) {
        Uri.Builder uriBuilder;
        String answer = null;

        uriBuilder = new Uri.Builder();
        uriBuilder.scheme(kHttps)
                .authority(kHome + "." + kDomain);

        // The first argument must be a non-null command string. An unmatched command sends no
        // request and returns null.
        mCommand = params[0];
        Log.d(TAG, "doInBackground(), mCommand:" + mCommand);
        if (mCommand.equals(kGetServiceProviders)) {
            uriBuilder.appendPath(kSP_path);
            Uri uri = uriBuilder.build();
            answer = request("GET", uri.toString(), null);
            // A null answer means request succeeded. The mJSONAnswer check skips an empty 2xx
            // body, where nothing was parsed.
            if (answer == null && mJSONAnswer != null) {
                BroadworksSettings.getInstance().setServiceProviders(mJSONAnswer);
                Log.d(TAG, mJSONAnswer.toString());
            }
        } else if (mCommand.equals(kReportUsage)) {

            PackageInfo pInfo = null;
            String appVersion = "";
            try {
                // Builds versionName "." versionCode, for example "2.3" and 41 give "2.3.41"; if
                // the lookup throws, appendQueryParameter still sends an empty string.
                pInfo = MainActivity.getAppContext().getPackageManager().getPackageInfo(MainActivity.getAppContext().getPackageName(), 0);
                appVersion = appVersion + pInfo.versionName;
                appVersion = appVersion + "." + pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
            } catch (NullPointerException e) {
                Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
            }

            String usernameMd5 = Util.md5MessageDigest(Preferences.getInstance().getUsername());

            // store userid by sha512 in our report
            uriBuilder.appendPath(kReport_path);
            // appendQueryParameter percent-encodes each value, so model names with spaces or
            // symbols stay valid in the URL.
            uriBuilder.appendQueryParameter("h", Preferences.getInstance().getHostname());
            uriBuilder.appendQueryParameter("sha512", Util.sha512MessageDigest(usernameMd5));
            uriBuilder.appendQueryParameter("model", Build.MODEL);
            uriBuilder.appendQueryParameter("version", Build.VERSION.RELEASE);
            uriBuilder.appendQueryParameter("appversion", appVersion);
            uriBuilder.appendQueryParameter("appname", MainActivity.getAppContext().getString(R.string.app_name));
            Uri uri = uriBuilder.build();
            answer = request("GET", uri.toString(), null);
        } else if (mCommand.equals(kReportResponseTIme)) {
            PackageInfo pInfo = null;
            String appVersion = "";
            try {
                // Builds the same version string as the report branch.
                pInfo = MainActivity.getAppContext().getPackageManager().getPackageInfo(MainActivity.getAppContext().getPackageName(), 0);
                appVersion = appVersion + pInfo.versionName;
                appVersion = appVersion + "." + pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
            } catch (NullPointerException e) {
                Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
            }

            String usernameMd5 = Util.md5MessageDigest(Preferences.getInstance().getUsername());

            String body = "";

            // store userid by sha512 in our report
            uriBuilder.appendPath(kResponseTimePath);
            uriBuilder.appendQueryParameter("h", Preferences.getInstance().getHostname());
            uriBuilder.appendQueryParameter("sha512", Util.sha512MessageDigest(usernameMd5));
            uriBuilder.appendQueryParameter("model", Build.MODEL);
            uriBuilder.appendQueryParameter("version", Build.VERSION.RELEASE);
            uriBuilder.appendQueryParameter("appversion", appVersion);
            uriBuilder.appendQueryParameter("appname", MainActivity.getAppContext().getString(R.string.app_name));

            // The loop includes params[0], so the body's first line is the command. For example,
            // with username "u1", execute("responsetime", "u1 waited 300ms") gives the body
            // "responsetime\nuserId waited 300ms\n".
            for (String p: params) {
                body += p.replace(Preferences.getInstance().getUsername(), "userId") + '\n';
            }

            Uri uri = uriBuilder.build();
            answer = request("GET", uri.toString(), body);
        }
        Log.d(TAG, "doInBackground(), mCommand:" + mCommand + " returned: " + answer);
        return answer;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(String result) {
        // The result is only logged; nothing is passed back to the code that started the task.
        Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mCommand + "): " + result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    /**
     * Returns null when the status is 2xx and the body is empty or parses as a JSON object;
     * otherwise it returns an error message or the HTTP reason phrase.
     */
    public String request(String method, String urlString, String iBody) {
        StringBuilder sb;
        HttpURLConnection con = null;
        String result = null;

        String s;
        BufferedReader reader;
        int bodyLength = 0;
        if (iBody != null) {
            Log.d(TAG, method + "(" + urlString + "), body: " + iBody);
            // Content-length uses the character count, which equals the bytes sent because
            // writeBytes writes one byte per character.
            bodyLength = iBody.length();
        } else {
            Log.d(TAG, method + "(" + urlString + ")");
        }

        try {
            // Push the url out to the web service
            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Content-length", Integer.toString(bodyLength));
            con.setUseCaches(false);
            con.setAllowUserInteraction(false);
            con.setConnectTimeout(kTimeout);
            con.setReadTimeout(kTimeout);
            con.setDoInput(true);
            // All headers and the method must be set before the output stream is opened below,
            // since opening it connects the request.
            con.setRequestMethod(method);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("USER-AGENT", Preferences.getInstance().getAppName() + " (Dalvik)");
            if (bodyLength > 0) {
                con.setRequestProperty("Content-Type", "application/xml;charset=UTF-8");
            }
            if (iBody != null && iBody.length() > 0) {
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(iBody);
                wr.flush();
                wr.close();
            }

            // Only reset when nothing was written; on a connection that is already open,
            // setRequestMethod throws ProtocolException.
            if (bodyLength == 0) {
                con.setRequestMethod(method);
            }
            // If the output stream already opened the connection, this call has no effect.
            con.connect();
            int responseCode = con.getResponseCode();
            // The status is classed by its first digit: 204 reads the input stream, while 404
            // reads the error stream. If no error body exists, getErrorStream is null, the reader
            // constructor throws, and the generic Exception handler sets the result.
            if (Integer.toString(responseCode).startsWith("2"))
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            else
                reader = new BufferedReader(new InputStreamReader(con.getErrorStream()));

            sb = new StringBuilder();
            // readLine strips line terminators and each line gets "\n" back, so "a\r\nb" becomes
            // "a\nb\n".
            while ((s = reader.readLine()) != null) {
                sb.append(s + "\n");
            }
            reader.close();
            s = sb.toString();
            Log.i(TAG, method + "(" + urlString + "), got " + s.length() + " bytes");

            // Parse JSON; on success the result stays null
            if (Integer.toString(responseCode).startsWith("2")) {
                try {
                    s = s.trim();
                    JSONObject jsonAnswer = null;
                    if (s != null && s.length() > 0) {
                        jsonAnswer = new JSONObject(s);
                    }
                    if (jsonAnswer != null) {
                        mJSONAnswer = jsonAnswer;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, method + "(" + urlString + "), JSONException parsing :" + s + ", e.getMessage():" + e.getMessage());
                    result = e.getLocalizedMessage();
                } catch (NullPointerException e) {
                    Log.d(TAG, method + "(" + urlString + "), NullPointerException parsing :" + s + ", e.getMessage():" + e.getMessage());
                    result = e.getLocalizedMessage();
                } catch (Exception e) {
                    Log.d(TAG, method + "(" + urlString + "), Exception parsing :" + s + ", e.getMessage():" + e.getMessage());
                    result = e.getLocalizedMessage();
                }
            } else {
                // For a non-2xx status the result is the reason phrase, for example "Not Found"
                // for 404.
                result = con.getResponseMessage();
            }
        } catch (MalformedURLException e) {
            result = method + "(), MalformedURLException: " + e.getLocalizedMessage();
        } catch (IOException e) {
            result = method + "(" + urlString + "), IOException: " + e.getMessage();
        } catch (Exception e) {
            result = method + "(" + urlString + "), Exception: " + e.getMessage();
        } finally {
            // Runs on every path; an exception from disconnect replaces any earlier result.
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                    result = method + "(" + urlString + "), Exception on disconnect(): " + e.getLocalizedMessage();;
                }
            }
        }

        // A result equal to exactly "OK" is returned without being logged.
        if (result != null && !result.equals("OK")) {
            Log.i(TAG, method + "(" + urlString + "), response: " + result);
        }
        return result;
    }

}
