/*
 * Collects static helpers for the app: hex-encoded SHA-256, SHA-512, SHA-1 and MD5 digests of
 * strings, a timestamp string, command-type extraction from command text, phone-number checks, and
 * process-wide HTTPS trust setup. The digest instances are created once in the static initializer
 * and shared by every caller, so each hash method holds a lock while it digests and encodes. The
 * HTTPS methods replace the default socket factory and hostname verifier of HttpsURLConnection for
 * every later connection in the process. disableSSLCertificateChecking and pinCertificates save
 * the platform defaults in static fields the first time they run, and enableSLCertificateChecking
 * puts those saved defaults back.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.telephony.PhoneNumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Util
{
    public static final String TAG = "ccbw.Util";
    /**
     * Selector values for extractCommandTypeFromCommand: CAP_COMMAND picks the commandType
     * attribute, and any other value, OCI_COMMAND included, picks xsi:type.
     */
    public static int CAP_COMMAND = 0;
    public static int OCI_COMMAND = 1;

    /**
     * Shared digest instances filled by the static initializer; a failed algorithm lookup leaves
     * the field null.
     */
    private static MessageDigest sha256;
    private static MessageDigest sha512;
    private static MessageDigest sha;
    private static MessageDigest md5;


    /**
     * Hex lengths: 32 characters for a 16-byte MD5 digest and 40 for a 20-byte SHA-1 digest; the
     * SHA-256 and SHA-512 methods also size from md5OutputLength, taking it as 32 bytes and
     * doubling it to 64 bytes.
     */
    private static final int md5OutputLength = 32;
    private static final int shaOutputLength = 40;

    /**
     * Encoding used to turn input strings into bytes before hashing, taken from the file.encoding
     * system property, or ISO-8859-1 when that property is unset; the same text hashes differently
     * under a different encoding.
     */
    private static String charSet = System.getProperty("file.encoding", "ISO-8859-1");

    /**
     * Platform defaults saved before they are replaced, so enableSLCertificateChecking can
     * reinstate them; null means nothing has been saved yet.
     */
    private static HostnameVerifier mDefaultVerifier = null;
    private static SSLSocketFactory mDefaultFactory = null;

    /**
     * Each algorithm is looked up in its own try, so one missing algorithm does not stop the
     * others from being created.
     */
    static
    {
        try
        {
            sha256 = MessageDigest.getInstance("SHA-256");
            //noinspection SpellCheckingInspection
            sha512 = MessageDigest.getInstance("SHA-512");
        }
        catch (Exception e)
        {
            Log.v(TAG, "Failed to initialize SHA-25/512 MessageDigest, Exception: " + e.getMessage());
        }

        try
        {
            sha = MessageDigest.getInstance("SHA");
        }
        catch (Exception e)
        {
            Log.v(TAG, "Failed to initialize SHA MessageDigest, Exception: " + e.getMessage());
        }

        try
        {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (Exception e)
        {
            Log.v(TAG, "Failed to initialize MD5 MessageDigest, Exception: " + e.getMessage());
        }

    }

    // SHA-256 hashing, data in, hex string out
    //
    public static String sha256MessageDigest(String inClear)
    {
        // Locks on the SHA-1 instance, so SHA-256 and SHA-1 calls wait for each other; a
        // MessageDigest keeps internal state between updates and must not be used by two threads
        // at once.
        synchronized (sha)
        {
            // Without a SHA-256 instance the input comes back unhashed, while an encoding failure
            // below returns null instead.
            if (sha256 == null)
            {
                Log.v(TAG, "sha256 == null ");
                return inClear;
            }

            byte[] digest;
            try {
                digest = sha256.digest(inClear.getBytes(charSet));
            } catch (UnsupportedEncodingException e) {
                Log.v(TAG, "SHA-256 Digest UnsupportedEncodingException: " + e.getMessage());
                return null;
            }

            // SHA-256 yields 32 bytes, so 64 hex characters: byte i fills positions 2i and 2i+1,
            // high nibble first, so 0xA5 becomes 'a' then '5'.
            char[] chars = new char[md5OutputLength << 1];

            for (int i = 0; i < md5OutputLength; i++)
            {
                chars[i << 1]       = toAsciiHexNibble(((digest[i] & 0xf0) >> 4));
                chars[(i << 1) + 1] = toAsciiHexNibble(((digest[i] & 0xf)));
            }

            String out = new String(chars);

            sha256.reset();

            return out;
        }
    }

    // SHA-512 hashing, data in, hex string out
    //
    public static String sha512MessageDigest(String inClear)
    {
        //noinspection SpellCheckingInspection
        synchronized (sha512)
        {
            //noinspection SpellCheckingInspection
            if (sha512 == null)
            {
                //noinspection SpellCheckingInspection
                Log.v(TAG, "sha512 == null ");
                return inClear;
            }

            byte[] digest;
            //noinspection SpellCheckingInspection
            try {
                //noinspection SpellCheckingInspection
                digest = sha512.digest(inClear.getBytes(charSet));
            } catch (UnsupportedEncodingException e) {
                Log.v(TAG, "SHA-512 Digest UnsupportedEncodingException: " + e.getMessage());
                return null;
            }

            // SHA-512 yields 64 bytes, hence 128 characters (32 shifted left twice) and a loop
            // over 64 bytes.
            char[] chars = new char[md5OutputLength << 2];

            for (int i = 0; i < (md5OutputLength << 1); i++)
            {
                int index = i << 1;
                byte val = digest[i];

                chars[index]       = toAsciiHexNibble(((val & 0xf0) >> 4));
                chars[index + 1]   = toAsciiHexNibble((val & 0xf));
            }

            String out = new String(chars);

            //noinspection SpellCheckingInspection
            sha512.reset();

            return out;
        }
    }

    // SHA-1 hashing, data in, hex string out
    //
    public static String shaMessageDigest(String inClear)
    {
        synchronized (sha)
        {
            if (sha == null)
            {
                return inClear;
            }

            byte[] digest = null;

            try {
                digest = sha.digest(inClear.getBytes(charSet));
            } catch (UnsupportedEncodingException e) {
                Log.v(TAG, "SHA Digest UnsupportedEncodingException: " + e.getMessage());
                return null;
            }

            // 20 SHA-1 bytes become 40 characters; the loop runs over half the output length, one
            // byte for each pair of characters.
            char[] chars = new char[shaOutputLength];

            for (int i = 0; i < (shaOutputLength >> 1); i++)
            {
                int index = i << 1;
                byte val = digest[i];
                chars[index]      = toAsciiHexNibble(((val & 0xf0) >> 4));
                chars[index + 1]  = toAsciiHexNibble((val & 0xf));
            }


            String out =  new String(chars);

            sha.reset();

            return out;
        }
    }


    // MD5 hashing, data in, hex string out
    //
    public static String md5MessageDigest(String inClear)
    {
        synchronized (md5)
        {
            if (md5 == null)
            {
                return inClear;
            }

            byte[] buffer = null;
            try {
                buffer = inClear.getBytes(charSet);
            } catch (UnsupportedEncodingException e) {
                Log.v(TAG, "MD5 Digest UnsupportedEncodingException: " + e.getMessage());
                return null;
            }

            byte[] digest = md5.digest(buffer);

            char[] chars = new char[md5OutputLength];

            // 16 MD5 bytes become 32 lowercase hex characters, paired the same way as in the other
            // digests.
            for (int i = 0; i < (md5OutputLength >> 1); i++)
            {
                byte val = digest[i];
                chars[i << 1]        = toAsciiHexNibble(((val & 0xf0) >> 4));
                chars[(i << 1) + 1]  = toAsciiHexNibble((val & 0xf));
            }

            return new String(chars);
        }
    }


    /**
     * Returns the current date and time in a human readable format
     * @return A string containing the string representation of the current date and time.
     */
    public static String getCurrentDataTime()
    {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads; the pattern gives year.month.day, 24-hour time with milliseconds after a colon,
        // then the time-zone abbreviation.
        return (new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS zzz")).format(new Date());
    }

    /**
     * Returns the quoted value after the chosen attribute prefix, or an empty string when the
     * command is null, no longer than the prefix, or lacks the prefix. For CAP_COMMAND and text
     * containing commandType="Foo" x="1", the part after the prefix is Foo" x="1", and cutting it
     * at its first quote leaves Foo.
     */
    public static String extractCommandTypeFromCommand(int commandType, String incomingCommand)
    {
        String commandTypePrefix;

        if (commandType == CAP_COMMAND) {
            commandTypePrefix = "commandType=\"";
        }
        else {
            commandTypePrefix = "xsi:type=\"";
        }

        String foundCommandType = "";

        if (incomingCommand != null && incomingCommand.length() > commandTypePrefix.length()) {
            if (incomingCommand.indexOf(commandTypePrefix) > -1) {
                // Only the first occurrence of the prefix is used.
                String substring = incomingCommand.substring(incomingCommand.indexOf(commandTypePrefix) + commandTypePrefix.length(), incomingCommand.length());
                foundCommandType = substring.substring(0, substring.indexOf("\""));
            } else {
                foundCommandType = "";
            }
        }

        return foundCommandType;
    }

    public static boolean isNullOrEmpty(String value) {
        if (value == null || value.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * True only when the address is non-null, still has at least one character after
     * PhoneNumberUtils.stripSeparators, and every remaining character passes
     * PhoneNumberUtils.isDialable; the loop stops at the first character that fails.
     */
    public static boolean isDialable(String address)
    {
        boolean retVal = false;

        if (address != null)
        {
            String phoneNum = PhoneNumberUtils.stripSeparators(address);
            if (phoneNum != null && phoneNum.length() > 0)
            {
                retVal = true;
                for (int i = 0; i < phoneNum.length() && retVal; i++)
                {
                    retVal = retVal && PhoneNumberUtils.isDialable(phoneNum.charAt(i));
                }
            }
        }

        return retVal;
    }

    /**
     * Reinstates whichever defaults the disable or pin methods saved; if neither ran, both fields
     * are null and nothing changes. The fields are never cleared, so each call restores the same
     * first-saved values.
     */
    public static void enableSLCertificateChecking()
    {
        if (mDefaultVerifier != null)
        {
            HttpsURLConnection.setDefaultHostnameVerifier(mDefaultVerifier);
        }

        if (mDefaultFactory != null)
        {
            HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultFactory);
        }
    }
    /**
     * Installs a socket factory whose trust managers come from the platform default trust store,
     * via a TrustManagerFactory initialized with a null KeyStore; the hostname verifier is left as
     * it is.
     */
    public static void disableSSLCertificateChecking()
    {
        // The defaults are saved only while the fields are still null, so a second call keeps the
        // platform factory rather than the one the first call installed.
        if (mDefaultFactory == null)
        {
            mDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        }

        if (mDefaultVerifier == null)
        {
            mDefaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }

        // Install the platform's default trust managers
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException e) {
            // On any of these exceptions the stack trace is printed and the previous default
            // factory stays in place.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a KeyStore from certificate files in the app's assets, with paths from certificates
     * and aliases ca0, ca1 and so on. It hands the store to CustomTrustManager and installs the
     * resulting TLS socket factory as the process default. With a non-empty validHostnameSuffix it
     * also installs a hostname verifier that requires the host to match that suffix or one fixed
     * built-in suffix, and also to pass the platform verifier.
     */
    public static void pinCertificates(final String[] certificates, final String validHostnameSuffix)
    {
        KeyStore keyStore = null;

        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // load(null, null) initializes an empty store; entries cannot be added before a load.
            keyStore.load(null, null);

            // An exception on any file, including a null certificates array, ends the loop and is
            // logged; certificates read before it stay in the store and installation still goes
            // ahead, with a null store if KeyStore.getInstance itself failed.
            for (int i = 0; i < certificates.length; i++)
            {
                InputStream caInput = null;
                Certificate ca = null;

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                caInput =  MainActivity.getAppContext().getAssets().open(certificates[i]);
                try {
                    ca = cf.generateCertificate(caInput);
                } finally {
                    // The stream is closed in finally so that a certificate parse failure does not
                    // leave the asset stream open.
                    caInput.close();
                }
                keyStore.setCertificateEntry("ca" + i, ca);

            }
        }
        catch (NullPointerException e)
        {
            Log.e(TAG, "pinCertificates(), NullPointerException: " + e.getMessage());
        }
        catch (CertificateException e)
        {
            Log.e(TAG, "pinCertificates(), CertificateException exception: " + e.getMessage());
        }
        catch (IOException e)
        {
            Log.e(TAG, "pinCertificates(), IOException exception: " + e.getMessage());
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, "pinCertificates(), NoSuchAlgorithmException exception: " + e.getMessage());
        }
        catch (KeyStoreException e)
        {
            Log.e(TAG, "pinCertificates(), KeyStoreException exception: " + e.getMessage());
        }

        try {

            TrustManager[] trustManagers = { new CustomTrustManager(keyStore) };

           // Install the pinned trust manager
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // Without a suffix only the socket factory changes, and the current hostname verifier
            // stays in place.
            if (validHostnameSuffix != null && validHostnameSuffix.length() > 0) {
                // The platform's verifier, kept once, so that repeated calls don't wrap this one
                if (mDefaultVerifier == null)
                    mDefaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                final HostnameVerifier defaultVerifier = mDefaultVerifier;
                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Both conditions must hold: a host that matches a suffix is still
                        // rejected when the saved platform verifier rejects it, and the reverse.
                        if ((hostMatchesSuffix(hostname, validHostnameSuffix) || hostMatchesSuffix(hostname, "callvendor.example"))
                                && defaultVerifier.verify(hostname, session)) {
                            return true;
                        }

                        return false;
                    }
                });
            }

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "pinCertificates(), NoSuchAlgorithmException exception: " + e.getMessage());
        } catch (KeyManagementException e) {
            Log.e(TAG, "pinCertificates(), KeyManagementException exception: " + e.getMessage());
        } catch (KeyStoreException e) {
            Log.e(TAG, "pinCertificates(), KeyStoreException exception: " + e.getMessage());
        }
    }


    /**
     * A suffix starting with a dot matches any host ending in it, but not the bare name. Otherwise
     * the host must equal the suffix or end with a dot plus the suffix, so suffix b.c accepts b.c
     * and a.b.c but not ab.c.
     */
    private static boolean hostMatchesSuffix(String hostname, String suffix)
    {
        if (suffix.startsWith("."))
        {
            return hostname.endsWith(suffix);
        }
        return hostname.equals(suffix) || hostname.endsWith("." + suffix);
    }

    /**
     * Maps 0..9 to '0'..'9' (ASCII 48 onward) and 10..15 to 'a'..'f' (10 + 87 = 97, which is 'a');
     * any other input yields '!', which the callers cannot reach because they mask each nibble to
     * four bits.
     */
    private static char toAsciiHexNibble(int nibble )
    {
        char result = '!';
        if (nibble >= 0  && nibble <= 9 )
        {
            result = (char) (nibble + 48);
        }
        else if (nibble >= 10  && nibble <= 15 )
        {
            result = (char) (nibble + 87);
        }

        return result;
    }
}
