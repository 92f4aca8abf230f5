package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.OtherServers;
import stubs.XsiServer;

/** The voicemail page, the device profile and the live state of contacts, on the running app. */
public class ServicesStateTest extends AppTestBase {
    private static final String VM = "user/{u}/VoiceMessagingMessages";

    /**
     * For a brand that shows the page, the stand-in's messages are listed
     * with the unread count in the drawer; a tap plays one and marks it read; delete removes it,
     * from the page and from the messages the app keeps.
     */
    @Test
    public void voicemailPage() throws Exception {
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        MainActivity main = signInAsBrandWithVoicemail();
        waitFor("the messages", () -> BroadworksSettings.getInstance().mVoiceMessages.size() == 3);
        TextView badge = (TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_voicemail).getActionView();
        assertEquals("2", text(badge));

        ListView list = voicemailList(main);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Anna Bakker", text(row(list, 0).findViewById(R.id.voicemail_fragment_row_name)));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.voicemail_fragment_row_unread).getVisibility());

        list.performItemClick(row(list, 0), 0, 0);
        waitFor("marked read", () -> XsiServer.requests().stream().anyMatch(r -> r.startsWith("PUT") && r.endsWith("/vm1/MarkAsRead")));
        waitFor("the badge", () -> text(badge).equals("1"));
        assertEquals(1, played.size());
        BroadworksSettings vms = BroadworksSettings.getInstance();
        String file = vms.mVoiceMessages.get(vms.getVoiceMessageIndex("vm1")).messageMediaContent.filename;
        Uri audio = Uri.parse("content://" + main.getPackageName() + VoiceMessageProvider.kAUthority + "/" + file);
        assertEquals(DataSource.toDataSource(main, audio), played.get(0));
        assertTrue(new String(Files.readAllBytes(new File(main.getFilesDir(), file).toPath()), StandardCharsets.US_ASCII).startsWith("RIFF"));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.voicemail_fragment_row_unread).getVisibility());

        row(list, 2).findViewById(R.id.voicemail_fragment_row_delete).performClick();
        waitFor("the deleted message to go", () -> list.getAdapter().getCount() == 2);
        assertFalse(XsiServer.doc(VM).contains("vm3"));
        assertEquals(2, BroadworksSettings.getInstance().mVoiceMessages.size());
    }

    /**
     * A Settings refresh fetches the messages again (Voice Messaging
     * is active), and the messages deleted on the server leave those the app keeps.
     */
    @Test
    public void voicemailDeletedOnTheServerGoAtASettingsRefresh() {
        String info = "<messageInfo><duration>5</duration><callingPartyInfo><address>tel:+3120555010%d</address></callingPartyInfo>"
                + "<time>171464010000%d</time><messageId>/v2.0/user/" + USER_ID + "/VoiceMessagingMessages/vm%d</messageId></messageInfo>";
        StringBuilder four = new StringBuilder();
        for (int i = 1; i <= 4; i++)
            four.append(String.format(info, i, i, i));
        XsiServer.merge(VM, "<VoiceMessagingMessages><messageInfoList>" + four + "</messageInfoList></VoiceMessagingMessages>");
        MainActivity main = signInAsBrandWithVoicemail();
        waitFor("the messages", () -> BroadworksSettings.getInstance().mVoiceMessages.size() == 4);
        TextView badge = (TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_voicemail).getActionView();
        waitFor("the badge", () -> text(badge).equals("4"));

        XsiServer.merge(VM, "<VoiceMessagingMessages><messageInfoList>" + String.format(info, 4, 4, 4) + "</messageInfoList></VoiceMessagingMessages>");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitFor("the new listing", () -> text(badge).equals("1"));
        assertEquals(1, BroadworksSettings.getInstance().mVoiceMessages.size());
        assertTrue(BroadworksSettings.getInstance().mVoiceMessages.get(0).messageInfo.messageId.endsWith("vm4"));
    }

    /**
     * For this build's brand, sign-in fetches profile/Device; the DMS file behind the digest
     * challenge becomes the ONEApp config, and the fixed calling-line id comes from the middleware.
     */
    @Test
    public void deviceProfileAndCallingLineId() {
        MainActivity main = signIn();
        waitFor("the device file", () -> BroadworksSettings.getInstance().mONEAppConfig != null);
        ONEAppConfig cfg = BroadworksSettings.getInstance().mONEAppConfig;
        assertEquals("0201234567", cfg.VF_FixedNumber);
        assertEquals("0201234500", cfg.VF_GroupNumber);
        assertEquals("0201230000", cfg.VF_EnterpriseNumber);
        assertEquals("0201234510", cfg.VF_DepartmentNumber);
        assertTrue(cfg.CALLER_ID_CHANGE_ALLOWED && cfg.VF_DepNumChangeAllowed && cfg.VF_EntNumChangeAllowed && cfg.VF_GrNumChangeAllowed);
        assertEquals(2, OtherServers.requests("dms").size());   // the challenge, then the digest answer
        waitFor("the calling-line id", () -> ONEAppService.getInstance().callingLineIdPhoneNumber_fixed != null);
        assertEquals("0201234500", ONEAppService.getInstance().callingLineIdPhoneNumber_fixed);
    }

    /**
     * The contact rows subscribe to "Basic Call" on the events channel, and a contact's hook
     * status change at the stand-in turns its row's presence colour.
     */
    @Test
    public void contactStateShowsOnItsRow() {
        MainActivity main = signIn();
        waitFor("all directory pages", () -> CCBWDatabase.getInstance(main).detailsDao().countUsers("Enterprise") >= 118);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_contacts, 0);
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.list);
        waitFor("the rows", () -> list.getChildCount() > 2);
        String contact = ((DirectoryDetails) list.getChildAt(1).getTag()).userId;
        waitFor("the row's subscription", () -> XsiServer.requests().stream().anyMatch(r -> r.startsWith("POST") && r.contains("xsi-events") && r.endsWith("/user/" + contact)));
        waitFor("on hook: available", () -> presence(list, contact) == ContextCompat.getColor(main, R.color.presence_available));

        XsiServer.setHookStatus(contact, "Off-Hook");
        waitFor("off hook: busy", () -> presence(list, contact) == Color.RED);
        XsiServer.setHookStatus(contact, "On-Hook");
        waitFor("on hook again", () -> presence(list, contact) == ContextCompat.getColor(main, R.color.presence_available));
    }

    // ---------------------------------------------------------------- helpers

    /** Signs in as a brand whose drawer shows the voicemail page (the generic CCBW one, host as its account screen takes it). */
    MainActivity signInAsBrandWithVoicemail() {
        ccbw();
        return signIn();
    }

    /** Taps Voicemail in the drawer; returns the page's list. */
    static ListView voicemailList(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_voicemail, 0);
        ShadowLooper.idleMainLooper();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof VoicemailFragment && f.isResumed())
                return ((VoicemailFragment) f).getListView();
        throw new AssertionError("no voicemail page");
    }

    /** The presence colour of the row of userId as the list shows it (0: no row or no colour). */
    static int presence(RecyclerView list, String userId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTag() instanceof DirectoryDetails && userId.equals(((DirectoryDetails) row.getTag()).userId)) {
                ColorFilter f = ((ImageView) row.findViewById(R.id.contact_fragment_row_presence_icon)).getColorFilter();
                return f instanceof PorterDuffColorFilter ? ((PorterDuffColorFilter) f).getColor() : 0;
            }
        }
        return 0;
    }

    /** Row i as the list shows it. */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }
}
