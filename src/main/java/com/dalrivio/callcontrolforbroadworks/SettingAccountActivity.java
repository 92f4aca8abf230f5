/*
 * Runs the account sign-in screen, where one action button signs in or out depending on the stored
 * signed-in flag. To sign in, it saves the entered credentials to Preferences, checks the fields
 * and connectivity, then requests the service list; success with a licence marks the user signed
 * in and closes the screen, while an error or missing licence leaves them signed out with a
 * message in the status text. Signing out clears the flag, the event connection, the push
 * registration, cached names and the cached lists. update_buttons() keeps every widget in step
 * with Preferences after each click and on resume, so it relies on onCreate having already looked
 * up the views.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

public class SettingAccountActivity extends CCBWActivity {

    /**
     * Handed to the superclass in onCreate, before super.onCreate, so the superclass logs under
     * this same tag.
     */
    String TAG = "ccbw." + SettingAccountActivity.class.getSimpleName();
    EditText usernameEditor = null;
    EditText passwordEditor = null;
    EditText hostnameEditor = null;
    Button account_change_password_button = null;
    Button account_forgot_credentials_button = null;
    Button account_action_button = null;
    Button account_serviceprovider_button = null;
    /**
     * The view fields stay null until onCreate looks them up; some rows exist only in some
     * layouts, so many uses are guarded with null checks.
     */
    CheckBox accept_insecure_ssl_checkbox = null; // For CCBW
    TableRow accept_insecure_ssl_row = null; // For CCBW
    TableRow account_reset_password_row=null; // For Vodafone One
    TextView account_reset_password_button = null; // For Vodafone One
    Button account_reset_password_label = null; // For Vodafone One
    TextView account_status_textview = null;

    Context mContext = null;

    /**
     * Returns false when there is no ConnectivityManager, no active network, or a
     * NullPointerException is caught; only a connected active network gives true.
     */
    boolean isOnline() {
        boolean isOnline = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && cm.getActiveNetworkInfo() != null) isOnline = cm.getActiveNetworkInfo().isConnected();
        } catch (NullPointerException e) {
            Log.e(TAG, "isOnline(), NullPointerException e: " + e.getMessage());
        }
        return isOnline;
    }

    /**
     * Clears any stale error in the status line as soon as the user edits a field. It is attached
     * only while signed out and is detached at the start of update_buttons, so the fields it
     * refills there do not wipe the status.
     */
    private TextWatcher editor_textwatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            account_status_textview.setText("");
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Opens the service-provider picker. When the user comes back, onResume runs update_buttons,
     * which refreshes the provider label and hostname visibility from the new choice.
     */
    private View.OnClickListener sp_button_onClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Log.e(TAG, "sp_button_onClickListener.onClick(), selected sp was: " + Preferences.getInstance().getServiceProvider());
            Intent intent = new Intent(mContext, SettingAccountSelectServiceProviderActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Saves the certificate choice to Preferences as soon as the box changes, not when sign-in is
     * pressed.
     */
    private CheckBox.OnCheckedChangeListener checkbox_changed = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
            Log.d(TAG, "checkbox_changed.onCheckedChanged(), isChecked: " + state);
            Preferences.getInstance().setAllowInvalidCertificates(state);
        }
    };

    /**
     * One listener serves the action, change-password and forgot-credentials buttons and tells
     * them apart by view id.
     */
    private View.OnClickListener action_button_onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The fields are read and trimmed before the id check. The trimmed password is the
            // value stored, so leading or trailing spaces are never kept.
            String username = usernameEditor.getEditableText().toString().trim();
            String password = passwordEditor.getEditableText().toString().trim();
            String hostname = hostnameEditor.getEditableText().toString().trim();

            if (account_status_textview!=null)
                account_status_textview.setText("");

            if (view.getId() == R.id.account_change_password_button) {
                Log.d(TAG, "action_button_onClickListener.onClick() - account_change_password_button ");
                Intent intent = new Intent(mContext, AccountChangePasswordActivity.class);
                startActivity(intent);
                return;
            } else if (view.getId() == R.id.account_forgot_credentials_button) {
                Log.d(TAG, "action_button_onClickListener.onClick() - account_forgot_credentials_button ");
                Intent intent = new Intent(mContext, AccountRequestCredentialsActivity.class);
                startActivity(intent);
                return;
            } else if (view.getId() != R.id.account_action_button) return;


            Log.d(TAG, "action_button_onClickListener.onClick() - account_action_button - username: " + username + " hostname: " + hostname + " domain: " + Preferences.getInstance().getDefaultDomain());

            // Already signed in, so this click signs out: the flag is cleared first, then the
            // event connection, push registration and cached profile, call logs, services and
            // disposition codes are dropped.
            if (Preferences.getInstance(mContext).isSignedIn()) {
                Preferences.getInstance(mContext).setSignedIn(false);
                XSIEvents.getInstance(mContext).disconnect();
                BroadWorks.getInstance(mContext).unregisterForPush(null);
                CCBWDatabase.getInstance(mContext).ccNamesDao().clear();
                BroadWorks.getInstance(mContext);
                BroadWorks.mProfile = null;
                BroadWorks.getInstance(mContext).mCalllogs.clear();
                BroadWorks.getInstance(mContext).mServices.clear();
                BroadWorks.getInstance(mContext).mACDCallDispostionCodes.clear();
            } else {
                // The typed username is replaced with whatever getBroadWorksUserId returns for it,
                // and that value is what gets stored and validated.
                username = Preferences.getInstance(mContext).getBroadWorksUserId(username);

                Log.d(TAG, "action_button_onClickListener.onClick() - username is now: " + username);
                // The credentials are saved before validation, so even empty values are written
                // and will refill the fields later.
                Preferences.getInstance(mContext).setUsername(username);
                Preferences.getInstance(mContext).setMobileUsername(null);
                Preferences.getInstance(mContext).setPassword(password);
                Preferences.getInstance(mContext).setHostname(hostname);

                Log.d(TAG, "action_button_onClickListener.onClick() - getUsername() is now: " + Preferences.getInstance(mContext).getUsername());
                View root_view = findViewById(android.R.id.content);

                // Checks run in order and only the first failure shows a snackbar: for example, an
                // empty password with no network reports the empty password, not the lost
                // connection.
                if (username.length() == 0) {
                    Snackbar.make(root_view, R.string.account_username_empty, Snackbar.LENGTH_LONG).show();
                } else if (password.length() == 0) {
                    Snackbar.make(root_view, R.string.account_password_empty, Snackbar.LENGTH_LONG).show();
                } else if (hostname.length() == 0) {
                    Snackbar.make(root_view, R.string.account_hostname_empty, Snackbar.LENGTH_LONG).show();
                } else if (!isOnline()) {
                    Snackbar.make(root_view, R.string.error_no_internet, Snackbar.LENGTH_LONG).show();
                } else {
                    // Cached configuration and names are cleared before the request, so nothing
                    // from an earlier account carries over.
                    BroadworksSettings.getInstance().mONEAppConfig = null;
                    CCBWDatabase.getInstance(mContext).ccNamesDao().clear();
                    Preferences.getInstance(mContext).isOwner();

                    // Indeterminate, non-cancelable progress dialog kept in the shared
                    // mProgressDialog field; both callbacks dismiss it and null it out.
                    mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.account_signing_in), true);
                    BroadWorks.getInstance(mContext).getServices(new BroadWorks.Callback() {
                        @Override
                        public void onSuccessResponse(String response) {
                            Log.d(TAG, "getServices()onSuccessResponse - we have " + BroadWorks.getInstance(mContext).mServices.size() + " services assigned");
                            if (mProgressDialog != null) mProgressDialog.dismiss();
                            mProgressDialog = null;
                            // A successful service query is not enough: without a licence the user
                            // stays signed out and the screen stays open with the reason shown.
                            if (BroadworksSettings.getInstance().isLicensed()) {
                                CCBWRequest.report_usage(mContext);
                                Preferences.getInstance(mContext).setSignedIn(true);
                                // Closes the screen only after the signed-in flag is set and usage
                                // has been reported.
                                finish();
                            } else {
                                Preferences.getInstance(mContext).setSignedIn(false);
                                account_status_textview.setText(R.string.error_not_licensed);
                            }
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            Log.d(TAG, "getServices().onErrorResponse: " + error);
                            Preferences.getInstance().setSignedIn(false);
                            if (mProgressDialog != null) mProgressDialog.dismiss();
                            mProgressDialog = null;
                            // The server's error text is shown as is in the status line.
                            account_status_textview.setText(error);
                        }
                    });
                }
            }
            // Runs right after the request starts, not after its reply, so while the request is
            // pending the screen still shows the signed-out state. The callbacks do not call it
            // again.
            update_buttons();
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        mContext = this;

        Log.d(TAG, "onCreate()");
        setContentView(R.layout.setting_account);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow is offered only to a user who is already signed in; update_buttons later
        // sets it again from the same flag.
        if (Preferences.getInstance(mContext).isSignedIn()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        actionBar.setTitle(R.string.account_information_header);

        // The provider button exists only in some layouts; its label is filled from a format
        // string with the selected provider's name.
        Button sp=(Button)findViewById(R.id.account_serviceprovider_button); // For CCBW
        if (sp!=null) {
            sp.setOnClickListener(sp_button_onClickListener);

            sp.setText( String.format(getString(R.string.account_serviceprovider),Preferences.getInstance(this).getServiceProvider()));
        }

        // For CCBW the insecure-certificate row starts hidden; update_buttons shows it again only
        // when the provider is the "other" entry.
        if (Preferences.getInstance().isCCBW()) {
            accept_insecure_ssl_row = (TableRow)findViewById(R.id.accept_insecure_ssl_row);
            if (accept_insecure_ssl_row!=null)
                accept_insecure_ssl_row.setVisibility(View.GONE);
        }

        // Without CCBW, the provider and hostname rows are hidden altogether.
        if (!Preferences.getInstance().isCCBW()) {
            TableRow tr=(TableRow)findViewById(R.id.account_serviceprovider_row);
            if (tr!=null)
                tr.setVisibility(View.GONE);
            tr = (TableRow)findViewById(R.id.account_hostname_row);
            if (tr!=null)
                tr.setVisibility(View.GONE);
        }

        TextView copyright=(TextView)findViewById(R.id.account_copyright_notice);
        if (copyright!=null)
            copyright.setText(Preferences.getInstance().getAppName());

        account_change_password_button = (Button)findViewById(R.id.account_change_password_button);
        account_forgot_credentials_button = (Button)findViewById(R.id.account_forgot_credentials_button);
        account_action_button = (Button)findViewById(R.id.account_action_button);
        account_serviceprovider_button = (Button)findViewById(R.id.account_serviceprovider_button); // For CCBW
        account_reset_password_row=(TableRow)findViewById(R.id.account_reset_password_row); // For Vodafone One
        account_reset_password_button=(TextView)findViewById(R.id.account_reset_password_button); // For Vodafone One

        // These three buttons are used without a null check, so every layout for this screen has
        // to contain them.
        account_action_button.setOnClickListener(action_button_onClickListener);
        account_change_password_button.setOnClickListener(action_button_onClickListener);
        account_forgot_credentials_button.setOnClickListener(action_button_onClickListener);
        usernameEditor = (EditText)findViewById(R.id.account_username);
        passwordEditor = (EditText)findViewById(R.id.account_password);
        hostnameEditor = (EditText)findViewById(R.id.account_hostname);
        // The checkbox is only looked up for CCBW; otherwise it stays null and every later use of
        // it is skipped.
        if (Preferences.getInstance().isCCBW()) {
            accept_insecure_ssl_checkbox = (CheckBox)findViewById(R.id.accept_insecure_ssl_checkbox);
            if (accept_insecure_ssl_checkbox!=null) {
                accept_insecure_ssl_checkbox.setChecked(Preferences.getInstance().allowInvalidCertificates());
                accept_insecure_ssl_checkbox.setOnCheckedChangeListener(checkbox_changed);
            }
        }
        account_status_textview = (TextView)findViewById(R.id.account_status_textview);
        // The upgrade notice may open on top of this screen during onCreate.
        if (Preferences.getInstance(this).shouldShowUpgradeNotice()) showUpgradeNotification();

    }

    /**
     * Builds a dialog that cannot be dismissed by back or an outside tap, so the user has to
     * choose Later or Install.
     */
    private void showUpgradeNotification(){
        Log.d(TAG,"showUpgradeNotification");
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.upgradenotification_title);
        alert.setMessage(R.string.upgradenotification_message);
        alert.setNegativeButton(R.string.upgradenotification_later_btn_text,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int whichButton){
                Log.d(TAG,"showUpgradeNotification(), later selected");
                return;
            }
        });
        alert.setPositiveButton(R.string.upgradenotification_install_btn_text,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int whichButton){
                Log.d(TAG,"showUpgradeNotification(), get app selected - trying " + getString(R.string.upgradenotification_link_market));
                try {
                    // Tries the store link first; if no app handles it, ActivityNotFoundException
                    // falls back to the web link.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.upgradenotification_link_market))));
                } catch (ActivityNotFoundException anfe) {
                    Log.d(TAG,"showUpgradeNotification(), anfe on " + getString(R.string.upgradenotification_link_market) + " trying " + getString(R.string.upgradenotification_link_web));
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.upgradenotification_link_web))));
                }
                return;
            }
        });
        alert.setCancelable(false);
        alert.show();
        // The flag is cleared as soon as the dialog is shown, before any button is pressed, so the
        // notice appears only once whatever the user picks.
        Preferences.getInstance().setShouldShowUpgradeNotice(false); // Only show it once
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Widgets are synced first, then the status line is chosen in priority order: no network,
        // then the disconnect reason from the BroadWorks instance, then the one from
        // XSIActionRequest, else empty.
        update_buttons();
        if (account_status_textview!=null)
            if (!isOnline()) {
                Log.d(TAG,"onResume(), isOnline() says no");
                account_status_textview.setText(R.string.error_no_internet);
            } else if (BroadWorks.getInstance(this).mDisconnectReason!=null)
                account_status_textview.setText(BroadWorks.getInstance(this).mDisconnectReason);
            else if (XSIActionRequest.mDisconnectReason != null)
                account_status_textview.setText(XSIActionRequest.mDisconnectReason);
            else
                account_status_textview.setText("");
        else
            Log.d(TAG,"onResume(), account_status_textview is null");
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    }

    /**
     * Empties the menu but returns true, so the screen shows no option items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu!=null) {
            menu.clear();
        }
        return true;
    }


    /**
     * Brings the fields, buttons, checkbox, action bar and hostname row into line with the stored
     * preferences and the signed-in flag.
     */
    private void update_buttons() {

        // The watcher is removed first so the refills below do not clear the status line; it is
        // added back only in the signed-out branch.
        usernameEditor.removeTextChangedListener(editor_textwatcher);
        passwordEditor.removeTextChangedListener(editor_textwatcher);
        hostnameEditor.removeTextChangedListener(editor_textwatcher);
        if (accept_insecure_ssl_checkbox!=null) {
            // The listener is detached while the stored value is applied, so restoring the box
            // does not write the same value back to Preferences.
            accept_insecure_ssl_checkbox.setOnCheckedChangeListener(null);
            accept_insecure_ssl_checkbox.setChecked(Preferences.getInstance().allowInvalidCertificates());
            accept_insecure_ssl_checkbox.setOnCheckedChangeListener(checkbox_changed);
        }
        // Only empty fields are refilled from Preferences, so text the user has already typed is
        // kept.
        if (usernameEditor.getText()==null || usernameEditor.getText().length()==0)
            usernameEditor.setText(Preferences.getInstance().getUsername());
        if (passwordEditor.getText()==null || passwordEditor.getText().length()==0)
            passwordEditor.setText(Preferences.getInstance().getPassword());
        if (hostnameEditor.getText()==null || hostnameEditor.getText().length()==0)
            hostnameEditor.setText(Preferences.getInstance().getHostname());

        ActionBar actionBar = getSupportActionBar();
        // Signed in: the fields, provider button and checkbox are locked, the action button reads
        // sign-out, and change-password is offered.
        if (Preferences.getInstance(mContext).isSignedIn()) { // Now signed in

            account_action_button.setText(R.string.account_signout);
            account_reset_password_row.setVisibility(View.GONE);
            account_forgot_credentials_button.setVisibility(View.GONE);
            account_change_password_button.setVisibility(View.VISIBLE);
            account_change_password_button.setEnabled(true);
            if (account_serviceprovider_button!=null) account_serviceprovider_button.setEnabled(false);
            if (accept_insecure_ssl_checkbox!=null) accept_insecure_ssl_checkbox.setEnabled(false);

            usernameEditor.setEnabled(false);
            passwordEditor.setEnabled(false);
            hostnameEditor.setEnabled(false);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();

        } else { // Not signed in
            // Signed out: the fields are unlocked, change-password is disabled and the action bar
            // is hidden. TDCA shows forgot-credentials in place of change-password.
            account_action_button.setText(R.string.account_signin);
            if (Preferences.getInstance().isTDCA()) {
                account_forgot_credentials_button.setVisibility(View.VISIBLE);
                account_change_password_button.setVisibility(View.GONE);
            }
            if (Preferences.getInstance().isVodafoneOne()) {
                account_reset_password_row.setVisibility(View.VISIBLE);
                setTextViewHTML(account_reset_password_button, getString(R.string.account_reset_password_url));
            }
            account_change_password_button.setEnabled(false);
            if (account_serviceprovider_button!=null) account_serviceprovider_button.setEnabled(true);
            if (accept_insecure_ssl_checkbox!=null) accept_insecure_ssl_checkbox.setEnabled(true);

            usernameEditor.setEnabled(true);
            passwordEditor.setEnabled(true);
            hostnameEditor.setEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.hide();
            // With CCBW and the "other" provider selected, the default domain is cleared, because
            // the user types a hostname of their own.
            if (Preferences.getInstance().isCCBW() && Preferences.getInstance(this).getServiceProvider().equals(getString(R.string.serviceprovider_list_other)))
                Preferences.getInstance().setDefaultDomain(null);
            usernameEditor.addTextChangedListener(editor_textwatcher);
            passwordEditor.addTextChangedListener(editor_textwatcher);
            hostnameEditor.addTextChangedListener(editor_textwatcher);
        }

        if (account_serviceprovider_button!=null)
            account_serviceprovider_button.setText( String.format(getString(R.string.account_serviceprovider),Preferences.getInstance(this).getServiceProvider()));


        // For CCBW the hostname field shows only for the "other" provider. For a listed provider
        // it is hidden and reset to the stored hostname, so a value typed while "other" was
        // selected is replaced.
        if (Preferences.getInstance().isCCBW())
            if (Preferences.getInstance(this).getServiceProvider().equals(getString(R.string.serviceprovider_list_other))) {
                hostnameEditor.setVisibility(View.VISIBLE);
                if (accept_insecure_ssl_row!=null)
                    accept_insecure_ssl_row.setVisibility(View.VISIBLE);
            } else {
                hostnameEditor.setVisibility(View.GONE);
                hostnameEditor.setText(Preferences.getInstance().getHostname());
                if (accept_insecure_ssl_row!=null)
                    accept_insecure_ssl_row.setVisibility(View.GONE);
            }

    }

    /**
     * Swaps one URLSpan for a ClickableSpan over the same start, end and flags, then removes the
     * original so only the new handler reacts to taps.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            // Opens the link's URL through ACTION_VIEW. Any exception, such as no app being able
            // to open it, is logged and the tap does nothing.
            public void onClick(View view) {
                Log.d(TAG,"makeLinkClickable.onClick(), span.getURL(): " + span.getURL());
                Uri uri = Uri.parse(span.getURL());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Log.d(TAG,"makeLinkClickable.onClick(), startActivity(intent) for " + span.getURL() + " failed - e.getMessage(): " + e.getMessage());
                    return;
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }


    /**
     * Parses the HTML string, turns every link in it into a clickable span, and puts the result in
     * the view; LinkMovementMethod is needed for those spans to receive taps.
     */
    protected void setTextViewHTML(TextView text, String html)  {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Collects every link across the whole parsed text; text with no links gives an empty
        // array and nothing is changed.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        // A null view is only logged, so a layout without the reset-password text does not crash
        // here.
        if (text!=null) {
            text.setText(strBuilder);
            text.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            Log.d(TAG,"setTextViewHTML(), text is null");
        }
    }


}
