/*
 * Provides one shared pair of Volley request queues and an image loader that draws on the first
 * queue, created on the first getInstance call. On devices older than Android 5.1, the main queue
 * runs over a HurlStack whose HTTPS connections use the socket factory from getSSLSocketFactory.
 * That factory accepts a server chain if the system trust store accepts it, or else if a key store
 * built from certificate files in the app assets accepts it. The Context given to the first
 * getInstance call is kept in a static field and used for the application context and the assets.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.collection.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CCBWRequestQueue {

    public static final String TAG = MainActivity.TAG_PREFIX + "CCBWRequestQueue";

    /**
     * Set only by getInstance, so the Context passed on the first call is the only one ever
     * stored; later arguments are ignored.
     */
    private static CCBWRequestQueue mInstance;
    private RequestQueue mRequestQueue;
    private RequestQueue mBlueCloudRequestQueue;
    private ImageLoader mImageLoader;
    private static Context mCtx;

    private CCBWRequestQueue(Context context) {
        // Must be assigned before the two getters below run, because both read mCtx to get the
        // application context.
        mCtx = context;

        // Both fields are still null at this point, so each getter builds its queue here and
        // returns it.
        mRequestQueue = getRequestQueue();
        mBlueCloudRequestQueue = getBlueCloudRequestQueue();

        // Image requests go through the main queue, and decoded bitmaps are kept in memory under
        // their URL.
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // The default sizeOf counts each entry as 1, so this holds at most 20 bitmaps and
            // evicts the least recently used one first.
            private final LruCache<String, Bitmap>
                    cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so that two threads making the first call at the same time still get a single
     * instance.
     */
    public static synchronized CCBWRequestQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CCBWRequestQueue(context);
        }
        return mInstance;
    }

    /**
     * Lazily builds a queue on Volley's default stack; the method itself is not synchronized.
     */
    public RequestQueue getBlueCloudRequestQueue() {
        if (mBlueCloudRequestQueue == null) {
            mBlueCloudRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mBlueCloudRequestQueue;
    }

    /**
     * The version check runs only on the first call; afterwards the cached queue is returned
     * whatever the device.
     */
    public RequestQueue getRequestQueue() {
        HurlStack hurlStack;
        if (mRequestQueue == null) {
            // API levels below 22 take this branch. The stack casts every connection to
            // HttpsURLConnection, so every URL sent through it must be https.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                hurlStack = new HurlStack() {
                    @Override
                    protected HttpURLConnection createConnection(URL url) throws IOException {
                        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) super.createConnection(url);
                        try {
                            // The factory is rebuilt from the assets for each connection. If it
                            // comes back null, setSSLSocketFactory rejects it with
                            // IllegalArgumentException, which is caught and logged here, and the
                            // connection keeps its default factory.
                            httpsURLConnection.setSSLSocketFactory(getSSLSocketFactory());
                        } catch (Exception e) {
                            Log.e(TAG, "hurlStack() Exception: " + e.getMessage());
                        }
                        return httpsURLConnection;
                    }
                };
                // getApplicationContext() is key, it keeps you from leaking the
                // Activity or BroadcastReceiver if someone passes one in.

                mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext(), hurlStack);
            } else {
                // On API 22 and later, requests use Volley's default stack and the platform trust
                // store only.
                mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
            }
        }
        return mRequestQueue;
    }

    /**
     * Adds to the main queue only; requests meant for the other queue must be added to
     * getBlueCloudRequestQueue() directly.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Parses one X.509 certificate from an asset file. The finally block closes the stream even
     * when parsing throws, and the exception then propagates to the caller.
     */
    private Certificate loadCA(String assetName) throws IOException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = mCtx.getAssets().open(assetName);
        Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }
        if (ca != null) {
            Log.d(TAG, "loadCA(" + assetName + ") ca=: " + ((X509Certificate) ca).getSubjectDN());
        }
        return ca;
    }

    // implement method to parse certificate file and return an SSLSocketFactory
    public SSLSocketFactory getSSLSocketFactory()
    {
        // Stays null on every failure path, and the method then returns null at the end.
        SSLContext sslContext = null;
        try {
            Certificate ca;
            // convert the input stream to a certificate object
            ca = loadCA("DigiCertSHA2SecureServerCA-2.crt");
            ca = loadCA("DigiCertGlobalCAG2.crt");
            ca = loadCA("Thawte_TLS_RSA_CA_G1.crt");

            // Creates an empty in-memory key store. The load(null, null) call is required before
            // setCertificateEntry, which would otherwise throw KeyStoreException.
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);

            // finally, add the certificate entry
            ca = loadCA("Thawte_TLS_RSA_CA_G1.crt");
            // Only the two entries added under these aliases become trusted by the custom manager.
            ks.setCertificateEntry("Thawte_TLS_RSA_CA_G1", ca);

            ca = loadCA("oa.crt");
            ks.setCertificateEntry("OA", ca);

            // create a trust manager from the certificate
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            // Takes the factory's first trust manager as the X509 one that checks chains against
            // the key store.
            final X509TrustManager customTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

            // trust manager backed by the system trust store
            TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes this manager use the system's default CA
            // set.
            defaultTmf.init((KeyStore) null);
            final X509TrustManager defaultTrustManager = (X509TrustManager) defaultTmf.getTrustManagers()[0];

            // create ssl socket factory from the trust managers: system CAs first, then the bundled ones
            TrustManager[] trustManagers = new TrustManager[] {
                    new X509TrustManager() {

                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType)
                                throws CertificateException {

                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType)
                                throws CertificateException {
                            // The system check runs first. If both managers reject the chain, the
                            // bundled manager's CertificateException propagates and the handshake
                            // fails.
                            try {
                                defaultTrustManager.checkServerTrusted(chain, authType);
                            } catch (CertificateException e) {
                                customTrustManager.checkServerTrusted(chain, authType);
                            }
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            sslContext = SSLContext.getInstance("SSL");

            sslContext.init(null, trustManagers, null);
            // this will drive HttpsURLConnection()

            SSLSocketFactory sslfactory = sslContext.getSocketFactory();
            // Also replaces the process-wide default factory, so every HttpsURLConnection opened
            // after this, including those in CCBWTask.request, uses it. This happens only once
            // this method has run, which the shown code does on pre-5.1 devices.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslfactory);
            return sslfactory;

        }
        catch (NoSuchAlgorithmException e) {
            android.util.Log.e(TAG, "getSSLSocketFactory() NoSuchAlgorithmException: " + e.getMessage());
        } catch (KeyStoreException e) {
            android.util.Log.e(TAG, "getSSLSocketFactory() KeyStoreException: " + e.getMessage());
        } catch (KeyManagementException e) {
            android.util.Log.e(TAG, "getSSLSocketFactory() KeyManagementException: " + e.getMessage());
        }
        catch (CertificateException e) {
            Log.e(TAG, "getSSLSocketFactory() CertificateException: " + e.getMessage());
        } catch (IOException e) {
            android.util.Log.e(TAG, "getSSLSocketFactory() IOException: " + e.getMessage());
        }
        // Reached after any caught exception; the caller in createConnection then receives null.
        return null;
    }
}
