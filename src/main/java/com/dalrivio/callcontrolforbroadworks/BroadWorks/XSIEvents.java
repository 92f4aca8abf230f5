/*
 * Keeps a long-lived XSI event channel open over a raw socket and turns the streamed server output
 * into call, hook status, do-not-disturb, presence and call-center state. connect() runs an
 * XSIEventsReceiver on a single-thread executor. Its loop resets state and calls eventConnection,
 * which posts the channel request and hands each complete XML block to processXSIEvent.
 * parseChannel then stores the channel id, sends subscriptions and starts the heartbeat timer,
 * while parseEvent acknowledges each event and routes it to a type-specific parser. mRestartNeeded
 * ends the current read loop, and mReconnectAutomatically decides whether the receiver opens a new
 * channel.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Xml;

import com.android.volley.toolbox.StringRequest;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloud;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContact;
import com.dalrivio.callcontrolforbroadworks.BroadWorksCallCenterDetails;
import com.dalrivio.callcontrolforbroadworks.BroadworksSettings;
import com.dalrivio.callcontrolforbroadworks.CCBWBroadcast;
import com.dalrivio.callcontrolforbroadworks.CCBWDatabase;
import com.dalrivio.callcontrolforbroadworks.CCBWRequest;
import com.dalrivio.callcontrolforbroadworks.CCBWRequestQueue;
import com.dalrivio.callcontrolforbroadworks.CCBWUtil;
import com.dalrivio.callcontrolforbroadworks.Calls;
import com.dalrivio.callcontrolforbroadworks.ContactUtil;
import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;
import com.dalrivio.callcontrolforbroadworks.Preferences;
import com.dalrivio.callcontrolforbroadworks.R;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One shared instance, created by getInstance, owns the socket, executor, heartbeat timer and
 * every status map, so all callers read the same state. Fields are written from the receiver
 * thread, the heartbeat timer thread and request callbacks; the maps that are touched from several
 * places are guarded by synchronizing on the map object itself.
 */
public class XSIEvents {

    private static final String TAG = MainActivity.TAG_PREFIX + "XSIEvents";
    public static final String kXSIEventsPrefix_default = "/com.broadsoft.xsi-events";
    /**
     * Milliseconds, so 20 seconds; used both as the first delay and as the period of the heartbeat
     * timer started in parseChannel.
     */
    static int kAsyncHeartbeatInterval = 20 * 1000;
    /**
     * Milliseconds passed to Socket.connect; if the TCP connect takes longer, a
     * SocketTimeoutException ends eventConnection and also stops automatic reconnection.
     */
    static int kAsyncConnectTimeout = 10 * 1000;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static XSIEvents mInstance = null;
    /**
     * Set at the start of each eventConnection call; the elapsed time from here is reported for
     * the first event, for a 404 and for an attempt that received no event.
     */
    public long mConnectStartTime;
    private URL mUrl;
    /**
     * Whatever CCBWUtil.getHostamePartFrom extracts from the event URL; it is the prefix of every
     * heartbeat, event-response and subscribe URL, and it is null while the receiver is between
     * connections.
     */
    private String mHostname;
    /**
     * Marker used to find where each XML block starts inside the accumulated stream text, so HTTP
     * headers and other text before it can be skipped.
     */
    private final String kXMLBeginTag = "<?xml ";
    private static final String[] TLS_V12_ONLY = { "TLSv1.2" };
    /**
     * Generated anew for each connection attempt and sent in both the channel POST and every
     * subscription body; disconnect clears it, and subscribe sends nothing while it is null.
     */
    private String mChannelSetId;
    /**
     * Null until parseChannel reads the channelId from the server reply; subscribe checks it, and
     * the heartbeat URL embeds it.
     */
    private String mChannelId;
    /**
     * User ids whose call-center monitoring was requested through subscribe. Duplicates are kept
     * out, and parseChannel resends a monitoring subscription for each entry still present when a
     * channel id arrives. The list also serves as its own lock.
     */
    public List<String> cc_status = new ArrayList<String>();
    /**
     * Besides server hook states this map holds status texts set here, such as "requested", "not
     * found" or the privacy-block message. Its keys decide which Basic Call subscriptions
     * parseChannel resends, and the map object is the lock for all its updates.
     */
    public HashMap<String, String> mHookStatus = new HashMap<String, String>();          // key: userId, value: hookStatus
    /**
     * Holds the xsi:active text exactly as received; the database gets the parsed boolean instead.
     */
    public HashMap<String, String> mDND = new HashMap<String, String>();                 // key: userId, value: 'true' or 'false'
    public HashMap<String, Presence> mPresence = new HashMap<String, Presence>();       // key: userId, value: Presence
    /**
     * Filled from agent disposition events when both a callId and a code are present; a later code
     * for the same call replaces the earlier one.
     */
    public HashMap<String, String> mCallCenterDispositionCodes = new HashMap<String, String>(); // key: callId, value: dispositionCode
    /**
     * Each monitoring event stores a freshly built status, so fields absent from the latest event
     * fall back to the defaults of a new CallCenterMonitoringStatus.
     */
    public Map<String, CallCenterMonitoringStatus> mCallCenterQueues = new HashMap<String, CallCenterMonitoringStatus>(); // key: userId, value: CallCenterMonitoringStatus
    private Context mContext;
    /**
     * Created in parseChannel and cancelled by disconnect, by the receiver loop on each pass, and
     * in the finally block of eventConnection, so no heartbeat outlives its channel.
     */
    private Timer mHeartbeatTimer = null;
    /**
     * Keeps the receiver loop running. connect sets it to true; disconnect, a 404 reply and every
     * exception caught in eventConnection set it to false. A peer that just closes the stream
     * leaves it true, so the loop opens a new channel.
     */
    public boolean mReconnectAutomatically;
    /**
     * When true, the read loop in eventConnection stops after the next read returns. It is set by
     * a ChannelTerminatedEvent and by heartbeat or subscription errors with codes 1201 or 110842,
     * and it is reset before each new connection.
     */
    private boolean mRestartNeeded;
    /**
     * Reflects only the latest conference event: true when its state was "Active", false for any
     * other state or none.
     */
    public boolean mInConference = false;
    /**
     * When non-null it is sent as the Cookie header of the channel POST and passed to every
     * XSIRequest this class makes.
     */
    public String mCookies;

    /**
     * Replaced on every connect that finds no live receiver, after the previous one has been
     * stopped with shutdownNow.
     */
    ExecutorService mExecutorService;
    /**
     * Future of the current receiver task; isConnected decides from its state alone, not from the
     * socket.
     */
    Future mXSIEventsReceiver;
    /**
     * Socket of the current channel. disconnect closes it from another thread, which makes a read
     * blocked in eventConnection end with an exception; the finally block of eventConnection
     * closes it and sets it to null.
     */
    Socket mXSIEventsSocket;

    /**
     * A null namespace makes XmlPullParser.require skip the namespace check, so with namespace
     * processing off only the prefixed element name has to match.
     */
    private final String ns = null;

    // Event package names
    public static final String kEventPackage_Basic_call                   = "Basic Call";
    /**
     * These package names go verbatim into the <event> element of subscription bodies and select
     * the per-user subscription map in addSubscription. Standard Call is used for the signed-in
     * and mobile users, while Basic Call is used for monitored contacts and favorites.
     */
    public static final String kEventPackage_Standard_call                = "Standard Call";
    public static final String kEventPackage_Do_Not_Disturb               = "Do Not Disturb";
    public static final String kEventPackage_Call_Center_Agent            = "Call Center Agent";
    /**
     * A subscription error with code 100004 for this package writes the hook status "Blocked" for
     * that user to the database.
     */
    public static final String kEventPackage_Call_Center_Monitoring       = "Call Center Monitoring";
    public static final String kEventPackage_Personal_Assistant           = "Personal Assistant";
    public static final String kEventPackage_Voice_Mail_Message_Summary   = "Voice Mail Message Summary";

    /**
     * Only subscriptions whose subscriptionId is non-empty are stored here, so the placeholder
     * recorded before a request is answered does not appear in this map.
     */
    public Map<String, Subscription> mSubscriptions = new HashMap<String, Subscription>();  // using the SubscriptionId as key
    /**
     * Basic Call and Standard Call share this map, so a later subscription of either package for
     * the same user replaces the earlier one.
     */
    public Map<String, Subscription> mCallSubscriptions = new HashMap<String, Subscription>();  // using the userId as key
    public Map<String, Subscription> mDNDSubscriptions = new HashMap<String, Subscription>();  // using the userId as key
    public Map<String, Subscription> mCallCenterMonitorSubscriptions = new HashMap<String, Subscription>();  // using the userId as key
    public Map<String, Subscription> mPersonalAssistentSubscriptions = new HashMap<String, Subscription>();  // using the userId as key


    /**
     * The outer map object is the lock for reads and writes of both levels; callsFor hands out
     * copies so callers never hold the inner maps.
     */
    private HashMap<String, HashMap<String, Call>> mAllActiveCalls = new HashMap<String, HashMap<String, Call>>();   // key: userId, value: calls keyed by callId

    /**
     * send_subscribe_request calls done(null) on success and done with the error summary on
     * failure.
     */
    public interface DoneCallback
    {
        public void done(String errorSummary);
    }

    /**
     * Synchronized so two threads cannot each create an instance; the context from the first call
     * is kept and any later context argument is ignored.
     */
    static public synchronized XSIEvents getInstance(Context context)
    {
        //create the instance
        if (mInstance == null)
            mInstance = new XSIEvents(context);

        return mInstance;
    }

    /**
     * Returns the first element of the list copied by callsFor, which follows the iteration order
     * of the per-user HashMap; null when the user has no map or no calls.
     */
    public Call oldestCallFor(String userId)
    {
        List<Call>calls = callsFor(userId);
        if (calls != null && calls.size() > 0) {
            Log.d(TAG, "oldestCallFor(" + userId + ") - " + calls.get(0).callState + " - calls.size(): " + calls.size());
            return calls.get(0);
        }
        else
            return null;
    }

    /**
     * Returns a snapshot taken under the lock so callers can iterate while the receiver thread
     * changes calls. It returns null only when the user was never added; once a user has had
     * calls, an emptied inner map gives an empty list.
     */
    public List<Call> callsFor(String userId)
    {
        synchronized (mAllActiveCalls) {
            if (mAllActiveCalls.get(userId) != null)
                return new ArrayList<Call>(mAllActiveCalls.get(userId).values());
            else
                return null;
        }
    }

    /**
     * Calls are keyed by callId, so repeated events for the same call replace its entry instead of
     * adding one. Calls of the signed-in user (compared ignoring case) or of the mobile user
     * (compared exactly) are mirrored into the Calls singleton.
     */
    public void addActiveCallFor(String userId, Call call)
    {
        synchronized (mAllActiveCalls) {
            // The inner map is created on the first call for a user and is kept afterwards, even
            // once it is empty.
            if (mAllActiveCalls.get(userId) == null)
                mAllActiveCalls.put(userId, new HashMap<String, Call>());
            mAllActiveCalls.get(userId).put(call.callId, call);
        }
        // Add to the Calls singleton as well.
        if (Preferences.getInstance(mContext).getUsername().equalsIgnoreCase(userId) || userId.equals(Preferences.getInstance(mContext).getMobileUsername()))
            Calls.getInstance().calls.put(call.callId, call);
    }

    /**
     * Removing an unknown user or call changes nothing; the same user comparison as in
     * addActiveCallFor decides whether the Calls singleton entry is removed too.
     */
    void removeActiveCallFor(String userId, String callId)
    {
        synchronized (mAllActiveCalls) {
            if (mAllActiveCalls.get(userId) != null)
                mAllActiveCalls.get(userId).remove(callId);
        }

        if (Preferences.getInstance(mContext).getUsername().equalsIgnoreCase(userId) || userId.equals(Preferences.getInstance(mContext).getMobileUsername()))
            Calls.getInstance().calls.remove(callId);
    }

    /**
     * Runs on the executor thread started by connect. Each pass resets channel state, blocks
     * inside eventConnection for the whole life of one channel, then clears in-memory and stored
     * statuses and broadcasts so the screens redraw. It ends when reconnection is switched off or
     * no activity is visible.
     */
    class XSIEventsReceiver implements Runnable
    {
        private String username;
        private String password;

        @Override
        public void run() {
            Log.d(TAG, "XSIEventsReceiver.run() ");
            // Credentials are read once per run, so a password changed later takes effect only
            // after the receiver is restarted by connect.
            username = Preferences.getInstance(mContext).getUsername();
            password = Preferences.getInstance(mContext).getPassword();

            // Checked only between connections; a channel that is already open keeps running until
            // eventConnection returns, even after the app goes to the background, unless the
            // heartbeat timer disconnects it.
            while (mReconnectAutomatically && MainActivity.mCCBWActivityCallbacks != null && MainActivity.mCCBWActivityCallbacks.isAnyActivityVisible())
            {
                // Built from the redirected hostname, the async path, the configured events prefix
                // and "/v2.0/channel"; eventConnection sends its own request line built from the
                // same prefix.
                String event_url = Preferences.getInstance(mContext).getRedirectedToHostname() + "/com.broadsoft.async" + Preferences.getInstance(mContext).xsi_events_prefix() + "/v2.0/channel";

                Log.d(TAG, "XSIEventsReceiver.run(), getHostname():" + Preferences.getInstance(mContext).getHostname());
                Log.d(TAG, "XSIEventsReceiver.run(), getRedirectedToHostname():" + Preferences.getInstance(mContext).getRedirectedToHostname());
                Log.d(TAG, "XSIEventsReceiver.run(), username:" + username);
                // The cookie value is replaced by "<set>" in the log so only its presence is
                // recorded.
                Log.d(TAG, "XSIEventsReceiver.run(), mCookies:" + (mCookies != null ? "<set>" : null));

                // Clearing the hostname and channel id first means requests fired during setup
                // cannot reuse the previous channel's values.
                mHostname = null;
                mChannelId = null;
                if (mHeartbeatTimer != null)
                    mHeartbeatTimer.cancel();
                mHeartbeatTimer = null;
                mDND.clear();
                mPresence.clear();
                // Per-user calls and the Calls singleton mirror are cleared together under the
                // same lock that addActiveCallFor and removeActiveCallFor use.
                synchronized (mAllActiveCalls) {
                    mAllActiveCalls.clear();
                    Calls.getInstance().calls.clear();
                }
                synchronized (mHookStatus) {
                }
                cc_status.clear();
                // Reset here so a restart request left over from the previous channel does not end
                // the new one right after its first read.
                mRestartNeeded = false;

                // Blocks until the peer closes the stream, mRestartNeeded stops the read loop, or
                // an exception is caught inside; on a 302 it follows the redirect before
                // returning.
                eventConnection(event_url, username, password);

                Log.d(TAG, "XSIEventsReceiver.run() - after eventConnection(url); - mRestartNeeded: "+mRestartNeeded+", mReconnectAutomatically: "+mReconnectAutomatically);

                // Stopping the timer here prevents heartbeats for a channel id that no longer
                // exists between this pass and the next.
                if (mHeartbeatTimer != null)
                {
                    mHeartbeatTimer.cancel();
                }

                mHeartbeatTimer = null;
                mChannelId = null;
                synchronized (mHookStatus) {
                    mHookStatus.clear();
                }
                mDND.clear();
                mPresence.clear();
                mAllActiveCalls.clear();
                Calls.getInstance().calls.clear();
                // Stored hook status and presence are wiped as well, so the screens do not show
                // states from a channel that has ended.
                CCBWDatabase.getInstance(mContext).detailsDao().clearAllHookStatusAndPresence();
                cc_status.clear();

                // Broadcasts with a null target tell listeners that call-center and hook-status
                // data changed for everyone.
                CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_cc", null, null, null);
                CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_hookStatus", null, null, null);
            }
            Log.d(TAG, "XSIEventsReceiver.run() ended....");
        }
    }

    /**
     * Private so instances only come from getInstance; no connection is made until connect is
     * called.
     */
    private XSIEvents(Context context)
    {
        mContext = context;
        mRestartNeeded = false;
        mExecutorService = null;
    }

    /**
     * Does nothing when isConnected reports a live receiver. Otherwise it re-enables reconnection
     * and starts a fresh executor and receiver.
     */
    public void connect()
    {
        Log.d(TAG, "connect()");

        if (!isConnected())
        {
            // start a thread....
            mReconnectAutomatically = true;
            // shutdownNow interrupts the previous executor's thread before the new one is made, so
            // two receivers are not left queued on the same executor.
            if (mExecutorService!=null)
                mExecutorService.shutdownNow();
            mExecutorService = Executors.newSingleThreadExecutor();
            mXSIEventsReceiver = mExecutorService.submit(new XSIEventsReceiver());
        }
    }

    /**
     * True when a receiver future exists and is either cancelled or still running. Example: after
     * the receiver loop ends normally the future is done and not cancelled, so this returns false
     * and connect starts a new receiver.
     */
    public boolean isConnected()
    {
        boolean is_channel_up = mXSIEventsReceiver!=null && (mXSIEventsReceiver.isCancelled() || !mXSIEventsReceiver.isDone() );
        Log.d(TAG, "isConnected() - "+is_channel_up);
        return (is_channel_up);
    }

    /**
     * Switches reconnection off, stops the heartbeat, closes the socket so the blocked read fails,
     * cancels every queued request tagged TAG, clears the channel ids, then waits briefly for the
     * receiver to finish.
     */
    public void disconnect()
    {
        Log.d(TAG, "disconnect()");
        mReconnectAutomatically = false;
        if (mHeartbeatTimer!=null)
            mHeartbeatTimer.cancel();
        if (mXSIEventsSocket != null) {
            // The close runs on its own short-lived executor so this method does not wait on the
            // socket; shutdown still lets the single submitted task run.
            ExecutorService closer = Executors.newSingleThreadExecutor();
            closer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again inside the task because eventConnection's finally block
                        // may have set the field to null after the outer check.
                        if (mXSIEventsSocket != null)
                            mXSIEventsSocket.close();
                    } catch (NullPointerException npe) {
                        Log.e(TAG, "disconnect.newSingleThreadExecutor() NullPointerException: " + npe.getMessage());
                    } catch (Exception e) {
                        Log.e(TAG, "disconnect.newSingleThreadExecutor() Exception: " + e.getMessage());
                    }
                }
            });
            closer.shutdown();
        }
        // Heartbeats, event responses and subscriptions are all tagged with TAG, so this one call
        // cancels any of them still queued.
        CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll(TAG);
        mChannelSetId = null;
        mChannelId = null;

        // Waits at most one second; a timeout or any other failure is only logged, so disconnect
        // can return while the receiver is still finishing.
        if (mXSIEventsReceiver!=null) {
            try {
                mXSIEventsReceiver.get(1, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                Log.e(TAG, "disconnect() ExecutionException: " + e.getMessage());
            } catch (TimeoutException e) {
                Log.e(TAG, "disconnect() TimeoutException: " + e.getMessage());
            } catch (InterruptedException e) {
                Log.e(TAG, "disconnect() InterruptedException: " + e.getMessage());
            } catch (CancellationException e) {
                Log.e(TAG, "disconnect() CancellationException: " + e.getMessage());
            }
        }

    }

    /**
     * Runs disconnect and then connect in order; because disconnect waits at most one second,
     * connect may still find the old receiver running and start nothing.
     */
    private void reconnect()
    {
        Log.d(TAG, "reconnect()");
        disconnect();
        connect();
    }

    /**
     * Builds an HTTP Basic value from "username:password" encoded as US-ASCII and Base64 with
     * NO_WRAP. Example: "user" and "pw" give "Basic dXNlcjpwdw==". If the encoding fails, auth
     * stays empty and the header is just "Basic ".
     */
    private String makeAuthHeader(String username, String password)
    {
        String auth = "";
        try {
            auth = Base64.encodeToString((username + ":" + password).getBytes("US-ASCII"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, username + " caused an exception: " + e.getLocalizedMessage());
        }

        // NO_WRAP already omits line breaks; the replace and trim only strip any that remain.
        String authHeader = "Basic " + auth.replace("\n","").trim();

        return authHeader;
    }

    /**
     * Logs each request header value and also prints it to standard output;
     * URLConnection.getRequestProperties throws IllegalStateException once the connection is open,
     * so it only works before connecting.
     */
    private void showRequestHeaders(URLConnection connection)
    {
        Map<String, List<String>> hashMap = connection.getRequestProperties();
        for (Map.Entry<String, List<String>> entry : hashMap.entrySet())
        {
            for (String value : entry.getValue())
            {
                System.out.printf("%s,", value);
                Log.d(TAG, entry.getKey()+": "+value);
            }
        }
    }

    /**
     * Set once the first xsi:Event block of the current attempt is seen, so the success time is
     * reported once, and the finally block reports a failure only when it stayed false.
     */
    private boolean mFirstEventReceived;
    /**
     * Opens the socket by hand instead of through an HTTP client and writes an HTTP/1.1 POST for
     * the channel. It then reads the never-ending response, slicing out one complete XML block at
     * a time. Every exit path goes through the finally block, which stops the heartbeat, closes
     * the socket and reports attempts that got no event.
     */
    public void eventConnection(String url, String username, String password)
    {
        // Recomputed on each call, so following a redirect also changes the host used for
        // heartbeats and subscriptions.
        mHostname = CCBWUtil.getInstance(mContext).getHostamePartFrom(url);
        mConnectStartTime = System.currentTimeMillis();
        mFirstEventReceived = false;

        String host = "";
        int port = 443;
        // Millisecond time makes the id differ between attempts; the same id is repeated in every
        // subscription body sent on this channel.
        mChannelSetId = "CCBW-android-"+System.currentTimeMillis();

        // The server is asked for a channel with priority 1, weight 50 and expires 60 under this
        // channel set id.
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Channel xmlns=\"http://schema.broadsoft.com/xsi\"><channelSetId>"+mChannelSetId+"</channelSetId>" +
                "<priority>1</priority><weight>50</weight><expires>60</expires></Channel>";

        Log.d(TAG, "eventConnection(" + url + ") using channelSetId: "+mChannelSetId);

        try {
            mUrl = new URL(url);
            port = mUrl.getPort();
            host = mUrl.getHost();
            // URL.getPort returns -1 when the URL names no port; that becomes 80 for http and 443
            // for every other scheme.
            if (port < 0)
                port = "http".equals(mUrl.getProtocol()) ? 80 : 443;
            InetSocketAddress address = new InetSocketAddress( host, port );

            SocketFactory socketFactory = null;
            // http uses a plain socket and any other scheme uses TLS; below API 22 the TLS socket
            // factory comes from CCBWRequestQueue instead of the platform default.
            if ("http".equals(mUrl.getProtocol())) {
                socketFactory = SocketFactory.getDefault();
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    Log.e(TAG, "eventConnection(" + host + ") Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT+", min required is LOLLIPOP_MR1 (22) - trying with a factory workaround");

                    socketFactory = CCBWRequestQueue.getInstance(mContext).getSSLSocketFactory();
                } else {
                    socketFactory = javax.net.ssl.SSLSocketFactory.getDefault();
                }
            }

            // The socket is created unconnected so that connect below can apply
            // kAsyncConnectTimeout.
            mXSIEventsSocket = socketFactory.createSocket();
            Log.d(TAG, "eventConnection(" + host+ ") mXSIEventsSocket created");

            mXSIEventsSocket.connect(address, kAsyncConnectTimeout);
            // On API 24 and later, setting the endpoint identification algorithm to "HTTPS" makes
            // the TLS handshake check the certificate against the host; it is set after the TCP
            // connect but before any data forces the handshake.
            if (mXSIEventsSocket instanceof SSLSocket && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SSLParameters sslParameters = ((SSLSocket) mXSIEventsSocket).getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) mXSIEventsSocket).setSSLParameters(sslParameters);
            }

            Log.d(TAG, "eventConnection(" + host + ") mXSIEventsSocket connected");

            InputStream in  = mXSIEventsSocket.getInputStream();
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            Log.d(TAG, "eventConnection(" + host + ") got an inputStream");

            // SSLSocket.getSession completes the handshake if it has not run yet. Below API 24 the
            // host is checked here with the default HostnameVerifier, and a mismatch throws
            // SSLPeerUnverifiedException, which the IOException handler below treats as a failed
            // connection.
            if (mXSIEventsSocket instanceof SSLSocket) {
                SSLSession sslSession = ((SSLSocket) mXSIEventsSocket).getSession();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSession))
                    throw new SSLPeerUnverifiedException("eventConnection(" + host + ") certificate does not match host");
                Log.d(TAG, "eventConnection(" + host + ") SSL connected to " + sslSession.getPeerHost() + " using protocol: "+sslSession.getProtocol()+" and cipher: "+sslSession.getCipherSuite() + " - saying hello now");
            }

            // The request path comes from the stored prefix rather than from the URL, so after a
            // redirect only the Host header and socket address change.
            String channelRequest = "POST /com.broadsoft.async" + Preferences.getInstance(mContext).xsi_events_prefix() + "/v2.0/channel HTTP/1.1\r\n";
            channelRequest += "Host: " + host + "\r\n";
            channelRequest += "Connection: keep-alive\r\n";
            // The body is all ASCII (the channel set id is a fixed text plus digits), so its
            // character count equals its byte count.
            channelRequest += "Content-Length: " + body.length() + "\r\n";
            if (mCookies!=null)
                channelRequest += "Cookie: "+mCookies+"\r\n";
            channelRequest += "Authorization: "+makeAuthHeader(username,password)+"\r\n\r\n";
            channelRequest += body;

            // Autoflush is on, so println sends the whole request at once.
            PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mXSIEventsSocket.getOutputStream()), 8192), true);

            writer.println(channelRequest);

            // Reads at most 100 characters at a time and appends them to response, so an XML block
            // can arrive over many reads and is only processed once its closing marker is present.
            char buffer[] = new char[100];
            int charsRead = 0;
            String response = "";
            while (true)
            {
                // Read mSocket data here
                // if "charsRead" is -1, then the connection was closed by the peer.
                charsRead = reader.read(buffer);
                // mRestartNeeded is checked only after a read returns, so a restart takes effect
                // when the next data arrives, typically the next heartbeat reply.
                if (charsRead == -1 || mRestartNeeded) {
                    in.close();
                    Log.d(TAG, "eventConnection() done - mRestartNeeded: "+mRestartNeeded+", mReconnectAutomatically: "+ mReconnectAutomatically);
                    break;
                }
                String partial_response = new String(buffer, 0, charsRead);
                response += partial_response;

                // The check runs on the accumulated text, so a redirect whose Location line has
                // not arrived yet is looked for again after the next read.
                if (response.contains("302 Found"))
                {
                    // Lines keep a trailing "\r" after splitting on "\n"; trim removes it from the
                    // Location value.
                    String[] http_lines = response.split("\n");
                    String location = null;
                    if (http_lines!=null) {
                        for (int i = 0; i < http_lines.length && location == null; i++) {
                            if (http_lines[i].startsWith("Location: ")) {
                                location = http_lines[i].replace("Location: ", "").trim();
                                if (location != null) {
                                    // Reconnect with the new URL
                                    in.close();
                                    // The nested call opens a new socket and stores it in the same
                                    // field, and its finally block closes it; this call's own
                                    // finally then finds the field null, and reads
                                    // mFirstEventReceived as the nested call left it.
                                    eventConnection(location, username, password);
                                    return;
                                }
                            }
                        }
                    }
                }
                else if (response.contains("404 Not Found"))
                {
                    // Reports the 404 with its timing and stops reconnection; reading continues
                    // until the server closes the stream.
                    long elapsed = System.currentTimeMillis() - mConnectStartTime;
                    CCBWRequest.report_responsetime(mContext, url, null, response.length(), elapsed, 404);
                    mReconnectAutomatically = false;
                }
                // We try to find the start of the response, by looking for "<?xml"
                else if (response.contains(kXMLBeginTag))
                {
                    // Handles every complete block present in the buffer before reading again; an
                    // incomplete trailing block stays in response for the next pass.
                    int pos = 0;
                    // When we have an "<?xml" block, we try to find the end of the response block
                    while (response.contains(kXMLBeginTag))
                    {
                        // Drops everything before the next XML declaration, such as HTTP status
                        // and header lines.
                        pos = response.indexOf(kXMLBeginTag);
                        response = response.substring(pos);

                        // Since we have an "<?xml" block, try to find out where the end-tag of this XSI Event is
                        int pos2 = 0;
                        // The number added to each index is the length of the end marker, so pos2
                        // points just past the block. Example: "/Channel>" is 9 characters, so
                        // indexOf + 9 ends right after the closing tag. A heartbeat is
                        // self-closing, so its first "/>" ends it.
                        if (response.contains("<BroadWorksErrorInfo") && response.contains("/BroadWorksErrorInfo>")) {
                            pos2 = response.indexOf("/BroadWorksErrorInfo>") + 21;
                        }
                        else if (response.contains("<ChannelHeartBeat") && response.contains("/>")) {
                            pos2 = response.indexOf("/>") + 2;
                        }
                        else if (response.contains("<Channel ") && response.contains("/Channel>")) {
                            pos2 = response.indexOf("/Channel>") + 9;
                        }
                        else if (response.contains("<xsi:Event ") && response.contains("/xsi:Event>")) {
                            pos2 = response.indexOf("/xsi:Event>") + 11;

                            if (!mFirstEventReceived) {
                                long elapsed = System.currentTimeMillis() - mConnectStartTime;
                                CCBWRequest.report_responsetime(mContext, url, null, response.length(), elapsed, 200);
                                mFirstEventReceived = true;
                            }
                        }
                        // pos2 stays 0 when the closing marker has not arrived yet; the loop
                        // breaks and keeps the partial block for the next read.
                        if (pos2 > 0) {
                            processXSIEvent(response.substring(0, pos2));
                            response = response.substring(pos2);
                        }
                        else
                            break;
                    }
                }
                else
                {
                    // Short chunks without any XML are discarded
                    if (charsRead < 6)
                    {
                        // The whole accumulated buffer is dropped, not just this chunk, and only
                        // when the latest read was shorter than 6 characters; longer non-XML text
                        // keeps accumulating.
                        response = "";
                    }
                }
            }

        } catch (MalformedURLException me) {
            // Every handler below switches reconnection off, so any failure ends the receiver loop
            // instead of retrying, while a normal close by the peer leads to a new channel.
            Log.e(TAG, "eventConnection() - MalformedURLException("+host+") - "+me.getMessage());
            mReconnectAutomatically = false;
        } catch (NullPointerException npe) {
            Log.e(TAG, "eventConnection() - NullPointerException("+host+") - "+npe.getMessage());
            mReconnectAutomatically = false;
        } catch (SocketTimeoutException se) {
            Log.e(TAG, "eventConnection() - SocketTimeoutException("+host+") - "+se.getMessage());
            mReconnectAutomatically = false;
        } catch (UnknownHostException uhe) {
            Log.e(TAG, "eventConnection() - UnknownHostException("+host+") - "+uhe.getMessage());
            mReconnectAutomatically = false;
        }  catch (IOException ioe) {
            Log.e(TAG, "eventConnection() - IOException("+host+"),  -  e.getMessage(): "+ioe.getMessage());
            mReconnectAutomatically = false;
        } catch (Exception e) {
            Log.e(TAG, "eventConnection() - Exception("+host+"),  -  e.getMessage(): "+e.getMessage());
            Log.e(TAG, "eventConnection() - Exception("+host+"),  -  e.getLocalizedMessage(): "+e.getLocalizedMessage());
            Log.e(TAG, "eventConnection() - Exception("+host+"),  -  e.getCause(): "+e.getCause());
            e.printStackTrace();
            mReconnectAutomatically = false;
        }
        finally {
            // Runs on every exit, including the return after following a redirect and the break
            // from the read loop.
            if (mHeartbeatTimer!=null)
                mHeartbeatTimer.cancel();
            mHeartbeatTimer = null;
            if (mXSIEventsSocket != null) {
                try {
                    mXSIEventsSocket.close();
                } catch (IOException e) {
                    Log.e(TAG, "eventConnection() - close IOException("+host+") - "+e.getMessage());
                }
            }
            mXSIEventsSocket = null;

            // Reports status -1 with zero length when this attempt, redirects included, produced
            // no event.
            if (!mFirstEventReceived) {
                long elapsed = System.currentTimeMillis() - mConnectStartTime;
                CCBWRequest.report_responsetime(mContext, url, null, 0, elapsed, -1);
            }
        }
    }

    /**
     * Parses one complete XML block and dispatches on its root element. The sub-parsers read until
     * the end of the document, so after one of them returns, the next call to next() ends the
     * outer loop. The return value is always null.
     */
    public String processXSIEvent(String xml)
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, element and attribute names keep their prefixes,
            // which is why every comparison here and in the parsers uses names like "xsi:Event".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            // Skips the XML declaration and any whitespace so the first event handled is the root
            // start tag.
            parser.nextTag();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                String name = parser.getName();

                switch (eventType) {

                    case XmlPullParser.START_TAG:

                        if ("Channel".equals(name)) {
                            parseChannel(parser);
                        } else if ("xsi:Event".equals(name)) {
                            String attribute_name = "xsi1:type";
                            String eventData_type = parser.getAttributeValue(null, attribute_name);
                            parseEvent(parser);
                        } else if ("BroadWorksErrorInfo".equals(name)) {
                            parseError(parser);
                            Log.d(TAG, "processXSIEvent(), xml: " + xml);
                        } else if ("ChannelHeartBeat".equals(name)) {
                            // A heartbeat carries no data, so the parser is just advanced past its
                            // tag.
                            eventType = parser.next();
                        } else {
                            Log.e(TAG, "processXSIEvent(), unknown tag: " + name);
                            Log.e(TAG, "processXSIEvent(), xml: " + xml);
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // The TEXT case falls through to END_TAG, which only breaks, so text
                        // outside the known roots is logged and otherwise ignored.
                        String text = parser.getText();
                        Log.d(TAG, "processXSIEvent(), eventType: TEXT, text: "+text);
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.START_DOCUMENT:
                        break;
                }
                eventType = parser.next();
            }
        }
        catch (XmlPullParserException pe)
        {
            // A malformed or truncated block is logged and dropped; the caller keeps reading the
            // stream.
            Log.e(TAG, "processXSIEvent(), XmlPullParserException: "+pe.getMessage());
            Log.e(TAG, "processXSIEvent(), xml: " + xml);
        }
        catch (IOException ioe)
        {
            Log.e(TAG, "processXSIEvent(), IOException: "+ioe.getMessage());
            Log.e(TAG, "processXSIEvent(), xml: " + xml);
        }
        catch (NullPointerException npe)
        {
            Log.e(TAG, "processXSIEvent(), NullPointerException: "+npe.getMessage());
            Log.e(TAG, "processXSIEvent(), xml: " + xml);
        }

        return null;
    }

    void parseError(XmlPullParser parser)
    {

    }

    /**
     * Keeps the most recent text node and stores it as mChannelId when </channelId> closes. Once
     * an id exists it subscribes the signed-in user's services, starts the heartbeat timer and
     * resends subscriptions for tracked contacts, queues and favorites.
     */
    void parseChannel(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int eventType = parser.getEventType();
        String value = "";
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name = parser.getName();

            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    break;
                case XmlPullParser.END_TAG:
                    if ("channelId".equals(name))
                    {
                        mChannelId = value;
                    }
                    break;
                case XmlPullParser.TEXT:
                    value = parser.getText();
                    break;
            }
            eventType = parser.next();
        }
        Log.d(TAG, "parseChannel(), mChannelId: "+mChannelId);

        //We have successfully acquired a mChannelId
        if (mChannelId!=null)
        {
            // The signed-in user always gets Standard Call, and the mobile user gets it too when
            // one is configured.
            send_subscribe_request(kEventPackage_Standard_call, Preferences.getInstance(mContext).getUsername(), null);
            if (Preferences.getInstance(mContext).getMobileUsername()!=null)
                send_subscribe_request(kEventPackage_Standard_call, Preferences.getInstance(mContext).getMobileUsername(), null);

            // Each further package is subscribed only when BroadWorks.isAssigned reports the
            // matching service for the account.
            if (BroadWorks.getInstance(mContext).isAssigned("Personal Assistant"))
                send_subscribe_request(kEventPackage_Personal_Assistant, Preferences.getInstance(mContext).getUsername(), null);

            if (BroadWorks.getInstance(mContext).isAssigned("Do Not Disturb"))
                send_subscribe_request(kEventPackage_Do_Not_Disturb, Preferences.getInstance(mContext).getUsername(), null);

            if (BroadWorks.getInstance(mContext).isAssigned("Voice Messaging User"))
                send_subscribe_request(kEventPackage_Voice_Mail_Message_Summary, Preferences.getInstance(mContext).getUsername(), null);

            // Check Call Center assignment
            if (BroadWorks.getInstance(mContext).isAssigned("BroadWorks Agent"))
                send_subscribe_request(kEventPackage_Call_Center_Agent, Preferences.getInstance(mContext).getUsername(), null);

            // Any earlier timer is cancelled first so a channel id change never leaves two
            // heartbeat timers running.
            if (mHeartbeatTimer!=null)
                mHeartbeatTimer.cancel();
            mHeartbeatTimer = new Timer();
            mHeartbeatTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // only send heartbeat if application is in the foreground!
                    if (mRestartNeeded) {
                        // Cancelling only stops future ticks; the rest of this tick still runs.
                        Log.d(TAG, "mHeartbeatTimer(), mRestartNeeded==true, doing a mHeartbeatTimer.cancel()");
                        mHeartbeatTimer.cancel();
                    }
                    if (MainActivity.mCCBWActivityCallbacks!=null && MainActivity.mCCBWActivityCallbacks.isAnyActivityVisible())
                        request_heartbeat(null);
                    else
                    {
                        Log.d(TAG, "mHeartbeatTimer(), mCCBWActivityCallbacks.isAnyActivityVisible() says no");
                        // Disconnecting from the timer thread shuts the channel when no activity
                        // is visible, which also stops the receiver loop.
                        disconnect();
                    }
                }
            }, kAsyncHeartbeatInterval, kAsyncHeartbeatInterval);

            // subscribe sets each of these keys back to "requested", which replaces values only,
            // so iterating the key set while it runs does not change the map's structure. The lock
            // is re-entrant, so subscribe can take it again here.
            synchronized (mHookStatus) {
                if (mHookStatus.size() > 0) {
                    Log.d(TAG, "parseChannel(), mHookStatus.size(): " + mHookStatus.size() + " - resubscribing");
                    for (String targetId : mHookStatus.keySet())
                        subscribe(kEventPackage_Basic_call, targetId, null);

                }
            }
            // send_subscribe_request is called directly rather than subscribe, so cc_status is not
            // modified while it is being iterated.
            synchronized (cc_status) {
                if (cc_status.size() > 0) {
                    Log.d(TAG, "parseChannel(), cc_status.size(): " + cc_status.size() + " - resubscribing");
                    for (String targetId : cc_status)
                        send_subscribe_request(kEventPackage_Call_Center_Monitoring, targetId, null);
                }
            }

            // Favorites stored in the database go through subscribe, so they also get "requested"
            // status and, where assigned, Personal Assistant and Do Not Disturb subscriptions.
            List<DirectoryDetails> defaults = CCBWDatabase.getInstance(mContext).detailsDao().getFavorites();
            for (DirectoryDetails details:defaults)
                subscribe(kEventPackage_Basic_call, details.userId, null);
        }
    }

    /**
     * Collects header fields from end tags, and when xsi:eventData starts it hands the parser to
     * the type-specific method, which reads to the end of the document. Header elements must
     * therefore come before eventData to be used. Afterwards the event is acknowledged and the
     * first event of a subscription is timed.
     */
    void parseEvent(XmlPullParser parser) throws XmlPullParserException, IOException, NullPointerException
    {
        String eventID = null;
        String userId = null;
        String subscriptionId = null;
        String eventData_type = null;
        String targetId = null;
        int eventType = parser.getEventType();
        int sequenceNumber = 0;
        String value = "";

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name = parser.getName();

            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    if ("xsi:eventData".equals(name))
                    {
                        String attribute_name = "xsi1:type";
                        eventData_type = parser.getAttributeValue(null, attribute_name);
                        // When no xsi:targetId preceded the event data, the event's userId is used
                        // as the target; if neither came first, the target stays null.
                        if (targetId == null)
                            targetId = userId;
                        Log.d(TAG, "parseEvent(),  targetId: " + targetId + ", eventData_type: " + eventData_type + ", sequenceNumber: " + sequenceNumber);
                        if (eventData_type != null)
                        {
                            // This test is separate from the chain below, so a terminated channel
                            // also reaches the final else and is logged while the restart flag
                            // takes effect on the next read.
                            if ("xsi:ChannelTerminatedEvent".equals(eventData_type))
                                mRestartNeeded = true;
                            if ("xsi:SubscriptionTerminatedEvent".equals(eventData_type))
                            {
                                // Any terminated subscription is renewed as Basic Call for the
                                // target, whichever package it belonged to.
                                subscribe(kEventPackage_Basic_call, targetId, null);
                            }
                            else if (eventData_type.startsWith("xsi:AgentDispositionCodeAddedEvent"))
                            {
                                parseAgentDispositionCodeAddedEvent(parser, targetId);
                            }
                            else if (eventData_type.startsWith("xsi:Conference"))
                            {
                                parseConferenceEvent(parser, targetId);
                            }
                            else if ("xsi:VoiceMailMessageSummaryEvent".equals(eventData_type))
                            {
                                parseVoiceMailMessageSummaryEvent(parser, targetId);
                            }
                            else if ("xsi:PersonalAssistantEvent".equals(eventData_type))
                            {
                                parsePersonalAssistantEvent(parser, targetId);
                            }
                            else if ("xsi:CallCenterMonitoringEvent".equals(eventData_type))
                            {
                                Log.d(TAG, "parseEvent(),  targetId: " + targetId + " - " + eventData_type);
                                // This check must stay ahead of the "xsi:Call" prefix test below,
                                // because "xsi:CallCenterMonitoringEvent" also starts with
                                // "xsi:Call".
                                parseCallCenterMonitoringEvent(parser, targetId);
                            }
                            else if ("xsi:DoNotDisturbEvent".equals(eventData_type))
                            {
                                parseDoNotDisturbEvent(parser, targetId);
                            }
                            else if ("xsi:AgentStateEvent".equals(eventData_type))
                            {
                                parseAgentStateEvent(parser);
                            }
                            else if ("xsi:ACDAgentJoinUpdateEvent".equals(eventData_type))
                            {
                                parseACDAgentJoinUpdateEvent(parser);
                            }
                            else if (eventData_type.startsWith("xsi:Call") || "xsi:HookStatusEvent".equals(eventData_type))
                            {
                                // Every remaining event type beginning with "xsi:Call", plus hook
                                // status events, goes to the call parser.
                                parseCallSubscriptionEvent(parser, targetId);
                            }
                            else {
                                Log.d(TAG, "parseEvent(),  targetId: " + targetId + " - " + eventData_type);
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("xsi:eventID".equals(name))
                        eventID = value;
                    if ("xsi:userId".equals(name))
                        userId = value;
                    if ("xsi:subscriptionId".equals(name))
                        subscriptionId = value;
                    if ("xsi:sequenceNumber".equals(name))
                        sequenceNumber = Integer.parseInt(value);
                    if ("xsi:targetId".equals(name))
                        targetId = value;
                    // Clearing after each end tag keeps text from one element from being taken as
                    // the value of the next.
                    value = null;
                    break;

                case XmlPullParser.TEXT:
                    value = parser.getText();
                    break;
            }
            eventType = parser.next();
        }

        // The acknowledgement is sent only after the type-specific handling has finished, and only
        // when an eventID was seen.
        if (eventID!=null)
            sendEventResponse(eventID, null);

        // Sequence number 1 marks the first event on a subscription; the elapsed time since the
        // subscription request is logged using the start time kept in the per-user maps.
        if (subscriptionId!=null && sequenceNumber == 1)
        {
            Subscription subscription = findSubscription(targetId, eventData_type);
            if (subscription != null)
            {
                long now = System.currentTimeMillis();
                long elapsed = now - subscription.startTime;
                Log.d(TAG, "parseEvent(),  targetId: " + targetId + ", eventData_type: " + eventData_type + ", sequenceNumber: " + sequenceNumber+" - elapsed: "+elapsed);
            }
        }
    }

    /**
     * The summary's contents are not read; when visual voicemail is available the message list is
     * fetched again through BroadWorks.getVoiceMessages.
     */
    void parseVoiceMailMessageSummaryEvent(XmlPullParser parser, String targetId) throws XmlPullParserException, IOException, NullPointerException
    {
        if (BroadworksSettings.getInstance().haveVisualVoicemail())
            BroadWorks.getInstance(mContext).getVoiceMessages(null);
        else
            Log.d(TAG, "parseVoiceMailMessageSummaryEvent(),  haveVisualVoicemail()  says no, so not doing anything");
    }

    /**
     * Walks the event data for xsi:callId and xsi:dispositionCode and records the pair only when
     * both are present. The callUpdate broadcast is sent even when nothing was recorded.
     */
    void parseAgentDispositionCodeAddedEvent(XmlPullParser parser, String targetId) throws XmlPullParserException, IOException, NullPointerException
    {
        // xsi:Event -> xsi:eventData --> xsi:callId + xsi:dispositionCode
        String value = "";
        int eventType = parser.getEventType();
        String callId = null;
        String dispositionCode = null;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name = parser.getName();

            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    // Reset at each start tag so a container element's end tag does not pick up
                    // text from a child.
                    value = null;
                    break;
                case XmlPullParser.END_TAG:
                    if ("xsi:callId".equals(name))
                    {
                        Log.d(TAG, "parseAgentDispositionCodeAddedEvent(), targetId: "+targetId+", callId: "+value);
                        callId = value;
                        value = null;
                    }
                    else if ("xsi:dispositionCode".equals(name))
                    {
                        Log.d(TAG, "parseAgentDispositionCodeAddedEvent(), targetId: "+targetId+", dispositionCode: "+value);
                        dispositionCode = value;
                        value = null;
                    }
                    else
                    {
                        if (name!=null && value!=null && value.length() > 0)
                        {
                            Log.d(TAG, "parseAgentDispositionCodeAddedEvent(),  targetId: "+targetId+" - "+name+" = "+value);
                        }
                        value = null;
                    }
                    value = null;
                    break;
                case XmlPullParser.TEXT:
                    value = parser.getText();
                    break;
            }
            eventType = parser.next();
        }

        if (callId!=null && dispositionCode!=null)
            this.mCallCenterDispositionCodes.put(callId, dispositionCode);

        // The broadcast carries only the target id; listeners read the stored code from
        // mCallCenterDispositionCodes.
        CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_callUpdate", targetId, null, null);
    }

    /**
     * Reads xsi:acdUserId and whether an xsi:joined element appears, then sets the available flag
     * of the matching call-center entry. joined stays false unless an xsi:joined element is
     * present.
     */
    void parseACDAgentJoinUpdateEvent(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String value = "";
        int eventType = parser.getEventType();
        String acdUserId = null;
        boolean joined = false;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name = parser.getName();

            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    break;
                case XmlPullParser.END_TAG:
                    if ("xsi:joined".equals(name))
                    {
                        joined = true;
                    }
                    else if ("xsi:acdUserId".equals(name))
                    {
                        acdUserId = value;
                    }

                    else
                    {
                        if (name!=null && value!=null && value.length() > 0)
                        {
                            Log.d(TAG, "parseACDAgentJoinUpdateEvent() - "+name+" = "+value);
                        }
                        value = null;
                    }
                    value = null;
                    break;
                case XmlPullParser.TEXT:
                    value = parser.getText();
                    break;
            }
            eventType = parser.next();
        }

        if (acdUserId!=null)
        {
            Log.d(TAG, "parseACDAgentJoinUpdateEvent(),  acdUserId: " + acdUserId+" - "+joined);
            // Find the matching acdUserId
            for (BroadWorksCallCenterDetails details:BroadworksSettings.callCenter.callCenterList)
            {
                // Only the first entry whose serviceUserId matches is updated, and the broadcast
                // is sent only when a match is found.
                if (details.serviceUserId.equals(acdUserId))
                {
                    details.available = joined;
                    CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_cc", Preferences.getInstance().getUsername(), null, null);
                    break;
                }
            }
        }
    }

    /**
     * Takes xsi:state and xsi:unavailableCode from the agent state event and stores them on
     * BroadworksSettings.callCenter, broadcasting only when a state was present.
     */
    void parseAgentStateEvent(XmlPullParser parser) throws XmlPullParserException, IOException {
        String value = "";
        int eventType = parser.getEventType();
        String state = null;
        String unavailableCode = null;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name = parser.getName();

            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    break;
                case XmlPullParser.END_TAG:
                    if ("xsi:state".equals(name))
                    {
                        state = value;
                        value = null;
                    }
                    else if ("xsi:unavailableCode".equals(name))
                    {
                        unavailableCode = value;
                    }
                    else if (
                            "xsi:value".equals(name)
                                    || "xsi:signInTimestamp".equals(name)
                                    || "xsi:totalAvailableTime".equals(name)
                            )
                    {
                        // not logged
                    }
                    else
                    {
                        if (name!=null && value!=null && value.length() > 0)
                        {
                            Log.d(TAG, "parseAgentStateEvent() - "+name+" = "+value);
                        }
                        value = null;
                    }
                    value = null;
                    break;
                case XmlPullParser.TEXT:
                    value = parser.getText();
                    break;
            }
            eventType = parser.next();
        }

        if (state!=null)
        {
            Log.d(TAG, "parseAgentStateEvent(),  state: " + state);
            Log.d(TAG, "parseAgentStateEvent(),  unavailableCode: " + unavailableCode);
            // unavailableCode is stored even when null, so a state without a code clears the
            // previous code.
            BroadworksSettings.callCenter.agentACDState = state;
            BroadworksSettings.callCenter.agentUnavailableCode = unavailableCode;
            CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_cc", Preferences.getInstance().getUsername(), null, null);
        }
    }

    /**
     * Builds a Presence when xsi:info starts and fills its fields from the following end tags. It
     * then stores it in mPresence and the database and broadcasts the presence text. Nothing is
     * stored when no xsi:info appeared or the target is null.
     */
    void parsePersonalAssistantEvent(XmlPullParser parser, String targetId) throws XmlPullParserException, IOException, NullPointerException
    {
        String value = "";
        int eventType = parser.getEventType();
        Presence presence = null;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name = parser.getName();

            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    // A field element that ends before xsi:info would dereference a null presence;
                    // processXSIEvent catches that NullPointerException and drops the event.
                    if ("xsi:info".equals(name))
                        presence = new Presence();
                    value = null;
                    break;
                case XmlPullParser.END_TAG:
                    if ("xsi:active".equals(name))
                    {
                        presence.active = Boolean.parseBoolean(value);
                        value = null;
                    }
                    else if ("xsi:presence".equals(name))
                    {
                        presence.presence = value;
                        value = null;
                    }
                    else if ("xsi:enableExpirationTime".equals(name))
                    {
                        presence.enableExpirationTime = Boolean.parseBoolean(value);
                        value = null;
                    }
                    else if ("xsi:expirationTime".equals(name))
                    {
                        presence.expirationTime = value;
                        value = null;
                    }
                    else if ("xsi:attendantNumber".equals(name))
                    {
                        presence.attendantNumber = value;
                        value = null;
                    }
                    else if ("xsi:enableTransferToAttendant".equals(name))
                    {
                        presence.enableTransferToAttendant = Boolean.parseBoolean(value);
                        value = null;
                    }
                    else if ("xsi:ringSplash".equals(name))
                    {
                        presence.ringSplash = Boolean.parseBoolean(value);
                        value = null;
                    }
                    else if ("xsi:alertMeFirst".equals(name))
                    {
                        presence.alertMeFirst = Boolean.parseBoolean(value);
                        value = null;
                    }
                    else if ("xsi:numberOfRings".equals(name))
                    {
                        // Integer.parseInt throws NumberFormatException on an empty or non-numeric
                        // value, which is not caught by processXSIEvent.
                        presence.numberOfRings = Integer.parseInt(value);
                        value = null;
                    }
                    else
                    {
                        if (name!=null && value!=null && value.length() > 0)
                        {
                            Log.d(TAG, "parsePersonalAssistantEvent(),  targetId: "+targetId+" - "+name+" = "+value);
                        }
                        value = null;
                    }
                    value = null;
                    break;
                case XmlPullParser.TEXT:
                    value = parser.getText();
                    break;
            }
            eventType = parser.next();
        }
        if (presence!=null)
        {
            if (targetId!=null)
            {
                synchronized (mPresence) {
                    if (presence!=null) {
                        // The active flag is recomputed from the presence text and overrides the
                        // parsed xsi:active value. Example: presence "None" or no presence element
                        // gives false, while "Busy" gives true.
                        if ("None".equals(presence.presence) || presence.presence== null)
                            presence.active = false;
                        else
                            presence.active = true;
                        // The in-memory map, the database row and the broadcast are updated
                        // together under the mPresence lock.
                        mPresence.put(targetId, presence);
                        CCBWDatabase.getInstance(mContext).detailsDao().updatePresence(targetId, presence.active, presence.presence, presence.expirationTime);
                        Log.d(TAG, "parsePersonalAssistantEvent(),  Presence for " + targetId + ": " + presence.toString());
                    }
                    else {
                        mPresence.remove(targetId);
                        CCBWDatabase.getInstance(mContext).detailsDao().updatePresence(targetId, false, null, null);
                    }
                    CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_presence", targetId, presence.presence, null);
                }
            }
        }
    }

    /**
     * Builds a fresh status for each event. The queue statistics are nested elements read through
     * get(), while the agent counts are plain elements parsed at their end tags. The result
     * replaces the target's entry and is broadcast.
     */
    void parseCallCenterMonitoringEvent(XmlPullParser parser, String targetId) throws XmlPullParserException, IOException
    {
        CallCenterMonitoringStatus status = new CallCenterMonitoringStatus();
        String value = "";
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name = parser.getName();

            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    // Each statistic wraps an xsi:value child; get() consumes that child and
                    // leaves the parser on its end tag, so the loop's next() moves on to the
                    // statistic's own end tag.
                    if ("xsi:numCallsInQueue".equals(name))
                        status.numCallsInQueue = get("xsi:value", parser);
                    else if ("xsi:expectedWaitTime".equals(name))
                        status.expectedWaitTime = get("xsi:value", parser);
                    else if ("xsi:averageHandlingTime".equals(name))
                        status.averageHandlingTime = get("xsi:value", parser);
                    else if ("xsi:averageSpeedOfAnswer".equals(name))
                        status.averageSpeedOfAnswer = get("xsi:value", parser);
                    else if ("xsi:longestWaitTime".equals(name))
                        status.longestWaitTime = get("xsi:value", parser);
                    break;
                case XmlPullParser.END_TAG:
                    if ("xsi:numAgentsAssigned".equals(name))
                    {
                        // Agent counts are parsed with Integer.parseInt, so an empty or
                        // non-numeric value throws NumberFormatException out of processXSIEvent.
                        status.numAgentsAssigned = Integer.parseInt(value);
                        value = null;
                    }
                    else if ("xsi:numAgentsStaffed".equals(name))
                    {
                        status.numAgentsStaffed = Integer.parseInt(value);
                        value = null;
                    }
                    else if ("xsi:numStaffedAgentsIdle".equals(name))
                    {
                        status.numStaffedAgentsIdle = Integer.parseInt(value);
                        value = null;
                    }
                    else if ("xsi:numStaffedAgentsUnavailable".equals(name))
                    {
                        status.numStaffedAgentsUnavailable = Integer.parseInt(value);
                        value = null;
                    }
                    else
                    {
                        if (name!=null && value!=null && value.length() > 0)
                        {
                            Log.d(TAG, "parseCallCenterMonitoringEvent(),  targetId: "+targetId+" - "+name+" = "+value);
                        }
                        value = null;
                    }
                    value = null;
                    break;
                case XmlPullParser.TEXT:
                    value = parser.getText();
                    break;
            }
            eventType = parser.next();
        }

        if (targetId!=null)
        {
            mCallCenterQueues.put(targetId, status);
            Log.d(TAG, "parseCallCenterMonitoringEvent(),  targetId: " + targetId + " - "+status.toString());

            CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_cc", targetId, null, null);
        }
    }

    /**
     * Expects the very next event to be the start tag named by attribute and returns its text as
     * an int. Example: "<xsi:numCallsInQueue><xsi:value>3</xsi:value></xsi:numCallsInQueue>" gives
     * 3. Whitespace between the tags makes require throw XmlPullParserException, and the event is
     * dropped.
     */
    private int get(String attribute, XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.next();     // Goto START_TAG

        // require checks the event type and name; the namespace argument is null, so the namespace
        // is not compared.
        parser.require(XmlPullParser.START_TAG, ns, attribute);
        String value = get_text(parser);
        parser.require(XmlPullParser.END_TAG, ns, attribute);

        return Integer.parseInt(value);
    }

    /**
     * Returns the element's text and leaves the parser on its end tag. For an empty element the
     * next event is not TEXT, so "" is returned; get() then fails in Integer.parseInt.
     */
    private String get_text(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String value = "";
        if (parser.next() == XmlPullParser.TEXT)
        {
            value = parser.getText();
            // Moves from the text to the closing tag so the END_TAG require in get() succeeds.
            parser.nextTag();
        }

        return value;
    }

    /**
     * Keeps the text of the last xsi:state element, sets mInConference from it and broadcasts a
     * callUpdate carrying that state, which may be null.
     */
    void parseConferenceEvent(XmlPullParser parser, String targetId) throws XmlPullParserException, IOException
    {
        String value = "";
        int eventType = parser.getEventType();
        String state = null;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name = parser.getName();

            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    value = null;
                    break;
                case XmlPullParser.END_TAG:
                    if ("xsi:state".equals(name))
                    {
                        state = value;
                        Log.d(TAG, "parseConferenceEvent(), targetId: " + targetId + ", state: " + value);
                        value = null;
                    }
                    else if ("xsi:appearance".equals(name))
                    {
                        Log.d(TAG, "parseConferenceEvent(), targetId: " + targetId + ", appearance: " + value);
                        value = null;
                    }
                    else
                    {
                        if (name!=null && value!=null && value.length() > 0)
                        {
                            Log.d(TAG, "parseConferenceEvent(),  targetId: "+targetId+" - "+name+" = "+value);
                        }
                        value = null;
                    }
                    value = null;
                    break;
                case XmlPullParser.TEXT:
                    value = parser.getText();
                    break;
            }
            eventType = parser.next();
        }
        // Only the exact state "Active" counts, so any other state or a missing one switches the
        // flag off.
        mInConference = "Active".equals(state);
        CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_callUpdate", targetId, state, null);
    }

    /**
     * Takes the xsi:active text as the do-not-disturb value, stores it in memory and the database,
     * and shows or clears a reminder notification for the signed-in user. Events without
     * xsi:active or without a target change nothing.
     */
    void parseDoNotDisturbEvent(XmlPullParser parser, String targetId) throws XmlPullParserException, IOException
    {
        String value = "";
        int eventType = parser.getEventType();
        String dnd = null;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name = parser.getName();

            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    value = null;
                    break;
                case XmlPullParser.END_TAG:
                    if ("xsi:active".equals(name))
                    {
                        Log.d(TAG, "parseDoNotDisturbEvent(), targetId: " + targetId + ", active: " + value);
                        dnd = value;
                        value = null;
                    }
                    else if ("xsi:ringSplash".equals(name))
                    {
                        value = null;
                    }
                    else
                    {
                        if (name!=null && value!=null && value.length() > 0)
                        {
                            Log.d(TAG, "parseDoNotDisturbEvent(),  targetId: "+targetId+" - "+name+" = "+value);
                        }
                        value = null;
                    }
                    value = null;
                    break;
                case XmlPullParser.TEXT:
                    value = parser.getText();
                    break;
            }
            eventType = parser.next();
        }
        if (dnd != null)
        {
            if (targetId!=null)
            {
                synchronized (mDND) {
                    mDND.put(targetId, dnd);
                    // Boolean.parseBoolean is true only for "true" ignoring case, so any other
                    // text is stored as off.
                    CCBWDatabase.getInstance(mContext).detailsDao().updateDND(targetId, Boolean.parseBoolean(dnd));
                    DirectoryDetails details = CCBWDatabase.getInstance(mContext).detailsDao().getDetailsFor(targetId);
                    if (details!=null)
                        Log.d(TAG, "parseDoNotDisturbEvent(), targetId: " + targetId+", details: "+details.toString());
                    else
                        Log.d(TAG, "parseDoNotDisturbEvent(), targetId: " + targetId+", but detailsDao().getDetailsFor("+targetId+") returned null!");

                }

                // The reminder applies only to the signed-in user's own setting and only when
                // enabled in preferences; passing null text clears the notification.
                if (targetId.equals(Preferences.getInstance(mContext).getUsername()) && Preferences.getInstance(mContext).showDNDReminder())
                {
                    if (Boolean.parseBoolean(dnd))
                        CCBWBroadcast.setNotification(TAG, mContext, kEventPackage_Do_Not_Disturb, mContext.getString(R.string.notification_dnd_is_on), R.drawable.ic_dnd);
                    else
                        CCBWBroadcast.setNotification(TAG, mContext, kEventPackage_Do_Not_Disturb, null, R.drawable.ic_dnd);
                }

                // Broadcast as a hook-status event with the raw text, so do-not-disturb changes
                // refresh the same views as hook status.
                CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_hookStatus", targetId, dnd, null);
            }
        }
    }

    private void logout()
    {

    }

    /**
     * Builds a Call for each xsi:call start tag, fills in a missing remote name, updates the
     * database and the active-call maps, and broadcasts for the user's own lines. The last
     * xsi:hookStatus text is stored and broadcast once the whole event has been read.
     */
    void parseCallSubscriptionEvent(XmlPullParser parser, String targetId) throws XmlPullParserException, IOException
    {
        String value = "";
        int eventType = parser.getEventType();
        String hookStatus = null;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name = parser.getName();

            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    if ("xsi:call".equals(name))
                    {
                        // The Call constructor reads its fields from the parser at this xsi:call
                        // start tag.
                        Call call = new Call(parser, targetId);
                        String attribute = parser.getAttributeValue(null, "xsi:inConference");
                        call.inConference = attribute!=null && attribute.length() > 0;
                        // Translate the state to a Call state we can understand  easily...
                        call.callState = CCBWUtil.getInstance(mContext).callStateString(call);

                        // For hunt group or ACD calls the remote name from the event is dropped,
                        // so the lookup below can fill it from the directory or contacts when an
                        // address is known.
                        if (call.huntGroupUserId!=null || call.acdCallInfo_acdUserId!=null)
                            call.remoteParty_name = null;

                        // A directory display name is used when the remote party has a user id;
                        // otherwise the device contacts are searched by the remote address.
                        if ((call.remoteParty_name == null || call.remoteParty_name.length() == 0) && call.remoteParty_address != null) {
                            if (call.remoteParty_userId != null)
                                call.remoteParty_name = CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(call.remoteParty_userId);
                            else
                                call.remoteParty_name = ContactUtil.getInstance().findContactName(mContext, call.remoteParty_address);
                        }
                        if (Preferences.getInstance(mContext).getUsername().equals(targetId))
                            Log.d(TAG, "parseCallSubscriptionEvent(), targetId: " + targetId +" ("+CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(targetId) + ") call: " + call.toString());
                        if (Preferences.getInstance(mContext).getUsername().equals(targetId))
                            Log.d(TAG, "parseCallSubscriptionEvent(), targetId: " + targetId +" ("+CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(targetId) + ") callState: " + call.callState);

                        CCBWDatabase.getInstance(mContext).detailsDao().updateCallState(targetId, call.callState);

                        // Under the isTDCA preference, and when Personal Assistant is not
                        // assigned, presence is refreshed through BlueCloud for targets that have
                        // a stored BlueCloud contact.
                        if (Preferences.getInstance().isTDCA() &&  ! BroadWorks.getInstance(mContext).isAssigned("Personal Assistant"))
                        {
                            Log.d(TAG, "parseCallSubscriptionEvent() updating BlueCloud Presence for ." + targetId);
                            BlueCloudContact contact = CCBWDatabase.getInstance(mContext).blueCloudContactDao().getBlueCloudContact(targetId);

                            if (contact!=null)
                                BlueCloud.getInstance(mContext).getPresence(targetId, contact.Id);
                        }

                        // The raw call state decides removal: "Released" and "Detached" calls
                        // leave the active maps, while every other state adds or replaces the call
                        // by callId.
                        if ("Released".equals(call.state) || "Detached".equals(call.state))
                            removeActiveCallFor(targetId, call.callId);
                        else {
                            CCBWDatabase.getInstance(mContext).detailsDao().updateCallState(targetId, call.callState);
                            addActiveCallFor(targetId, call);
                        }

                        // Call updates are broadcast only for the signed-in and mobile users;
                        // monitored contacts are shown through the database and hook-status
                        // broadcasts.
                        if (targetId.equals(Preferences.getInstance(mContext).getUsername()) || targetId.equals(Preferences.getInstance(mContext).getMobileUsername()))
                            CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_callUpdate", targetId, null, null);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("xsi:hookStatus".equals(name))
                    {
                        Log.d(TAG, "parseCallSubscriptionEvent(), targetId: " + targetId + " ("+CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(targetId)+ "), hookStatus: " +value);
                        hookStatus = value;
                    }
                    else
                    {
                        if (name!=null && value !=null && value.length() > 0)
                        {
                            Log.d(TAG, "parseCallSubscriptionEvent(),  targetId: "+targetId+" - "+name+" = "+value);
                        }
                    }
                    value = null;
                    break;
                case XmlPullParser.TEXT:
                    value = parser.getText();
                    break;
            }
            eventType = parser.next();
        }
        // Hook status is written only when the event carried xsi:hookStatus and a target is known;
        // memory, database and broadcast are updated together under the mHookStatus lock.
        if (hookStatus != null)
        {
            if (targetId!=null)
            {
                synchronized (mHookStatus) {
                    mHookStatus.put(targetId, hookStatus);
                    CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(targetId, hookStatus);
                    Log.d(TAG, "parseCallSubscriptionEvent(), targetId: " + targetId +" ("+CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(targetId)+ ") hookStatus: " + hookStatus);
                    Log.d(TAG, "parseCallSubscriptionEvent(), targetId: " + targetId + " hookstatus in db: "+CCBWDatabase.getInstance(mContext).detailsDao().getHookStatus(targetId));
                    CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_hookStatus", targetId, hookStatus, null);
                }

            }
        }
    }

    /**
     * PUTs a heartbeat for the current channel id to the server. Error codes 1201 or 110842 set
     * mRestartNeeded, so the read loop ends and the receiver opens a new channel.
     */
    public void request_heartbeat(final BroadWorks.Callback callback)
    {
        // Built from the hostname and channel id of the current connection, so it is only
        // meaningful after parseChannel has stored an id.
        String url = mHostname + Preferences.getInstance(mContext).xsi_events_prefix() + "/v2.0/channel/" + mChannelId + "/heartbeat";
        final long startTime = System.currentTimeMillis();
        StringRequest request = XSIRequest.getInstance(mContext).put(null, url, mCookies, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String result) {
                long now = System.currentTimeMillis();
                long elapsed = now - startTime;

                if (result != null && result.trim().length() > 0)
                    Log.d(TAG, "request_heartbeat() for channelId " +mChannelId +".onSuccessResponse, result: " + result + " - elapsed: "+elapsed);

                if (callback != null)
                    callback.onSuccessResponse(result);
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                long now = System.currentTimeMillis();
                long elapsed = now - startTime;
                if (callback != null)
                    callback.onErrorResponse(errorInfo.toString());

                if (errorInfo != null) {
                    Log.e(TAG, "request_heartbeat().post().onErrorResponse, code: " + errorInfo.code+" - summaryEnglish: "+errorInfo.summaryEnglish+ " - elapsed: "+elapsed);
                    if (errorInfo.code == 1201 || errorInfo.code == 110842) {
                        mRestartNeeded = true;
                        Log.e(TAG, "request_heartbeat().post().onErrorResponse, mRestartNeeded is now true");
                    }
                } else
                    Log.e(TAG, "request_heartbeat("+mChannelId+").onErrorResponse() with no errorInfo - elapsed: "+elapsed);

            }
        } );
        // The TAG tag lets disconnect cancel a heartbeat that is still queued.
        request.setTag(TAG);
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * POSTs an EventResponse with status 200 and reason OK for the given eventID, acknowledging
     * the event on the current channel.
     */
    public void sendEventResponse(final String eventId, final BroadWorks.Callback callback)
    {
        String url = mHostname + Preferences.getInstance(mContext).xsi_events_prefix() + "/v2.0/channel/eventresponse";
        final long startTime = System.currentTimeMillis();
        String response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><EventResponse xmlns=\"http://schema.broadsoft.com/xsi\"> <eventID>"+eventId+"</eventID> <statusCode>200</statusCode> <reason>OK</reason> </EventResponse>";
        StringRequest request = XSIRequest.getInstance(mContext).post(response, url, mCookies, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String result) {
                long now = System.currentTimeMillis();
                long elapsed = now - startTime;

                if (result != null && result.trim().length() > 0)
                    Log.d(TAG, "sendEventResponse("+eventId+").onSuccessResponse, result: " + result );

                if (callback != null)
                    callback.onSuccessResponse(result);
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                long now = System.currentTimeMillis();
                long elapsed = now - startTime;
                if (callback != null)
                    callback.onErrorResponse(errorInfo.summaryEnglish);

                if (errorInfo != null)
                    Log.e(TAG, "sendEventResponse().post().onErrorResponse, code: " + errorInfo.code + " - summaryEnglish: "+errorInfo.summaryEnglish+" - elapsed: "+elapsed);
                else
                    Log.e(TAG, "sendEventResponse().post().onErrorResponse() with no errorInfo - elapsed: "+elapsed);
            }
        } );
        request.setTag(TAG);
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Uses the stored username and password for the subscription request.
     */
    private void send_subscribe_request(final String event, final String userId, final DoneCallback errorCallback)
    {
        send_subscribe_request(event, userId, errorCallback, Preferences.getInstance(mContext).getUsername(), Preferences.getInstance(mContext).getPassword());
    }

    /**
     * POSTs a subscription for one package and user on the current channel set. It records a
     * placeholder subscription first, replaces it with the parsed reply on success, and on failure
     * turns known error codes into restart or status updates.
     */
    private void send_subscribe_request(final String event, final String userId, final DoneCallback errorCallback, final String username, final String password)
    {
        String url = mHostname + Preferences.getInstance(mContext).xsi_events_prefix() + "/v2.0/user/" + userId;

        // Each subscription asks for expires 120, names the channel set of this connection and
        // carries the configured application name.
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Subscription xmlns=\"http://schema.broadsoft.com/xsi\"><event>" + event + "</event><expires>120</expires>" +
                "<channelSetId>" + mChannelSetId + "</channelSetId>" + "<applicationId>"+Preferences.getInstance(mContext).getAppName()+"</applicationId></Subscription>";

        final long startTime = System.currentTimeMillis();
        // Recorded before sending so the per-user maps hold the request start time at once, for
        // the first-event timing in parseEvent.
        Subscription subscription = new Subscription(event, startTime);
        addSubscription(subscription, userId);

        StringRequest request = XSIRequest.getInstance(mContext).post(body, url, mCookies, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String result) {
                long now = System.currentTimeMillis();
                long elapsed = now - startTime;

                // The reply is parsed by the Subscription constructor; the request start time is
                // copied in so elapsed timing still runs from when the request was sent.
                if (result != null) {
                    Subscription subscription = new Subscription(result);

                    Log.d(TAG, "send_subscribe_request(" + event + "," + userId + ").onSuccessResponse" + ", username: " + username + ", subscriptionId: " + subscription.subscriptionId+", expires: "+subscription.expires+", elapsed: " + elapsed);
                    subscription.startTime = startTime;
                    addSubscription(subscription, userId);
                }
                else
                    Log.d(TAG, "send_subscribe_request(" + event + "," + userId + ").onSuccessResponse with no data - elapsed: "+elapsed);
                if (errorCallback != null)
                    errorCallback.done(null);
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                long now = System.currentTimeMillis();
                long elapsed = now - startTime;
                if (errorCallback != null)
                    errorCallback.done(errorInfo.summaryEnglish);

                if (errorInfo != null) {
                    Log.e(TAG, "send_subscribe_request(" + event + "," + userId + ").post().onErrorResponse" + ", username:" + username + ", code: " + errorInfo.code + " - summaryEnglish: "+errorInfo.summaryEnglish+", elapsed: " + elapsed);
                    // The same two codes as in the heartbeat handler force a new channel.
                    if (errorInfo.code == 1201 || errorInfo.code == 110842)
                        mRestartNeeded = true;
                    if (kEventPackage_Call_Center_Monitoring.equals(event) && errorInfo.code == 100004)
                        CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(userId, "Blocked");
                    // For Basic Call, errors 100003 and 110869 mark the user "not found" and
                    // virtual, 100015 marks a virtual subscriber, and 100011 or 100014 mark a
                    // privacy block and clear presence.
                    if (kEventPackage_Basic_call.equals(event))
                    {
                        if (errorInfo.code == 100003 || errorInfo.code == 110869)
                        {
                            synchronized (mHookStatus) {
                                mHookStatus.put(userId, "not found");
                            }
                            CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(userId, "not found");
                            CCBWDatabase.getInstance(mContext).detailsDao().updateIsVirtual(userId, true);
                        }
                        else if (errorInfo.code == 100015)
                        {
                            synchronized (mHookStatus) {
                                mHookStatus.put(userId, "User is a virtual subscriber");
                            }
                            CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(userId, "User is a virtual subscriber");
                            CCBWDatabase.getInstance(mContext).detailsDao().updateIsVirtual(userId, true);
                        }
                        else if (errorInfo.code == 100011 || errorInfo.code == 100014 )
                        {
                            synchronized (mHookStatus) {
                                mHookStatus.put(userId, "Blocked by the users Privacy service");
                            }
                            CCBWDatabase.getInstance(mContext).detailsDao().updatePresence(userId, false, null, null);
                            CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(userId, "Blocked by the users Privacy service");
                        }
                        // Sent for every Basic Call error; for codes not listed above the
                        // broadcast carries whatever status mHookStatus already holds, typically
                        // "requested" set by subscribe.
                        CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_hookStatus", userId, mHookStatus.get(userId), null);
                    }
                } else
                    Log.e(TAG, "send_subscribe_request(" + event + "," + userId + ").onErrorResponse(), with no errorInfo, elapsed: "+elapsed);
            }
        }, username, password );
        request.setTag(TAG);
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Files the subscription under the user in the map for its package, then indexes it by
     * subscriptionId when it has one. A null or empty userId or a missing package skips the
     * per-user maps.
     */
    private void addSubscription(Subscription subscription, String userId)
    {
        if (userId != null && !userId.isEmpty() && subscription.eventPackage!=null)
        {
            // Basic Call and Standard Call share one map; Voice Mail Message Summary and Call
            // Center Agent have no per-user map.
            if (subscription.eventPackage.equals(kEventPackage_Basic_call) || subscription.eventPackage.equals(kEventPackage_Standard_call))
                mCallSubscriptions.put(userId, subscription);
            if (subscription.eventPackage.equals(kEventPackage_Call_Center_Monitoring))
                mCallCenterMonitorSubscriptions.put(userId, subscription);
            if (subscription.eventPackage.equals(kEventPackage_Personal_Assistant))
                mPersonalAssistentSubscriptions.put(userId, subscription);
            if (subscription.eventPackage.equals(kEventPackage_Do_Not_Disturb))
                mDNDSubscriptions.put(userId, subscription);
            if (subscription.eventPackage.equals(kEventPackage_Voice_Mail_Message_Summary))
            {
            }
            if (subscription.eventPackage.equals(kEventPackage_Call_Center_Agent))
            {
            }
        }
        if (subscription.subscriptionId!=null && !subscription.subscriptionId.isEmpty())
            mSubscriptions.put(subscription.subscriptionId, subscription);
    }

    /**
     * Maps an event data type to the per-user map filled for that package. Example:
     * "xsi:CallReceivedEvent" starts with "xsi:Call" and looks in mCallSubscriptions. Any other
     * type returns null.
     */
    private Subscription findSubscription(String userId, String eventData_type)
    {
        if ("xsi:CallCenterMonitoringEvent".equals(eventData_type))
            return mCallCenterMonitorSubscriptions.get(userId);
        else if ("xsi:PersonalAssistantEvent".equals(eventData_type))
            return mPersonalAssistentSubscriptions.get(userId);
        else if ("xsi:DoNotDisturbEvent".equals(eventData_type))
            return mDNDSubscriptions.get(userId);
        else if ("xsi:HookStatusEvent".equals(eventData_type) || eventData_type.startsWith("xsi:Call"))
            return mCallSubscriptions.get(userId);

        return null;
    }

    /**
     * Public entry for subscribing a user. It first records the request in mHookStatus and the
     * database, or in cc_status, so the intent survives a channel that is not up yet. It sends
     * only when both channel ids are set, and the callback is passed to every request it starts.
     */
    public void subscribe(final String event, final String userId, final DoneCallback callback)
    {
        // Basic and Standard Call requests show "requested" as the hook status at once, in memory
        // and in the database, before any reply arrives.
        if (event.equals(kEventPackage_Basic_call) || event.equals(kEventPackage_Standard_call))
        {
            synchronized (mHookStatus)
            {
                mHookStatus.put(userId, "requested");
            }
            CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(userId, "requested");
        }

        if (event.equals(kEventPackage_Call_Center_Monitoring))
        {
            synchronized (cc_status)
            {
                // Duplicates are kept out so parseChannel does not send the same monitoring
                // subscription twice.
                if (cc_status.indexOf(userId) == -1)
                    cc_status.add(userId);
                else
                    Log.d(TAG, "subscribe("+event+","+userId+") - already in cc_status: "+cc_status.indexOf(userId));
            }
        }

        // When the channel is down nothing is sent; parseChannel later resends for the entries in
        // mHookStatus and cc_status, unless the receiver loop has cleared them in the meantime.
        if (mChannelSetId != null && mChannelId != null)
        {
            Log.d(TAG, "subscribe("+event+","+userId+") - hookStatus: "+mHookStatus.get(userId)+", cc_status.indexOf("+userId+"): "+cc_status.indexOf(userId));
            send_subscribe_request(event, userId, callback);

            if (event.equals(kEventPackage_Basic_call) || event.equals(kEventPackage_Standard_call))
            {
                // A call subscription also brings Personal Assistant and, when the preference
                // allows, Do Not Disturb. The same callback can therefore be called up to three
                // times, once per request.
                if (BroadWorks.getInstance(mContext).isAssigned("Personal Assistant"))
                {
                    Log.d(TAG, "subscribe("+event+","+userId+") - also subscring for: "+XSIEvents.kEventPackage_Personal_Assistant);
                    send_subscribe_request(XSIEvents.kEventPackage_Personal_Assistant, userId, callback);
                }

                if (BroadWorks.getInstance(mContext).isAssigned("Do Not Disturb") && Preferences.getInstance(mContext).shouldSubscribeDND())
                {
                    Log.d(TAG, "subscribe("+event+","+userId+") - also subscring for: "+XSIEvents.kEventPackage_Do_Not_Disturb);
                    send_subscribe_request(XSIEvents.kEventPackage_Do_Not_Disturb, userId, callback);
                }
            }
        }
        else
        {
            Log.d(TAG, "subscribe("+event+","+userId+") - ignored - channel not up.");
        }
    }
}
