/*
 * Each test signs in, opens the Settings tab and taps a row to start that row's screen, using
 * helpers from SettingsTestBase. Every switch or spinner change is wrapped in write, so the test
 * goes on only after the XsiServer has logged one more PUT on the path; it then checks the stored
 * XML with doc. refresh re-reads everything through the tab's menu, and the row status or the
 * BroadworksSettings cache is then compared. The expected counts (2, 2, 3, 118) rest on the
 * server's seed data.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Spinner;

import com.google.android.material.tabs.TabLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/** Voice messaging, third-party voice mail, App settings and About. */
public class SettingsVoiceAndAppTest extends SettingsTestBase {

    /**
     * Fixes the method to PUT. count matches the path as a case-insensitive substring, so a PUT to
     * /services/VoiceMessaging/Greetings also satisfies a wait on /services/VoiceMessaging.
     */
    static void write(String path, Runnable action) {
        write("PUT", path, action);
    }

    @Test
    public void voiceMessagingSwitchesRingsAndMwiToMobile() {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        Activity vm = open(main, f, "Voice Messaging User");
        // Each switch gets its own write, so the next click happens only after the previous PUT
        // has arrived and 300 ms of idling have passed.
        write("/services/VoiceMessaging", () -> click(vm, R.id.setting_voicemessaging_alwaysRedirectToVoiceMail_switch));
        write("/services/VoiceMessaging", () -> click(vm, R.id.setting_voicemessaging_busyRedirectToVoiceMail_switch));
        write("/services/VoiceMessaging", () -> click(vm, R.id.setting_voicemessaging_noAnswerRedirectToVoiceMail_switch));
        // This is a contains check on one run of elements, so it depends on the exact order in
        // which the app writes them (always, busy, no-answer here; busy, no-answer, always for
        // third-party voice mail).
        assertTrue(doc("VoiceMessaging").contains("<alwaysRedirectToVoiceMail>true</alwaysRedirectToVoiceMail><busyRedirectToVoiceMail>false</busyRedirectToVoiceMail>"
                + "<noAnswerRedirectToVoiceMail>false</noAnswerRedirectToVoiceMail>"));
        Spinner rings = vm.findViewById(R.id.settings_voicemessaging_rings_spinner);
        // The rings are stored in a separate document, so this waits on the Greetings path.
        write("/services/VoiceMessaging/Greetings", () -> {
            // Passing false means no animation. The idle lets the selection listener run before
            // write starts waiting. Position 4 gives 6 rings here and position 3 gives 5 in the
            // next test, so position i stands for i + 2 rings.
            rings.setSelection(4, false);
            idle(200);
        });
        assertTrue(doc("VoiceMessaging/Greetings").contains("<noAnswerNumberOfRings>6</noAnswerNumberOfRings>"));
        write("/services/MWIDeliveryToMobileEndpoint", () -> click(vm, R.id.setting_voicemessaging_MWIDeliveryToMobileEndpoint_switch));
        assertTrue(doc("MWIDeliveryToMobileEndpoint").contains("<active>true</active>"));
        write("/services/VoiceMessaging", () -> click(vm, R.id.setting_voicemessaging_active_switch));
        assertTrue(doc("VoiceMessaging").contains("<active>false</active>"));
        // Waiting for the Greetings GET ensures the re-read has reached the rings, which the last
        // assertion reads from the cache.
        refresh(f, "/services/VoiceMessaging/Greetings");
        assertEquals(main.getString(R.string.off), status(f, "Voice Messaging User"));
        assertEquals(6, BroadworksSettings.mVoiceMessagingGreetings.noAnswerNumberOfRings);
    }

    @Test
    public void thirdPartyVoiceMailSwitchesAndRings() {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        Activity tp = open(main, f, "Third-Party Voice Mail Support");
        write("/services/ThirdPartyVoiceMailSupport", () -> click(tp, R.id.setting_voicemessaging_active_switch));
        write("/services/ThirdPartyVoiceMailSupport", () -> click(tp, R.id.setting_voicemessaging_alwaysRedirectToVoiceMail_switch));
        write("/services/ThirdPartyVoiceMailSupport", () -> click(tp, R.id.setting_voicemessaging_busyRedirectToVoiceMail_switch));
        write("/services/ThirdPartyVoiceMailSupport", () -> click(tp, R.id.setting_voicemessaging_noAnswerRedirectToVoiceMail_switch));
        Spinner rings = tp.findViewById(R.id.settings_voicemessaging_rings_spinner);
        // The count is taken before the spinner write, so the check below proves that the ring
        // change sent exactly one PUT and no second one.
        int before = count("PUT", "/services/ThirdPartyVoiceMailSupport");
        write("/services/ThirdPartyVoiceMailSupport", () -> {
            rings.setSelection(3, false);
            idle(200);
        });
        assertEquals(before + 1, count("PUT", "/services/ThirdPartyVoiceMailSupport"));
        // The stored document is passed as the failure message, so a mismatch prints the whole
        // XML.
        assertTrue(doc("ThirdPartyVoiceMailSupport"), doc("ThirdPartyVoiceMailSupport").contains("<active>true</active><busyRedirectToVoiceMail>false</busyRedirectToVoiceMail>"
                + "<noAnswerRedirectToVoiceMail>false</noAnswerRedirectToVoiceMail><alwaysRedirectToVoiceMail>true</alwaysRedirectToVoiceMail>"));
        assertTrue(doc("ThirdPartyVoiceMailSupport").contains("<noAnswerNumberOfRings>5</noAnswerNumberOfRings>"));
        refresh(f, "/services/ThirdPartyVoiceMailSupport");
        assertEquals(main.getString(R.string.on), status(f, "Third-Party Voice Mail Support"));
    }

    @Test
    public void appSettingsDialMethodDialAssistContactListsAndDebugLog() throws Exception {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        Activity app = open(main, f, "App settings");
        // Picks the first dial method, then the second. The tap on Direct leaves the stored method
        // at "Native" at this point; the row status is checked as Direct only at the end, after
        // main has resumed.
        click(app.findViewById(android.R.id.list), 0);
        click(app.findViewById(android.R.id.list), 1);   // Direct: asks for the phone permission
        assertEquals("Native", Preferences.getInstance().getDialMethod());
        // Assist is toggled relative to its current value, so the assertion holds whatever the
        // default is.
        boolean assist = Preferences.getInstance().useDialAssist();
        click(app, R.id.setting_dial_assist_switch);
        assertEquals(!assist, Preferences.getInstance().useDialAssist());

        click(app, R.id.setting_include_common_contacts_switch);
        click(app, R.id.setting_include_personal_contacts_switch);
        CCBWDatabase db = CCBWDatabase.getInstance(main);
        // Turning both switches on fills the lists in the database: 2 enterprise-common, 2
        // group-common and 3 personal entries from the seed.
        waitFor("the common and personal lists", () -> db.detailsDao().countUsers("EnterpriseCommon") == 2
                && db.detailsDao().countUsers("GroupCommon") == 2 && db.detailsDao().countUsers("Personal") == 3);

        click(app, R.id.setting_debug_log_switch);
        assertTrue(Preferences.getInstance().enableDebugLogging());
        click(app, R.id.setting_send_debug_log_button);
        // The send button starts a chooser. The actual ACTION_SEND intent sits in its
        // EXTRA_INTENT, and the log file travels as a content Uri in EXTRA_STREAM.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lanvifen.hostedvoice.voicemessagefileprovider", log.getAuthority());
        // The file is read back through the ContentResolver, which proves the provider serves it.
        // The "init()" text must already have been logged during start.
        try (InputStream in = main.getContentResolver().openInputStream(log)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("init()"));
        }

        // The screen is closed and main resumed so the Settings fragment is active again before
        // its refresh menu is used. The DoNotDisturb GET only marks that the re-read ran.
        app.finish();
        resume(main);
        refresh(f, "/services/DoNotDisturb");
        assertEquals(main.getString(R.string.dialmethod_direct), status(f, "App settings"));
        // The Contacts page is opened only after the settings changes, so its lists include the
        // common and personal entries written above.
        NavigationViewPage contacts = new NavigationViewPage(main);
        // 118 is the seed's enterprise total; reaching it means every directory page has been
        // stored.
        waitFor("all directory pages", () -> db.detailsDao().countUsers("Enterprise") >= 118);
        int enterprise = db.detailsDao().countUsers("Enterprise");
        // Switching to another tab and back makes the Enterprise tab rebuild its list from the
        // database. The expected count is the enterprise entries plus 7 (2 + 2 + 3 common and
        // personal).
        contacts.tabs.getTabAt(2).select();
        contacts.tabs.getTabAt(0).select();   // Enterprise
        waitFor("enterprise, common and personal entries", () -> contacts.list.getAdapter().getItemCount() == enterprise + 7);
    }

    /** The Contacts page, from the drawer. */
    static final class NavigationViewPage {
        final RecyclerView list;
        final TabLayout tabs;

        /**
         * Calls the activity's drawer handler directly and waits for a resumed ContactsFragment.
         * The one-element array carries the match out of the lambda, and the list and tabs are
         * read from it once it is found.
         */
        NavigationViewPage(MainActivity main) {
            com.google.android.material.navigation.NavigationView nav = main.findViewById(R.id.nav_view);
            main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_contacts));
            ContactsFragment[] c = new ContactsFragment[1];
            waitFor("the contacts page", () -> {
                for (androidx.fragment.app.Fragment x : main.getSupportFragmentManager().getFragments())
                    if (x instanceof ContactsFragment && x.isResumed())
                        c[0] = (ContactsFragment) x;
                return c[0] != null;
            });
            list = c[0].mRecyclerView;
            tabs = c[0].getView().findViewById(R.id.tablayout);
        }
    }

    /** The checked error: a screen brought back without the app's start (as after the process was ended) has no log yet. */
    @Test
    public void sendLogWithoutALogShowsItsError() throws Exception {
        // Debug logging is turned on, so the only difference from the send case in the previous
        // test is the log file. That file is cleared through reflection on the static field.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).setEnableDebugLogging(true);
        Field file = Log.class.getDeclaredField("sLogFile");
        file.setAccessible(true);
        file.set(null, null);
        // The screen is launched on its own, without MainActivity and without signing in.
        Activity app = launch(SettingPreferencesActivity.class);
        click(app, R.id.setting_send_debug_log_button);
        waitSnackbar(app, R.string.error_debug_log_is_null);
        // No chooser may start when the log is missing.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aboutTextAndSupportButton() {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        Activity about = open(main, f, "About");
        assertTrue(text(about.findViewById(R.id.about_text)).contains("support website"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(main.getString(R.string.about_support_url)));
        // A matching activity is registered for this exact VIEW intent, so a package-manager
        // lookup for the support URL finds one handler.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(view, browser);
        click(about, R.id.about_open_support_site_in_browser);
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(main.getString(R.string.about_support_url), started.getDataString());
    }
}
