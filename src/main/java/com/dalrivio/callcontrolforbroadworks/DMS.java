/*
 * Performs a blocking HTTP GET with OkHttp and returns the response body as text. Known plain-http
 * hosts are first rewritten to https. A new client is then built for every call, and it answers
 * the server's challenge with digest or basic authentication. The body is returned only for a
 * successful status; on any other status or failure the result is null. The client field holds the
 * client built by the most recent call.
 */
package com.dalrivio.callcontrolforbroadworks;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DMS {
    private OkHttpClient client = null;

	static int kTimeout = 10000;

    public static final String TAG = MainActivity.TAG_PREFIX + "DMS";

	private static DMS ourInstance = new DMS();
	public static DMS getInstance() {	return ourInstance;	}
	private DMS() { }

    public String getFile(String url, String username, String password) {
		return this.get(url, username, password);
	}

	private String get(String url, final String username, final String password) {
		String returnValue = null;

		// Rewrite known plain http DMS hosts to their https counterparts
        url = url.replace("http://dms-a.provider.example:80", "https://sync-a.provider.example" );
        // The replacements run in order on the whole string. Every target is https without a port,
        // so a rewritten URL never matches a later http pattern and is rewritten at most once.
        url = url.replace("http://dms-b.provider.example:80", "https://app-a.provider.example" );
        url = url.replace("http://sync-a.provider.example:80", "https://app-a.provider.example" );
		url = url.replace("http://dms-temp.provider.example:80", "https://dms-temp.provider.example" );
		url = url.replace("http://dms-pre-b.provider.example:80", "https://app-pre.provider.example" );
		url = url.replace("http://dms-pre-a.provider.example:80", "https://app-pre.provider.example" );
		url = url.replace("http://dms-test-a.provider.example:80", "https://app-test.provider.example" );
		url = url.replace("http://dms-test-b.provider.example:80", "https://app-test.provider.example" );

        Log.d(TAG, "GET (" + url + ") using username: " + username + ", password: ********" );

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// The decorator and the interceptor share this map. After the first challenge, the
		// interceptor can add the cached credentials to later requests on the same client. A fresh
		// map per call means nothing is cached between calls.
		final ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
		final Credentials credentials = new Credentials(username, password);
	    final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);
	    final BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);
	    // The dispatcher picks the authenticator that matches the scheme named in the server's
	    // challenge.
	    final DispatchingAuthenticator dispatchingAuthenticator = new DispatchingAuthenticator.Builder()
		    .with("digest", digestAuthenticator)
		    .with("basic", basicAuthenticator)
		    .build();

		try {
			client = builder.authenticator(new CachingAuthenticatorDecorator(dispatchingAuthenticator, authCache))
			.addInterceptor(new AuthenticationCacheInterceptor(authCache))
			.build();

			Request request = new Request.Builder()
			.url(url)
			.get()
			.header ("User-Agent", Preferences.getInstance().getAppName() + " (Dalvik)")
			.build();

			// Only a successful HTTP status returns the body; an error page yields null.
			Response response = client.newCall(request).execute();
            if ( response != null && response.isSuccessful() && response.body() != null ) {
                // string() reads the whole body into memory and closes it.
                returnValue = response.body().string();
                Log.d(TAG, "reponse: " + returnValue);
            } else {
                Log.d(TAG, "no reponse/body!");
            }
        } catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage());
		} catch (Exception e) {
			// Every failure is logged and turned into a null return.
			Log.e(TAG, "Exception: " + e.getMessage());
		}
        return returnValue;
	}
}
