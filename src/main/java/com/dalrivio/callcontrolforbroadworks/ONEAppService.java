/*
 * Talks to an HTTP middleware that keeps a calling line ID per number type (fixed or mobile),
 * reading and writing it as small XML documents. One shared instance picks the middleware host
 * from the prefix of the stored username. request() performs each HTTP call, returns null on
 * success or an error text otherwise, and leaves a successful body in mAnswer. getCLID() relies on
 * that order: it calls request() first and only then parses mAnswer, caching the normalized number
 * in the field for its type before broadcasting an update, while putCLID() fills an XML template
 * and sends it with PUT.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ONEAppService {
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds, so a call can wait
     * about 10 seconds to connect and again up to 10 seconds on a read.
     */
    static int kTimeout = 10000;

    private static final String A_callingLineId = "callingLineId";
    private static final String A_callingLineIdPhoneNumber = "callingLineIdPhoneNumber";
    public static final String kNumberTypeFixed = "FIXED";
    public static final String kNumberTypeMobile = "MOBILE";

    /**
     * Created eagerly and returned by getInstance(); the private constructor stops callers from
     * making others, so the cached numbers and mAnswer are shared by every caller.
     */
    private static ONEAppService ourInstance = new ONEAppService();

    /**
     * Username prefixes that hostname() checks to route a user to the pre-production or test
     * middleware instead of production.
     */
    public static String kPrefixPreProd1 = "04320738";
    public static String kPrefixPreProd2 = "0627819";
    public static String kPrefixTest = "04521113";

    public static String kXSPHostnameProduction = "https://xsp.example";
    public static String kXSPHostnameTest = "https://xsp-test.example";
    public static String kXSPHostnamePreProd = "https://xsp-pre.example";

    /**
     * Middleware base URLs; hostname() returns one of these and callers append
     * "/oneappmiddleware".
     */
    private static String kHostnameProduction = "https://middleware.example:8443";
    private static String kHostnamePreProd = "https://middleware-pre.example";
    private static String kHostnameTest = "https://middleware-test.example";

    String TAG = "ccbw.ONEAppService";

    /**
     * Last number fetched by getCLID() for FIXED and for any other type; each stays null until a
     * fetch yields a non-empty number and is not cleared when a later fetch fails.
     */
    public String callingLineIdPhoneNumber_fixed = null;
    public String callingLineIdPhoneNumber_mobile = null;

    /**
     * Trimmed body of the last 2xx response; request() resets it to null at the start of each
     * call, so a failed call does not leave an older answer behind.
     */
    private String mAnswer = null;

    private ONEAppService() {
    }

    public static ONEAppService getInstance() {
        return ourInstance;
    }

    /**
     * Turns the first "+31" in the number into "0", so "+31201234567" becomes "0201234567"; null
     * and empty input are returned unchanged.
     */
    private String normalize (String phoneNumber)
    {
        String returnvalue = phoneNumber;

        if (returnvalue != null && returnvalue.length() > 0)
            returnvalue=returnvalue.replaceFirst("\\+31", "0");
        return returnvalue;
    }

    public String putCLID (String numberType, String number)
    {
        String theXML  = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" +
                         "<callingLineId>" +
                         "<callingLineIdPhoneNumber>NUMBER</callingLineIdPhoneNumber>" +
                         "<numberType>TYPE</numberType>" +
                         "</callingLineId>";

        // Placeholders are replaced as plain text, so for "MOBILE" and "0612345678" the body
        // carries
        // <callingLineIdPhoneNumber>0612345678</callingLineIdPhoneNumber><numberType>MOBILE</numberType>.
        theXML = theXML.replace("NUMBER", number);
        theXML = theXML.replace("TYPE",   numberType);

        // Returns request()'s result, so null means the PUT got a 2xx response and any other value
        // is the error text; the response body is not inspected.
        return request("PUT", hostname() + "/oneappmiddleware", theXML);
    }

    /**
     * The prefix checks run in order and a later match overrides an earlier one, so the test
     * prefix wins over the pre-production ones; a username matching none of them, such as
     * "0201234567", keeps the production host.
     */
    public String hostname()
    {
        String returnValue = kHostnameProduction;

        if (Preferences.getInstance().getUsername().startsWith(kPrefixPreProd1))
            returnValue = kHostnamePreProd;

        if (Preferences.getInstance().getUsername().startsWith(kPrefixPreProd2))
            returnValue = kHostnamePreProd;

        if (Preferences.getInstance().getUsername().startsWith(kPrefixTest))
            returnValue = kHostnameTest;

        return returnValue;
    }

    /**
     * Fetches the number of the given type, returns it normalized or null, and stores it in the
     * matching cache field.
     */
    public String getCLID (String numberType)
    {
        String phoneNumber = null;

        String url = hostname() + "/oneappmiddleware" + "?numberType=" + numberType;

        Log.d(TAG, "GET " + url + " using username: " + Preferences.getInstance().getUsername());

        // request() fills mAnswer only on a 2xx response, and the returned error is only logged
        // here, so on failure mAnswer stays null and the parse below is skipped.
        String error = request("GET", url, null);

        if (error != null)
            Log.d(TAG, "GET  " + url + " completed with error: " + error);
        else
            Log.d(TAG, "GET  " + url + " completed.");

        if (mAnswer != null) {
            try {
                // External general and parameter entities, external DTD loading and entity
                // reference expansion are switched off before the answer is parsed; if the parser
                // lacks one of these features, that is only logged and parsing goes on.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
                setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
                setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(new InputSource(new ByteArrayInputStream(mAnswer.getBytes("utf-8"))));
                doc.getDocumentElement().normalize();

                // Only process a <callingLineId> root element.
                Element callingLineIdElement = doc.getDocumentElement();
                // A document whose root is anything other than <callingLineId> is treated like one
                // with no number, which leads to the error log below.
                if (callingLineIdElement == null || callingLineIdElement.getTagName() == null || !callingLineIdElement.getTagName().equals(A_callingLineId)) {
                    callingLineIdElement = null;
                }

                if (callingLineIdElement != null) {
                    phoneNumber = XML.getString(A_callingLineIdPhoneNumber, callingLineIdElement);
                }

                // An empty phone number element counts as missing, so the cache fields keep their
                // old values.
                if (phoneNumber != null && phoneNumber.length() > 0)
                {
                    phoneNumber = normalize (phoneNumber);

                    // Any type other than exactly "FIXED" is stored as the mobile number.
                    if (numberType.equals(kNumberTypeFixed))
                        callingLineIdPhoneNumber_fixed = phoneNumber;
                    else
                        callingLineIdPhoneNumber_mobile = phoneNumber;

                    Log.d(TAG, "getCLID(" + numberType + "): " + phoneNumber);
                } else {
                    Log.e(TAG, "getCLID(" + numberType + "), iznogood - parsing xml (" + mAnswer + ") did not produce a " + A_callingLineIdPhoneNumber);
                }
            }
            catch (Exception exc)
            {
                Log.e(TAG, "getCLID(" + numberType + "), iznogood - parsing xml (" + mAnswer + ") gave an exception: " + exc.getLocalizedMessage());
            }
        }

        // The update broadcast goes out whether the fetch succeeded, failed or threw, so listeners
        // should reread the cache fields rather than assume a new value.
        sendBroadcast ("ONEAppConfig_update", null);

        return  phoneNumber;
    }

    /**
     * An unsupported feature throws ParserConfigurationException; catching it per feature lets the
     * remaining features still be set.
     */
    private void setFeatureIfSupported (DocumentBuilderFactory factory, String feature, boolean value)
    {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException exc) {
            Log.d(TAG, "XML parser does not support feature " + feature);
        }
    }

    /**
     * Sends the given action with this service's tag as its source; getCLID() passes no error
     * message.
     */
    void sendBroadcast (String action, String errorMessage)
    {
        // Issue broadcast
        CCBWBroadcast.sendBroadcast(null, TAG, "FromONEAppService", action, null, null, errorMessage);
    }

    /**
     * Performs one HTTP call with the shared auth header and returns null for a 2xx response or an
     * error text otherwise; on success the trimmed body is left in mAnswer for the caller to read.
     */
    public String request(String requestMethod, String urlpath, String postBody) {

        String errorMessage = null;
        mAnswer = null;

        // We have a post body when postbody != null.
        int contentLength = (postBody != null) ? postBody.length() : 0;

        if (postBody != null)
            Log.d(TAG, requestMethod + "(" + urlpath + "), body: " + postBody);
        else
            Log.d(TAG, requestMethod + "(" + urlpath + ")");

        HttpURLConnection urlConnection = null;
        // URL
        URL url;
        BufferedReader reader;

        try {
            url = new URL(urlpath);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The declared length is the character count of the body, or 0 when there is none, as
            // for a GET.
            urlConnection.setRequestProperty("Content-length", Integer.toString(contentLength));
            urlConnection.setUseCaches(false);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setConnectTimeout(kTimeout);
            urlConnection.setReadTimeout(kTimeout);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod(requestMethod);
            // The Authorization header comes from the XSI request singleton, so both services send
            // the same credentials.
            urlConnection.setRequestProperty("Authorization", XSIActionRequest.getInstance().makeAuthHeader());
            urlConnection.setRequestProperty("Accept", "application/xml");

            if (contentLength > 0)
            {
                urlConnection.setRequestProperty("Content-Type", "application/xml;charset=UTF-8");
            }

            // Output is enabled only for a non-empty body, so a GET or an empty body sends no
            // request content.
            if (postBody != null && postBody.length() > 0) {
                // Important: if you do want to write a body, you need to call
                // setDoOutPut(true) on the URLConnection instance
                urlConnection.setDoOutput(true);

                // Get the output stream and write out the body
                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                dos.writeBytes(postBody);
                dos.flush();
                dos.close();

                Log.d(TAG, requestMethod + "(" + urlpath + "), wrote " + contentLength + " bytes");
            }

            // Continue with getting the answer from the request.
            int responseCode = urlConnection.getResponseCode();

            // Prepare for reading from the correct stream, depending on the response code.
            if (Integer.toString(responseCode).startsWith("2"))
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            else
            {
                // Success is judged by the first digit of the code, so 200 and 204 read the input
                // stream while codes such as 404 read the error stream; the headers are logged
                // first, and a null header name holds the status line.
                Set<String> headerFieldSet = urlConnection.getHeaderFields().keySet();

                // If something goes wrong (a response code starting with something else than a 2), log the response headers
                for (String headerName : headerFieldSet)
                {
                    if (headerName == null)
                        Log.d(TAG,  " " + urlConnection.getHeaderField(headerName));
                    else
                        Log.d(TAG,  " " + headerName + "=" + urlConnection.getHeaderField(headerName));
                }

                // getErrorStream() can return null, for example when the server sent no body; an
                // empty stream is used instead, so the read loop below still runs and yields an
                // empty answer.
                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream == null)
                    errorStream = new ByteArrayInputStream(new byte[0]);
                reader = new BufferedReader(new InputStreamReader(errorStream));
            }

            // Read the data into a string.
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Each line is stored with a trailing newline, which the trim() on success removes
            // again at the end.
            while ((line = reader.readLine()) != null)
            {
                stringBuilder.append(line + "\n");
            }
            reader.close();

            String theAnswer = stringBuilder.toString();

            if (theAnswer != null && theAnswer.length() > 0) {
                Log.i(TAG, requestMethod + "(" + urlpath + "), got getResponseCode() " + urlConnection.getResponseCode() + " answer: '" + theAnswer.trim() + "'");
            }
            else
            {
                Log.i(TAG, requestMethod + "(" + urlpath + "), got getResponseCode() " + urlConnection.getResponseCode() + " answer (with no data)");
            }

            // All response codes starting with 2 are fine.
            if (Integer.toString(responseCode).startsWith("2") ) {
                // Prepare to return the answer
                mAnswer = theAnswer.trim();
            }
            else
            {
                String responseMessage = urlConnection.getResponseMessage();
                Log.d(TAG,"responseMessage: " + responseMessage + ", answer was:" + theAnswer);

                // A 401 is reported with the localized invalid username or password text; any
                // other failing status returns the server's reason phrase, which can be null.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                    errorMessage = MainActivity.getAppContext().getResources().getString(R.string.error_invalid_username_or_password);
                else
                    errorMessage = responseMessage;
            }
        } catch (MalformedURLException exception) {
            errorMessage = requestMethod + "(), MalformedURLException: " + exception.getMessage();
        } catch (ProtocolException exception) {
            errorMessage = requestMethod + "(), ProtocolException: " + exception.getMessage();
        } catch (IOException exception) {
            Log.e(TAG, requestMethod + "(" + urlpath + "), IOException: " + exception.getMessage());

            // Certificate path failures are recognised only from the exception message and are
            // reported with the host name of the connection.
            if (exception.getMessage() != null && exception.getMessage().contains("java.security.cert.CertPathValidatorException"))
                errorMessage = String.format(MainActivity.getAppContext().getResources().getString(R.string.error_ssl_certificate_not_trusted), urlConnection.getURL().getHost());
            else
                errorMessage = requestMethod + "(" + urlpath + "), IOException: " + exception.getMessage();
        } catch (IllegalStateException exception) {
            errorMessage = requestMethod + "(), IllegalStateException: " + exception.getMessage();
        } finally {
            try {
                if (urlConnection != null)
                    urlConnection.disconnect();
            } catch (Exception exception) {
                // A failure during disconnect replaces any earlier error text, even on an
                // otherwise successful call.
                errorMessage = requestMethod + "(" + urlpath + "), Exception on disconnect(): " + exception.getLocalizedMessage();
            }
        }

        return errorMessage;
    }
}
