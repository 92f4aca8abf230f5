/*
 * Keeps the app's shared table of tracked calls and turns user requests into either a phone-app
 * dial or a BroadWorks request. The no-argument lookups filter the map by the account username,
 * sort the matches newest first and pick a call; they fall back to the mobile username when the
 * first lookup finds nothing. call() chooses between callthrough (fetch an IMRN, then dial it
 * natively), a server-side "New" command, or native dialing, and each per-call action starts an
 * XSIActionsCallsTask. Most outcomes are reported as a broadcast tagged "ccbw.Calls" that carries
 * the action name and any error text, so listeners learn results asynchronously.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Calls {

    private static final String TAG = "ccbw.Calls";
    /**
     * Created eagerly when the class loads. The private constructor makes getInstance() the only
     * way to reach it, so the calls map is shared across the app.
     */
    private static Calls ourInstance = new Calls();
    /**
     * Numbers of this length or shorter are treated as extensions, and fixPrefix() leaves them
     * untouched.
     */
    private static int kMaxExtensionLength = 6;
    private static int kRequestCode_askPermissions = 20;
    /**
     * Used only to build a probe tel: URI in isNativeDialingSupported(); no call is ever placed
     * with it.
     */
    private static final String kTestNumber = "112";
    public static final String AV_tel_prefix = "tel:";
    public static final String AV_sip_prefix = "sip:";
    public static final String kCommand = "command";

    /**
     * Tracked calls, keyed by string. Every count and lookup below scans this map, and nothing in
     * this class adds or removes entries. A non-empty map also steers call() and
     * useNativeDialing() away from native dialing.
     */
    public Map<String, Call> calls = new HashMap<>();

    static public Calls getInstance() {
        return ourInstance;
    }

    private Calls() {
    }

    /**
     * Reduces a tel: or sip: address to its user part by stripping the scheme, then cutting at the
     * first ';' and then at the first '@'. For example, "sip:1234@host;user=phone" becomes
     * "1234@host;user=phone", then "1234@host", then "1234". A separator at index 0 is not cut,
     * and null comes back as null.
     */
    public String getNumberPartFrom(String number){
        String result = number;
        if (result != null) {
            if (result != null && result.startsWith(AV_tel_prefix)) {
                // replace() removes every occurrence of the prefix, not only the leading one.
                result = result.replace(AV_tel_prefix, "");
            }
            if (result != null && result.startsWith(AV_sip_prefix)) {
                result = result.replace(AV_sip_prefix,"");
            }
            int ind = result.indexOf(";");
            if (ind > 0) {
                result = result.substring(0, ind);
            }
            int atIndex = result.indexOf("@");
            if (atIndex > 0) {
                result = result.substring(0, atIndex);
            }
        }
        return result;
    }


    /**
     * Rewrites a long number into +COUNTRYCODE form when the profile has a country code. With
     * country code "31", "0031612345678" becomes "+31612345678"; the "00" step leaves a leading
     * '+', so the '0' step is skipped. "0612345678" loses its '0' and also becomes "+31612345678".
     * Numbers no longer than kMaxExtensionLength are returned unchanged.
     */
    String fixPrefix(String number) {
            // try and be helpful in case user passed a number with a national "0" prefix
            // instead of one in international "+COUNTRYCODE" form
        if (number != null &&
                BroadworksSettings.profile != null && BroadworksSettings.profile.countryCode != null &&
                number.length() > kMaxExtensionLength) {           // don't fiddle with extensions
            // Numbers starting with '#' or '*' keep their exact form.
            if (!number.startsWith("#") && !number.startsWith("*")) {
                String result = number;
                if (result.startsWith("00")) {  // international prefix for outgoing calls
                    result = result.replaceFirst("00", "+");
                }
                if (result.startsWith("0")) {   // national prefix for outgoing calls
                    result = result.replaceFirst("0", "");
                }
                if (!result.startsWith("+")) {  // replace with +COUNTRYCODE
                    result = "+" + BroadworksSettings.profile.countryCode + result;
                }
                return result;
            }
        }
        return number;
    }

    /**
     * Uses the profile country code when it is set and non-empty; otherwise the input is returned
     * unchanged.
     */
    public String localize(String in){

        if (BroadworksSettings.profile != null && BroadworksSettings.profile.countryCode != null && BroadworksSettings.profile.countryCode.length() >0){
            return  localize(in, BroadworksSettings.profile.countryCode);
        } else
            return in;
    }

    /**
     * Works in the opposite direction to fixPrefix(): with "31", "+31612345678" becomes
     * "0612345678". replace() acts on every occurrence of "+31" in the string, not only a leading
     * one.
     */
    public String localize(String in, String countryCode){

        if (in != null && countryCode != null && countryCode.length() >0)
            return in.replace("+"+countryCode,"0");
        else
            return in;
    }

    /**
     * Forwards result and error to CCBWBroadcast under the "ccbw.Calls" tag. The action methods
     * below pass the action name as result and the server reply or a message as error.
     */
    void sendBroadcast(String result, String error) {
        CCBWBroadcast.sendBroadcast(null, "ccbw.Calls", "BroadcastFromCalls", result, null, null, error);
    }

    /**
     * Counts one user's calls whose state is "Active", "Held" or "Remote Held"; calls in any other
     * state are ignored. Every stored call must have a non-null userId and state, since both are
     * dereferenced.
     */
    public int getActiveCallCount(String userId){
        Call c;
        int ct = 0;
        Iterator keys = calls.keySet().iterator();
        while (keys.hasNext()) {
            c = calls.get(keys.next());
            if (c.userId.equals(userId)) {
                if (c.state.equals("Active") || c.state.equals("Held") || c.state.equals("Remote Held"))
                    ct++;
            }
        }
        return ct;
    }

    /**
     * The mobile username is consulted only when the main username has no active calls, so the two
     * counts are never added together.
     */
    public int getActiveCallCount(){
        int ct = getActiveCallCount(Preferences.getInstance().getUsername());

        if (ct == 0 && Preferences.getInstance() .getMobileUsername() != null){
            ct = getActiveCallCount(Preferences.getInstance().getMobileUsername());
        }
        return ct;
    }

    /**
     * Counts all tracked calls of every user and state, unlike getActiveCallCount().
     */
    public int getCallCount(){
        return (calls.size());
    }

    /**
     * Collects one user's calls and sorts them newest first by startTime. An unknown user gives an
     * empty list, never null.
     */
    public ArrayList<Call> getCalls(String userId){
        Call c;
        ArrayList<Call> a = new ArrayList<>();
        Iterator keys = calls.keySet().iterator();
        while (keys.hasNext()) {
            c = calls.get(keys.next());
            if (c.userId.equals(userId)) {
                a.add(c);
            }
        }

        Collections.sort(a, new Comparator<Call>() {
            @Override
            public int compare(Call o1, Call o2) {
                // Gives descending order: when o2 started later the result is positive, so o2 is
                // placed first.
                return (int)(o2.startTime - o1.startTime);
            }
        });
        return a;
    }

    /**
     * Falls back to the mobile username's calls when the main username has none and a mobile
     * username is set.
     */
    public ArrayList<Call> getCalls(){
        ArrayList<Call> a = getCalls(Preferences.getInstance().getUsername());
        if (a == null || a.size() ==0 && Preferences.getInstance() .getMobileUsername() != null)
            a = getCalls(Preferences.getInstance().getMobileUsername());

        return a;
    }

    /**
     * Falls back to the mobile username only when the main username has no calls at all.
     */
    public Call getActiveCall(){
        Call c = getActiveCall(Preferences.getInstance().getUsername());
        if (c == null && Preferences.getInstance() .getMobileUsername() != null)
            c = getActiveCall(Preferences.getInstance().getMobileUsername());

        return c;
    }

    /**
     * Returns the newest call in state "Active". If none is active it returns the newest call in
     * any state, and it returns null when the user has no calls. For example, calls at startTime
     * 300 (Held) and 200 (Active) give the 200 call; if both are Held, it gives the 300 call.
     */
    public Call getActiveCall(String userId){
        ArrayList<Call> a = getCalls(userId);
        Call c = null, n = null;
        if (a != null && a.size() > 0) {
            // The loop stops at the first match because c becomes non-null.
            for (int i = 0; i < a.size() && c == null; i++) {
                n = a.get(i);
                if (n.state.equals("Active")) {
                    c = n;
                }
            }
            if (c == null)
                c = a.get(0);
        }
        return c;
    }

    /**
     * Reports whether any activity can handle the intent. Android 13 (TIRAMISU) and later use the
     * ResolveInfoFlags overload; earlier versions pass flags 0. A missing app context or any
     * exception is logged and yields false.
     */
    private boolean isThisSupported(Intent intent){
        try {
            if (MainActivity.getAppContext() != null) {
                List<ResolveInfo> resolveInfos;
                PackageManager packageManager = MainActivity.getAppContext().getPackageManager();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
                }
                else {
                    resolveInfos = packageManager.queryIntentActivities(intent, 0);
                }
                if (resolveInfos.size() > 0) {
                    return true;
                }
            }
            else {
                Log.e(TAG, "isThisSupported() MainActivity.getAppContext() is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "isThisSupported() Exception: " + e.getMessage());
        }
        return false;
    }

    public boolean isNativeDialingSupported(){
        // check if app supports native dialing
        Intent intent = new Intent(Intent.ACTION_CALL);
        // The intent is only resolved, never started, so the probe number is never dialled.
        intent.setData(Uri.parse(AV_tel_prefix + kTestNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return (isThisSupported(intent));
    }

    /**
     * Places a call through the phone app, passing the number through fixPrefix() first when dial
     * assist is on. When no app handles ACTION_CALL, or CALL_PHONE permission is not granted, it
     * broadcasts "error" with a localized message. Otherwise it broadcasts "New" before starting
     * the activity.
     */
    void dialNative(String number){
        Intent intent = new Intent(Intent.ACTION_CALL);
        if (Preferences.getInstance().useDialAssist())
            number = fixPrefix(number);
        intent.setData(Uri.parse(AV_tel_prefix + number));
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isThisSupported(intent)){
            if (ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                sendBroadcast("error", MainActivity.getAppContext().getString(R.string.dialing_not_permitted));
                Log.d(TAG, "dialNative(" + number + "), checkSelfPermission() says no");
                } else {

                Log.d(TAG, "dialNative(" + number + ")");
                sendBroadcast("New", null);
                MainActivity.getAppContext().startActivity(intent);
            }
        } else {
            sendBroadcast("error", MainActivity.getAppContext().getString(R.string.dialing_not_supported));
            Log.d(TAG, "dialNative(" + number + "), isThisSupported() says no");
        }
    }

    public boolean useNativeDialing(){
        // return true if calls are not currently active and dialing is native or callthrough

        boolean ok = false;
        if (Preferences.getInstance().getDialMethod().equals("Native") || Preferences.getInstance().getDialMethod().equals("Callthrough"))
            ok = true;
        // Any tracked call, in any state and for any user, turns native dialing off.
        if (ok && calls.size() >0)
            ok = false;

        return ok;
    }

    /**
     * Sends the "StopRecording" action for one call through XSIActionsCallsTask. When the task
     * finishes, it broadcasts the action name with the task's result text in the error slot. A
     * null or empty callId does nothing and sends no broadcast.
     */
    public void StopRecording(String callId){

        if (callId != null && callId.length() > 0) {
            new XSIActionsCallsTask() {

                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + result);
                    sendBroadcast("StopRecording", result);
                }

            }.execute("StopRecording", callId);
        }
    }

    /**
     * Follows the same pattern as StopRecording(), with the "ResumeRecording" action.
     */
    public void ResumeRecording(String callId){
        if (callId != null && callId.length() > 0) {
            new XSIActionsCallsTask() {

                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + result);
                    sendBroadcast("ResumeRecording", result);
                }

            }.execute("ResumeRecording", callId);
        }
    }

    /**
     * Follows the same pattern as StopRecording(), with the "PauseRecording" action.
     */
    public void PauseRecording(String callId){
        if (callId != null && callId.length() > 0) {
            new XSIActionsCallsTask() {

                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + result);
                    sendBroadcast("PauseRecording", result);
                }

            }.execute("PauseRecording", callId);
        }
    }

    /**
     * Follows the same pattern as StopRecording(), with the "Record" action.
     */
    public void Record(String callId){
        if (callId != null && callId.length() > 0) {
            new XSIActionsCallsTask() {

                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + result);
                    sendBroadcast("Record", result);
                }

            }.execute("Record", callId);
        }
    }

    /**
     * Follows the same pattern with the "Release" action, which ends the given call on the server.
     */
    void release(String callId){
        if (callId != null && callId.length() > 0) {
            new XSIActionsCallsTask() {

                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + result);
                    sendBroadcast("Release", result);
                }

            }.execute("Release", callId);
        }
    }

    /**
     * Follows the same pattern with the "Talk" action for the given call.
     */
    void talk(String callId){
        if (callId != null && callId.length() > 0) {
            new XSIActionsCallsTask() {

                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + result);
                    sendBroadcast("Talk", result);
                }

            }.execute("Talk", callId);
        }
    }

    /**
     * Follows the same pattern with the "Hold" action for the given call.
     */
    void hold(String callId){
        if (callId != null && callId.length() > 0) {
            new XSIActionsCallsTask() {

                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + result);
                    sendBroadcast("Hold", result);
                }

            }.execute("Hold", callId);
        }
    }

    /**
     * Requires both call ids to be non-empty. The task receives the call to transfer first and the
     * consultation call second.
     */
    void consultedTransfer(String callIdToTransfer, String consultationCallId){
        if (callIdToTransfer != null && callIdToTransfer.length() > 0 && consultationCallId != null && consultationCallId.length() > 0) {
            new XSIActionsCallsTask() {

                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + result);
                    sendBroadcast("ConsultTransfer", result);
                }


            }.execute("ConsultTransfer", callIdToTransfer, consultationCallId);
        }
    }

    /**
     * Passes no call id; the task receives only the action name, and the result is broadcast as
     * "Conference".
     */
    void conference(){
        new XSIActionsCallsTask() {

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + result);
                sendBroadcast("Conference", result);
            }

        }.execute("Conference");

    }

    /**
     * Chooses the dialing route in this order. Callthrough is used when that method is set and no
     * calls are tracked. A server-side "New" command is used when the method is Callback, when
     * calls exist and TDCA is off, or when Remote Office is active. Otherwise the number is
     * dialled natively. A null or empty number is only logged. Each server route shows a progress
     * dialog that its callback dismisses.
     */
    void call(final String number, Context context){
        if (number != null && number.length() > 0) {
            final ProgressDialog progressDialog;
            final boolean isCallBack = Preferences.getInstance().getDialMethod().equals("Callback");

            Log.d(TAG, "call(), number: " + number + ", calls.size(): " + calls.size() + ", useCallback: " + isCallBack + ", ro: " + BroadworksSettings.getInstance().isActive("Remote Office"));
            if (Preferences.getInstance().getDialMethod().equals("Callthrough") && calls.size() == 0) {
                progressDialog = ProgressDialog.show(context, null, String.format(context.getString(R.string.calls_dialing_using_callthrough), number), true);

                // Asks the server for an IMRN for the number and dials that IMRN natively. An
                // error or an empty reply is only logged, and no broadcast is sent.
                new XSIActionsGetIMRNTask() {

                    @Override
                    protected void onPostExecute(BroadWorksIMRNInfo info) {
                        super.onPostExecute(info);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (info != null) {
                            if (info.error != null) {
                                Log.d(TAG, "onPostExecute(), getIMRN(" + mCalledPartyAddress + "," + mCallingPartyAddress + ") returned: " + info.imrn + " (" + info.error + ")");
                            } else if (info.imrn != null) {
                                Log.d(TAG, "onPostExecute(), getIMRN(" + mCalledPartyAddress + "," + mCallingPartyAddress + ") returned: " + info.imrn);
                                dialNative(info.imrn);
                            }
                        } else {
                            Log.d(TAG, "onPostExecute(), getIMRN(" + mCalledPartyAddress + "," + mCallingPartyAddress + ") returned nada!");
                        }
                    }
                }.execute("imrn", number);
            } else if (isCallBack || (calls.size() > 0 && !Preferences.getInstance().isTDCA()) || BroadworksSettings.getInstance().isActive("Remote Office")) {
                progressDialog = ProgressDialog.show(context, null, String.format(context.getString(R.string.calls_dialing_using_callback), number), true);
                // Issues the command on the user line of the current call. When no call exists,
                // the main username is used.
                Call c = getActiveCall();   // check which is the active user line
                String u = Preferences.getInstance(context).getUsername();
                if (c != null)
                    u = c.userId;
                BroadWorks.getInstance(context).CallCommand("New", u, number, null, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String result) {
                        Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + result);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // just assume worked - ignore callStartInfo...
                        String r = result;
                        // A reply containing "CallStartInfo" is treated as success, so listeners
                        // receive a null error.
                        if (r != null && r.contains("CallStartInfo"))
                            r = null;
                        sendBroadcast("New", r);
                    }
                });
            } else {
                dialNative(number);
            }
        }
        else {
            Log.d(TAG, "call(), aborted - number is " + number);
        }
    }

    /**
     * Blind-transfers the call chosen by getActiveCall() to number, using that call's own user id.
     * With no tracked call, the dialog is closed and the "BlindTransfer" broadcast carries an
     * error text. A null or empty number is only logged.
     */
    void transfer(final String number, Context context){
        final ProgressDialog progressDialog;
        final boolean isCallBack = Preferences.getInstance().getDialMethod().equals("Callback");

        Log.d(TAG, "call(), number: " + number + ", calls.size(): " + calls.size() + ", useCallback: " + isCallBack + ", ro: " + BroadworksSettings.getInstance().isActive("Remote Office"));
        if (number != null && number.length() > 0) {
            progressDialog = ProgressDialog.show(context, null, context.getString(R.string.active_call_transfer_requested), true);
            Call c = getActiveCall();   // check which is the active call
            if (c != null) {
                BroadWorks.getInstance(context).CallCommand("BlindTransfer", c.userId, c.callId, number, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String result) {
                        Log.d(TAG, "onPostExecute(), result from CallCommand(): " + result);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        sendBroadcast("BlindTransfer", result);
                    }
                });
            } else {
                Log.e(TAG, "transfer(" + number + "), did not find an active call to transfer");
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                sendBroadcast("BlindTransfer", "did not find an active call to transfer");
            }
        } else {
            Log.e(TAG, "transfer(" + number + "), aborted");
        }
    }
}
