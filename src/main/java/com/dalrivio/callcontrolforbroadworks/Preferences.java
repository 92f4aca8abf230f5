/*
 * Keeps the app's persistent settings in one SharedPreferences file named after the package,
 * wrapped in ObscuredSharedPreferences, and offers typed getters and setters over string keys. A
 * lazily created singleton holds the application context, that wrapper and an in-memory favorites
 * cache tied to the current user. Package-name prefix checks choose per-build behavior such as
 * feature flags, default domains and fixed server hostnames. Reading the hostname, or setting the
 * username or hostname, runs adjust_hostname, which rewrites stored hostname and XSI prefix values
 * and switches certificate checking. Username, domain, hostname, owner digest and favorites all
 * read one another's stored values.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Getters return a default when their key is absent. Many string setters remove the key on null
 * input, and several also on empty input, so that the getter's fallback applies again.
 */
@SuppressWarnings("ALL")
public class Preferences {
    
    /**
     * The string values below are the keys actually stored on the device. Renaming a constant is
     * harmless, but changing its string value orphans whatever was saved under the old key.
     */
    public static final String kDomain = "kDomain";
    public static final String kXSPHostname = "kXSPHostname";
    public static final String kXSPRedirectedToHostname = "kXSPRedirectedToHostname";
    public static final String kXSPEventsRedirectedToHostname = "kXSPEventsRedirectedToHostname";
    public static final String kXSPActionsRedirectedToHostname = "kXSPActionsRedirectedToHostname";
    public static final String kUsername = "kUsername";
    public static final String kPassword = "kPassword";
    public static final String kNewPassword = "kNewPassword";
    public static final String kMobileUsername = "kMobileUsername";
    public static final String kMobilePassword = "kMobilePassword";
    public static final String kSignedIn = "kSignedIn";
    public static final String kSignedInUser = "kSignedInUser";
    public static final String kSelectedServiceProvider = "kSelectedServiceProvider";
    public static final String kSelectedServiceProvider_Other = "kSelectedServiceProvider_Other";
    public static final String kAppName = "kAppName";
    public static final String kShowIntroSliders = "ShowIntroSliders3098";
    public static final String kShowUpgradeNotice = "kShowUpgradeNotice";
    public static final String kDirectoryOwner = "kDirectoryOwner";
    public static final String kNewVM = "newVM";
    public static final String kFavorites = "kFavorites";
    public static final String kXSIEventsPrefix = "kXSIEventsPrefix";
    /**
     * Returned by xsi_events_prefix() when no custom events prefix is stored.
     * kXSIActionsPrefix_default below plays the same part for actions.
     */
    public static final String kXSIEventsPrefix_default = "/com.broadsoft.xsi-events";
    public static final String kXSIActionsPrefix = "kXSIActionsPrefix";
    public static final String kXSIActionsPrefix_default = "/com.broadsoft.xsi-actions";
    public static final String kCCBW_md5 = "2dfe7cc528421a896f6ae3855ba5b135";
    public static final String kAppcore_md5 = "2e6bfdf2be3f10205881fdb4aa35e321";
    public static final String kTele2HV_md5 = "d4240f1105ba7661bdf395b3bfc42a15";
    public static final String kTDCA_md5 = "5a8fd03c0d08c5f964e854f430807fd4";
    public static final String kTDC_CredentialsServiceNumber = "+4500000";
    public static final String kV1_Username = "username";
    public static final String kV1_Password = "password";
    public final static String kDisplayOrder = "Display order";
    public final static String kSortOrder = "Sort order";
    public final static String kSortOrder_Firstname_first = "Firstname, LastName";
    public final static String kSortOrder_Lastname_first = "LastName, FirstName";
    public final static String kDialMethod = "Dial Method";
    public final static String kDialMethod_Native = "Native";
    public final static String kDialMethod_Callthrough = "Callthrough";
    public final static String kDialMethod_Callback = "Callback";
    public static final String kPushNotification_token = "PushNotification_token";
    public static final String kRequestPushNotifications = "RequestPushNotifications";
    public static final String kDialAssist = "Dial Assist";
    public final static String kAbout = "About";
    public final static String kAppSettings = "App settings";
    public final static String kAccountInformation = "Account Information";
    public final static String kSynchronizeEnterpriseContacts = "Synchronize Enterprise Contacts";
    public final static String kCallForwarding = "Call Forwarding";
    public static final String kActiveTab = "kActiveTab";
    // last called/entered numbers
    public final static String kLastCalledNumber = "LastCalledNumber";
    /**
     * The field name and the stored key differ. getLastConsultedTransferToNumber and its setter
     * use this key, while getLastTransferToNumber uses kLastTransferToNumber, so the two
     * remembered numbers are kept independently.
     */
    public final static String kLastTransferredToNumber = "LastConsultedTransferToNumber";
    public final static String kLastTransferToNumber = "LastTransferToNumber";
    public final static String kTrue = "true";
    public final static String kFalse = "false";
    static String TAG = "ccbw.Preferences";
    private final static String kIsPasswordTwoWeekNoticeShown = "isPasswordTwoWeekNoticeShown";
    private final static String kIsPasswordOneWeekNoticeShown = "isPasswordOneWeekNoticeShown";
    private final static String kAllowInvalidCertificates = "AllowInvalidCertificates";
    private final static String kEnableDebugLogging = "EnableDebugLogging";
    private static final String kSpeakerMode = "SpeakerMode";
    private static final String kUseBlueCloudStatus = "UseBlueCloudStatus";
    private static final String kAndroidAudioConverterWorking = "AndroidAudioConverterWorking";
    private static final String kContactsAccessRequested = "ContactsAccessRequested";
    private final static String kIncludeCommonContacts = "IncludeCommonContacts";
    private final static String kIncludePersonalContacts = "IncludePersonalContacts";
    private final static String kIncludeVON = "kIncludeVON";
    private final static String kShowDNDReminder = "ShowDNDReminder";
    private static final String kShouldFilterContactsOnGroupId = "shouldFilterContactsOnGroupId";
    private static final String kCallThroughIdentity = "CallThroughIdentity";
    /**
     * Created by getInstance(Context) and null until that first call.
     */
    private static Preferences mInstance = null;
    /**
     * Holds the application context, so the singleton does not keep an Activity alive. Every
     * package-name build check reads it.
     */
    private Context mContext = null;
    /**
     * Wrapper over the package-named preferences file that most accessors use. Several methods
     * instead build a fresh wrapper over the same file.
     */
    private SharedPreferences sp = null;
    /**
     * Cache of the current user's favorites, mapping each calling line identity to the username
     * that added it. Null until favorites() first loads it.
     */
    private Map<String, String> mFavorites;
    /**
     * Username the cache was loaded for. favorites() reloads the cache when getUsername() no
     * longer matches it.
     */
    private String mFavoritesUser = null;

    /**
     * Private, so instances come only from getInstance(Context). Mode 0 opens the file as private
     * to the app.
     */
    private Preferences(Context context) {
        mContext = context.getApplicationContext();
        if (sp == null) {
            sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        }
        mFavorites = null;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. Later calls ignore the
     * context passed in and return the existing object.
     */
    public static synchronized Preferences getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Preferences(context);
        }
        return mInstance;
    }

    /**
     * Returns null if getInstance(Context) has never run, so callers of this overload depend on an
     * earlier initialisation with a context.
     */
    public static synchronized Preferences getInstance() {
        return mInstance;
    }

    public boolean isContactsAccessRequested() {
        return sp.getBoolean(kContactsAccessRequested, false);
    }

    /**
     * Uses apply(), which writes to disk asynchronously. Most setters in this class use commit(),
     * which blocks until the write finishes and reports success.
     */
    public void setIsContactsAccessRequested(boolean mode) {
        sp.edit().putBoolean(kContactsAccessRequested, mode).apply();
    }

    public boolean isPasswordTwoWeekNoticeShown() {
        return sp.getBoolean(kIsPasswordTwoWeekNoticeShown, false);
    }

    public boolean isPasswordOneWeekNoticeShown() {
        return sp.getBoolean(kIsPasswordOneWeekNoticeShown, false);
    }

    public void setIsPasswordOneWeekNoticeShown(boolean mode) {
        sp.edit().putBoolean(kIsPasswordOneWeekNoticeShown, mode).apply();
    }

    public void setIsPasswordTwoWeekNoticeShown(boolean mode) {
        sp.edit().putBoolean(kIsPasswordTwoWeekNoticeShown, mode).apply();
    }

    public boolean allowInvalidCertificates() {
        return sp.getBoolean(kAllowInvalidCertificates, false);
    }

    public void setAllowInvalidCertificates(boolean allow) {
        sp.edit().putBoolean(kAllowInvalidCertificates, allow).apply();
    }

    public boolean enableDebugLogging() {
        return sp.getBoolean(kEnableDebugLogging, false);
    }

    public void setEnableDebugLogging(boolean mode) {
        sp.edit().putBoolean(kEnableDebugLogging, mode).commit();
    }

    /**
     * For packages matching isTDCA() the stored flag decides, and it defaults to true on first
     * run. Every other package gets false whatever is stored.
     */
    public boolean shouldShowIntroSliders() {
        if (isTDCA()) return sp.getBoolean(kShowIntroSliders, true);
        return false;
    }

    public void setShouldShowIntroSliders(boolean mode) {
        sp.edit().putBoolean(kShowIntroSliders, mode).commit();
    }

    /**
     * Gated the same way as the intro sliders: only isTDCA() builds read the stored flag, and its
     * default is true.
     */
    public boolean shouldShowUpgradeNotice() {
        if (isTDCA()) return sp.getBoolean(kShowUpgradeNotice, true);
        return false;
    }

    public void setShouldShowUpgradeNotice(boolean mode) {
        sp.edit().putBoolean(kShowUpgradeNotice, mode).commit();
    }

    /**
     * Returns 0 both when nothing is stored and when sp is null, so callers cannot tell those two
     * cases apart.
     */
    public int getLastNewVM() {
        int lastNewVM = 0;
        if (sp != null)
            lastNewVM = sp.getInt(kNewVM, 0);
        else
            Log.d(TAG, "getLastNewVM(), sp is null");
        return lastNewVM;
    }

    public void setLastNewVM(int newVM) {
        if (sp != null)
            sp.edit().putInt(kNewVM, newVM).commit();
        else
            Log.d(TAG, "setLastNewVM(" + newVM + "), sp is null");
    }

    /**
     * The stored preference is ignored for isTDCA() builds, which always report push notifications
     * as requested. For other builds the default is false.
     */
    public boolean getUsePushNotifications() {
        boolean requested = sp.getBoolean(kRequestPushNotifications, false);
        if (isTDCA()) requested = true;
        return requested;
    }

    public void setUsePushNotifications(boolean mode) {
        sp.edit().putBoolean(kRequestPushNotifications, mode).commit();
    }

    /**
     * Support depends only on the build (isTDCA or isCCBW), not on the user's stored request from
     * getUsePushNotifications().
     */
    public boolean havePushNotificationSupport() {
        return (isTDCA() || isCCBW());
    }

    public boolean shouldLocalizeNumbers() {
        return isTele2HostedVoice();
    }

    public String getDeviceTokenForPushNotifications() {
        return sp.getString(kPushNotification_token, null);
    }

    /**
     * A null or empty token removes the entry, so getDeviceTokenForPushNotifications() then
     * returns null rather than an empty string.
     */
    public void setDeviceTokenForPushNotifications(String push_notification_token) {
        if (push_notification_token != null && push_notification_token.length() > 0)
            sp.edit().putString(kPushNotification_token, push_notification_token).commit();
        else
            sp.edit().remove(kPushNotification_token).commit();
    }

    public boolean getSpeakerMode() {
        return sp.getBoolean(kSpeakerMode, false);
    }

    public void setSpeakerMode(boolean mode) {
        sp.edit().putBoolean(kSpeakerMode, mode).commit();
    }

    /**
     * Falls back along a chain: the stored consulted-transfer number, else getLastCalledNumber(),
     * which in turn falls back to BroadworksSettings. The default argument is computed before the
     * lookup, so the whole chain runs even when a value is stored.
     */
    public String getLastConsultedTransferToNumber() {
        return sp.getString(kLastTransferredToNumber, getLastCalledNumber());
    }

    public void setLastConsultedTransferToNumber(String number) {
        if (number != null && number.length() > 0)
            sp.edit().putString(kLastTransferredToNumber, number).commit();
        else
            sp.edit().remove(kLastTransferredToNumber).commit();
    }

    /**
     * Uses the same fallback chain as getLastConsultedTransferToNumber, but reads its own key.
     */
    public String getLastTransferToNumber() {
        return sp.getString(kLastTransferToNumber, getLastCalledNumber());
    }

    public void setLastTransferToNumber(String number) {
        if (number != null && number.length() > 0)
            sp.edit().putString(kLastTransferToNumber, number).commit();
        else
            sp.edit().remove(kLastTransferToNumber).commit();
    }

    public String getLastCalledNumber() {
        String number;
        // The default comes from BroadworksSettings.getInstance() and is evaluated on every call.
        // That singleton must therefore be available even when a number is stored here.
        number = sp.getString(kLastCalledNumber, BroadworksSettings.getInstance().getLastCalledNumber());
        return number;
    }

    /**
     * Null or empty input removes the key. getLastCalledNumber() then falls back to
     * BroadworksSettings again, and through it so do both transfer-number getters when they have
     * no stored value.
     */
    public void setLastCalledNumber(String number) {
        if (number != null && number.length() > 0)
            sp.edit().putString(kLastCalledNumber, number).commit();
        else
            sp.edit().remove(kLastCalledNumber).commit();
    }

    /**
     * Defaults to last-name-first both when nothing is stored and when sp is null.
     */
    public String getSortOrder() {
        String nameOrder = kSortOrder_Lastname_first;
        if (sp != null) nameOrder = sp.getString(kSortOrder, kSortOrder_Lastname_first);
        return nameOrder;
    }

    public void setSortOrder(String sortOrder) {
        if (sortOrder != null && sortOrder.length() > 0)
            sp.edit().putString(kSortOrder, sortOrder).commit();
        else
            sp.edit().remove(kSortOrder).commit();
    }

    /**
     * Returns the stored provider, or else the 'other' entry from string resources. Returns null
     * only when there is no context.
     */
    public String getServiceProvider() {
        if (mContext != null) {
            if (sp != null)
                return sp.getString(kSelectedServiceProvider, mContext.getResources().getString(R.string.serviceprovider_list_other));
            else
                return mContext.getResources().getString(R.string.serviceprovider_list_other);
        }
        return null;
    }

    public void setServiceProvider(String serviceProvider) {
        if (sp != null)
            sp.edit().putString(kSelectedServiceProvider, serviceProvider).commit();
    }

    /**
     * Falls back to the app_name_in_footer string resource. Returns null when sp is null.
     */
    public String getAppName() {
        if (sp != null)
            return sp.getString(kAppName, mContext.getResources().getString(R.string.app_name_in_footer));
        return null;
    }

    /**
     * Calls getHostname(), which runs adjust_hostname and may rewrite stored hostname values, so
     * this check has side effects. The match is a case-insensitive substring test: a hostname
     * containing 'VoIPIT' anywhere counts. getHostname() returns an empty string, not null, when
     * nothing is stored.
     */
    public boolean isHostedByRoutIT() {
        if (mContext != null) {
            String hostname = getHostname();
            return (hostname.toLowerCase().contains("voipit"));
        }
        return false;
    }

    /**
     * The build checks from here on test a prefix of the package name, so variants whose package
     * names extend a prefix count as that build. No two prefixes overlap, so at most one of
     * isCCBW, isFOFT, isTDCA, isDeanRemote, isVodafoneOne, isTele2HostedVoice and isQSC is true.
     */
    public boolean isCCBW() {
        if (mContext != null) {
            String pkg = mContext.getPackageName();
            if (pkg != null && pkg.startsWith("com.dalrivio.ccbw")) {
                return true;
            }
        }
        return false;
    }

    public boolean isFOFT() {
        if (mContext != null) {
            String pkg = mContext.getPackageName();
            if (pkg != null && pkg.startsWith("fo.ft.nettala")) {
                return true;
            }
        }
        return false;
    }

    public boolean isTDCA() {
        if (mContext != null) {
            String pkg = mContext.getPackageName();
            if (pkg != null && pkg.startsWith("dk.tdc.scaleassistent")) {
                return true;
            }
        }
        return false;
    }

    public boolean isDeanRemote() {
        if (mContext != null) {
            String pkg = mContext.getPackageName();
            if (pkg != null && pkg.startsWith("com.onexs.remote")) {
                return true;
            }
        }
        return false;
    }

    public boolean isVodafoneOne() {
        if (mContext != null) {
            String pkg = mContext.getPackageName();
            if (pkg != null && pkg.startsWith("nl.vodafone.oneapp")) {
                return true;
            }
        }
        return false;
    }

    public boolean isTele2HostedVoice() {
        if (mContext != null) {
            String pkg = mContext.getPackageName();
            if (pkg != null && pkg.startsWith("com.lanvifen.hostedvoice")) {
                return true;
            }
        }
        return false;
    }

    public boolean isQSC() {
        if (mContext != null) {
            String pkg = mContext.getPackageName();
            if (pkg != null && pkg.startsWith("com.qsc")) {
                return true;
            }
        }
        return false;
    }

    public boolean haveGoogleAnalytics() {
        return (isCCBW() || isTDCA());
    }

    /**
     * The isQSC() override cancels the QSC term in the first line, so this is true only for
     * isCCBW() or isTele2HostedVoice() builds. QSC builds get no choice because
     * shouldIncludeCommonContacts() forces inclusion for them.
     */
    public boolean shouldShowIncludeCommonContacts() {
        boolean result = isQSC() || isCCBW() || isTele2HostedVoice();
        if (isQSC()) result = false;
        return result;
    }

    /**
     * QSC builds get false here because shouldIncludePersonalContacts() always includes personal
     * contacts for them.
     */
    public boolean shouldShowIncludePersonalContacts() {
        boolean result = isTele2HostedVoice() || isCCBW();
        if (isQSC()) result = false;
        return result;
    }

    public boolean shouldShowOpenSupportWebsiteButton() {
        return !isVodafoneOne();
    }

    public boolean shouldShowBroadworksCallControl() {
        return !isDeanRemote();
    }

    public boolean shouldShowFavorites() {
        boolean result = isTDCA();
        if (isCCBW()) result = true;
        return result;
    }

    public boolean shouldShowPersonalDirectory() {
        return isCCBW() || isQSC();
    }

    public boolean shouldShowCallWaiting() {
        return isTele2HostedVoice() || isCCBW();
    }

    public boolean shouldShowThirdPartyVoiceMailSupport() {
        return isTele2HostedVoice() || isCCBW();
    }

    /**
     * Through shouldShowMeTab(), this is true for isVodafoneOne(), isQSC() and isCCBW() builds.
     * For the last two the CC entry goes in settings because they have no Me tab.
     */
    public boolean shouldShowCCInSettings() {
        return isVodafoneOne() || !shouldShowMeTab();
    }

    public boolean shouldShowCallthroughDialMethod() {
        return isCCBW();
    }

    public boolean shouldShowCCCLID() {
        return isVodafoneOne() || isCCBW();
    }

    public boolean shouldShowMobileFirst() {
        return !isQSC() && !isTele2HostedVoice();
    }

    public boolean shouldShowMeTab() {
        return !isQSC() && !isCCBW();
    }

    public boolean shouldUsePersonalAssistant() {
        return (isCCBW() || isTDCA() || isTele2HostedVoice() || isFOFT());
    }

    /**
     * Builds a new wrapper over the same preferences file as sp instead of using the field. The
     * setter below writes through sp, and both go through the same key name.
     */
    public boolean isAndroidAudioConverterWorking() {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        return sp.getBoolean(kAndroidAudioConverterWorking, false);
    }

    public void setIsAndroidAudioConverterWorking(boolean mode) {
        sp.edit().putBoolean(kAndroidAudioConverterWorking, mode).commit();
    }

    /**
     * Uses a fresh wrapper over the same file, and returns false when no context or package name
     * is available.
     */
    public boolean isSignedIn() {
        if (mContext != null && mContext.getPackageName() != null) {
            SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
            return sp.getBoolean(kSignedIn, false);
        }
        return false;
    }

    /**
     * Signing out also clears the stored XSI actions redirect, so the next session resolves
     * actions against getHostname(). The events redirect and the general redirect entries are not
     * touched here.
     */
    public void setSignedIn(boolean shouldBeSignedIn) {
        if (mContext != null && mContext.getPackageName() != null) {
            SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
            sp.edit().putBoolean(kSignedIn, shouldBeSignedIn).commit();
        }
        if (!shouldBeSignedIn) setRedirectedToXSIActionsHostname(null);
    }

    /**
     * Ownership is a SHA-256 digest of the stored username, password and hostname, concatenated in
     * that order and compared with the digest saved by setOwner(). Changing any of the three
     * stored values afterwards makes this false until setOwner() runs again. Absent values count
     * as empty strings.
     */
    public boolean isOwner() {
        boolean result = false;
        if (mContext != null && mContext.getPackageName() != null) {
            SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
            // Reads the stored keys directly rather than calling getUsername() or getHostname().
            // The profile userId and the domain suffix are therefore not part of the digest, and
            // the hostname is whatever was last written, possibly by adjust_hostname.
            String digest = Util.sha256MessageDigest(sp.getString(kUsername, "") + sp.getString(kPassword, "") + sp.getString(kXSPHostname, ""));
            result = sp.getString(kSignedInUser, "").equals(digest);
            Log.v(TAG, "isOwner, result:" + result);
        } else Log.v(TAG, "isOwner, result:false");
        return result;
    }

    /**
     * Call this after the credentials and hostname are stored, because the digest captures their
     * current stored values.
     */
    public void setOwner() {
        if (mContext != null && mContext.getPackageName() != null) {
            SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
            String digest = Util.sha256MessageDigest(sp.getString(kUsername, "") + sp.getString(kPassword, "") + sp.getString(kXSPHostname, ""));
            sp.edit().putString(kSignedInUser, digest).commit();
            Log.v(TAG, "setOwner, done");
        }
    }

    /**
     * A custom prefix lasts only for builds that adjust_hostname leaves alone. For the branded
     * builds each hostname read removes both prefix keys, so these getters return the defaults.
     */
    public String xsi_actions_prefix() {
        return sp.getString(kXSIActionsPrefix, kXSIActionsPrefix_default);
    }

    public String xsi_events_prefix() {
        return sp.getString(kXSIEventsPrefix, kXSIEventsPrefix_default);
    }

    /**
     * Null or empty input removes the key, which restores kXSIEventsPrefix_default. The actions
     * setter below behaves the same way.
     */
    public void set_xsi_events_prefix(String prefix) {
        if (prefix != null && prefix.length() > 0)
            sp.edit().putString(kXSIEventsPrefix, prefix).commit();
        else
            sp.edit().remove(kXSIEventsPrefix).commit();
    }

    public void set_xsi_actions_prefix(String prefix) {
        if (prefix != null && prefix.length() > 0)
            sp.edit().putString(kXSIActionsPrefix, prefix).commit();
        else
            sp.edit().remove(kXSIActionsPrefix).commit();
    }

    /**
     * Forces the stored XSP hostname for the branded builds, choosing a production, test or lab
     * host by username, and then switches certificate checking. It runs on every getHostname(),
     * setHostname() and setUsername() call. For those builds a hostname written by setHostname is
     * therefore overwritten immediately, and each read performs several synchronous commits.
     * Builds matching none of the branches keep their stored hostname and prefixes.
     */
    private void adjust_hostname() {
        mContext.getPackageName();
        // Set only in the TDCA branch when the username matches the first development list. At the
        // end of the method it turns certificate checking off.
        boolean devHost = false;
        if (isVodafoneOne()) {
            sp.edit().putString(kXSPHostname, ONEAppService.kXSPHostnameProduction).commit();
            sp.edit().remove(kXSIActionsPrefix).commit();
            sp.edit().remove(kXSIEventsPrefix).commit();
            // getUsername() may return the BroadWorks profile userId, or the stored name with the
            // default domain appended, so the prefix tests see that form.
            String username = getUsername();
            if (username != null && !username.isEmpty()) {
                // The checks run in order and each match writes again. A username matching the
                // test prefix therefore ends up on the test host even if it also matched a
                // pre-production prefix.
                if (username.startsWith(ONEAppService.kPrefixPreProd1))
                    sp.edit().putString(kXSPHostname, ONEAppService.kXSPHostnamePreProd).commit();
                if (username.startsWith(ONEAppService.kPrefixPreProd2))
                    sp.edit().putString(kXSPHostname, ONEAppService.kXSPHostnamePreProd).commit();
                if (username.startsWith(ONEAppService.kPrefixTest))
                    sp.edit().putString(kXSPHostname, ONEAppService.kXSPHostnameTest).commit();
            }
            // Pinning is applied for this build on every call, before the general enable or
            // disable step at the end of the method.
            Util.pinCertificates(new String[]{"letsencryptauthorityx3.crt", "lets-encrypt-r3.der"}, "provider-v.example");
        }
        // Writes the production host first, then a lab host chosen by username prefix. A later
        // matching test overwrites an earlier one.
        if (isQSC()) {
            sp.edit().putString(kXSPHostname, "https://xsi.provider-q.example").commit();
            sp.edit().remove(kXSIActionsPrefix).commit();
            sp.edit().remove(kXSIEventsPrefix).commit();
            String username = getUsername();
            if (username != null && !username.isEmpty()) {
                if (username.startsWith("QSC_Lab1"))
                    sp.edit().putString(kXSPHostname, "https://lab1.provider-q.example").commit();
                if (username.startsWith("QSC_Lab2"))
                    sp.edit().putString(kXSPHostname, "https://lab3.provider-q.example").commit();
            }
        }
        // The lab host is chosen when the username ends with the lab domain or starts with 'test'.
        // Both tests are case-sensitive.
        if (isTele2HostedVoice()) {
            sp.edit().putString(kXSPHostname, "https://xsi.provider-t.example").commit();

            sp.edit().remove(kXSIActionsPrefix).commit();
            sp.edit().remove(kXSIEventsPrefix).commit();
            String username = getUsername();
            if (username != null && !username.isEmpty()) {
                if (username.endsWith("lab.provider-t.example") || username.startsWith("test"))
                    sp.edit().putString(kXSPHostname, "https://lab.provider-t.example").commit();
            }
        }
        // This build has no username-based alternative: every read resets the hostname to its
        // single fixed host.
        if (isDeanRemote()) {
            sp.edit().putString(kXSPHostname, "https://xsi.provider-d.example").commit();
            sp.edit().remove(kXSIActionsPrefix).commit();
            sp.edit().remove(kXSIEventsPrefix).commit();
        }
        if (isFOFT()) {
            sp.edit().putString(kXSPHostname, "https://xsp.provider-f.example").commit();
            sp.edit().remove(kXSIActionsPrefix).commit();
            sp.edit().remove(kXSIEventsPrefix).commit();
            String username = getUsername();
            if (username != null && !username.isEmpty()) {
                if (username.endsWith("provider-s.example"))
                    sp.edit().putString(kXSPHostname, "https://xsp.provider-s.example").commit();
            }
        }
        // Both lists are suffix matches on the username. The first list selects the development
        // host and sets devHost. The second selects the lab host and leaves checking on unless
        // allowInvalidCertificates() is set.
        if (isTDCA()) {
            sp.edit().remove(kXSIActionsPrefix).commit();
            sp.edit().remove(kXSIEventsPrefix).commit();
            sp.edit().putString(kXSPHostname, "https://xsi.provider-c.example").commit();
            String username = getUsername();
            if (username != null && !username.isEmpty()) {
                if (username.endsWith("groupa.customers-c.example")
                        || username.endsWith("vk666666.customers-c.example")
                        || username.endsWith("vk666668.customers-c.example")
                        || username.endsWith("vk555555.customers-c.example")
                        || username.endsWith("groupb01.customers-c.example")
                        || username.endsWith("groupc.customers-c.example")
                        || username.endsWith("groupd.customers-c.example")
                    ) {
                    sp.edit().putString(kXSPHostname, "https://xsp1.dev.provider-c.example").commit();
                    devHost = true;
                } else if ( username.endsWith("vk666667.customers-c.example")
                        || username.endsWith("vk666669.customers-c.example")
                        || username.endsWith("groupb01lab.customers-c.example")
                        || username.endsWith("vk999991.customers-c.example")
                        || username.endsWith("commlab.customers-c.example")
                        || username.endsWith("xsitestgroup.customers-c.example")
                            )
                    sp.edit().putString(kXSPHostname, "https://lab.dev.provider-c.example").commit();
            }
        }
        // Runs for every build, including those with no branch above. Checking is disabled when
        // invalid certificates are allowed or a development host was chosen, and enabled
        // otherwise, so a change made by setAllowInvalidCertificates() takes effect on the next
        // hostname read.
        if (allowInvalidCertificates() || devHost) Util.disableSSLCertificateChecking();
        else Util.enableSLCertificateChecking();
    }

    public void setRedirectedToXSIEventsHostname(String hostname) {
        if (hostname != null) {
            if (!hostname.toLowerCase().startsWith("http://") && !hostname.toLowerCase().startsWith("https://"))
                hostname = "https://" + hostname;
            Log.v(TAG, "setRedirectedToXSIEventsHostname(), new hostname:" + hostname);
            sp.edit().putString(kXSPEventsRedirectedToHostname, hostname).commit();
        } else {
            Log.v(TAG, "setRedirectedToXSIEventsHostname(), removing hostname");
            sp.edit().remove(kXSPEventsRedirectedToHostname).commit();
        }
    }

    public String getRedirectedToXSIEventsHostname() {
        // The fallback getHostname() runs before the lookup, so adjust_hostname executes on every
        // call even when a redirect is stored.
        String hostname = sp.getString(kXSPEventsRedirectedToHostname, getHostname());
        Log.v(TAG, "getRedirectedToXSIEventsHostname(), returning:" + hostname);
        return hostname;
    }

    public String getRedirectedToXSIActionsHostname() {
        return sp.getString(kXSPActionsRedirectedToHostname, getHostname());
    }

    /**
     * Uses the same scheme normalisation and null handling as setRedirectedToXSIEventsHostname,
     * but under the actions key. setSignedIn(false) passes null here.
     */
    public void setRedirectedToXSIActionsHostname(String hostname) {
        if (hostname != null) {
            if (!hostname.toLowerCase().startsWith("http://") && !hostname.toLowerCase().startsWith("https://"))
                hostname = "https://" + hostname;
            Log.v(TAG, "setRedirectedToXSIActionsHostname(), new hostname:" + hostname);
            sp.edit().putString(kXSPActionsRedirectedToHostname, hostname).commit();
        } else {
            Log.v(TAG, "setRedirectedToXSIActionsHostname(), removing hostname");
            sp.edit().remove(kXSPActionsRedirectedToHostname).commit();
        }
    }

    /**
     * For the branded builds adjust_hostname replaces the value at once. Null removes it, so other
     * builds then read an empty hostname.
     */
    public void setHostname(String hostname) {
        if (hostname != null)
            sp.edit().putString(kXSPHostname, hostname).commit();
        else
            sp.edit().remove(kXSPHostname).commit();
        adjust_hostname();
    }

    /**
     * adjust_hostname runs after storing because the branded builds pick test or lab hosts from
     * the username. The stored domain is not updated here, but the favorites cache follows the new
     * name on its next access unless a profile userId overrides it.
     */
    public void setUsername(String username) {
        if (username != null)
            sp.edit().putString(kUsername, username).commit();
        else
            sp.edit().remove(kUsername).commit();
        adjust_hostname();
        Log.d(TAG, "setUsername(" + username + ") - getUsername() is now: " + getUsername());
    }

    /**
     * Null removes the password, and getPassword() then returns an empty string. Any change to the
     * password alters the isOwner() digest.
     */
    public void setPassword(String password) {
        if (password != null)
            sp.edit().putString(kPassword, password).commit();
        else
            sp.edit().remove(kPassword).commit();
    }

    public String getPassword() {
        String result = "";
        result = sp.getString(kPassword, "");
        return result;
    }

    /**
     * Every call runs adjust_hostname first, which may write hostname, prefix and certificate
     * settings. Returns an empty string when nothing is stored.
     */
    public String getHostname() {
        adjust_hostname();
        String result = "";
        result = sp.getString(kXSPHostname, "");
        return result;
    }

    public String getUsername() {
        if (BroadWorks.getInstance(mContext).mProfile != null && BroadWorks.getInstance(mContext).mProfile.userId != null)
            return BroadWorks.getInstance(mContext).mProfile.userId;
        String result = "";
        if (sp != null) {
            result = sp.getString(kUsername, "");
            String domain = getDefaultDomain();
            if (result != null && !result.isEmpty() && !result.contains("@")) {
                if (domain != null && !domain.isEmpty()) {
                    if (!domain.startsWith("@")) result += "@";
                    result += domain;
                }
            }
        } else {
            Log.v(TAG, "getUsername(), sp is null - that is not great!");
        }
        return result;
    }

    /**
     * Applies the same domain completion as getUsername() to any name, without storing that name.
     * Null and empty input are returned as given, but getDefaultDomain() may still write the
     * domain key.
     */
    public String getBroadWorksUserId(String username) {
        String result = username;
        String domain = getDefaultDomain();
        if (result != null && !result.isEmpty() && !result.contains("@")) {
            if (domain != null && !domain.isEmpty()) {
                if (!domain.startsWith("@")) result += "@";
                result += domain;
            }
        }
        return result;
    }

    public void setDefaultDomainFromUsername(String username) {
        String domain = null;
        if (username != null && username.contains("@")) {
            domain = username.substring(username.indexOf("@"));
        }
        setDefaultDomain(domain);
    }

    /**
     * Resolves and caches the domain. A stored value is normalised to start with '@'. With nothing
     * stored, the domain part of the stored username is saved, and failing that, four builds save
     * a fixed default. The result is read back from storage, so it is null when nothing applied,
     * as for other builds whose username lacks '@'.
     */
    public String getDefaultDomain() {
        String domain = sp.getString(kDomain, null);
        // User has specified a domain - let's use that.
        if (domain != null && !domain.isEmpty()) {
            if (!domain.startsWith("@")) {
                setDefaultDomain("@" + domain);
            }
        } else {
            // If the user has specified a username with a domain, cache that info for use elsewhere
            String username = sp.getString(kUsername, null);
            // This branch runs only when no domain is stored, so a domain derived once stays even
            // after a later username carries a different one.
            if (username != null && username.contains("@")) {
                setDefaultDomainFromUsername(username);
            } else {
                // User has not specified a domain, fall back to the app's default domain
                if (isDeanRemote()) setDefaultDomain("xs.provider-d.example");
                else if (isVodafoneOne()) setDefaultDomain("provider-v.example");
                else if (isTele2HostedVoice()) setDefaultDomain("xsi.provider-t.example");
                else if (isQSC()) setDefaultDomain("provider-q.example");
            }
        }
        return sp.getString(kDomain, null);
    }

    public void setDefaultDomain(String domain) {
        if (domain != null && !domain.isEmpty()) {
            if (!domain.startsWith("@")) domain = "@" + domain;
            sp.edit().putString(kDomain, domain).commit();
        } else {
            sp.edit().remove(kDomain).commit();
        }
    }

    /**
     * A stored choice wins. Without one, isTDCA and isTele2HostedVoice builds default to native
     * dialing when Calls reports support for it, and to callback otherwise. All other builds
     * default to callback without calling Calls.
     */
    public String getDialMethod() {
        String dialMethod = kDialMethod_Callback;
        if (isTDCA() || isTele2HostedVoice())
            dialMethod = Calls.getInstance().isNativeDialingSupported() ? kDialMethod_Native : kDialMethod_Callback;
        return sp.getString(kDialMethod, dialMethod);
    }

    public void setDialMethod(String dialMethod) {
        sp.edit().putString(kDialMethod, dialMethod).commit();
    }

    public void setNewPassword(String password) {
        if (password != null)
            sp.edit().putString(kNewPassword, password).commit();
        else
            sp.edit().remove(kNewPassword).commit();
    }

    public String getNewPassword() {
        return sp.getString(kNewPassword, "");
    }

    public boolean useDNDPresenceIcon() {
        return isVodafoneOne() || isCCBW() || isQSC();
    }

    /**
     * Dial assist defaults to on for every build except isTele2HostedVoice builds. This method
     * uses a fresh wrapper over the same file.
     */
    public boolean useDialAssist() {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        return sp.getBoolean(kDialAssist, !isTele2HostedVoice());
    }

    public void setUseDialAssist(boolean useDialAssist) {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        sp.edit().putBoolean(kDialAssist, useDialAssist).commit();
    }

    public boolean synchronizeEnterpriseContacts() {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        return sp.getBoolean(kSynchronizeEnterpriseContacts, false);
    }

    public void setSynchronizeEnterpriseContacts(boolean synchronizeEnterpriseContacts) {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        sp.edit().putBoolean(kSynchronizeEnterpriseContacts, synchronizeEnterpriseContacts).commit();
    }

    public void setShouldIncludeCommonContacts(boolean includeCommon) {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        sp.edit().putBoolean(kIncludeCommonContacts, includeCommon).commit();
    }

    public void setShouldIncludePersonalContacts(boolean includePersonal) {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        sp.edit().putBoolean(kIncludePersonalContacts, includePersonal).commit();
    }

    /**
     * QSC builds always include common contacts, whatever is stored. For other builds the default
     * is false.
     */
    public boolean shouldIncludeCommonContacts() {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        boolean result = sp.getBoolean(kIncludeCommonContacts, false);
        if (isQSC()) result = true;
        return result;
    }

    /**
     * QSC builds always include personal contacts, whatever is stored. For other builds the
     * default is false.
     */
    public boolean shouldIncludePersonalContacts() {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        boolean result = sp.getBoolean(kIncludePersonalContacts, false);
        if (isQSC()) result = true;
        return result;
    }

    /**
     * Defaults to true, except for isTDCA builds, where the default is false.
     */
    public boolean shouldIncludeVON() {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        return sp.getBoolean(kIncludeVON, !isTDCA());
    }

    /**
     * Uses the same scheme normalisation and null handling as the XSI redirect setters, but under
     * the general redirect key.
     */
    public void setRedirectedToHostname(String hostname) {
        if (hostname != null) {
            if (!hostname.toLowerCase().startsWith("http://") && !hostname.toLowerCase().startsWith("https://"))
                hostname = "https://" + hostname;
            Log.v(TAG, "setRedirectedToHostname(), new hostname:" + hostname);
            sp.edit().putString(kXSPRedirectedToHostname, hostname).commit();
        } else {
            Log.v(TAG, "setRedirectedToHostname(), removing hostname");
            sp.edit().remove(kXSPRedirectedToHostname).commit();
        }
    }

    /**
     * Falls back to getHostname(), which is evaluated on every call, so adjust_hostname runs each
     * time.
     */
    public String getRedirectedToHostname() {
        return sp.getString(kXSPRedirectedToHostname, getHostname());
    }

    /**
     * Maps the identity to the current username and rewrites the whole stored map. Adding an
     * identity that is already present overwrites its value.
     */
    public void addFavorite(String callingLineIdentity) {
        favorites().put(callingLineIdentity, getUsername());
        saveFavorites();
    }

    public void removeFavorite(String callingLineIdentity) {
        favorites().remove(callingLineIdentity);
        saveFavorites();
    }

    /**
     * Loads favorites lazily, and reloads them whenever getUsername() differs from the user the
     * cache was loaded for, so switching users brings up that user's saved set. TextUtils.equals
     * treats two nulls as equal.
     */
    private Map<String, String> favorites() {
        String user = getUsername();
        if (mFavorites == null || !TextUtils.equals(user, mFavoritesUser)) {
            mFavorites = loadFavorites();
            mFavoritesUser = user;
        }
        return mFavorites;
    }

    public boolean isFavorite(String callingLineIdentity) {
        // Membership is tested by a non-null value. Entries written by addFavorite carry the
        // username string as that value.
        boolean isFavorite = (favorites().get(callingLineIdentity) != null);
        if (isFavorite) Log.d(TAG, "isFavorite(" + callingLineIdentity + "): " + isFavorite);
        return isFavorite;
    }

    /**
     * Relies on favorites() having filled mFavorites first, which addFavorite and removeFavorite
     * ensure. The map is stored as a JSON object string under kFavorites followed by the current
     * username, so for '1001@corp' the key is 'kFavorites1001@corp'.
     */
    private void saveFavorites() {
        if (sp != null) {
            String jsonString = (new JSONObject(mFavorites)).toString();
            SharedPreferences.Editor editor = sp.edit();
            // Removes any entry under the bare kFavorites key before the per-user key is written.
            editor.remove(kFavorites).commit();
            editor.putString(kFavorites + getUsername(), jsonString);
            editor.commit();
            Log.d(TAG, "saveFavorites(" + getUsername() + "), done - jsonString: " + jsonString);
        } else {
            Log.e(TAG, "saveFavorites(), sp is null - that is no great!");
        }
    }

    /**
     * Reads the current user's JSON, defaulting to '{}' so that a new user gets an empty map. Each
     * value is cast to String. Malformed JSON or a non-string value throws; the exception is
     * logged, and the entries copied before the failure are returned.
     */
    private Map<String, String> loadFavorites() {
        Map<String, String> outputMap = new HashMap<String, String>();
        try {
            if (sp != null) {
                JSONObject jsonObject;
                String jsonString = sp.getString(kFavorites + getUsername(), (new JSONObject()).toString());
                Log.d(TAG, "loadFavorites(" + getUsername() + "), done - jsonString: " + jsonString);
                jsonObject = new JSONObject(jsonString);
                Iterator<?> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = (String) keysItr.next();
                    String value = (String) jsonObject.get(key);
                    outputMap.put(key, value);
                }
                Log.d(TAG, "loadFavorites(" + getUsername() + "), done - found " + outputMap.size() + " favorites");
                Log.d(TAG, "loadFavorites(), done - outputMap: " + outputMap.toString());
            } else {
                Log.e(TAG, "loadFavorites(), sp is null - that is no great!");
            }
        } catch (Exception E) {
            Log.e(TAG, "loadFavorites(), Exception: " + E.getMessage());
        }
        return outputMap;
    }

    /**
     * Null or empty input removes the owner, so getDirectoryOwner() then returns null.
     */
    public void setDirectoryOwner(String directoryOwner) {
        if (directoryOwner != null && !directoryOwner.isEmpty())
            sp.edit().putString(kDirectoryOwner, directoryOwner).commit();
        else
            sp.edit().remove(kDirectoryOwner).commit();
    }

    public String getDirectoryOwner() {
        return sp.getString(kDirectoryOwner, null);
    }

    public boolean shouldShowCallRecordingControls() {
        return isTDCA();
    }

    public boolean shouldShowLastAgentWarning() {
        return isVodafoneOne();
    }

    /**
     * Null removes the key. The mobile getters return null, not an empty string, when nothing is
     * stored.
     */
    public void setMobileUsername(String mobileUsername) {
        if (mobileUsername != null)
            sp.edit().putString(kMobileUsername, mobileUsername).commit();
        else
            sp.edit().remove(kMobileUsername).commit();
    }

    public void setMobilePassword(String mobilePassword) {
        if (mobilePassword != null)
            sp.edit().putString(kMobilePassword, mobilePassword).commit();
        else
            sp.edit().remove(kMobilePassword).commit();
    }

    public String getMobileUsername() {
        return sp.getString(kMobileUsername, null);
    }

    public String getMobilePassword() {
        return sp.getString(kMobilePassword, null);
    }

    public boolean shouldShowNewMidcallControl() {
        return isCCBW() || isVodafoneOne();
    }

    public boolean shouldOfferDNDReminder() {
        return isCCBW();
    }

    /**
     * Defaults to off. shouldOfferDNDReminder() separately decides whether a build offers the
     * option at all.
     */
    public boolean showDNDReminder() {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        return sp.getBoolean(kShowDNDReminder, false);
    }

    public void setShowDNDReminder(boolean mode) {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        sp.edit().putBoolean(kShowDNDReminder, mode).commit();
    }

    public boolean shouldSubscribeDND() {
        return !isDeanRemote();
    }

    public boolean shouldReportResponseTimes() {
        return isTDCA() || isCCBW() || isTele2HostedVoice();
    }

    public boolean shouldUseBlueCloudStatus() {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        return sp.getBoolean(kUseBlueCloudStatus, false);
    }

    public void setUseBlueCloudStatus(boolean mode) {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        sp.edit().putBoolean(kUseBlueCloudStatus, mode).commit();
    }

    public boolean shouldFilterContactsOnGroupId() {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        return sp.getBoolean(kShouldFilterContactsOnGroupId, false);
    }

    public void setShouldFilterContactsOnGroupId(boolean filter) {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), 0));
        sp.edit().putBoolean(kShouldFilterContactsOnGroupId, filter).commit();
    }

    /**
     * Null removes the identity, while an empty string is stored as is and read back by
     * getCallThroughIdentity().
     */
    public void setCallThroughIdentity(String callThroughIdentity) {
        if (callThroughIdentity != null)
            sp.edit().putString(kCallThroughIdentity, callThroughIdentity).commit();
        else
            sp.edit().remove(kCallThroughIdentity).commit();
    }

    public String getCallThroughIdentity() {
        return sp.getString(kCallThroughIdentity, null);
    }
}
