/*
 * Checks the Android components the app hands to the system: the account authenticator and sync
 * adapter writing into the contacts provider, the Firebase messaging service handling tokens and
 * voicemail counts, and the reaction to losing and regaining the network. The helpers resolve each
 * component from the app's manifest by intent action and create it with Robolectric, so the tests
 * reach components the way the system would. Contacts is a content provider registered under the
 * ContactsContract authority that records what the sync writes. NoSyncQueue is a shadow that keeps
 * requested syncs from counting as pending. openSettingsRow opens Settings screens through the
 * drawer as a user would.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubs.XsiServer;

/** The Android services and providers the app hands to the system, joined and run. */
public class ServicesTest extends AppTestBase {
    /**
     * The Android resource namespace, needed to read attributes from the authenticator and sync
     * adapter XML.
     */
    private static final String NS = "http://schemas.android.com/apk/res/android";

    /**
     * The App settings switch creates the account, the system's sync runs
     * the app's sync service into the contacts provider, the screen shows its progress, and
     * switching off removes the account and so its contacts.
     */
    @Test
    @Config(shadows = NoSyncQueue.class)
    public void syncEnterpriseContactsIntoTheAddressBook() throws Exception {
        // Registering before sign-in makes every later ContactsContract call by the sync land in
        // this provider.
        Contacts contacts = Contacts.register();
        app().grantPermissions(Manifest.permission.WRITE_CONTACTS);
        MainActivity main = signIn();
        // The wait for all 118 enterprise rows is why the progress bar's maximum is later expected
        // to exceed 100.
        waitFor("all directory pages", () -> CCBWDatabase.getInstance(main).detailsDao().countUsers("Enterprise") >= 118);

        Activity prefs = openSettingsRow(main, "App settings");
        Switch sync = prefs.findViewById(R.id.setting_sync_enterprise_contacts_switch);
        // Turning the switch on adds the account and requests a sync for it.
        sync.performClick();

        // the system: the account type and authority come from the app's authenticator and sync adapter files
        String type = metaXml(main, "android.accounts.AccountAuthenticator", "accountType");
        String authority = metaXml(main, "android.content.SyncAdapter", "contentAuthority");
        // The sync adapter must name the same account type as the authenticator, or the system
        // would not run it for the new account.
        assertEquals(type, metaXml(main, "android.content.SyncAdapter", "accountType"));
        // The authenticator service must hand back a binder when bound with its action.
        assertNotNull(bind(main, "android.accounts.AccountAuthenticator"));
        Account[] accounts = AccountManager.get(main).getAccountsByType(type);
        assertEquals(1, accounts.length);
        assertEquals(USER_ID, accounts[0].name);
        // The switch must have requested at least one sync for this account and authority.
        assertTrue(ShadowContentResolver.getStatus(accounts[0], authority).syncRequests > 0);
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);   // the adapter takes calls from the system only
        // startSync is called through the binder interface, as the system's sync manager calls it;
        // the context argument is null.
        ISyncAdapter.Stub.asInterface(bind(main, "android.content.SyncAdapter")).startSync(null, authority, accounts[0], new Bundle());
        // Reset so later binder calls no longer look as if they come from the system.
        ShadowBinder.reset();

        ProgressBar bar = prefs.findViewById(R.id.setting_sync_enterprise_contacts_progressbar);
        // A maximum above 100 shows the real total has been set, and GONE shows the sync has
        // finished.
        waitFor("the sync to finish", () -> bar.getMax() > 100 && bar.getVisibility() == View.GONE);
        // One raw contact is written per step of progress, so the counts match.
        assertEquals(bar.getMax(), contacts.raw.size());
        assertTrue(contacts.has(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Anna Bakker"));
        assertTrue(contacts.has(ContactsContract.CommonDataKinds.Note.NOTE, prefs.getString(R.string.sync_enterprise_contacts_note)));
        // The sync also writes a settings row for its account with UNGROUPED_VISIBLE 1, so
        // contacts without a group are shown.
        assertEquals(type, contacts.settings.get(0).getAsString(ContactsContract.Settings.ACCOUNT_TYPE));
        assertEquals(USER_ID, contacts.settings.get(0).getAsString(ContactsContract.Settings.ACCOUNT_NAME));
        assertEquals(1, (int) contacts.settings.get(0).getAsInteger(ContactsContract.Settings.UNGROUPED_VISIBLE));

        // Turning the switch off removes the account; the provider's account listener then drops
        // that account's raw contacts.
        sync.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Preferences.getInstance(main).synchronizeEnterpriseContacts());
        assertEquals(0, AccountManager.get(main).getAccountsByType(type).length);
        // With the account gone, no sync requests are left for it.
        assertEquals(0, ShadowContentResolver.getStatus(accounts[0], authority).syncRequests);
        assertTrue(contacts.raw.isEmpty());
    }


    /**
     * Firebase's service gets a new token (push brand: unregister, register at the stand-in)
     * and MWI messages (newVM>0 posts the notification that opens the voicemail page, 0 cancels it).
     */
    @Test
    public void pushTokenAndVoicemailNotification() throws Exception {
        // Selects the brand that registers for push.
        ccbw();
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");   // the device's id
        // The first token arrives before sign-in and is only used once push notifications are
        // switched on.
        pushService(app).onNewToken("token-1");
        MainActivity main = signIn();
        waitFor("voice messaging settings", () -> BroadworksSettings.mVoiceMessaging != null);
        Activity vm = openSettingsRow(main, "Voice Messaging User");
        // Switching push notifications on registers the current token, token-1, in the
        // registrations document.
        vm.findViewById(R.id.setting_voicemessaging_requestPushNotifications_switch).performClick();
        String regs = "user/{u}/profile/PushNotificationRegistrations";
        waitFor("the registration", () -> XsiServer.doc(regs).contains("token-1"));

        // A new token leads to a DELETE of the old registration by registrationId, then a
        // registration of token-2.
        pushService(app).onNewToken("token-2");
        waitFor("the new registration", () -> XsiServer.doc(regs).contains("token-2"));
        assertFalse(XsiServer.doc(regs).contains("token-1"));
        assertTrue(XsiServer.requests().stream().anyMatch(r -> r.startsWith("DELETE") && r.contains("PushNotificationRegistrations?registrationId=")));

        // A newVM count above zero posts notification id 0, whose text holds the count, here 3.
        pushService(app).onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("newVM", "3").build());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0);
        assertNotNull("no voicemail notification", n);
        assertEquals(app.getString(R.string.voicemail_notification_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(String.format(app.getString(R.string.voicemail_notification_text), 3), n.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent returns the intent inside the notification's PendingIntent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, open);   // singleTop: the running one
        ShadowLooper.idleMainLooper();
        assertTrue("not on the voicemail page", main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof VoicemailFragment && f.isResumed()));

        // A count of zero cancels the notification with id 0.
        pushService(app).onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("newVM", "0").build());
        assertEquals(null, shadowOf(nm).getNotification(0));
    }

    /** Losing the network shows "no internet" (through the connectivity receiver); its return signs in again. */
    @Test
    public void connectivityLostAndBack() {
        MainActivity main = signIn();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        Network network = cm.getActiveNetwork();
        // With no active network info, whatever the app reads from the ConnectivityManager reports
        // no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Every callback the app registered is told the network is gone.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            cb.onLost(network);
        ShadowLooper.idleMainLooper();
        // The connectivity receiver's NO_INTERNET broadcast is what leads to the snackbar checked
        // next.
        assertTrue(app().getBroadcastIntents().stream().anyMatch(i -> CCBWConnectivityUpdateReceiver.NO_INTERNET.equals(i.getAction())));
        TextView snackbar = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(main.getString(R.string.error_no_internet), text(snackbar));

        // A GET ending in /services marks a sign-in, so the count before the network returns is
        // compared with the count afterwards.
        long logins = XsiServer.requests().stream().filter(r -> r.startsWith("GET") && r.endsWith("/services")).count();
        shadowOf(cm).setActiveNetworkInfo(wifi);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            cb.onAvailable(network);
        waitFor("a new sign-in", () -> XsiServer.requests().stream().filter(r -> r.startsWith("GET") && r.endsWith("/services")).count() > logins);
    }

    // ---------------------------------------------------------------- helpers


    /** The service Firebase hands messages and tokens to (the one for MESSAGING_EVENT), created as Firebase would. */
    static CCBWFirebaseInstanceIdService pushService(Context context) {
        // setPackage limits the lookup to the app's own services.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        assertNotNull("no MESSAGING_EVENT service", info);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends CCBWFirebaseInstanceIdService> type = (Class<? extends CCBWFirebaseInstanceIdService>) Class.forName(info.serviceInfo.name);
            // create() runs the service's onCreate, as the system would before handing it
            // messages.
            CCBWFirebaseInstanceIdService s = Robolectric.buildService(type, intent).create().get();
            // The service found must also be a CCBWPushMessageReceiver.
            assertTrue(s instanceof CCBWPushMessageReceiver);
            return s;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the drawer's Settings page and taps the row called name; returns the screen it opens. */
    Activity openSettingsRow(MainActivity main, String name) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Idling the main looper commits the fragment change, so the settings page is resumed
        // before it is searched.
        ShadowLooper.idleMainLooper();
        ListView list = null;
        // Keeps the list of the last resumed SettingsFragment it finds.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof SettingsFragment && f.isResumed())
                list = ((SettingsFragment) f).getListView();
        assertNotNull("no settings page", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((SettingsFragment.ServiceItem) list.getAdapter().getItem(i)).name.equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // startNext, from the base class, yields the screen the tap started.
                return startNext(main);
            }
        throw new AssertionError("no settings row " + name);
    }

    /** The app's service for a system action, created and bound as the system would. */
    static android.os.IBinder bind(Context context, String action) throws Exception {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        assertNotNull("no service for " + action, info);
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        // Only onCreate runs before onBind, the way the system starts a bound service.
        return Robolectric.buildService(type, intent).create().get().onBind(intent);
    }

    /** An attribute (a string reference) of the XML file named by the meta-data of the service for action. */
    static String metaXml(Context context, String action, String attribute) throws Exception {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // Without GET_META_DATA the service's metaData is null and the lookup below fails.
        ResolveInfo info = context.getPackageManager().resolveService(intent, android.content.pm.PackageManager.GET_META_DATA);
        Resources res = context.getResources();
        // The meta-data entry keyed by the action name holds the XML resource id.
        XmlResourceParser p = res.getXml(info.serviceInfo.metaData.getInt(action));
        // Skips ahead to the root element, the first start tag.
        while (p.next() != XmlResourceParser.START_TAG) {
        }
        // getAttributeResourceValue returns 0 when the attribute is a literal rather than a
        // reference, and getString(0) then throws Resources.NotFoundException.
        return res.getString(p.getAttributeResourceValue(NS, attribute, 0));
    }

    /**
     * The host's sync manager here keeps no queue: a requested sync counts as active
     * (ShadowContentResolver.isSyncActive) until it is cancelled, and none is pending.
     */
    @Implements(android.content.ContentResolver.class)
    public static class NoSyncQueue extends ShadowContentResolver {
        /**
         * A requested sync is never reported as pending, so the app sees no queued sync.
         */
        @Implementation
        protected static boolean isSyncPending(Account account, String authority) {
            return false;
        }
    }

    /**
     * Stand-in for the host's contacts provider (ContactsContract): keeps raw contacts, their data
     * rows and account settings as written, and, as the real one does, drops the raw contacts of
     * accounts that no longer exist.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Rows are copied as inserted and given an _id; raw, data and settings take rows by the
         * first path segment of the URI.
         */
        final List<ContentValues> raw = new ArrayList<>(), data = new ArrayList<>(), settings = new ArrayList<>();
        /**
         * The next _id; one counter serves all three lists.
         */
        long next = 1;

        /**
         * Registering under ContactsContract.AUTHORITY sends the app's contacts calls to this
         * instance.
         */
        static Contacts register() {
            ProviderInfo info = new ProviderInfo();
            info.authority = ContactsContract.AUTHORITY;
            return Robolectric.buildContentProvider(Contacts.class).create(info).get();
        }

        @Override
        public boolean onCreate() {
            // Drops raw contacts whose account type and name match no account still present. The
            // listener is not run with the accounts that exist at registration, and it locks the
            // provider like its other methods.
            AccountManager.get(RuntimeEnvironment.getApplication()).addOnAccountsUpdatedListener(accounts -> {
                synchronized (this) {
                    raw.removeIf(r -> {
                        for (Account a : accounts)
                            if (a.type.equals(r.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE)) && a.name.equals(r.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME)))
                                return false;
                        return true;
                    });
                }
            }, null, false);
            return true;
        }

        /**
         * Searches only the data rows, e.g. a display name or a note, for an exact match.
         */
        synchronized boolean has(String column, String value) {
            for (ContentValues v : data)
                if (value.equals(v.getAsString(column)))
                    return true;
            return false;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // raw_contacts and data go to their own lists; any other table goes to settings.
            String table = uri.getPathSegments().get(0);
            ContentValues v = new ContentValues(values);
            v.put("_id", next);
            (table.equals("raw_contacts") ? raw : table.equals("data") ? data : settings).add(v);
            // Returns the URI with the new _id appended, then moves the counter on.
            return ContentUris.withAppendedId(uri, next++);
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
            // Ignores selection and removes the raw contacts whose account type and name equal the
            // URI's query parameters; the return value is how many were removed.
            int before = raw.size();
            raw.removeIf(r -> r.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE).equals(uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE))
                    && r.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME).equals(uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME)));
            return before - raw.size();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Always an empty cursor, with the requested columns or just _id, so every lookup
            // finds no rows.
            return new MatrixCursor(projection != null ? projection : new String[] {"_id"});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
