/*
 * Checks what each brand does differently, end to end under Robolectric. Each test first picks a
 * brand with brand(...) and edits the XSI server's documents with XsiServer.merge before sign-in,
 * because the app reads them during sign-in. It then drives activities and fragments through the
 * AppTestBase helpers (signIn, launch, startNext, page, click, waitFor, shows). It asserts both
 * the rows on screen and what the XSI and other servers recorded. The button helper at the end
 * finds the close control of the intro slides.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloud;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudCalendarAppointment;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.OtherServers;
import stubs.XsiServer;

/** What the TDCA, VodafoneOne, CCBW and QSC brands do differently. */
public class BrandsTest extends AppTestBase {
    /**
     * Package names passed to brand(...). CallCenterTest also uses VODAFONE_ONE, so a change here
     * reaches both classes.
     */
    static final String TDCA = "dk.tdc.scaleassistent", VODAFONE_ONE = "nl.vodafone.oneapp", CCBW = "com.dalrivio.ccbw", QSC = "com.qsc";

    /**
     * Under TDCA, with Personal Assistant gone and DND on at the server, sign-in must fill the
     * BlueCloud tables and the zone. The test then checks a colleague's presence on his row and
     * his detail screen, the calendar rows and a zone change on the Me page. Last, picking Meeting
     * with a one-hour duration must turn DND off and write a presence that has an expected idle
     * time.
     */
    @Test
    public void tdcaBlueCloudPresenceCalendarAndZone() throws Exception {
        brand(TDCA);
        // The non-greedy .*? removes only that one service element, from its name up to the
        // nearest closing tag.
        XsiServer.merge("user/{u}/services", XsiServer.doc("user/{u}/services")
                .replaceAll("<service><name>Personal Assistant</name>.*?</service>", ""));   // BlueCloud serves users without PA
        XsiServer.setDnd(USER_ID, true);
        MainActivity main = signIn(USER_ID);
        CCBWDatabase db = CCBWDatabase.getInstance(main);
        // The counts 4 and 2 are the entries the server documents hold. Each fact is polled
        // because the BlueCloud fetches finish after sign-in returns.
        waitFor("the BlueCloud contacts", () -> db.blueCloudContactDao().count() == 4);
        // The null check must come first, since the second call reads BusyState from the same
        // record.
        waitFor("the own presence", () -> db.blueCloudPresenceDao().getBlueCloudPresence(USER_ID) != null
                && "Idle".equals(db.blueCloudPresenceDao().getBlueCloudPresence(USER_ID).BusyState));
        waitFor("both appointments", () -> db.blueCloudCalendarAppointmentDao().count() == 2);
        waitFor("the zone", () -> BlueCloud.getInstance(main).mMEX != null && "Job".equals(BlueCloud.getInstance(main).mMEX.Zone));

        ContactsFragment contacts = page(main, R.id.nav_contacts, ContactsFragment.class);
        RecyclerView list = contacts.mRecyclerView;
        waitFor("the colleagues", () -> position(list, "Lars Holm") >= 0);
        row(list, position(list, "Lars Holm"));   // binding the row fetches the contact's presence
        // The icon is compared by filter equality, so a busy contact must be tinted exactly red in
        // SRC_ATOP mode. The row is looked up again on each poll because the list may rebind it
        // meanwhile.
        waitFor("Lars busy on his row", () -> new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP).equals(((ImageView)
                row(list, position(list, "Lars Holm")).findViewById(R.id.contact_fragment_row_presence_icon)).getColorFilter()));
        row(list, position(list, "Lars Holm")).performClick();
        Activity detail = startNext(main);
        ListView rows = detail.findViewById(android.R.id.list);
        // The label goes through Translator, so the check follows the active translation. The
        // adapter check keeps shows from running on an empty list.
        waitFor("Lars at lunch on his detail", () -> rows.getAdapter() != null && shows(rows, Translator.getInstance().getString("Lunch")));

        ListView me = page(main, R.id.nav_me, ContactDetailFragment.class).getListView();
        waitFor("both calendar rows", () -> shows(me, "Team meeting") && shows(me, "Customer visit"));
        // Parsed from inline JSON rather than fetched, so only the constructor's handling of an
        // empty EndTime is under test.
        BlueCloudCalendarAppointment openEnded = new BlueCloudCalendarAppointment(new JSONObject(
                "{\"StartTime\":\"2026-12-18T15:00:00\",\"EndTime\":\"\",\"Subject\":\"Open end\",\"BusyState\":2}"));
        assertEquals(null, openEnded.duration);   // an appointment with no end has no duration
        click(me, positionShowing(me, Translator.getInstance().getString("Private")));
        // OtherServers.zone returns the zone last sent for user c-alice, so this proves the click
        // reached that server.
        waitFor("the private zone", () -> "Private".equals(OtherServers.zone("c-alice")));

        click(me, positionShowing(me, Translator.getInstance().getString("Do Not Disturb")));   // the own presence row, DND on
        Activity picker = startNext(main);
        assertTrue(picker instanceof ContactDetailPresenceActivity);
        ListView presences = picker.findViewById(android.R.id.list);
        click(presences, 2);   // Meeting asks for a duration
        // Taken as the latest dialog, so nothing else may open a dialog between the click and this
        // read.
        androidx.appcompat.app.AlertDialog duration = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(duration.getListView()).performItemClick(2);   // one hour
        waitFor("the presence written", () -> picker.isFinishing());
        // Choosing a presence while DND is active must switch DND off at the XSI server as well.
        assertTrue(XsiServer.doc("user/{u}/services/DoNotDisturb").contains("<active>false</active>"));
        String presence = OtherServers.presence("c-alice");
        // The body is the failure message. The second clause requires the chosen hour to fill
        // ExpectedIdleTime instead of leaving it null.
        assertTrue(presence, presence.contains("\"Details\":\"Meeting\"") && !presence.contains("\"ExpectedIdleTime\":null"));
        // Details only reads Meeting once the app has fetched its own presence after the write.
        waitFor("the own presence fetched again", () -> "Meeting".equals(db.blueCloudPresenceDao().getBlueCloudPresence(USER_ID).Details));
    }

    /**
     * Under TDCA the forgot-credentials button opens a screen whose button sends an SMS intent to
     * the credentials number. After sign-in the intro slides appear once, and closing them clears
     * the flag, so the next resume starts nothing.
     */
    @Test
    public void tdcaIntroSlidesShowUntilClosedAndForgotCredentialsSendsTheSms() {
        brand(TDCA);
        MainActivity main = launch(MainActivity.class);
        Activity account = startNext(main);
        account.findViewById(R.id.account_forgot_credentials_button).performClick();
        Activity request = startNext(account);
        assertTrue(request instanceof AccountRequestCredentialsActivity);
        // Robolectric starts the SENDTO intent only if some activity resolves it, so an SMS
        // composer is registered for exactly this intent before the button is pressed.
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Preferences.kTDC_CredentialsServiceNumber));
        ResolveInfo messaging = new ResolveInfo();
        messaging.activityInfo = new ActivityInfo();
        messaging.activityInfo.packageName = "org.example.sms";
        messaging.activityInfo.name = "Compose";
        shadowOf(request.getPackageManager()).addResolveInfoForIntent(sms, messaging);
        request.findViewById(R.id.account_request_credentials_button).performClick();
        // The started intent is checked for both its action and its smsto data.
        Intent sent = shadowOf(request).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("smsto:" + Preferences.kTDC_CredentialsServiceNumber, sent.getDataString());

        typeAndSignIn(account, USER_ID, PASSWORD);
        waitFor("sign-in", account::isFinishing);
        resume(main);
        Activity intro = startNext(main);   // the stored flag is still unset
        assertTrue(intro instanceof IntroSlidesActivity);
        // This brand's pager holds two slides.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) intro.findViewById(R.id.intro_slides_view_pager)).getAdapter().getCount());
        // The first Button in the content view is taken as the close control.
        button(intro.findViewById(android.R.id.content)).performClick();   // close
        assertTrue(intro.isFinishing());
        assertFalse(Preferences.getInstance().shouldShowIntroSliders());
        // Waiting for the event channel lets sign-in's background work settle. The second resume
        // then shows that no activity is started once shouldShowIntroSliders is false.
        waitFor("the event channel", () -> com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents.getInstance(main).isConnected());
        resume(main);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /**
     * For this brand every getHostname() pins certificates (Util.pinCertificates); the stand-ins' certificate
     * is issued by a CA named for the Let's Encrypt issuer, trusted by the test JVM, which CustomTrustManager
     * accepts through the platform check as it does a provider's real certificate.
     */
    @Test
    public void vodafoneOneNeedsClassmarkAndSetsTheCallingLineIds() {
        // VODAFONE_ONE refuses sign-in until the services list holds Classmark. The untouched
        // services document is kept so the second attempt can add Classmark to it.
        brand(VODAFONE_ONE);
        String services = XsiServer.doc("user/{u}/services");
        // Inserts a Shared Call Appearance mobile device before the closing AccessDevices tag. Its
        // number is later expected on the Mobile row and in the mobile list.
        XsiServer.merge("user/{u}/profile/device", XsiServer.doc("user/{u}/profile/device").replace("</AccessDevices>",
                "<accessDevice><deviceName>0612345678</deviceName><deviceType>General_Mobile_Phone</deviceType>"
                + "<endpointType>Shared Call Appearance</endpointType></accessDevice></AccessDevices>"));   // a mobile line
        MainActivity main = launch(MainActivity.class);
        Activity account = startNext(main);
        typeAndSignIn(account, USER, PASSWORD);
        TextView status = account.findViewById(R.id.account_status_textview);
        // Waits for any status text, then requires exactly the not-licensed message. The app must
        // stay signed out.
        waitFor("the refusal", () -> text(status).length() > 0);
        assertEquals(account.getString(R.string.error_not_licensed), text(status));
        assertFalse(Preferences.getInstance().isSignedIn());

        // Built from the saved copy, so the only change from the first attempt is the added
        // Classmark.
        XsiServer.merge("user/{u}/services", services.replace("</Services>", "<service><name>Classmark</name></service></Services>"));
        typeAndSignIn(account, USER, PASSWORD);
        waitFor("sign-in", account::isFinishing);
        resume(main);
        // The device profile in mONEAppConfig is awaited first, then both calling line ids.
        waitFor("the device profile", () -> BroadworksSettings.getInstance().mONEAppConfig != null);
        waitFor("both calling line ids", () -> ONEAppService.getInstance().callingLineIdPhoneNumber_fixed != null
                && ONEAppService.getInstance().callingLineIdPhoneNumber_mobile != null);
        ListView settings = page(main, R.id.nav_settings, SettingsFragment.class).getListView();
        waitFor("the calling line id rows", () -> shows(settings, "Group: 0201234500") && shows(settings, "Mobile: 0612345678"));

        click(settings, positionShowing(settings, "Group: 0201234500"));
        Activity fixed = startNext(main);
        ListView numbers = fixed.findViewById(android.R.id.list);
        // Numbers show in parentheses. Choosing one must finish the screen and store it as the
        // FIXED id at the other server.
        click(numbers, positionShowing(numbers, "(0201234510)"));
        waitFor("the fixed id written", () -> fixed.isFinishing());
        assertEquals("0201234510", OtherServers.clid(USER_ID, "FIXED"));

        click(settings, positionShowing(settings, "Mobile: 0612345678"));
        Activity mobile = startNext(main);
        ListView mobileNumbers = mobile.findViewById(android.R.id.list);
        // all(...) as the message prints every row on failure. The mobile list must offer the
        // device's own number, yet the test picks another row to show that any offered number can
        // be written as MOBILE.
        assertTrue(all(mobileNumbers), shows(mobileNumbers, "(0612345678)"));
        click(mobileNumbers, positionShowing(mobileNumbers, "(0201230000)"));
        waitFor("the mobile id written", () -> mobile.isFinishing());
        assertEquals("0201230000", OtherServers.clid(USER_ID, "MOBILE"));
    }

    /** Without Calling Line ID Delivery Blocking the fixed screen has no private row: its first row is a number, and picking it writes it. */
    @Test
    public void vodafoneOneWithoutDeliveryBlockingWritesTheFixedIdOfTheFirstRow() {
        brand(VODAFONE_ONE);
        // A single replace drops the delivery-blocking service and adds Classmark, which
        // VODAFONE_ONE needs to sign in.
        XsiServer.merge("user/{u}/services", XsiServer.doc("user/{u}/services").replaceAll(
                "<service><name>Calling Line ID Delivery Blocking</name>.*?</service>", "<service><name>Classmark</name></service>"));
        MainActivity main = signIn();
        ListView settings = page(main, R.id.nav_settings, SettingsFragment.class).getListView();
        waitFor("the calling line id row", () -> shows(settings, "Group: 0201234500"));
        click(settings, positionShowing(settings, "Group: 0201234500"));
        Activity fixed = startNext(main);
        ListView numbers = fixed.findViewById(android.R.id.list);
        // The row is found by its text, so the test does not depend on its index.
        click(numbers, positionShowing(numbers, "(0201234510)"));
        waitFor("the screen to close", fixed::isFinishing);
        // Polled rather than asserted, so it does not assume the write has reached the server by
        // the time the screen finishes.
        waitFor("the fixed id written", () -> "0201234510".equals(OtherServers.clid(USER_ID, "FIXED")));
    }

    /**
     * CCBW fetches a provider list before the account screen. Choosing a provider sets host, XSI
     * prefixes and domain and hides the host field. Choosing the other entry shows the field, and
     * the typed host then serves every XSI request. Last, the DND reminder notification follows
     * the DND switch.
     */
    @Test
    public void ccbwServiceProviderOrTypedHostAndTheDndReminder() {
        brand(CCBW);
        MainActivity main = launch(MainActivity.class);
        waitFor("the provider list", () -> BroadworksSettings.getInstance().mCCBWServiceProviders != null
                && BroadworksSettings.getInstance().mCCBWServiceProviders.size() == 3);
        // The provider list comes from the vendor server's ccbw_sp.php.
        assertTrue(OtherServers.requests("vendor").contains("GET /ccbw_sp.php"));
        Activity account = startNext(main);
        account.findViewById(R.id.account_serviceprovider_button).performClick();
        ListView providers = startNext(account).findViewById(android.R.id.list);
        click(providers, positionShowing(providers, "Provider Q (DE)"));
        assertEquals("https://xsi.provider-q.example", Preferences.getInstance().getHostname());
        assertEquals("/com.broadsoft.xsi-actions", Preferences.getInstance().xsi_actions_prefix());
        assertEquals("/com.broadsoft.xsi-events", Preferences.getInstance().xsi_events_prefix());
        assertEquals("@provider-q.example", Preferences.getInstance().getDefaultDomain());
        resume(account);
        // Visibility is read after resume, where the account screen applies the chosen provider.
        assertEquals(View.GONE, account.findViewById(R.id.account_hostname).getVisibility());

        account.findViewById(R.id.account_serviceprovider_button).performClick();
        providers = startNext(account).findViewById(android.R.id.list);
        click(providers, positionShowing(providers, account.getString(R.string.serviceprovider_list_other)));
        resume(account);
        TextView host = account.findViewById(R.id.account_hostname);
        assertEquals(View.VISIBLE, host.getVisibility());
        host.setText("https://lab1.provider-q.example");
        typeAndSignIn(account, USER, PASSWORD);
        waitFor("sign-in", account::isFinishing);
        assertTrue(XsiServer.requests().get(0).endsWith("/services"));
        // The field holds a full URL, but the server records only the host part.
        assertEquals("lab1.provider-q.example", XsiServer.hosts().get(0));
        resume(main);
        waitFor("the event channel", () -> com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents.getInstance(main).isConnected());
        // Checked after the event channel connects, so its requests must also go to the typed
        // host.
        assertTrue(XsiServer.hosts().stream().allMatch("lab1.provider-q.example"::equals));

        ListView settings = page(main, R.id.nav_settings, SettingsFragment.class).getListView();
        waitFor("the DND row", () -> shows(settings, Translator.getInstance().getString("Do Not Disturb")));
        click(settings, positionShowing(settings, Translator.getInstance().getString("Do Not Disturb")));
        Activity dnd = startNext(main);
        ((android.widget.CompoundButton) dnd.findViewById(R.id.setting_dnd_reminder)).setChecked(true);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) dnd.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(null, notifications.getNotification(R.drawable.ic_dnd));   // DND is off
        ((android.widget.CompoundButton) dnd.findViewById(R.id.setting_dnd_switch)).setChecked(true);
        // The notification is looked up by the ic_dnd id, which the notification manager is keyed
        // on here.
        waitFor("the reminder", () -> notifications.getNotification(R.drawable.ic_dnd) != null);
        assertTrue(XsiServer.doc("user/{u}/services/DoNotDisturb").contains("<active>true</active>"));
        ((android.widget.CompoundButton) dnd.findViewById(R.id.setting_dnd_switch)).setChecked(false);
        // Switching DND off must cancel the reminder without touching the reminder setting.
        waitFor("the reminder gone", () -> notifications.getNotification(R.drawable.ic_dnd) == null);
    }

    /**
     * For QSC no host is typed, and every request must go to the brand's own XSI host. The second
     * contacts tab is the personal directory, and selecting it must list exactly its three
     * entries.
     */
    @Test
    public void qscPersonalTabListsThePersonalDirectory() {
        brand(QSC);
        MainActivity main = signIn();
        assertTrue(XsiServer.hosts().stream().allMatch("xsi.provider-q.example"::equals));
        ContactsFragment contacts = page(main, R.id.nav_contacts, ContactsFragment.class);
        TabLayout tabs = contacts.getView().findViewById(R.id.tablayout);
        assertEquals(contacts.getString(R.string.contacts_personal), tabs.getTabAt(1).getText());
        tabs.getTabAt(1).select();
        RecyclerView list = contacts.mRecyclerView;
        waitFor("the personal directory", () -> list.getAdapter().getItemCount() == 3);
        for (String name : new String[] {"Dentist Office", "Taxi Central", "Mark Home"})
            assertTrue(name, position(list, name) >= 0);
    }

    // ---------------------------------------------------------------- helpers


    /** The first button in a view tree. */
    static Button button(View v) {
        if (v instanceof Button)
            return (Button) v;
        // Depth first. The loop condition stops at non-group views. A matching child is searched
        // twice, once to test and once to return the result.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (button(((ViewGroup) v).getChildAt(i)) != null)
                return button(((ViewGroup) v).getChildAt(i));
        // Null when the tree holds no Button, so callers that click the result would fail there.
        return null;
    }
}
