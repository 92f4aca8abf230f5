/*
 * Sends authenticated HTTP requests to a remote XSI actions service and builds the XML bodies for
 * the settings it writes. Every call ends in the four-argument request. That method sets a Basic
 * Authorization header and a one-shot Authenticator, writes the UTF-8 body, and follows permitted
 * 302/307 redirects by calling itself. It then reads either the input or the error stream into a
 * Result holding the trimmed answer, parsed JSON and an error text. The getters and writers build
 * URLs from the host and prefix stored in Preferences plus URIs from BroadworksSettings, then
 * update BroadworksSettings from the answers. Each request also updates the static
 * mDisconnectReason, and on a 2xx answer it updates the stored host that later URLs begin with.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is created when the class loads; the constructor is private, so getInstance
 * is the only way other code reaches the request and XML-building methods.
 */
public class XSIActionRequest {

    private static XSIActionRequest ourInstance = new XSIActionRequest();

    public static XSIActionRequest getInstance() {
        return ourInstance;
    }

    private XSIActionRequest() {
    }

    /**
     * Joins username and password with a colon, Base64-encodes the US-ASCII bytes without line
     * wrapping and prefixes "Basic ". For example, user "a" and password "b" give "a:b", then
     * "YTpi", then "Basic YTpi". If the encoding throws, auth stays empty and the header becomes
     * just "Basic ".
     */
    public String makeAuthHeader() {
        String auth = "";
        try {
            auth = Base64.encodeToString((Preferences.getInstance().getUsername() + ":" + Preferences.getInstance().getPassword()).getBytes("US-ASCII"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, Preferences.getInstance().getUsername() + " caused an exception: " + e.getLocalizedMessage());
        }
        // Any newline is removed and the text trimmed so the header value stays on one line.
        auth = "Basic " + auth.replace("\n", "").trim();
        return auth;
    }

    private static final String TAG = "ccbw.XSIActionRequest";
    /**
     * Used in milliseconds for both the connect and the read timeout, so each phase may take up to
     * 10 seconds. It is not final, so other code in the package can change it for later requests.
     */
    static int kTimeout = 10000;

    public static final String kDELETE = "DELETE";
    public static final String kGET = "GET";
    public static final String kPOST = "POST";
    public static final String kPUT = "PUT";
    public static final String kFormatJSON = "json";
    public static final String kFormatXML = "xml";
    public static final String kError = "error";
    public static final String kService = "service";
    public static final String kUserId = "userId";
    /**
     * Named values for the useXML argument of request(cmd, url, useXML), so callers can write
     * kUseXML or kUseJSON instead of a bare boolean.
     */
    public static final boolean kUseXML = true;
    public static final boolean kUseJSON = false;

    /**
     * Shared by all callers and overwritten at the end of every four-argument request: null after
     * success or a message of exactly "OK", otherwise the last error text.
     */
    public static String mDisconnectReason = null;
    static String mRedirectedToHostname = null;

    /**
     * A body containing "<?xml" anywhere is parsed as XML; anything else is tried as JSON. A body
     * that fits neither, including an empty one (JSONObject rejects ""), gives null. request then
     * falls back to the HTTP reason phrase.
     */
    private String getErrorMessageFrom(String answer) {
        BroadWorksErrorInfo errorInfo = null;
        String returnedError = null;
        if (answer.contains("<?xml")) {
            errorInfo = new BroadWorksErrorInfo(answer);
        } else {
            try {
                JSONObject jsonAnswer = new JSONObject(answer);
                errorInfo = new BroadWorksErrorInfo(jsonAnswer);
            } catch (Exception ex) {
                Log.d(TAG, "getErrorMessageFrom() gave Exception:" + ex.getMessage() + " when parsing: '" + answer + "'");
            }
        }
        if (errorInfo != null) {
            returnedError = errorInfo.summaryEnglish;
        }
        Log.d(TAG, "getErrorMessageFrom(" + answer + "), summaryEnglish:" + returnedError);
        return returnedError;
    }

    /**
     * Outcome of one request. error is null on success. answer holds the trimmed body of a 2xx
     * answer. json is set only when that body is non-empty and does not start with "<?xml". For
     * non-2xx answers both answer and json stay null.
     */
    class Result {
        String error;
        String answer;
        JSONObject json;
    }

    /**
     * No body, and the answer is asked for as JSON.
     */
    public Result request(String cmd, String url) {
        return request(cmd, url, null, kFormatJSON);
    }

    /**
     * Picks the Accept format only; no body is sent either way.
     */
    public Result request(String cmd, String url, boolean useXML) {
        if (useXML)
            return request(cmd, url, null, kFormatXML);
        else
            return request(cmd, url, null, kFormatJSON);
    }

    /**
     * Returns only the error text, so null means success. The body goes out with an XML
     * Content-Type, but the answer is still requested as JSON.
     */
    String request(String cmd, String url, String data) {
        return request(cmd, url, data, kFormatJSON).error;
    }

    /**
     * Returns the parsed JSON only when there was no error. An XML answer or an empty 2xx body
     * also gives null, because json stays unset in those cases.
     */
    public JSONObject get(String url) {
        Result result = request(kGET, url, null, kFormatJSON);
        if (result.error == null && result.json != null) {
            return result.json;
        } else {
            return null;
        }
    }

    /**
     * Performs one HTTP exchange and turns every outcome, including exceptions, into a Result. It
     * never throws the checked exceptions it catches. Every call also updates mDisconnectReason,
     * and on 2xx it updates the stored host in Preferences.
     */
    public Result request(String cmd, String url, String data, String format) {
        Result result = new Result();
        String responseMessage = null;
        int content_length = 0;
        if (data != null) {
            // Counts bytes, not chars: a body "é" has length 1 but content_length 2. This count
            // drives the Content-length header and the Content-Type check below.
            content_length = data.getBytes(StandardCharsets.UTF_8).length;
            Log.d(TAG, cmd + "(" + url + "), body: " + data);

        } else {
            Log.d(TAG, cmd + "(" + url + ") with no body, format: " + format);
        }

        HttpURLConnection urlConnection = null;
        try {
            // openConnection does not contact the server yet, so all the request properties set
            // below still apply until getOutputStream or getResponseCode opens the connection.
            urlConnection = (HttpURLConnection) (new URL(url)).openConnection();

            Authenticator.setDefault(null); // By setting to null, first unsets before installing our Authenticator.
            Authenticator.setDefault(
                    new Authenticator() {
                        // A fresh Authenticator, and so a fresh counter, is installed for each
                        // request. A challenge gets the stored credentials once; a second
                        // challenge gets null, which stops further credential attempts so the 401
                        // answer reaches the code below.
                        int authentication_attempts = 0;
                        protected PasswordAuthentication getPasswordAuthentication() {
                            authentication_attempts += 1;
                            Log.d(TAG, "getPasswordAuthentication(), authentication_attempts: "+authentication_attempts+", url: "+this.getRequestingURL());
                            // return null if maximum number of authentication attempts have been issued
                            if (authentication_attempts > 1) {
                                return null;
                            }
                            return new PasswordAuthentication(Preferences.getInstance().getUsername(), Preferences.getInstance().getPassword().toCharArray());
                        }
                    });

            // content_length counts the UTF-8 bytes of data, and the same UTF-8 bytes are written
            // below, so this count equals the bytes written. It is 0 when there is no body.
            urlConnection.setRequestProperty("Content-length", Integer.toString(content_length));
            urlConnection.setUseCaches(false);
            urlConnection.setAllowUserInteraction(false);
            // A timeout surfaces as an IOException and ends in the IOException branch below with
            // the generic message, unless its text names a javax.net.ssl class.
            urlConnection.setConnectTimeout(kTimeout);
            urlConnection.setReadTimeout(kTimeout);
            urlConnection.setDoInput(true);
            // An unknown method name makes setRequestMethod throw ProtocolException, which is
            // caught below and turned into the error text.
            urlConnection.setRequestMethod(cmd);
            urlConnection.setRequestProperty("Authorization", makeAuthHeader());
            urlConnection.setRequestProperty("Accept", "application/" + format);
            // Redirects are handled by hand below, so the Location can be checked by
            // isPermittedRedirect and the new host recorded before the request is repeated.
            urlConnection.setInstanceFollowRedirects(false);
            // Content-Type is sent only with a body, and it is always the XML type; every body
            // built in this class is XML. The format argument affects only Accept.
            if (content_length > 0)
                urlConnection.setRequestProperty("Content-Type", "application/xml;charset=UTF-8");
            // For a non-null body this test matches content_length > 0, because a non-empty string
            // has at least one UTF-8 byte.
            if (data != null && data.length() > 0) {
                urlConnection.setDoOutput(true);
                // getOutputStream opens the connection and commits the headers, so every request
                // property must already be set by this point.
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write(data.getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();
                Log.d(TAG, cmd + "(" + url + "), wrote " + content_length + " bytes");
            }

            // Sends the request if no body was written, then reads the status. Only 302 and 307
            // are treated as redirects; 301, 303 and other 3xx codes fall through as errors.
            int responseCode = urlConnection.getResponseCode();
            String responseString;
            if (responseCode == 302 || responseCode == 307) {
                String redirectedURL = null;
                Set<String> keys = urlConnection.getHeaderFields().keySet();
                // Header names are matched after trimming and lower-casing; the null key of the
                // status line is skipped. If several keys match, the last one seen wins.
                for (String key : keys) {
                    if (key != null && key.trim().toLowerCase().startsWith("location")) {
                        redirectedURL = urlConnection.getHeaderField(key).trim();
                    }
                }
                // A relative Location such as "/x" has no protocol, so new URL throws
                // MalformedURLException and the request ends in that catch branch.
                URL redirectTarget = redirectedURL != null ? new URL(redirectedURL) : null;
                // The check compares against the connection's current URL. A refused target is
                // ignored, and the 3xx answer is then read and reported like any non-2xx answer.
                if (redirectTarget != null && !isPermittedRedirect(urlConnection.getURL(), redirectTarget)) {
                    Log.i(TAG, cmd + "(" + url + "), redirect to " + redirectedURL + " not followed");
                    redirectedURL = null;
                }
                if (redirectedURL != null) {
                    Log.i(TAG, cmd + "(" + url + "), is redirected to " + redirectedURL);
                    mRedirectedToHostname = redirectTarget.getHost();
                    if (urlConnection != null) {
                        try {
                            urlConnection.disconnect();
                        } catch (Exception e) {
                            Log.d(TAG, cmd + "(" + url + "), Exception on disconnect() before redirect: " + e.getMessage());
                        }
                    }
                    // Repeats the same method, body and format against the new URL and returns
                    // that Result as this call's Result. The finally block below still runs on
                    // this return and calls disconnect on the connection a second time.
                    return request(cmd, redirectedURL, data, format);
                }
            }

            BufferedReader br;
            // The first digit of the decimal code selects the stream: 200–299 read the input
            // stream, all other codes read the error stream.
            if (Integer.toString(responseCode).startsWith("2")) {
                br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            } else {
                // Logs every response header; the entry with a null key is the status line.
                Set<String> keys = urlConnection.getHeaderFields().keySet();
                Iterator it = keys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    if (key == null) {
                        Log.d(TAG, " " + urlConnection.getHeaderField(key));
                    } else {
                        Log.d(TAG, " " + key + "=" + urlConnection.getHeaderField(key));
                    }
                }
                InputStream errorStream = urlConnection.getErrorStream();
                // getErrorStream can be null when the answer has no body. An empty StringReader
                // keeps the read loop below the same and yields "".
                br = new BufferedReader(errorStream != null ? new InputStreamReader(errorStream) : new StringReader(""));
            }
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line endings, so each line gets "\n" back. A body with lines "a" and
            // "b" becomes "a\nb\n", which is trimmed later.
            while ((line = br.readLine()) != null) {
                response.append(line + "\n");
            }
            br.close();
            responseString = response.toString();
            if (responseString != null && responseString.length() > 0)
                Log.i(TAG, cmd + "(" + url + "), got a " + urlConnection.getResponseCode() + " answer: '" + responseString.trim() + "'");
            else
                Log.i(TAG, cmd + "(" + url + "), got a " + urlConnection.getResponseCode() + " answer (with no data)");

            if (Integer.toString(responseCode).startsWith("2")) {
                try {
                    result.json = null;
                    result.answer = responseString.trim();
                    // The XML test looks at the untrimmed text, so only a body beginning exactly
                    // with "<?xml" skips JSON parsing. An empty 2xx body, such as a 204, leaves
                    // both json and error null.
                    if (result.answer != null && result.answer.length() > 0 && !responseString.startsWith("<?xml")) {
                        result.json = new JSONObject(result.answer);
                    }
                    mRedirectedToHostname = urlConnection.getURL().getProtocol()+"://"+urlConnection.getURL().getHost();
                    // Writes to Preferences only when the value changed.
                    if (!mRedirectedToHostname.equals(Preferences.getInstance().getRedirectedToXSIActionsHostname())) {
                        Preferences.getInstance().setRedirectedToXSIActionsHostname(mRedirectedToHostname);
                    }
                    responseMessage = null;
                } catch (JSONException e) {
                    Log.d(TAG, cmd + "(" + url + "), JSONException parsin :" + responseString + ", e.getMessage():" + e.getMessage());
                    responseMessage = e.getLocalizedMessage();
                }
            } else {
                // A server-supplied summary from the body is preferred; otherwise the HTTP reason
                // phrase is used. Only a 401 without a parsable summary is replaced by the
                // localized credentials message and marks the user signed out.
                responseMessage = getErrorMessageFrom(responseString);
                if (responseMessage == null || responseMessage.length() <= 0) {
                    responseMessage = urlConnection.getResponseMessage();
                    Log.d(TAG, "responseMessage: " + responseMessage + ", answer was:" + responseString);
                    if (responseCode == 401) {
                        responseMessage = MainActivity.getAppContext().getResources().getString(R.string.error_invalid_username_or_password);
                        Preferences.getInstance().setSignedIn(false);
                    }
                }
            }
        } catch (java.net.ProtocolException e) {
            responseMessage = cmd + "(), ProtocolException: " + e.getMessage();
        } catch (java.lang.IllegalStateException e) {
            responseMessage = cmd + "(), IllegalStateException: " + e.getMessage();
        } catch (MalformedURLException e) {
            responseMessage = cmd + "(), MalformedURLException: " + e.getMessage();
        } catch (IOException e) {
            Log.e(TAG, cmd + "(" + url + "), IOException: " + e.getMessage());
            Log.e(TAG, cmd + "(" + url + "), IOException: " + e.toString());
            // TLS failures are recognized by the exception text naming a javax.net.ssl class, such
            // as a handshake exception. The resulting message names the host through its %1$s
            // placeholder, and an English template is used if the resource is empty.
            if (e.toString().contains("javax.net.ssl.")) {
                responseMessage = MainActivity.getAppContext().getResources().getString(R.string.error_ssl_certificate_not_trusted);
                if (responseMessage == null || responseMessage.length() == 0) {
                    responseMessage = "The SSL certificate used on %1$s is not trusted by Android";
                }
                // The host comes from the connection's URL when there is one; otherwise the whole
                // url string fills the placeholder.
                responseMessage = String.format(responseMessage, urlConnection != null && urlConnection.getURL() != null ? urlConnection.getURL().getHost() : url);
            } else {
                responseMessage = cmd + "(" + url + "), IOException: " + e.getMessage();
            }
        } finally {
            // The connection is always released. A failing disconnect overwrites any earlier
            // message, even on a successful exchange.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    responseMessage = cmd + "(" + url + "), Exception on disconnect(): " + e.getLocalizedMessage();
                }
            }
        }

        // A message of exactly "OK" counts as no failure for mDisconnectReason, but result.error
        // below still carries "OK" to the caller.
        if (responseMessage == null || responseMessage.equals("OK")) {
            mDisconnectReason = null;
        } else {
            Log.i(TAG, cmd+"("+url+"), response: " + responseMessage);
            mDisconnectReason = responseMessage;
        }

        result.error = responseMessage;
        return result;
    }

    /**
     * Any https target is allowed. An http target is allowed only when the current URL is known
     * and is not https. Examples: https→https yes, http→https yes, http→http yes, https→http no,
     * any other protocol no.
     */
    private static boolean isPermittedRedirect(URL from, URL to) {
        String toProtocol = to.getProtocol();
        if ("https".equalsIgnoreCase(toProtocol)) {
            return true;
        }
        return "http".equalsIgnoreCase(toProtocol) && from != null && !"https".equalsIgnoreCase(from.getProtocol());
    }

    /**
     * Writes the boolean as text, for example label "active" and true give
     * "<active>true</active>".
     */
    String createAV(String label, boolean value) {
        return "<" + label + ">" + value + "</" + label + ">";
    }

    /**
     * The value is escaped with htmlEncode, so "a&b" becomes "a&amp;b". A null or empty value
     * becomes a self-closing nil element. That element uses the xsi prefix, which only resolves
     * inside the root elements built below that declare it.
     */
    String createAV(String label, String value) {
        if (value != null && !value.isEmpty()) {
            return "<" + label + ">" + TextUtils.htmlEncode(value) + "</" + label + ">";
        } else {
            return "<" + label + " xsi:nil=\"true\"/>";
        }
    }

    /**
     * Returns null when the list is absent or empty, and writePAAssignedCallToNumbers then sends
     * nothing. Only assigned entries are written. Mobility entries carry mobilePhoneNumber,
     * Alternate entries carry alternateNumberId, and other types carry only their type. If entries
     * exist but none is assigned, a nil list is sent.
     */
    String createXMLFor(BroadWorksPersonalAssistantAvailableCallToNumbers numbers) {
        String xml = null;
        if (numbers != null && numbers.availableCallToNumbers != null && numbers.availableCallToNumbers.size() > 0) {
            xml = "";
            for (int i = 0; i < numbers.availableCallToNumbers.size(); i++) {
                BroadWorksPersonalAssistantCallToNumber anEntry = numbers.availableCallToNumbers.get(i);
                // type must be non-null for assigned entries, because equals is called on it
                // below.
                if (anEntry.assigned) {
                    xml += "<callToNumber>";
                    xml += createAV("type", anEntry.type);
                    if (anEntry.type.equals("Mobility")) {
                        xml += createAV("mobilePhoneNumber", anEntry.number);
                    } else if (anEntry.type.equals("Alternate")) {
                        xml += createAV("alternateNumberId", anEntry.number);
                    }
                    xml += "</callToNumber>";
                }
            }
            // xml is non-empty here exactly when at least one entry was assigned. For example, one
            // assigned Mobility entry "123" yields a list with one callToNumber holding the type
            // and the mobilePhoneNumber.
            if (xml != null && xml.length() > 0) {
                xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PersonalAssistantAssignedCallToNumbers xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                        "<callToNumberList>" + xml;
                xml += "</callToNumberList>";
            } else {
                xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PersonalAssistantAssignedCallToNumbers xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                        "<callToNumberList xsi:nil=\"true\"/>";
            }
            xml += "</PersonalAssistantAssignedCallToNumbers>";
        }
        return xml;
    }

    /**
     * Builds the body for adding or updating one exclusion number; an empty or null description
     * becomes a nil element rather than being left out.
     */
    String createXMLFor(BroadWorksPersonalAssistantExclusionNumberEntry number) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PersonalAssistantExclusionNumber xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
        xml += createAV("number", number.number);
        xml += createAV("description", number.description);
        xml += "</PersonalAssistantExclusionNumber>";
        return xml;
    }

    /**
     * An empty description is left out entirely, while an empty phoneNumber becomes a nil element.
     * The four boolean flags are always written.
     */
    String createXMLFor(BroadworksAnywhereLocation location) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BroadWorksAnywhereLocation xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
        xml += createAV("phoneNumber", location.phoneNumber);
        if (location.description != null && location.description.length() > 0)
            xml += createAV("description", location.description);
        xml += createAV("active", location.active);
        xml += createAV("broadworksCallControl", location.broadworksCallControl);
        xml += createAV("useDiversionInhibitor", location.useDiversionInhibitor);
        xml += createAV("answerConfirmationRequired", location.answerConfirmationRequired);
        xml += "</BroadWorksAnywhereLocation>";
        return xml;
    }

    /**
     * Builds the PUT body for a named service. The root tag is the name with spaces removed, so
     * "Call Forwarding Always" gives "CallForwardingAlways"; the five ifs below override some
     * names, such as "Password" giving "Portal". A null service gives "", and an unlisted name
     * gives an empty root element.
     */
    String createXMLFor(String service) {
        String xml = "";
        if (service != null) {
            String elementTag = service.replace(" ", "");
            if (service.equals("Third-Party Voice Mail Support")) {
                elementTag = "ThirdPartyVoiceMailSupport";
            }
            if (service.equals("Voice Messaging User")) {
                elementTag = "VoiceMessaging";
            }
            if (service.equals("Password")) {
                elementTag = "Portal";
            }
            if (service.equalsIgnoreCase("MWI Delivery to Mobile Endpoint")) {
                elementTag = "MWIDeliveryToMobileEndpoint";
            }
            if (service.equalsIgnoreCase("PushNotificationRegistrations")) {
                elementTag = "PushNotificationRegistration";
            }
            // Cached settings from an earlier getSettingsFor for this service. Only the blocks
            // using getBadgerFishValueIn read from it; the others read the typed objects on
            // BroadworksSettings.
            JSONObject jsonObject = BroadworksSettings.getInstance().getSettingsFromCacheFor(service);
            xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + elementTag + " xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
            // The blocks below are independent ifs, so one service can match several and elements
            // appear in block order. "Call Forwarding No Answer", for example, gets active, then
            // forwardToPhoneNumber, then numberOfRings.
            if (service.equals("Personal Assistant")) {
                xml += createAV("presence", BroadworksSettings.mPersonalAssistant.presence);
                xml += createAV("enableExpirationTime", BroadworksSettings.mPersonalAssistant.enableExpirationTime);
                // expirationTime is sent only while expiration is enabled, and attendantNumber
                // only while transfer to the attendant is enabled.
                if (BroadworksSettings.mPersonalAssistant.enableExpirationTime) {
                    xml += createAV("expirationTime", BroadworksSettings.mPersonalAssistant.expirationTime);
                }
                xml += createAV("enableTransferToAttendant", BroadworksSettings.mPersonalAssistant.enableTransferToAttendant);
                if (BroadworksSettings.mPersonalAssistant.enableTransferToAttendant) {
                    xml += createAV("attendantNumber", BroadworksSettings.mPersonalAssistant.attendantNumber);
                }
                xml += createAV("ringSplash", BroadworksSettings.mPersonalAssistant.ringSplash);
            }
            // The version is written as name.code: versionName "1.2" with versionCode 34 gives
            // "1.2.34". If the package lookup throws, versionInfo stays null and
            // applicationVersion becomes a nil element.
            if (service.equals("PushNotificationRegistrations")) {
                PackageInfo pinfo = null;
                String versionInfo = null;
                try {
                    pinfo = MainActivity.getAppContext().getPackageManager().getPackageInfo(MainActivity.getAppContext().getPackageName(), 0);
                    versionInfo = pinfo.versionName; // The name according to the AndroidManifest.XML
                    versionInfo += "." + pinfo.versionCode; // The build number of the version above
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
                } catch (NullPointerException e) {
                    Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
                }

                xml += createAV("applicationId", MainActivity.getAppContext().getPackageName());
                xml += createAV("applicationVersion", versionInfo);
                // The registration id is ANDROID_ID, the same value
                // xxxunregisterForPushNotifications later passes as registrationId, so the two
                // requests refer to the same registration.
                xml += createAV("registrationId", android.provider.Settings.Secure.getString(MainActivity.getAppContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
                xml += createAV("deviceOSType", "Android");
                xml += createAV("deviceOSVersion", Build.VERSION.RELEASE);
                xml += "<deviceTokenList><deviceToken>\n";
                // The push token is inserted directly rather than through createAV, so it is not
                // escaped and is never turned into a nil element.
                xml += "<token>" + Preferences.getInstance().getDeviceTokenForPushNotifications() + "</token>\n";
                xml += "<pushNotificationEvents><event>MWI</event></pushNotificationEvents>\n";
                xml += "</deviceToken></deviceTokenList>";

            }
            if (service.equals("MWI Delivery to Mobile Endpoint")) {
                xml += createAV("active", BroadworksSettings.mMWIDeliveryToMobileEndpoint.active);
                xml += createAV("mobilePhoneNumber", BroadworksSettings.mMWIDeliveryToMobileEndpoint.mobilePhoneNumber);
            }
            if (service.equals("BroadWorks Anywhere")) {
                xml += createAV("alertAllLocationsForClickToDialCalls", BroadworksSettings.mAnywhere.alertAllLocationsForClickToDialCalls);
                xml += createAV("alertAllLocationsForGroupPagingCalls", BroadworksSettings.mAnywhere.alertAllLocationsForGroupPagingCalls);
            }
            if (service.equals("Password")) {
                // The current stored password goes in oldPassword and the pending one from
                // getNewPassword in newPassword.
                xml += createAV("oldPassword", Preferences.getInstance().getPassword());
                xml += createAV("newPassword", Preferences.getInstance().getNewPassword());
            }
            // agentACDState is sent only when set. The unavailable code is sent only when those
            // codes are enabled, and the outgoing-call fields only when "Call Center - Premium" is
            // assigned. The DNIS block is added only when outgoing calls as a call center are
            // switched on.
            if (service.equals("Call Center")) {
                if (BroadworksSettings.callCenter.agentACDState != null) {
                    xml += createAV("agentACDState", BroadworksSettings.callCenter.agentACDState);
                }
                if (BroadWorks.getInstance().mACDAgentUnavailableCodes != null && BroadWorks.getInstance().mACDAgentUnavailableCodes.enableAgentUnavailableCodes) {
                    xml += createAV("agentUnavailableCode", BroadworksSettings.callCenter.agentUnavailableCode);
                }
                if (BroadworksSettings.getInstance().isAssigned("Call Center - Premium")) {
                    xml += createAV("makeOutgoingCallsAsCallCenter", BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter);
                    if (BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter) {
                        xml += "<outgoingCallDNIS>";
                        xml += createAV("serviceUserId", BroadworksSettings.callCenter.outgoingCallDNIS_serviceUserId);
                        xml += createAV("name", BroadworksSettings.callCenter.outgoingCallDNIS_name);
                        xml += "</outgoingCallDNIS>";
                    }
                }
                // Only call centers that allow log-off are listed. With three centers where one
                // allows log-off, a single callCenterDetails is sent. When none qualify, the whole
                // callCenterList element is left out rather than sent empty.
                if (BroadworksSettings.callCenter != null && BroadworksSettings.callCenter.callCenterList != null) {
                    int nCollected = 0;
                    String callCenterList = "<callCenterList>";
                    for (int i = 0; i < BroadworksSettings.callCenter.callCenterList.size(); i++) {
                        if (BroadworksSettings.callCenter.callCenterList.get(i).isLogOffAllowed) {
                            callCenterList += "<callCenterDetails>";
                            callCenterList += createAV("serviceUserId", BroadworksSettings.callCenter.callCenterList.get(i).serviceUserId);
                            callCenterList += createAV("available", BroadworksSettings.callCenter.callCenterList.get(i).available);
                            callCenterList += "</callCenterDetails>";
                            nCollected++;
                        }
                    }
                    callCenterList += "</callCenterList>";
                    if (nCollected > 0) {
                        xml += callCenterList;
                    }
                }
            }
            if (service.equals("Remote Office")) {
                // The active flag comes from isActive, and the remote office number from the
                // cached JSON.
                xml += createAV("active", BroadworksSettings.getInstance().isActive(service));
                xml += createAV("remoteOfficeNumber", BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, "remoteOfficeNumber"));
            }
            // These seven services each carry an active flag read through isActive.
            if (service.equals("Do Not Disturb") ||
                    service.equals("Calling Line ID Delivery Blocking") ||
                    service.equals("Call Forwarding Always") ||
                    service.equals("Call Forwarding Busy") ||
                    service.equals("Call Forwarding No Answer") ||
                    service.equals("Call Forwarding Not Reachable") ||
                    service.equals("Call Waiting")) {
                xml += createAV("active", BroadworksSettings.getInstance().isActive(service));
            }
            if (service.equals("Call Forwarding Always") ||
                    service.equals("Call Forwarding Busy") ||
                    service.equals("Call Forwarding No Answer") ||
                    service.equals("Call Forwarding Not Reachable")) {
                xml += createAV("forwardToPhoneNumber", BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, "forwardToPhoneNumber"));
            }
            if (service.equals("Call Forwarding No Answer")) {
                xml += createAV("numberOfRings", BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, "numberOfRings"));
            }
            if (service.equals("Call Recording")) {
                xml += createAV("recordingMode", BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, "recordingMode"));
                xml += createAV("playCallRecordingStartStopAnnouncement", BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, "playCallRecordingStartStopAnnouncement"));
            }
            if (service.equals("Voice Messaging User")) {
                xml += createAV("active", BroadworksSettings.getInstance().mVoiceMessaging.active);
                xml += createAV("processing", BroadworksSettings.getInstance().mVoiceMessaging.processing);
                xml += createAV("voiceMessageDeliveryEmailAddress", BroadworksSettings.getInstance().mVoiceMessaging.voiceMessageDeliveryEmailAddress);
                xml += createAV("usePhoneMessageWaitingIndicator", BroadworksSettings.getInstance().mVoiceMessaging.usePhoneMessageWaitingIndicator);
                xml += createAV("sendVoiceMessageNotifyEmail", BroadworksSettings.getInstance().mVoiceMessaging.sendVoiceMessageNotifyEmail);
                xml += createAV("voiceMessageNotifyEmailAddress", BroadworksSettings.getInstance().mVoiceMessaging.voiceMessageNotifyEmailAddress);
                xml += createAV("sendCarbonCopyVoiceMessage", BroadworksSettings.getInstance().mVoiceMessaging.sendCarbonCopyVoiceMessage);
                xml += createAV("voiceMessageCarbonCopyEmailAddress", BroadworksSettings.getInstance().mVoiceMessaging.voiceMessageCarbonCopyEmailAddress);
                xml += createAV("transferOnZeroToPhoneNumber", BroadworksSettings.getInstance().mVoiceMessaging.transferOnZeroToPhoneNumber);
                xml += createAV("transferPhoneNumber", BroadworksSettings.getInstance().mVoiceMessaging.transferPhoneNumber);
                xml += createAV("alwaysRedirectToVoiceMail", BroadworksSettings.getInstance().mVoiceMessaging.alwaysRedirectToVoiceMail);
                xml += createAV("busyRedirectToVoiceMail", BroadworksSettings.getInstance().mVoiceMessaging.busyRedirectToVoiceMail);
                xml += createAV("noAnswerRedirectToVoiceMail", BroadworksSettings.getInstance().mVoiceMessaging.noAnswerRedirectToVoiceMail);
                xml += createAV("outOfPrimaryZoneRedirectToVoiceMail", BroadworksSettings.getInstance().mVoiceMessaging.outOfPrimaryZoneRedirectToVoiceMail);
            }
            if (service.equals("Third-Party Voice Mail Support")) {
                xml += createAV("active", BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.active);
                xml += createAV("busyRedirectToVoiceMail", BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.busyRedirectToVoiceMail);
                xml += createAV("noAnswerRedirectToVoiceMail", BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.noAnswerRedirectToVoiceMail);
                xml += createAV("alwaysRedirectToVoiceMail", BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.alwaysRedirectToVoiceMail);
                // The ring count is turned into text first so it goes through the string form of
                // createAV.
                xml += createAV("noAnswerNumberOfRings", String.valueOf(BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.noAnswerNumberOfRings));
            }
            if (service.equals("VoiceMessagingGreetings")) {
                xml += createAV("noAnswerNumberOfRings", Integer.toString(BroadworksSettings.getInstance().mVoiceMessagingGreetings.noAnswerNumberOfRings));
            }
            if (service.equals("Simultaneous Ring Personal")) {
                xml += createAV("active", BroadworksSettings.getInstance().mSRP.active);
                xml += createAV("incomingCalls", BroadworksSettings.getInstance().mSRP.incomingCalls);
                // A null or empty location list is sent as a nil simRingLocations element.
                if (BroadworksSettings.getInstance().mSRP.simRingLocations == null ||
                        BroadworksSettings.getInstance().mSRP.simRingLocations.size() <= 0) {
                    xml += "<simRingLocations xsi:nil=\"true\"/>";
                } else {
                    xml += "<simRingLocations>";
                    for (int i = 0; i < BroadworksSettings.getInstance().mSRP.simRingLocations.size(); i++) {
                        xml += "<simRingLocation>";
                        xml += createAV("address", BroadworksSettings.getInstance().mSRP.simRingLocations.get(i).address);
                        xml += createAV("answerConfirmationRequired", BroadworksSettings.getInstance().mSRP.simRingLocations.get(i).answerConfirmationRequired);
                        xml += "</simRingLocation>";
                    }
                    xml += "</simRingLocations>";
                }
            }
            if (service.equals("CommPilot Express")) {
                // The stored profile "none" is sent as a nil profile element; any other value is
                // sent as text.
                if (BroadworksSettings.getInstance().mCommPilotExpress.profile.equals("none")) {
                    xml += "<profile xsi:nil=\"true\"/>";
                } else {
                    xml += createAV("profile", BroadworksSettings.getInstance().mCommPilotExpress.profile);
                }
            }
            // Element names come from constants on BroadWorksMobility; the alerting policy element
            // is nested inside profileIdentity.
            if (service.equals("BroadWorks Mobility")) {
                xml += "<profileIdentity>";
                xml += "<" + BroadWorksMobility.A_profileAlertingPolicy + ">";
                xml += createAV(BroadWorksMobility.A_devicesToRing, BroadworksSettings.getInstance().mMobility.profileIdentity.devicesToRing);
                xml += "</" + BroadWorksMobility.A_profileAlertingPolicy + ">";
                xml += "</profileIdentity>";
            }
            if (service.equals("BroadWorksMobilityMobileIdentity")) {
                xml += createAV(BroadWorksMobility.A_mobileNumber, BroadworksSettings.getInstance().mMobility.primaryMobileIdentity.mobileNumber);
                xml += createAV(BroadWorksMobility.A_useMobilityCallingLineID, BroadworksSettings.getInstance().mMobility.primaryMobileIdentity.useMobilityCallingLineID);
                xml += "<" + BroadWorksMobility.A_mobileAlertingPolicy + ">";
                xml += createAV(BroadWorksMobility.A_devicesToRing, BroadworksSettings.getInstance().mMobility.primaryMobileIdentity.devicesToRing);
                xml += "</" + BroadWorksMobility.A_mobileAlertingPolicy + ">";
            }
            // Lists the callId of every call Calls currently holds, inserted without escaping. A
            // null call list gives an empty conferenceParticipantList.
            if (service.equals("Conference")) {
                xml += "<conferenceParticipantList>";
                ArrayList<Call> calls = Calls.getInstance().getCalls();
                if (calls != null) {
                    for (int i = 0; i < calls.size(); i++) {
                        xml += "<conferenceParticipant><callId>";
                        xml += calls.get(i).callId;
                        xml += "</callId></conferenceParticipant>";
                    }
                }
                xml += "</conferenceParticipantList>";
            }
            // The closing tag uses the same elementTag as the opening one, so the root element is
            // balanced for every non-null service.
            xml += "</" + elementTag + ">";
        }
        return xml;
    }

    /**
     * The URL is the stored host, then the prefix, then the service URI. For the mobile identity
     * the encoded number is appended, so "+1 555" becomes "%2B1%20555". Only the error text is
     * returned, null meaning success.
     */
    String writeSettingsFor(String service) {
        String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + BroadworksSettings.getInstance().getUriFor(service);
        String xml = createXMLFor(service);
        if (service.equals("BroadWorksMobilityMobileIdentity")) {
            url += Uri.encode(BroadworksSettings.getInstance().mMobility.primaryMobileIdentity.mobileNumber);
        }
        return request("PUT", url, xml);
    }

    /**
     * Without a calling party, an error info is returned and no request is made. Separators are
     * stripped and the result encoded, so "+1 (555) 123-4567" becomes "%2B15551234567". The result
     * is null when the answer is empty or has neither an error nor IMRN info.
     */
    public BroadWorksIMRNInfo getIMRN(String calledPartyAddress, String callingPartyAddress) {
        BroadWorksIMRNInfo imrnInfo = null;
        String error = null;
        String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + "/v2.0/user/" + Preferences.getInstance().getUsername() + "/calls/imrn";
        try {
            url += "?calledPartyAddress=" + Uri.encode(calledPartyAddress);
            if (callingPartyAddress != null) {
                url += "&callingPartyAddress=" + Uri.encode(PhoneNumberUtils.stripSeparators(callingPartyAddress));
            } else {
                error = "no callingPartyAddress for IRMN request";
            }
            Log.d(TAG, "getIMRN(), calledPartyAddress: " + calledPartyAddress + ", callingPartyAddress:" + callingPartyAddress + ", url: " + url);
            // An empty Result makes the json check below fail when no request was made.
            XSIActionRequest.Result result = new XSIActionRequest.Result();
            if (error == null) { // no error set above.
                result = XSIActionRequest.getInstance().request(XSIActionRequest.kPOST, url);
                error = result.error;
            }
            if (error == null && result.json != null) {
                if (result.json.has(XSIActionRequest.kError)) {
                    error = result.json.optString(XSIActionRequest.kError);
                    Log.d(TAG, "getIMRN(), have error:  " + error);
                } else if (result.json.optJSONObject(BroadWorksIMRNInfo.A_IMRNInfo) != null) {
                    imrnInfo = new BroadWorksIMRNInfo(result.json);
                    if (imrnInfo.imrn != null) {
                        Log.d(TAG, "getIMRN(), got IMRNInfo:  " + imrnInfo.imrn);
                    } else {
                        error = "no IMRNInfo in answer";
                    }
                }
            }
        } catch (Exception e) {
            // An exception is only logged; if no error was set earlier, the method returns null,
            // or the info already built.
            Log.d(TAG, "getIMRN() caused exception: e.getLocalizedMessage():" + e.getLocalizedMessage());
        }
        if (error != null) {
            imrnInfo = new BroadWorksIMRNInfo(error);
        }
        return imrnInfo;
    }

    /**
     * URLs ending in "Conference" send the current participant list with the given method. Other
     * URLs go without a body and ask for JSON, and an "error" field in the answer becomes the
     * result. Null means success.
     */
    public String handleCallsUrl(String cmd, String url) {
        String responseError = null;
        try {
            if (url.endsWith("Conference")) {
                String data = createXMLFor("Conference");
                Log.d(TAG, "handleCallsUrl(" + cmd + ", " + url + "), calling " + cmd + "(" + url + "), xml=" + data);
                responseError = request(cmd, url, data);
            } else {
                Log.d(TAG, "handleCallsUrl(" + cmd + ", " + url + "), calling " + cmd + "(" + url + "), asking for json");
                Result result = XSIActionRequest.getInstance().request(cmd, url, null, XSIActionRequest.kFormatJSON);
                if (result.error == null && result.json != null) {
                    if (result.json.has(XSIActionRequest.kError)) {
                        responseError = result.json.optString(XSIActionRequest.kError);
                        Log.d(TAG, "handleCallsUrl(" + cmd + ", " + url + "), have error:  " + responseError);
                    } else if (result.json.optJSONObject(BroadWorksIMRNInfo.A_IMRNInfo) != null) {
                        BroadWorksIMRNInfo imrnInfo = new BroadWorksIMRNInfo(result.json);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "handleCallsUrl() caused exception: e.getLocalizedMessage():" + e.getLocalizedMessage());
        }
        return responseError;
    }

    /**
     * fullIdentityName is appended to the stored host and prefix as the path. On success the
     * parsed identity replaces primaryMobileIdentity in BroadworksSettings, which writeSettingsFor
     * later reads. A JSON parse failure here is only logged, so the method still returns null.
     */
    public String getMobileIdentity(String fullIdentityName) {
        String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + fullIdentityName;
        Result result = new Result();
        Log.d(TAG, "getMobileIdentity(" + fullIdentityName + "), calling get(" + url + ")");
        try {
            result = request(kGET, url, null, kFormatJSON);
            if (result.error == null && result.json != null) {
                try {
                    Log.d(TAG, "getMobileIdentity(), mJSONAnswer: " + result.json.toString(1));
                    BroadWorksMobileIdentity mobileIdentity = new BroadWorksMobileIdentity(result.json.optJSONObject("BroadWorksMobilityMobileIdentity"));
                    BroadworksSettings.getInstance().mMobility.primaryMobileIdentity = mobileIdentity;
                } catch (JSONException e) {
                    Log.d(TAG, "getMobileIdentity(" + fullIdentityName + "), json caused :" + e.getLocalizedMessage());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getMobileIdentity() caused exception: e.getLocalizedMessage():" + e.getLocalizedMessage());
        }
        return result.error;
    }

    /**
     * Returns null on success. An "error" field in the answer, a failed license check, a request
     * error or an exception each become the returned text. Any other JSON answer is cached for the
     * service and later read by createXMLFor.
     */
    public String getSettingsFor(String service) {
        String error = null;
        // Fetching "Services" first clears the remembered host in memory and in Preferences before
        // the URL is built. The successful answer then stores the host that answered.
        if (service.equals("Services")) {
            mRedirectedToHostname = null;
            Preferences.getInstance().setRedirectedToXSIActionsHostname(null);
        }
        String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + BroadworksSettings.getInstance().getUriFor(service);
        Result result = new Result();
        Log.d(TAG, "getSettingsFor(" + service + "), calling get(" + url + ")");
        try {
            result = request(kGET, url, null, kFormatJSON);
            if (result.error == null && result.json != null) {
                if (result.json.has(kError)) {
                    error = result.json.optString(kError);
                    Log.d(TAG, "getSettingsFor(" + service + "), have error:  " + error);
                    // Signing out on an error field happens only for the exact name "service"
                    // (kService); for any other name only that service's assignment is cleared.
                    if (service.equals(kService)) {
                        Preferences.getInstance().setSignedIn(false);
                    } else {
                        BroadworksSettings.getInstance().clearAssignedService(service);
                    }
                } else if (result.json.optJSONObject("Services") != null && result.json.optJSONObject("Services").getJSONArray("service") != null) {
                    Log.d(TAG, "got " + result.json.getJSONObject("Services").getJSONArray("service").length() + " services");
                    if (!BroadworksSettings.getInstance().isLicensed()) {
                        error = MainActivity.getAppContext().getResources().getString(R.string.error_not_licensed);
                        Preferences.getInstance().setSignedIn(false);
                        Log.d(TAG, error);
                    }
                } else {
                    Log.d(TAG, "getSettingsFor("+service+"), got answer. Caching....");
                    BroadworksSettings.getInstance().cacheSettingsFor(service, result.json);
                }
            } else {
                // When both error and json are null, as after an XML or empty answer, the method
                // returns null without caching anything.
                error = result.error;
                Log.d(TAG, "getSettingsFor(), iznogood - error: " + error + ", json==null from " + url);
            }
        } catch (Exception e) {
            Log.e(TAG, "getSettingsFor() caused exception: e.getLocalizedMessage():" + e.getLocalizedMessage());
            error = e.getLocalizedMessage();
        }

        return error;
    }

    /**
     * POSTs a new registration, built by createXMLFor, to the push-registration URI with "/New"
     * appended; returns the error text or null.
     */
    String xxxregisterForPushNotifications() {
        // try to register
        String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + BroadworksSettings.getInstance().getUriFor("PushNotificationRegistrations") + "/New";
        String error = request(XSIActionRequest.kPOST, url, createXMLFor("PushNotificationRegistrations"));

        return error;
    }

    /**
     * Sends a DELETE only when a device token is stored, identifying the registration by
     * ANDROID_ID in the query. With no token stored it returns null without a request.
     */
    String xxxunregisterForPushNotifications() {
        String error = null;
        if (Preferences.getInstance().getDeviceTokenForPushNotifications() != null) {
            String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + BroadworksSettings.getInstance().getUriFor("PushNotificationRegistrations");
            error = request("DELETE", url + "?registrationId=" + android.provider.Settings.Secure.getString(MainActivity.getAppContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID), null);
        }
        return error;
    }

    /**
     * A location with a locationUri is updated with a PUT to that URI. One without it is created
     * with a POST to the user's BroadWorksAnywhere location collection. A null location gives null
     * and no request.
     */
    String writeAnywhereLocation(BroadworksAnywhereLocation location) {
        String error = null;
        if (location != null) {
            String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix();
            String xml = createXMLFor(location);
            String cmd = "PUT";
            if (location.locationUri != null) {
                url += location.locationUri;
            } else {
                url += "/v2.0/user/" + Preferences.getInstance().getUsername() + "/services/BroadWorksAnywhere/Location";
                cmd = "POST";
            }
            error = request(cmd, url, xml);
        }
        return error;
    }

    /**
     * Deletes the location at its URI; a null URI gives null and no request.
     */
    String deleteAnywhereLocation(String locationUri) {
        String url = null;
        String error = null;
        if (locationUri != null) {
            url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + locationUri;
            error = request("DELETE", url, null);
        }
        return error;
    }

    /**
     * On success the parsed location gets the URI it was fetched from, so a later
     * writeAnywhereLocation PUTs back to the same place, and BroadworksSettings is updated with
     * it.
     */
    public String getAnywhereLocation(String locationUri) {
        String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + locationUri;
        Result result = new Result();
        Log.d(TAG, "getAnywhereLocation(" + locationUri + "), calling get(" + url + ")");
        try {
            result = request(kGET, url, null, kFormatJSON);
            if (result.error == null && result.json != null) {
                if (result.json.has(kError)) {
                    // An "error" field in the answer is copied into result.error so it becomes
                    // this method's return value.
                    result.error = result.json.optString(kError);
                    Log.d(TAG, "getAnywhereLocation(" + locationUri + "), gave error:  " + result.error);
                } else if (result.json.optJSONObject("BroadWorksAnywhereLocation") != null) {
                    BroadworksAnywhereLocation location = new BroadworksAnywhereLocation(result.json.optJSONObject("BroadWorksAnywhereLocation"));
                    location.locationUri = locationUri;
                    Log.d(TAG, "getAnywhereLocation, location.locationUri: " + location.locationUri);
                    Log.d(TAG, "getAnywhereLocation, location.description: " + location.description);
                    BroadworksSettings.getInstance().updateAnywhereLocation(location);
                } else {
                    Log.d(TAG, "getAnywhereLocation, answer did not have BroadWorksAnywhereLocation");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getAnywhereLocation() caused exception: e.getLocalizedMessage():" + e.getLocalizedMessage());
        }
        return result.error;
    }

    /**
     * The URL ends in "/exclusionnumber/" followed by the encoded number, so "+4712" becomes
     * ".../exclusionnumber/%2B4712". A null number gives null and no request.
     */
    String deletePAExclusion(String phoneNumber) {
        String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + BroadworksSettings.getInstance().getUriFor("Personal Assistant") + "/" + "exclusionnumber" + "/";
        String result = null;
        if (phoneNumber != null) {
            result = request("DELETE", url + Uri.encode(phoneNumber), null);
        } else {
            Log.d(TAG, "deletePAExclusion() - number not provided - aborted.");
        }
        return result;
    }

    /**
     * PUTs the entry to a path ending in its encoded number and asks for an XML answer. A null
     * entry or a null number gives null with no request.
     */
    String updatePAExclusion(BroadWorksPersonalAssistantExclusionNumberEntry number) {
        String result = null;
        if (number != null) {
            String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + BroadworksSettings.getInstance().getUriFor("Personal Assistant") + "/" + "exclusionnumber" + "/";
            if (number != null && number.number != null) {
                result = request("PUT", url + Uri.encode(number.number), XSIActionRequest.getInstance().createXMLFor(number), XSIActionRequest.kFormatXML).error;
            } else {
                Log.d(TAG, "updatePAExclusion() - exclusion.number not provided - aborted.");
            }
        }
        return result;
    }

    /**
     * POSTs to the collection path without a number in the URL; the number travels only in the XML
     * body. A null entry or a null number gives null with no request.
     */
    String addPAExclusion(BroadWorksPersonalAssistantExclusionNumberEntry number) {
        String result = null;
        if (number != null) {
            String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + BroadworksSettings.getInstance().getUriFor("Personal Assistant") + "/" + "exclusionnumber" + "/";
            if (number != null && number.number != null) {
                result = request("POST", url, XSIActionRequest.getInstance().createXMLFor(number), XSIActionRequest.kFormatXML).error;
            } else {
                Log.d(TAG, "addPAExclusion() - exclusion.number not provided - aborted.");
            }
        }
        return result;
    }

    /**
     * PUTs the assigned call-to numbers. When createXMLFor returns null because the available list
     * is absent or empty, nothing is sent and null is returned.
     */
    String writePAAssignedCallToNumbers() {
        String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + BroadworksSettings.getInstance().getUriFor("Personal Assistant") + "/" + "AssignedCallToNumbers" + "/";
        String xml = createXMLFor(BroadworksSettings.getInstance().mPersonalAssistantAvailableCallToNumbers);
        String result = null;
        if (xml != null) {
            result = request("PUT", url, xml);
        }
        return result;
    }

}
