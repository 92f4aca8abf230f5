/*
 * Runs the app's main screen: a swipeable pager of contacts, "me", call-log, settings and
 * voicemail pages, with a navigation drawer kept in step with it through the shared static index
 * fields. While the activity is resumed, updateReceiver handles app-internal broadcasts from the
 * call and event components. These drive an active-call bottom sheet that refreshes every second,
 * a transfer prompt, a password-expiry dialog and reconnects. login() runs the sign-in chain:
 * services first, then profile, event channel and directory, with other lists fetched alongside. A
 * network callback and lifecycle hooks call login() again when connectivity returns or the event
 * channel is down.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloud;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is both the drawer's item listener and the contacts list's interaction listener.
 * Much of its state is static, so page indices, the pager and the selected page outlive a single
 * instance and are seen by the next one after recreation.
 */
public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        com.dalrivio.callcontrolforbroadworks.ContactsFragment.OnListFragmentInteractionListener {

    /**
     * Shared prefix for log tags; isOnline() builds its tag from it directly rather than using
     * TAG.
     */
    public static String TAG_PREFIX = "ccbw.";
    String TAG = TAG_PREFIX + "MainActivity";

    /**
     * Holds the most recently created MainActivity itself, not the application context. It is null
     * until the first onCreate() reaches its assignment.
     */
    private static Context mContext;

    /**
     * Returns the stored activity. Callers running before onCreate() has assigned it get null.
     */
    public static Context getAppContext() {
        return MainActivity.mContext;
    }

    /**
     * Assigned by configureInCallStatusButton() only when the bottom-sheet view exists, so every
     * use checks it for null first.
     */
    private BottomSheetBehavior mActiveCallBottomSheetBehavior = null;

    /**
     * Built in onCreate(); the broadcast handlers call notifyDataSetChanged() on it after the page
     * count may have changed.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    NavigationView mNavigationView = null;
    /**
     * Static, so onNavigationItemSelected() and onNewIntent() act on the pager of the latest
     * created instance.
     */
    private static ViewPager mViewPager;

    /**
     * Page fragments produced by SectionsPagerAdapter.getItem(). Only the contacts fragment is
     * reused once built; the others are replaced each time getItem() runs for their position.
     */
    private SettingsFragment      mSettingsFragment      = null;
    private CalllogFragment       mCalllogFragment       = null;
    private ContactDetailFragment mMeFragment            = null;
    private VoicemailFragment     mVoicemailFragment     = null;
    private ContactsFragment      mContactsFragment      = null;

    /**
     * A non-null value means the one-second refresh of the call sheet is running.
     * showInCallStatusButton() starts a timer only when this is null. Every path that stops the
     * timer also nulls the field, so a later call can start a fresh one.
     */
    Timer mUpdateCallStatusSheetTimer = null;

    /**
     * Non-null while a transfer prompt exists. The callUpdate handler checks it so it does not
     * stack a second prompt on top of the first.
     */
    AlertDialog         mTransferDialog   = null;
    private SearchView  mSearchView;
    /**
     * Guards against overlapping sign-ins. login() sets it, and both getServices() callbacks clear
     * it. The reconnect paths in the receiver, the network callback and onResume() all skip
     * login() while it is true.
     */
    boolean             mSigninInProgress = false;

    // Menu and submenu pos - keep synchronized
    private static int kSelectedItem_Contacts = 0;
    /**
     * These pager positions are reassigned in onCreate(). One branding swaps contacts and me, and
     * the later ones drop by one when the me tab is hidden, so code must compare against these
     * fields and not against literal numbers.
     */
    private static int kSelectedItem_Me = 1;
    private static int kSelectedItem_Calllog = 2;
    private static int kSelectedItem_Settings = 3;
    private static int kSelectedItem_Voicemail = 4;

    /**
     * Indices into the drawer menu for getItem(). Hidden drawer items stay in the menu, so these
     * change only for the branding that swaps contacts and me, unlike the pager positions.
     */
    private static int kDrawerMenuItem_Contacts = 0;
    private static int kDrawerMenuItem_Me = 1;
    private static int kDrawerMenuItem_Calllog = 2;
    private static int kDrawerMenuItem_Settings = 3;
    private static int kDrawerMenuItem_Voicemail = 4;

    private static int kSelectedTab_Favorites = 0;
    private static int kSelectedTab_Enterprise = 0;
    private static int kSelectedTab_Personal = 1;
    private static int kSelectedTab_Phone = 1;

    /**
     * The page to show, shared by the pager listener, the drawer handler, onNewIntent() and
     * onResume(). onResume() moves the pager back to it, and being static it survives recreation
     * of the activity.
     */
    private static int mSelectedPagerPosition = 0;
    /**
     * The drawer item to show as checked, kept in step with mSelectedPagerPosition by the pager
     * listener and the drawer handler.
     */
    private static int mSelectedMenuItem = 0;
    private static int mSelectedTab = 0;

    private static FloatingActionButton fab = null;
    private static ActionBarDrawerToggle drawerToggle = null;

    /**
     * Preferences store wrapped by ObscuredSharedPreferences, built in onCreate() over the private
     * preferences named after the package; onCreate() writes the footer app name into it.
     */
    private static SharedPreferences sp = null;

    private CallStateListener mCallStateListener = null;
    /**
     * Logs each telephony state change together with the reported number, then defers to the base
     * listener; it changes no app state.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(TAG, "onCallStateChanged(), CALL_STATE_IDLE, " + phoneNumber);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(TAG, "onCallStateChanged(), CALL_STATE_OFFHOOK, " + phoneNumber);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "onCallStateChanged(), CALL_STATE_RINGING, " + phoneNumber);
                    break;
                default:
                    break;
            }
            super.onCallStateChanged(state, phoneNumber);
        }
    }

    Account mAccount;
    /**
     * Non-null while the sign-in spinner is up. Snackbars in the receiver, the transfer prompt and
     * the network callback are suppressed while it is set, and dismissProgressDialog() clears it.
     */
    ProgressDialog mProgressDialog = null;


    boolean mBound = false;
    /**
     * Decides whether the voicemail page exists: getCount() subtracts one when it is false, and
     * the drawer item's visibility is set from it. It starts true and may be turned off in
     * onCreate(), on a Services update or after login().
     */
    boolean mShowVisualVoicemail = true;
    /**
     * Makes the new mid-call screen open once per set of calls. It is reset when the call count
     * drops to zero or hideInCallStatusButton() runs.
     */
    boolean mHaveShownMidcallDialog = false;
    /**
     * Keeps the password dialog to once per sign-in; login() resets it, so a reconnect can show
     * the dialog again.
     */
    boolean mHaveShownPasswordExpireDialog = false;

    /**
     * Assigned in onCreate() and refreshed by each isOnline() call; onResume() reads it only for
     * logging.
     */
    public ConnectivityManager mConnectivityManager = null;
    /**
     * Kept so onDestroy() can unregister the same callback that
     * registerConnectivityActionForLollipopAndNewer() registered.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback = null;


    /**
     * Registered in onResume() and unregistered in onPause(), so broadcasts reach it only while
     * the activity is in the foreground. The action checks below are independent if statements
     * rather than an else chain, so one intent carrying an error extra can both show a snackbar
     * and trigger its action's handling.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            String error     = intent.getStringExtra("error");
            String action    = intent.getAction();
            String eventType = intent.getStringExtra("EventType");
            String userId    = intent.getStringExtra("userId");

            Log.d(TAG,
                  "updateReceiver, " + action
                  + ", event: " + eventType
                  + ", userId: " + userId
                  + ", error: " + error
                  + ", isOnline(): " + isOnline());

            View parentView = findViewById(android.R.id.content);

            // An empty error or the literal "OK" counts as success. A real error is shown as a
            // snackbar unless a progress dialog is up, and a failed push registration also turns
            // push notifications off in Preferences.
            if (error != null && error.length() > 0 && !error.equals("OK")) {
                if (parentView != null && mProgressDialog == null) {
                    Snackbar.make(parentView, error, Snackbar.LENGTH_LONG).show();
                }
                if ("registerForPush".equals(eventType)) {
                    Preferences.getInstance().setUsePushNotifications(false);
                }
            }

            if ("NO_INTERNET".equals(action)) {
                if (parentView != null && mProgressDialog == null) {
                    Snackbar.make(parentView, R.string.error_no_internet, Snackbar.LENGTH_LONG)
                            .show();
                }
            }

            // Reconnects only when online, not already signing in and not finishing, so repeated
            // RECONNECT broadcasts during a sign-in do not start overlapping logins.
            if ("RECONNECT".equals(action)) {
                if (isOnline() && !mSigninInProgress && !isFinishing()) {
                    login(getString(R.string.reconnecting));
                }
            }

            if ("BroadcastFromXSIActions".equals(action)) {
                String service      = intent.getStringExtra("eventData");
                // Responses to "get" requests are told apart by the service name in eventData. A
                // null service skips this whole branch.
                if ("get".equals(eventType) && service != null) {
                    if (service.equals("Profile")) {
                        updateNameInDrawer();
                        Log.d(
                                TAG,
                                "updateReceiver, Profile.passwordExpiresDays: "
                                        + BroadWorks.mProfile.passwordExpiresDays
                                        + ", mHaveShownPasswordExpireDialog: "
                                        + mHaveShownPasswordExpireDialog);
                        // Shows the dialog at most once per sign-in when the password has expired
                        // or expires today (days below 1), or when it enters the 14-day or 7-day
                        // window and that window's notice has not been recorded yet. Example: days
                        // = 10 with no two-week notice recorded shows it, and
                        // showPasswordExpirationDialog() then records the notice. A later sign-in
                        // at 10 days stays silent, at 6 days it shows again for the one-week
                        // notice, and from 0 down it shows on every sign-in.
                        if (!mHaveShownPasswordExpireDialog &&
                                (BroadWorks.mProfile.passwordExpiresDays < 1
                                        || (BroadWorks.mProfile.passwordExpiresDays < 15
                                        && !Preferences.getInstance().isPasswordTwoWeekNoticeShown())
                                        || (BroadWorks.mProfile.passwordExpiresDays < 8
                                        && !Preferences.getInstance().isPasswordOneWeekNoticeShown()))
                        ) {
                            mHaveShownPasswordExpireDialog = true;
                            // The flag is set before posting, so a second Profile broadcast
                            // arriving before the dialog appears cannot queue another one.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d(TAG, "updateReceiver, via runOnUiThread, doing the showPasswordExpirationDialog() now ");
                                    showPasswordExpirationDialog();
                                }
                            });
                        }
                    } else if (service.equals("VoiceMessagingMailServer")) {
                        // A missing drawer item is only logged here; the adapter is refreshed
                        // either way so the page count is recomputed.
                        if (mNavigationView == null
                                || mNavigationView.getMenu() == null
                                || mNavigationView.getMenu().getItem(kDrawerMenuItem_Voicemail) == null) {
                            Log.d(TAG, "updateReceiver, " + action
                                       + ", command: " + eventType
                                       + ", service: " + service
                                       + ", userId: " + userId
                                       + ", kSelectedItem_Voicemail not available - could not alter visibility");
                        }
                        mSectionsPagerAdapter.notifyDataSetChanged();
                    } else if (service.equals("Services")) {
                        Log.d(TAG, "updateReceiver, " + action
                                   + ", command: " + eventType
                                   + ", service: " + service
                                   + ", isAssigned(VoiceMessagingUser): " + BroadworksSettings.getInstance().isAssigned("Voice Messaging User"));
                        Log.d(TAG, "updateReceiver, " + action
                                   + ", command: " + eventType
                                   + ", service: " + service
                                   + ", isAssigned(BroadWorksMobility): " + BroadworksSettings.getInstance().isAssigned("BroadWorks Mobility"));

                        // One branding ties visual voicemail to the "Voice Messaging User"
                        // assignment, and three other branding flags turn it off. The drawer item
                        // and the pager count are then brought in line with the result, so the
                        // voicemail page may appear or disappear here.
                        if (Preferences.getInstance().isQSC()) {
                            mShowVisualVoicemail
                                    = BroadworksSettings.getInstance().isAssigned("Voice Messaging User");
                        }
                        if (Preferences.getInstance().isVodafoneOne()) {
                            mShowVisualVoicemail = false;
                        }
                        if (Preferences.getInstance().isTele2HostedVoice()) {
                            mShowVisualVoicemail = false;
                        }
                        if (Preferences.getInstance().isDeanRemote()) {
                            mShowVisualVoicemail = false;
                        }

                        mNavigationView.getMenu().getItem(kDrawerMenuItem_Voicemail).setVisible(mShowVisualVoicemail);
                        mSectionsPagerAdapter.notifyDataSetChanged();
                    }
                } else if ("voicemessagingmessages".equals(eventType)) {
                    // A change in voicemail messages only refreshes the unread badge on the drawer
                    // item.
                    updateVoicemailMenuItem();
                }
            }

            if ("BroadcastFromXSIEvents".equals(action)) {
                if (eventType != null && eventType.length() > 0) {
                    // When the event channel drops, the BlueCloud session is ended. If automatic
                    // reconnect is on and the device is online, a new login starts unless one is
                    // running or the activity is finishing. Otherwise the user is marked signed
                    // out and sent to the account screen.
                    if ("kEventType_disconnected".equals(eventType)) {
                        BlueCloud.getInstance(mContext).logout("kEventType_disconnected");
                        if (XSIEvents.getInstance(MainActivity.this).mReconnectAutomatically
                                && isOnline()) {
                            if (!mSigninInProgress && !isFinishing()) {
                                login(getString(R.string.reconnecting));
                            }
                        } else {
                            Preferences.getInstance().setSignedIn(false);
                            startActivity(new Intent(MainActivity.this, SettingAccountActivity.class));
                        }
                    }
                    if ("kEventType_callUpdate".equals(eventType)) {
                        Log.d(TAG, "updateReceiver, "
                                + action
                                + ", event: " + eventType
                                + ", userId: " + userId
                                + ", getActiveCallCount(): " + Calls.getInstance().getActiveCallCount());
                        // With at least one call, the sheet is shown, and a transfer is offered
                        // once when more than one call is active. That offer is made only with the
                        // old mid-call control, since the new control opens its own screen from
                        // showInCallStatusButton().
                        if (Calls.getInstance().getCallCount() > 0) {
                            // with two active calls, offer to transfer
                            if (Calls.getInstance().getActiveCallCount() > 1) {
                                if (mTransferDialog == null && !mHaveShownTransferDialog) {
                                    if(!Preferences.getInstance().shouldShowNewMidcallControl()) {
                                        Log.d(TAG, "updateReceiver, we got two active calls, ask if user want to transfer now");
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Log.d(TAG, "updateReceiver, via runOnUiThread, doing the AlertDialog() now ");
                                                showTransferNowDialog();
                                            }
                                        });
                                    }
                                }
                            }
                            showInCallStatusButton();
                        } else {
                            // we got no calls, we should also hide the button
                            hideInCallStatusButton();
                            // With no calls left, both once-per-call flags are cleared so the next
                            // pair of calls can prompt again.
                            mHaveShownTransferDialog = false;
                            mHaveShownMidcallDialog = false;
                        }
                    }
                }
            }
        }
    };

    /**
     * Public and static, so the flag is shared across instances. It is cleared when calls drop to
     * zero or login() runs, and set when the prompt is built.
     */
    public static boolean mHaveShownTransferDialog = false;

    /**
     * Builds and shows the transfer prompt and keeps it in mTransferDialog. The flag is set first,
     * so the callUpdate handler will not offer it again for the same set of calls.
     */
    void showTransferNowDialog() {
        Log.d(TAG, "showTransferNowDialog()");
        mHaveShownTransferDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.active_call_transfer_now_title);
        builder.setMessage(R.string.active_call_transfer_now_question);

        builder.setPositiveButton(
                R.string.active_call_transfer,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "showTransferNowDialog(), transfer selected ");
                        if (mTransferDialog.isShowing()) {
                            mTransferDialog.dismiss();
                        }
                        mTransferDialog = null;
                        // The transfer goes from the first call's user and joins the first call
                        // with the second, in list order. It is requested only when the content
                        // view exists and no progress dialog is up; with fewer than two calls a
                        // snackbar explains instead.
                        List<Call> calls = Calls.getInstance().getCalls();
                        View parentView = findViewById(android.R.id.content);
                        if (parentView != null && mProgressDialog == null) {
                            if (calls != null && calls.size() > 1) {
                                Snackbar.make(parentView, R.string.active_call_transfer_requested, Snackbar.LENGTH_LONG).show();
                                BroadWorks.getInstance().CallCommand(
                                        "ConsultTransfer",
                                        calls.get(0).userId,
                                        calls.get(0).callId,
                                        calls.get(1).callId,
                                        new BroadWorks.DoneCallback() {

                                            @Override
                                            public void done(String error) {
                                                Log.d(TAG, "showTransferNowDialog(), active_call_transfer, result: " + error);
                                            }
                                        });
                            } else {
                                Snackbar.make(parentView, R.string.active_call_two_call_needed_for_transfer, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                });

        builder.setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mTransferDialog.isShowing()) {
                            mTransferDialog.dismiss();
                        }
                        mTransferDialog = null;
                        Log.d(TAG, "showTransferNowDialog(), cancel selected ");
                    }
                });

        // Back or an outside tap clears the reference, but mHaveShownTransferDialog stays set, so
        // the prompt is not repeated until the calls end.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mTransferDialog = null;
            }
        });

        mTransferDialog = builder.create();
        mTransferDialog.show();
    }

    /**
     * Records which notice windows this dialog covers, then picks the text from the day count.
     * Below 0 means expired, 0 means expires today, and any other value is formatted into the days
     * message. Example: 5 days records both the one-week and two-week notices, so the 14-day check
     * in the receiver will not show the dialog again.
     */
    public void showPasswordExpirationDialog() {
        Log.d(TAG, "showPasswordExpirationDialog");
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
        int passwordExpiresDays = BroadWorks.mProfile.passwordExpiresDays;
        Log.d(TAG, "showPasswordExpirationDialog, passwordExpiresDays: " + passwordExpiresDays);
        dialog.setTitle(R.string.password_expiration_message_header);
        if (passwordExpiresDays < 8) {
            Preferences.getInstance().setIsPasswordOneWeekNoticeShown(true);
            Preferences.getInstance().setIsPasswordTwoWeekNoticeShown(true);
        } else if (passwordExpiresDays < 15) {
            Preferences.getInstance().setIsPasswordTwoWeekNoticeShown(true);
        }
        dialog.setMessage(passwordExpiresDays < 0
                ? getString(R.string.password_expiration_message_expired)
                : passwordExpiresDays  == 0
                ? getString(R.string.password_expiration_message_expires_today)
                : String.format(getString(R.string.password_expiration_message_expire_in_days), passwordExpiresDays));

        // The "later" button is offered unless one branding flag is set and the password has
        // already expired (days of -1 or fewer). In that case only "change now" remains.
        if(!Preferences.getInstance().isVodafoneOne()
          || (Preferences.getInstance().isVodafoneOne() && passwordExpiresDays > -1)) {
            dialog.setNegativeButton(
                R.string.password_expiration_alertview_later,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        Log.d(TAG, "password expire warning, later selected");
                    }
                });
        }

        dialog.setPositiveButton(
                R.string.password_expiration_alertview_now,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG, "password expire warning, change_now selected");
                        startActivity(new Intent(MainActivity.this, AccountChangePasswordActivity.class));
                    }
                });

        // Not cancelable, so the dialog closes only through one of its buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Resets the mid-call flag at once and then, on the UI thread, collapses the sheet, stops the
     * refresh timer and hides the call button. The keypad button is hidden except on the contacts
     * page, where it stays visible.
     */
    private void hideInCallStatusButton() {
        // hide 'active call' button, and the fab outside the contacts page
        mHaveShownMidcallDialog = false;
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "hideInCallStatusButton().runOnUiThread()");
                if (mActiveCallBottomSheetBehavior != null) {
                    mActiveCallBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                if (mUpdateCallStatusSheetTimer != null) {
                    mUpdateCallStatusSheetTimer.cancel();
                }
                mUpdateCallStatusSheetTimer = null;

                View activeCallStatusButton = findViewById(R.id.active_call_status_button);
                if (activeCallStatusButton != null) {
                    activeCallStatusButton.setVisibility(View.GONE);
                    Log.d(TAG, "hideInCallStatusButton().runOnUiThread() - active_call_status_button.isShown(): " + activeCallStatusButton.isShown());
                } else {
                    Log.d(TAG, "hideInCallStatusButton() could not find active_call_status_button");
                }
                if (mSelectedPagerPosition != kSelectedItem_Contacts) {
                    hideFab();
                }
            }
        });
    }

    /**
     * Shows the call button, wires its taps and the recording toggle, shows the keypad button and,
     * with the new mid-call control, opens that screen once. It then starts the one-second sheet
     * refresh if no timer is running.
     */
    private void showInCallStatusButton() {
        // show 'active call' button and the fab
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "showInCallStatusButton().runOnUiThread()");

                View activeCallStatusButton = findViewById(R.id.active_call_status_button);
                if (activeCallStatusButton != null) {
                    // The tap listener is installed only when the button was not already on
                    // screen, so repeated updates during a call do not replace it.
                    if (!activeCallStatusButton.isShown()) {
                        activeCallStatusButton.setVisibility(View.VISIBLE);
                        // (re)set touch listener for active_call_status_button, tapping opens the active call screen
                        activeCallStatusButton.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Acts on the finger going down and returns true to consume the
                                // gesture. Any other action returns false and is logged.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    Log.d(TAG, "active_call_status_button.onTouch, event.getAction(): MotionEvent.ACTION_DOWN");
                                    if(Preferences.getInstance().shouldShowNewMidcallControl()) {
                                        startActivity(new Intent(MainActivity.this, ActiveCallNewActivity.class));
                                    } else {
                                        startActivity(new Intent(MainActivity.this, ActiveCallActivity.class));
                                    }
                                    return true;
                                }
                                Log.e(TAG, "active_call_status_button.onTouch, event.getAction():" + event.getAction());
                                return false;
                            }
                        });
                    } else {
                        Log.d(TAG, "showInCallStatusButton().runOnUiThread() - active_call_status_button already visible");
                    }

                    ImageButton callrecordingbottomsheetbutton = (ImageButton) findViewById(R.id.activecall_callrecording);
                    if (callrecordingbottomsheetbutton != null) {
                        callrecordingbottomsheetbutton.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    Log.d(TAG, "activecall_callrecording.onTouch, event.getAction(): MotionEvent.ACTION_DOWN");
                                    Call activeCall = Calls.getInstance().getActiveCall();

                                    // Recording is toggled from the call's
                                    // allowedRecordingControls value: "pause" pauses, "resume"
                                    // resumes and "record" starts. Any other value, or no active
                                    // call, does nothing, yet the touch is still consumed.
                                    if (activeCall != null) {
                                        if ("pause".equals(activeCall.allowedRecordingControls)) {
                                            Calls.getInstance().PauseRecording(activeCall.callId);
                                        }
                                        if ("resume".equals(activeCall.allowedRecordingControls)) {
                                            Calls.getInstance().ResumeRecording(activeCall.callId);
                                        }
                                        if ("record".equals(activeCall.allowedRecordingControls)) {
                                            Calls.getInstance().Record(activeCall.callId);
                                        }
                                    }
                                    return true;
                                }
                                Log.e(TAG, "activecall_callrecording.onTouch, event.getAction():" + event.getAction());
                                return false;
                            }
                        });
                    } else {
                        Log.e(TAG, "showInCallStatusButton() could not find activecall_callrecording");
                    }
                } else {
                    Log.e(TAG, "showInCallStatusButton() could not find active_call_status_button");
                }
                showFab();

                // With the new mid-call control, the full-screen call activity opens once per set
                // of calls. The sheet timer is stopped because that screen covers this one.
                if(Preferences.getInstance().shouldShowNewMidcallControl()
                    && !mHaveShownMidcallDialog) {
                    mHaveShownMidcallDialog = true;
                    if (mUpdateCallStatusSheetTimer != null) {
                        mUpdateCallStatusSheetTimer.cancel();
                        mUpdateCallStatusSheetTimer = null;
                    }
                    startActivity(new Intent(MainActivity.this, ActiveCallNewActivity.class));
                }
            }
        });
        // Fixed rate with no initial delay: the sheet updates at once and then every 1000 ms. Each
        // tick runs on the Timer's own thread and posts updateCallStatusSheet() to the UI thread,
        // because that method touches views.
        if (mUpdateCallStatusSheetTimer == null) {
            // start a timer to update the status sheet every second
            mUpdateCallStatusSheetTimer = new Timer();
            mUpdateCallStatusSheetTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateCallStatusSheet();
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * Sets up the active-call sheet inside the coordinator layout. Lifting a finger on the sheet
     * opens ActiveCallActivity. With peek height 0 and hiding disabled, the collapsed state is the
     * sheet's invisible resting state.
     */
    private void configureInCallStatusButton() {
        // init 'active call' bottom sheet, tapping it leads to ActiveCallActivity
        Log.d(TAG, "configureInCallStatusButton()");
        View bottomSheet = ((CoordinatorLayout) findViewById(R.id.main_content))
                                    .findViewById(R.id.active_call_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        Log.e(TAG, "bottomSheet.onTouch, event.getAction(): MotionEvent.ACTION_UP");
                        startActivity(new Intent(MainActivity.this, ActiveCallActivity.class));
                        return true;
                    }
                    Log.e(TAG, "bottomSheet.onTouch, event.getAction():" + event.getAction());
                    return false;
                }
            });
            mActiveCallBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            mActiveCallBottomSheetBehavior
                    .setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                        @Override
                        public void onStateChanged(@NonNull final View bottomSheet, int newState) {
                            // Names indexed by the state value; index 0 is a placeholder, so the
                            // expected values 1 to 5 map straight to their names.
                            String[] states = {
                                    "undefined",
                                    "STATE_DRAGGING",
                                    "STATE_SETTLING",
                                    "STATE_EXPANDED",
                                    "STATE_COLLAPSED",
                                    "STATE_HIDDEN"
                            };
                            Log.e(TAG, "onStateChanged:" + states[newState]);
                            // While calls remain, collapsing is undone. The expand is posted to
                            // the sheet view so it runs after the current state change has
                            // finished, not inside the callback.
                            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                                // keep the sheet expanded while there are calls
                                if (Calls.getInstance().getCallCount() > 0) {
                                    bottomSheet.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActiveCallBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                            Log.e(TAG, "onSlide: " + slideOffset);
                        }
                    });
            mActiveCallBottomSheetBehavior.setHideable(false);
            mActiveCallBottomSheetBehavior.setPeekHeight(0);
        }
    }

    /**
     * Refreshes the sheet from the active call each timer tick. When there is no active call it
     * stops and clears the timer, so the refresh ends by itself after the last call.
     */
    void updateCallStatusSheet() {
        Call activeCall = Calls.getInstance().getActiveCall();
        if (activeCall != null) {
            ImageView activeCallStatusLeadingIcon = (ImageView) findViewById(R.id.activecall_icon);
            if (activeCallStatusLeadingIcon != null) {
                // The leading icon shows a mobile handset when the call belongs to the configured
                // mobile username, and the ordinary call icon otherwise.
                if (activeCall.userId.equals(Preferences.getInstance().getMobileUsername())) {
                    activeCallStatusLeadingIcon.setImageDrawable(
                            ContextCompat.getDrawable(getAppContext(),
                                                      R.drawable.ic_mobile));
                } else {
                    activeCallStatusLeadingIcon.setImageDrawable(
                            ContextCompat.getDrawable(getAppContext(),
                                                      R.drawable.ic_call_white_24dp));
                }
            }

            ImageButton activeCallStatusRecording
                    = (ImageButton) findViewById(R.id.activecall_callrecording);
            if (activeCallStatusRecording != null) {
                // The recording button is hidden when its preference is off, or when the call
                // carries no recording data at all (not recorded, with both control and state
                // null). Otherwise it is shown with the "on" icon only while recorded and
                // "Started".
                if (!Preferences.getInstance(MainActivity.this).shouldShowCallRecordingControls()
                    || (!activeCall.recorded
                       && activeCall.allowedRecordingControls == null
                       && activeCall.recordingState           == null)) {
                    activeCallStatusRecording.setVisibility(View.GONE);
                 } else {
                    activeCallStatusRecording.setVisibility(View.VISIBLE);
                    if (activeCall.recorded && activeCall.recordingState != null && "Started".equals(activeCall.recordingState)) {
                        activeCallStatusRecording.setImageDrawable(
                                ContextCompat.getDrawable(getAppContext(),
                                                          R.drawable.ic_callrecording_on));
                    } else {
                        activeCallStatusRecording.setImageDrawable(
                                ContextCompat.getDrawable(getAppContext(),
                                                          R.drawable.ic_callrecording_off));
                    }
                    // With no allowed controls, or "none", the button is disabled and drawn at
                    // alpha 64 + 31 = 95 of 255, about 37 percent opacity. Otherwise it is fully
                    // opaque and enabled.
                    if (activeCall.allowedRecordingControls == null || "none".equals(activeCall.allowedRecordingControls)) {
                        activeCallStatusRecording.setEnabled(false);
                        activeCallStatusRecording.setImageAlpha(64 + 31);
                    } else {
                        activeCallStatusRecording.setEnabled(true);
                        activeCallStatusRecording.setImageAlpha(255);
                    }
                }
            } else {
                Log.e(TAG, "updateCallStatusSheet(), cannot find activecall_callrecording ");
            }

            TextView activeCallStatus_callerName = (TextView) findViewById(R.id.activecall_name);
            if (activeCallStatus_callerName != null) {
                // The label falls back from the remote name to the remote address, and
                // click-to-dial calls show a translated label instead. ACD and hunt-group calls
                // get a second line naming the group from the details store. Example: empty name,
                // address 5551234, hunt group set gives "5551234\nvia " followed by that group's
                // display name.
                String activeCallStatus_callerName_text = activeCall.remoteParty_name;
                if (activeCallStatus_callerName_text == null
                        || activeCallStatus_callerName_text.length() == 0) {
                    activeCallStatus_callerName_text = activeCall.remoteParty_address;
                }

                if (activeCall.personality != null && activeCall.personality.equals("Click-to-Dial")) {
                    activeCallStatus_callerName_text =
                            Translator.getInstance().getString("Click-to-Dial");
                }

                if (activeCall.acdCallInfo_acdUserId != null) {
                    activeCallStatus_callerName_text +=
                            "\nvia "
                            + CCBWDatabase.getInstance(mContext).detailsDao()
                                          .getDisplayName(activeCall.acdCallInfo_acdUserId);
                }
                if (activeCall.huntGroupUserId != null) {
                    activeCallStatus_callerName_text +=
                            "\nvia "
                            + CCBWDatabase.getInstance(mContext).detailsDao()
                                          .getDisplayName(activeCall.huntGroupUserId);
                }

                activeCallStatus_callerName.setText(activeCallStatus_callerName_text);
            } else {
                Log.d(TAG, "updateCallStatusSheet(), cannot find activecall_name ");
            }
            TextView activeCallStatus_duration = (TextView) findViewById(R.id.activecall_duration);
            if (activeCallStatus_duration != null) {
                // Active calls show the running duration derived from startTime; in any other
                // state the translated state name is shown.
                if (activeCall.state.equals("Active")) {
                    long now = new Date().getTime();
                    long duration = activeCall.startTime;

                    activeCallStatus_duration
                            .setText(DateTimeUtils.calculateCallDurationFrom(activeCall.startTime));
                } else {
                    activeCallStatus_duration
                            .setText(Translator.getInstance().getString(activeCall.state));
                }
            } else {
                Log.d(TAG, "updateCallStatusSheet(), cannot find activecall_duration ");
            }
        } else {
            Log.d(TAG,
                  "updateCallStatusSheet(), Calls.getInstance().getActiveCall() returned nada - doing a mUpdateCallStatusSheetTimer.cancel()");
            if (mUpdateCallStatusSheetTimer != null) {
                mUpdateCallStatusSheetTimer.cancel();
                mUpdateCallStatusSheetTimer = null;
            }
        }
    }

    /**
     * Updates the unread badge on the drawer's voicemail item: a bold red count when visual
     * voicemail is available and the count is positive, and empty text otherwise, including for
     * zero or negative counts.
     */
    void updateVoicemailMenuItem() {
        TextView nav_voicemail_unreadMessagesValue = (TextView)
                MenuItemCompat.getActionView(mNavigationView.getMenu().findItem(R.id.nav_voicemail));
        if (nav_voicemail_unreadMessagesValue != null) {
            int unreadVoicemails = BroadworksSettings.getInstance().getUnreadVoicemailCount();
            Log.d(TAG, "updateVoicemailMenuItem(),unreadVoicemails: " + unreadVoicemails);
            if (!BroadworksSettings.getInstance().haveVisualVoicemail()
                    || unreadVoicemails <= 0) {
                nav_voicemail_unreadMessagesValue.setText(null);
            } else {
                nav_voicemail_unreadMessagesValue.setGravity(Gravity.CENTER_VERTICAL);
                nav_voicemail_unreadMessagesValue.setTypeface(null, Typeface.BOLD);
                nav_voicemail_unreadMessagesValue.setTextColor(Color.RED);
                nav_voicemail_unreadMessagesValue.setText(Integer.toString(unreadVoicemails));
            }
        } else {
            Log.d(TAG, "updateVoicemailMenuItem(), nav_voicemail not found ");
        }
    }

    /**
     * Copies the profile name into the drawer header's first view. Under one branding flag an "s"
     * is appended to the name. Nothing changes while the profile or its name is null.
     */
    void updateNameInDrawer() {
        if (BroadWorks.getInstance(this).mProfile != null) {
            String name = BroadWorks.getInstance(this).mProfile.name;
            if (name != null) {
                if (Preferences.getInstance().isTDCA()) {
                    name += "s";
                }
                if (mNavigationView != null) {
                    TextView nameView = (TextView) mNavigationView
                            .getHeaderView(0)
                            .findViewById(R.id.name);
                    if (nameView != null) {
                        nameView.setText(name);
                    }
                }
            }
        }
    }

    /**
     * Looks the button up on each call rather than using the static fab field.
     */
    private void showFab() {
        Log.d(TAG, "showFab()");
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        fab.show();
    }

    private void hideFab() {
        Log.d(TAG, "hideFab()");
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.hide();
    }


    /**
     * A new-voicemail intent with a count above 0 switches to the voicemail page, but not while
     * calls exist. A missing extra reads as -1 and is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        final int newVM = intent.getIntExtra("newVM", -1);
        Log.d(TAG, "onNewIntent(), newVM: " + newVM);
        if (newVM > 0 && Calls.getInstance().getCallCount() == 0) {
            // switch to the voicemail page
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "onNewIntent().runOnUiThread()");
                    if (mViewPager != null) {
                        mSelectedPagerPosition = kSelectedItem_Voicemail;
                        mViewPager.setCurrentItem(mSelectedPagerPosition);
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered on the application, so it outlives this activity; onDestroy() unregisters the
        // same static instance.
        getApplication().registerActivityLifecycleCallbacks(mCCBWActivityCallbacks);
        mConnectivityManager = (ConnectivityManager) getApplicationContext()
                                       .getSystemService(Context.CONNECTIVITY_SERVICE);

        registerConnectivityActionForLollipopAndNewer();
        android.util.Log.d(TAG, "onCreate, getIntent():" + getIntent().toString());

        if(getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                android.util.Log.d(TAG, "getIntent().getExtras() - Key: " + key + " Value: " + value);
            }
        }

        setContentView(R.layout.activity_main);

        // From here on getAppContext() returns this activity; the Preferences and database calls
        // that pass mContext depend on it being set.
        mContext = MainActivity.this;

        // Wraps the package-named private preferences; the app name with version is stored into it
        // further down.
        sp = new ObscuredSharedPreferences(
                    this,
                    MainActivity.this.getSharedPreferences(
                            MainActivity.this.getPackageName(),
                            Context.MODE_PRIVATE));

        // Runs only when a username exists, favorites are shown and get_favorites_count() is
        // positive. Each non-empty favorite_id is copied into Preferences, then clear() is called
        // so the copy is not repeated. A missing column index (-1) falls back to column 0.
        if (!Util.isNullOrEmpty(Preferences.getInstance(this).getUsername())
            && Preferences.getInstance(this).shouldShowFavorites()
            && DB.getInstance(this).get_favorites_count() > 0) {
            Log.d(TAG, "Migrating " + DB.getInstance(this).get_favorites_count() + " favorites from old DB");
            final Cursor favorites = DB.getInstance(this).get_favorites();
            if (favorites != null) {
                while (favorites.moveToNext()) {
                    Integer columnId = favorites.getColumnIndex("favorite_id");
                    columnId = (columnId < 0) ? 0 : columnId;
                    String favID     = favorites.getString(columnId);
                    if (!Util.isNullOrEmpty(favID)) {
                        Preferences.getInstance(this).addFavorite(favID);
                    }
                }
                favorites.close();
                DB.getInstance(this).clear();
            }
        }

        String appName = getResources().getString(R.string.app_name_in_footer);

        // get package name
        String packageName = getPackageName();
        String versionName = "";
        int versionCode    = 0;

        // If the package lookup fails, versionName stays empty and versionCode stays 0. The footer
        // then reads the app name followed by " (0)".
        try {
            PackageInfo packageInfo
                  = getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        appName += " " + versionName + "(" + versionCode + ")";

        // Packages whose name contains "beta" get " beta" appended. The composed footer name is
        // saved under kAppName with a synchronous commit().
        if (packageName.contains("beta")) {
            appName += " beta";
        }
        android.util.Log.d(TAG, "appName: " + appName);

        sp.edit().putString("kAppName", appName).commit();

        Log.init(this, Preferences.getInstance().enableDebugLogging(), Preferences.getInstance().enableDebugLogging());

        // launched for a new voicemail: start on the voicemail page
        if(getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d(TAG, "getIntent().getExtras() - Key: " + key + " Value: " + value);
                if ("newVM".equals(key)) {
                    mSelectedPagerPosition = kSelectedItem_Voicemail;
                }
            }
        }

        Log.d(TAG, "onCreate(), appName: " + appName
            + ", packageName: " + packageName
            + ", this.getPackageName(): " + this.getPackageName()
            + ", BuildConfig.BUILD_TYPE: release");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Menu and submenu pos - keep synchronized
        kSelectedItem_Contacts = 0;
        // Reset on every create because these fields are static. Without this, the decrements
        // below would pile up each time the activity is recreated.
        kSelectedItem_Me       = 1;
        kSelectedItem_Calllog  = 2;
        kSelectedItem_Settings = 3;
        kSelectedItem_Voicemail = 4;

        // For one branding, me becomes the first page and drawer item and contacts the second;
        // that branding also starts on me (below).
        if (Preferences.getInstance().isTele2HostedVoice()) {
            kDrawerMenuItem_Me = 0;
            kDrawerMenuItem_Contacts = 1;
            kDrawerMenuItem_Calllog = 2;
            kDrawerMenuItem_Settings = 3;

            kSelectedItem_Me       = 0;
            kSelectedItem_Contacts = 1;
            kSelectedItem_Calllog  = 2;
            kSelectedItem_Settings = 3;
        }
        // Hiding the me tab shifts the later pages down by one. Example: call log 2 becomes 1,
        // settings 3 becomes 2 and voicemail 4 becomes 3. Drawer indices stay put because the
        // hidden me item remains in the menu.
        if (!Preferences.getInstance().shouldShowMeTab()) {
            kSelectedItem_Calllog--;
            kSelectedItem_Settings--;
            kSelectedItem_Voicemail--;
        }

        if (Preferences.getInstance().isTele2HostedVoice()) {
            mSelectedPagerPosition = mSelectedMenuItem = kSelectedItem_Me;
        }

        CCBWDatabase.getInstance(this.mContext).ccNamesDao().clear();

        // The sheet is configured before the pager exists, so page-change handling can already
        // show or hide it.
        configureInCallStatusButton();

        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page's fragment; the
        // neighbouring pages it keeps stay started but not resumed.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Positions are matched against the variable index fields, in order, so their current
            // layout decides the page. Example: with me hidden, position 1 equals
            // kSelectedItem_Calllog and is caught before the me check. The me check also requires
            // the tab to be enabled.
            @Override
            public void onPageSelected(int position) {
                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

                hideFab();
                Log.d(TAG, "ViewPager.onPageSelected(), position: " + position);
                if (position == kSelectedItem_Contacts) {
                    Log.d(TAG, "ViewPager.onPageSelected(), position: kSelectedItem_Contacts");
                    setTitle(R.string.action_contacts);
                    mSelectedMenuItem = kDrawerMenuItem_Contacts;
                    mSelectedPagerPosition = kSelectedItem_Contacts;
                    showFab();
                } else if (position == kSelectedItem_Calllog) {
                    Log.d(TAG, "ViewPager.onPageSelected(), position: kSelectedItem_Calllog");
                    mSelectedMenuItem = kDrawerMenuItem_Calllog;
                    setTitle(R.string.action_recents);
                    mSelectedPagerPosition = kSelectedItem_Calllog;
                } else if (position == kSelectedItem_Settings) {
                    Log.d(TAG, "ViewPager.onPageSelected(), position: kSelectedItem_Settings");
                    mSelectedMenuItem = kDrawerMenuItem_Settings;
                    mSelectedPagerPosition = kSelectedItem_Settings;
                    setTitle(R.string.action_settings);
                } else if (Preferences.getInstance().shouldShowMeTab()
                           && position == kSelectedItem_Me) {
                    Log.d(TAG, "ViewPager.onPageSelected(), position: kSelectedItem_Me");
                    setTitle(R.string.action_me);
                    mSelectedMenuItem = kDrawerMenuItem_Me;
                    mSelectedPagerPosition = kSelectedItem_Me;
                } else if (position == kSelectedItem_Voicemail) {
                    Log.d(TAG, "ViewPager.onPageSelected(), position: kSelectedItem_Voicemail");
                    mSelectedMenuItem = kDrawerMenuItem_Voicemail;
                    mSelectedPagerPosition = kSelectedItem_Voicemail;
                    setTitle(R.string.action_voicemail);
                }
                // Switching pages re-applies call visibility, because hideFab() above would
                // otherwise leave the keypad button hidden during a call on a non-contacts page.
                if (Calls.getInstance().getCallCount() > 0) {
                    showInCallStatusButton();
                } else {
                    hideInCallStatusButton();
                }
                if (mNavigationView != null) {
                    // Keeps the drawer selection in step with the page the user swiped to.
                    mNavigationView.getMenu().getItem(mSelectedMenuItem).setChecked(true);
                }
                Log.d(TAG, "ViewPager.onPageSelected(), fab.isShown() : " + fab.isShown());
                Log.d(TAG, "ViewPager.onPageSelected(), mSelectedPagerPosition: " + mSelectedPagerPosition);
            }

            @Override
            public void onPageScrolled(
                    int position,
                    float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button opens the keypad.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, KeypadActivity.class));
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Adds the hamburger toggle linking the toolbar and the drawer; syncState() sets the icon
        // to match the drawer's current state.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        // Checks and titles the starting drawer item, which is contacts, or me under the swapping
        // branding.
        mNavigationView.getMenu().getItem(mSelectedMenuItem).setChecked(true);
        setTitle(mNavigationView.getMenu().getItem(mSelectedMenuItem).getTitle());

        // set drawer items visibility
        if (Preferences.getInstance().isQSC()
            || Preferences.getInstance().isVodafoneOne()
            || Preferences.getInstance().isTele2HostedVoice()
            || Preferences.getInstance().isDeanRemote()) {
            // Four branding flags hide the voicemail item and shrink the pager count from the
            // start.
            mShowVisualVoicemail = false;
            mNavigationView.getMenu().getItem(kDrawerMenuItem_Voicemail).setVisible(mShowVisualVoicemail);
        }
        // Hidden drawer items keep their index, which is why the drawer indices do not shift the
        // way pager positions do.
        mNavigationView.getMenu().getItem(kDrawerMenuItem_Me).setVisible(Preferences.getInstance().shouldShowMeTab());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (Preferences.getInstance().isCCBW()) {
            CCBWRequest.get_service_providers(this);
        }
        // Clears the cached "phone" entries in the details store.
        CCBWDatabase.getInstance(this).detailsDao().clear("phone");

        // Device contacts are loaded only when READ_CONTACTS has already been granted; this code
        // does not request it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            ContactUtil.getInstance().loadContacts(getApplicationContext(), null);
        }

        // Under one branding, an upgrade notice is flagged and the user is signed out. onResume()
        // then sends them to the account screen.
        if (Preferences.getInstance(this).isTDCA()) {
            Preferences.getInstance().setShouldShowUpgradeNotice(true);

            Preferences.getInstance(MainActivity.this).setSignedIn(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    /**
     * Stopping the refresh timer here keeps it from ticking while the activity is not visible;
     * onResume() restarts it through showInCallStatusButton() when calls exist.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        if (mBound) {
            mBound = false;
        }
        if (mUpdateCallStatusSheetTimer != null) {
            mUpdateCallStatusSheetTimer.cancel();
            mUpdateCallStatusSheetTimer = null;
        }

    }

    /**
     * Undoes the registrations from onCreate() and disconnects the event channel, so destroying
     * this activity ends live call events.
     */
    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy()");
        super.onDestroy();

        getApplication().unregisterActivityLifecycleCallbacks(mCCBWActivityCallbacks);
        if (mNetworkCallback != null) {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
        if (mBound) {
            mBound = false;
        }
        XSIEvents.getInstance(this).disconnect();
    }

    /**
     * Clears whatever the menu holds and returns true, leaving the toolbar with an empty options
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            menu.clear();
        }
        return true;
    }

    /**
     * A null item is treated as contacts. Each known drawer id sets both selection indices, and an
     * unknown id keeps the previous ones. It returns true so the drawer marks the item as
     * selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = (item != null) ? item.getItemId() : R.id.nav_contacts;

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);

        Bundle args = new Bundle();
        if (id == R.id.nav_contacts) {
            Log.d(TAG, "onNavigationItemSelected: item.getItemId(): R.id.nav_contacts");
            mSelectedMenuItem = kDrawerMenuItem_Contacts;
            mSelectedPagerPosition = kSelectedItem_Contacts;
        } else if (id == R.id.nav_recents) {
            Log.d(TAG, "onNavigationItemSelected: item.getItemId(): R.id.nav_recents");
            mSelectedMenuItem = kDrawerMenuItem_Calllog;
            mSelectedPagerPosition = kSelectedItem_Calllog;
        } else if (id == R.id.nav_me) {
            Log.d(TAG, "onNavigationItemSelected: item.getItemId(): R.id.nav_me");
            mSelectedMenuItem = kDrawerMenuItem_Me;
            mSelectedPagerPosition = kSelectedItem_Me;
        } else if (id == R.id.nav_settings) {
            Log.d(TAG, "onNavigationItemSelected: item.getItemId(): R.id.nav_settings");
            mSelectedMenuItem = kDrawerMenuItem_Settings;
            mSelectedPagerPosition = kSelectedItem_Settings;
        } else if (id == R.id.nav_voicemail) {
            Log.d(TAG, "onNavigationItemSelected: item.getItemId(): R.id.nav_voicemail");
            mSelectedMenuItem = kDrawerMenuItem_Voicemail;
            mSelectedPagerPosition = kSelectedItem_Voicemail;
        } else {
            Log.d(TAG, "onNavigationItemSelected: item.getItemId():" + id);
        }

        if (mViewPager != null) {
            Log.d(TAG, "onNavigationItemSelected: mSelectedMenuItem: " + mSelectedMenuItem);
            Log.d(
                    TAG,
                    "onNavigationItemSelected: mSelectedPagerPosition: " + mSelectedPagerPosition);
            // The pager is moved only when the target position is within the adapter's count.
            // Example: voicemail hidden and me shown gives a count of 4, so a target of 4 is only
            // logged.
            if (mViewPager.getAdapter() != null
                    && mViewPager.getAdapter().getCount() > mSelectedPagerPosition) {
                mViewPager.setCurrentItem(mSelectedPagerPosition);
            } else {
                Log.d(
                        TAG,
                        "onNavigationItemSelected: cannot set setCurrentItem("
                        + mSelectedPagerPosition
                        + ") because "
                        + ((mViewPager.getAdapter() == null)
                          ? "mViewPager.getAdapter() is null"
                          : "mViewPager.getAdapter().getCount()=="
                                    + mViewPager.getAdapter().getCount()));
            }
        } else {
            Log.d(
                    TAG,
                    "onNavigationItemSelected: cannot set setCurrentItem("
                    + mSelectedPagerPosition
                    + ") because mViewPager is null");
        }
        return true;
    }

    /**
     * Listens to network changes through a callback registered in onCreate() and unregistered in
     * onDestroy(). A new network triggers a reconnect, and a lost one sends a package-scoped
     * broadcast and may show a snackbar.
     */
    private void registerConnectivityActionForLollipopAndNewer() {
        Log.d(TAG, "registerConnectivityActionLollipop()");
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        connectivityManager.registerNetworkCallback(
            new NetworkRequest.Builder().build(),
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {

              @Override
              public void onUnavailable() {
                  super.onUnavailable();
                  Log.d(TAG, "onUnavailable()");
              }

              @Override
              public void onAvailable(Network network) {
                  if (network != null) {
                      Log.d(TAG, "onAvailable(), network: " + network.toString());
                  } else {
                      Log.d(TAG, "onAvailable(), no network");
                  }
                  // Reconnects only for a signed-in user, when online, not already signing in and
                  // not finishing.
                  if (isOnline()
                      && !mSigninInProgress
                      && mContext != null
                      && !isFinishing()
                      && Preferences.getInstance(mContext).isSignedIn()) {
                      login(getString(R.string.reconnecting));
                  }
              }

              @Override
              public void onLost(Network network) {
                  if (network != null) {
                      Log.d(TAG, "onLost(), network: " + network.toString());
                  } else {
                      Log.d(TAG, "onLost(), no network");
                  }
                  // Sends EXTRA_NO_CONNECTIVITY = true, limited to this package by setPackage(),
                  // so other parts of the app can react to the loss.
                  Intent networkStateIntent =
                      new Intent("com.dalrivio.callcontrolforbroadworks.CONNECTIVITY_CHANGE_LOLLIPOP");
                  networkStateIntent.putExtra(
                      ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
                  sendBroadcast(networkStateIntent.setPackage(getPackageName()));
                  // The snackbar appears only if no network remains, since losing one network can
                  // leave another active.
                  if (!isOnline()
                      && mContext != null
                      && Preferences.getInstance(mContext).isSignedIn()) {
                      View parentView = findViewById(android.R.id.content);
                      if (parentView != null && mProgressDialog == null) {
                          Snackbar.make(
                                  parentView,
                                  R.string.error_no_internet,
                                  Snackbar.LENGTH_LONG)
                                  .show();
                      }
                  }
              }
            });
    }

    /**
     * Reports whether the active network says it is connected; a missing manager or network gives
     * false. It also stores the manager into mConnectivityManager, and a NullPointerException is
     * logged and yields false.
     */
    boolean isOnline() {
        boolean online = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                                     getApplicationContext()
                                             .getSystemService(Context.CONNECTIVITY_SERVICE);
            MainActivity.this.mConnectivityManager = cm;
            if (cm != null && cm.getActiveNetworkInfo() != null) {
                online = cm.getActiveNetworkInfo().isConnected();
            } else {
                online = false;
            }
        } catch (NullPointerException e) {
            Log.e(TAG_PREFIX + "MainActivity", "isOnline(), NullPointerException e: " + e.getMessage());
        }
        return online;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() - isOnline(): "
                   + isOnline());
        Log.d(TAG, "onResume() - mSigninInProgress: "
                   + mSigninInProgress);
        Log.d(TAG, "onResume() - isSignedIn(): "
                   + Preferences.getInstance(this).isSignedIn());
        if (mConnectivityManager != null && mConnectivityManager.getActiveNetworkInfo() != null) {
            Log.d(
                    TAG,
                    "onResume() - getActiveNetworkInfo(): "
                    + mConnectivityManager.getActiveNetworkInfo().toString());
        }
        Log.d(TAG, "onResume(), mSelectedPagerPosition: " + mSelectedPagerPosition
        +", calls.size: " + Calls.getInstance().getCallCount());
        // Moves back to the remembered page, which onNewIntent(), the drawer or a previous
        // instance may have changed.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(mSelectedPagerPosition);
        }


        // Receives app-internal broadcasts only while resumed; RECEIVER_NOT_EXPORTED keeps other
        // apps from sending these actions to it. onPause() unregisters the receiver.
        IntentFilter filter = new IntentFilter("BroadcastFromCalls");
        filter.addAction("BroadcastFromXSIActions");
        filter.addAction("BroadcastFromXSIEvents");
        filter.addAction("BroadcastFromBlueCloud");
        filter.addAction("BroadcastFromBroadWorks");
        filter.addAction("NO_INTERNET");
        filter.addAction("RECONNECT");
        ContextCompat.registerReceiver(this, updateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Any spinner or transfer prompt left from before the pause is dropped, and both
        // references are nulled so snackbars and new prompts work again.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;

        if (mTransferDialog != null && mTransferDialog.isShowing()) {
            mTransferDialog.dismiss();
        }
        mTransferDialog = null;

        if (mSectionsPagerAdapter != null) {
            mSectionsPagerAdapter.notifyDataSetChanged();
        }

        if (Preferences.getInstance(MainActivity.this).isSignedIn()) {
            if (Preferences.getInstance().havePushNotificationSupport()) {
                String got_token = Preferences.getInstance().getDeviceTokenForPushNotifications();
                if (got_token != null
                    && !got_token.equalsIgnoreCase(
                            Preferences.getInstance().getDeviceTokenForPushNotifications())
                   ) {
                    Log.d(
                            TAG,
                            "onResume(), got a new token: "
                            + Preferences.getInstance().getDeviceTokenForPushNotifications());
                                }
            }

            // Once signed in, the call button matches the current calls, intro slides show when
            // flagged, and a login starts if the event channel is not connected. When signed out,
            // the account screen opens instead.
            if (Calls.getInstance().getCallCount() > 0) {
                showInCallStatusButton();
            } else {
                hideInCallStatusButton();
            }
            if (Preferences.getInstance().shouldShowIntroSliders()) {
                startActivity(new Intent(this, IntroSlidesActivity.class));
            }
            if (!XSIEvents.getInstance(MainActivity.this).isConnected()
                    && !mSigninInProgress
                    && Preferences.getInstance(this).isSignedIn()) {
                login(getString(R.string.account_signing_in));
            }

            updateNameInDrawer();

            if(mSectionsPagerAdapter != null) {
                mSectionsPagerAdapter.notifyDataSetChanged();
            }
        } else {
            Log.d(TAG, "onResume(), not signed in - showing SettingAccountActivity()");
            startActivity(new Intent(this, SettingAccountActivity.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause(), mSelectedPagerPosition:" + mSelectedPagerPosition);
        if (mTransferDialog != null && mTransferDialog.isShowing()) {
            mTransferDialog.dismiss();
        }
        mTransferDialog = null;
        // Pairs with the registration in onResume(); unregisterReceiver() throws if the receiver
        // is not registered, so these two must stay balanced.
        unregisterReceiver(updateReceiver);
    }

    /**
     * Signs in again to the server. It resets the per-sign-in flags and marks a sign-in in
     * progress, then shows a non-cancelable spinner. It then requests the assigned services, and
     * the rest of the chain starts from their response.
     */
    void login(final String message) {
        Log.d(TAG, "login(), message: " + message);

        hideInCallStatusButton();
        mHaveShownTransferDialog = false;
        mHaveShownPasswordExpireDialog = false;
        mSigninInProgress = true;

        final MainActivity context = MainActivity.this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "login().runOnUiThread(), message: " + message);
                mProgressDialog = ProgressDialog.show(
                        context,
                        null,
                        message,
                        true,
                        false);

                // setFollowRedirects() is a static setting, so it turns off automatic redirects
                // for every later HttpURLConnection in the process, not just this request.
                HttpURLConnection.setFollowRedirects(false);
                BroadWorks.getInstance(context).getServices(
                        new BroadWorks.Callback() {
                            @Override
                            public void onSuccessResponse(String response) {
                                Log.d(TAG, "getServices().onSuccessResponse()");
                                mSigninInProgress = false;
                                dismissProgressDialog();
                                // An unlicensed account is signed out with the reason stored in
                                // mDisconnectReason, and the account screen opens.
                                if (!BroadworksSettings.getInstance().isLicensed()) {
                                    Preferences.getInstance(mContext).setSignedIn(false);
                                    BroadWorks.getInstance(context).mDisconnectReason
                                            = getString(R.string.error_not_licensed);
                                    MainActivity.this.startActivity(new Intent(MainActivity.this, SettingAccountActivity.class));
                                } else {
                                    CCBWRequest.report_usage(context);
                                    // Clears cached hook status and presence so values from the
                                    // previous session are not shown before fresh events arrive.
                                    XSIEvents.getInstance(context).mHookStatus.clear();
                                    CCBWDatabase.getInstance(mContext).detailsDao().clearAllHookStatusAndPresence();
                                    // The event channel connects only after the profile request
                                    // completes, whether or not it reported an error. The user's
                                    // own directory entry follows, then a kEventType_cc broadcast.
                                    // The full enterprise directory is fetched only while fewer
                                    // than 200 enterprise users are stored.
                                    BroadWorks.getInstance(context).getProfile(
                                            new BroadWorks.DoneCallback() {
                                                @Override
                                                public void done(String error) {
                                                    XSIEvents.getInstance(context).connect();
                                                    BroadWorks.getInstance(context).getEnterpriseDirectoryEntryFor(
                                                            Preferences.getInstance(context).getUsername(),
                                                            new BroadWorks.DoneCallback() {
                                                                @Override
                                                                public void done(String error) {
                                                                    Log.d(
                                                                            TAG,
                                                                            "getEnterpriseDirectoryEntryFor("
                                                                            + Preferences.getInstance(context).getUsername()
                                                                            + ").onSuccessResponse()");
                                                                    CCBWBroadcast.sendBroadcast(
                                                                            context,
                                                                            TAG,
                                                                            "BroadcastFromXSIActions",
                                                                            "kEventType_cc",
                                                                            Preferences.getInstance(context).getUsername(),
                                                                            null,
                                                                            null);

                                                                    if (CCBWDatabase.getInstance(context).detailsDao().countUsers("Enterprise")
                                                                        < 200) {
                                                                        Log.d(
                                                                            TAG,
                                                                            "getEnterpriseDirectoryEntryFor("
                                                                            + Preferences.getInstance(context).getUsername()
                                                                            + ").onSuccessResponse() - getting the entire directory now...");
                                                                        BroadWorks.getInstance(context).getEnterpriseDirectory(
                                                                                null);
                                                                    }
                                                                }
                                                            });
                                                }
                                            });
                                    // These requests are issued at once, alongside the profile
                                    // chain above, not after it.
                                    if (Preferences.getInstance(context).shouldIncludePersonalContacts()) {
                                        BroadWorks.getInstance(context).getPhoneList("Personal", null);
                                    }
                                    if (Preferences.getInstance(context).shouldIncludeCommonContacts()) {
                                        BroadWorks.getInstance(context).getPhoneList("GroupCommon", null);
                                        BroadWorks.getInstance(context).getPhoneList("EnterpriseCommon", null);
                                    }
                                    if (BroadWorks.getInstance(context).isAssigned("Basic Call Logs")) {
                                        BroadWorks.getInstance(context).getCallLogs(
                                            new BroadWorks.DoneCallback() {
                                                @Override
                                                public void done(String error) {
                                                    CCBWBroadcast.sendBroadcast(
                                                        context,
                                                        TAG,
                                                        "BroadcastFromBroadWorks",
                                                        "CallLogUpdated",
                                                        Preferences.getInstance(context)
                                                                   .getUsername(),
                                                        null,
                                                        null);
                                                }
                                        });
                                    }

                                    // Under one branding, BlueCloud contacts are cleared when
                                    // "Personal Assistant" is assigned, and a BlueCloud login
                                    // starts otherwise.
                                    if (Preferences.getInstance().isTDCA()) {
                                        if (BroadWorks.getInstance(MainActivity.this).isAssigned("Personal Assistant")) {
                                            CCBWDatabase.getInstance(MainActivity.this).blueCloudContactDao().clear();
                                        } else {
                                            BlueCloud.getInstance(MainActivity.this).login();
                                        }
                                    }
                                    // Visual voicemail for this branding follows the "Voice
                                    // Messaging User" assignment; the drawer and pager are updated
                                    // on the UI thread.
                                    if (Preferences.getInstance().isQSC()) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                mShowVisualVoicemail = BroadWorks.getInstance(context).isAssigned("Voice Messaging User");
                                                mNavigationView.getMenu().getItem(kDrawerMenuItem_Voicemail).setVisible(mShowVisualVoicemail);
                                                mSectionsPagerAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                    // register for push notifications
                                    if (Preferences.getInstance().havePushNotificationSupport()
                                            && Preferences.getInstance().getUsePushNotifications()
                                            && Preferences.getInstance().getDeviceTokenForPushNotifications() != null) {
                                        BroadWorks.getInstance(mContext).registerForPush(null);
                                    }
                                    BroadWorks.getInstance(mContext).getAllSettings();
                                }
                            }

                            @Override
                            public void onErrorResponse(String error) {
                                // Any services error signs the user out, keeps the error text as
                                // the disconnect reason and opens the account screen.
                                Log.e(TAG, "getServices().onErrorResponse(), error: " + error);
                                mSigninInProgress = false;
                                dismissProgressDialog();
                                Preferences.getInstance().setSignedIn(false);
                                BroadWorks.getInstance(context).mDisconnectReason = error;
                                startActivity(new Intent(MainActivity.this, SettingAccountActivity.class));
                            }
                        });
            }
        });
    }

    /**
     * Dismisses the sign-in spinner on the UI thread and always nulls the field, so snackbars
     * resume. If the spinner's activity is finishing or destroyed, dismiss() is skipped. Any
     * exception is logged rather than thrown.
     */
    void dismissProgressDialog() {
        if (mProgressDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            // The spinner's context is a wrapper around the activity that created
                            // it, so the base context is checked to find that activity.
                            Context context
                                 = ((ContextWrapper) mProgressDialog.getContext()).getBaseContext();
                            if (context instanceof Activity) {
                                if (!((Activity) context).isFinishing()
                                    && !((Activity) context).isDestroyed()) {
                                    mProgressDialog.dismiss();
                                }
                            } else {
                                mProgressDialog.dismiss();
                            }
                        }
                    } catch (final IllegalArgumentException e) {
                        Log.d(TAG, "mProgressDialog.dismiss() gave IllegalArgumentException: " + e.getMessage());
                    } catch (final Exception e) {
                        Log.d(TAG, "mProgressDialog.dismiss() gave Exception: " + e.getMessage());
                    } finally {
                        mProgressDialog = null;
                    }
                }
            });
        }
    }

    /**
     * Only logs the tapped entry's name and number; contact taps cause no navigation here.
     */
    @Override
    public void onListFragmentInteraction(DirectoryDetails item) {
        // dummy
        Log.d(TAG, "onListFragmentInteraction() "
            + item.displayName + "(" + item.number + ")");
    }

    /**
     * Static so the same instance is registered in onCreate() and unregistered in onDestroy().
     */
    public static CCBWActivityCallbacks mCCBWActivityCallbacks
            = new CCBWActivityCallbacks();

    /**
     * Maps pager positions to page fragments using the activity's index fields, and computes the
     * page count from the voicemail and me visibility settings.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private Fragment mFragmentAtPos0;
        private final FragmentManager mFragmentManager;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;
        }

        public SectionsPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
            mFragmentManager = fm;
        }

        /**
         * Returns null for a position that matches no page; the last branch logs it. Contacts
         * keeps a single fragment, while call log, settings, me and voicemail get a new fragment
         * each call. The me page shows the signed-in username's details with "me" set to true.
         */
        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "SectionsPagerAdapter.getItem(), position: " + position);

            Fragment fragment = null;

            if (position == kSelectedItem_Contacts) {
                if (mContactsFragment == null) {
                    mContactsFragment = new ContactsFragment();
                }
                fragment = mContactsFragment;
            } else if (position == kSelectedItem_Calllog) {
                Log.d(TAG, "SectionsPagerAdapter.getItem(), position: " + position + " = kSelectedItem_Calllog");
                mCalllogFragment = new CalllogFragment();
                fragment = mCalllogFragment;
            } else if (position == kSelectedItem_Settings) {
                Log.d(TAG, "SectionsPagerAdapter.getItem(), position: " + position + " = kSelectedItem_Settings");
                mSettingsFragment = new SettingsFragment();
                fragment = mSettingsFragment;
            } else if (Preferences
                       .getInstance().shouldShowMeTab()
                       && position == kSelectedItem_Me) {
                Log.d(TAG, "SectionsPagerAdapter.getItem(), position: " + position + " = kSelectedItem_Me");
                mMeFragment = new ContactDetailFragment();
                Bundle args = new Bundle();
                args.putString("userId", Preferences.getInstance().getUsername());
                args.putBoolean("me", true);
                mMeFragment.setArguments(args);
                fragment = mMeFragment;
            } else if (position == kSelectedItem_Voicemail) {
                Log.d(TAG, "SectionsPagerAdapter.getItem(), position: " + position + " = kSelectedItem_Voicemail");
                mVoicemailFragment = new VoicemailFragment();
                fragment = mVoicemailFragment;
            } else {
                Log.d(TAG, "SectionsPagerAdapter.getItem(), position: " + position + " = nada - not good");
            }
            return fragment;
        }

        /**
         * Starts from five pages and drops one each for hidden voicemail and a hidden me tab.
         * Example: both hidden gives 3 (contacts, call log, settings). notifyDataSetChanged()
         * makes the pager read this again.
         */
        @Override
        public int getCount() {
            int count = 5;
            if (!mShowVisualVoicemail) {
                count--;
            }
            if (!Preferences.getInstance().shouldShowMeTab()) {
                count--;
            }
            return count;
        }

        /**
         * Titles exist for positions 0 to 2 only; every other position gets null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Log.d(TAG, "getPageTitle() - position: " + position);
            switch (position) {
                case 0:
                    return getResources()
                            .getString(R.string.contacts_enterprise);
                case 1:
                    return getResources().getString(R.string.contacts_phone);
                case 2:
                    return getResources()
                            .getString(R.string.contacts_personal);
                default:
            }
            return null;
        }
    }
}
