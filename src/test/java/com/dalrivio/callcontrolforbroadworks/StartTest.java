/*
 * Each test runs against the XsiServer through launch or signIn from AppTestBase. It checks the
 * server's request log, Preferences, the drawer header, dialogs and snackbars. The failing
 * sign-ins check that the account screen stays open and that nothing is marked as signed in.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.XsiServer;

/** Start, sign-in with its checked errors, what login() fetches, and sign-out. */
public class StartTest extends AppTestBase {

    @Test
    public void notSignedInTheAccountScreenOpens() {
        MainActivity main = launch(MainActivity.class);
        assertTrue(startNext(main) instanceof SettingAccountActivity);
    }

    @Test
    public void signInShowsTheUserInTheDrawerAndLoginFetchesEverything() {
        MainActivity main = signIn();
        // 118 is the seed's enterprise directory total, so this waits until every page has been
        // stored.
        waitFor("all directory pages", () -> CCBWDatabase.getInstance(main).detailsDao().countUsers("Enterprise") >= 118);
        NavigationView nav = main.findViewById(R.id.nav_view);
        waitFor("the name in the drawer", () -> text(nav.getHeaderView(0).findViewById(R.id.name)).contains("Alice"));
        waitFor("call logs", () -> !BroadWorks.getInstance(main).mCalllogs.isEmpty());
        // Any request on DoNotDisturb shows that login has started reading settings. The profile
        // GET and the event channel are checked after it.
        waitFor("settings", () -> XsiServer.requests().stream().anyMatch(r -> r.contains("/services/DoNotDisturb")));
        assertTrue(XsiServer.requests().stream().anyMatch(r -> r.startsWith("GET") && r.contains("/profile")));
        assertTrue(XsiServer.requests().stream().anyMatch(r -> r.contains("/channel")));
        assertTrue(Preferences.getInstance(main).isSignedIn());
    }

    @Test
    public void accountScreenChecksItsFieldsAndShowsTheServersError() {
        MainActivity main = launch(MainActivity.class);
        Activity account = startNext(main);
        // An empty username is reported first, then an empty password. Both are checked right
        // after idling the main looper.
        typeAndSignIn(account, "", PASSWORD);
        assertSnackbar(account, R.string.account_username_empty);
        typeAndSignIn(account, USER, "");
        assertSnackbar(account, R.string.account_password_empty);

        // A wrong password reaches the server. Its error text must mention password or auth, and
        // the account screen must stay open.
        typeAndSignIn(account, USER, "wrong");
        TextView status = account.findViewById(R.id.account_status_textview);
        waitFor("the server's error", () -> text(status).length() > 0);
        assertTrue(text(status), text(status).toLowerCase().contains("password") || text(status).toLowerCase().contains("auth"));
        assertFalse(account.isFinishing());
        assertFalse(Preferences.getInstance(main).isSignedIn());
    }

    @Test
    public void passwordExpiryDialogShowsWhenThePasswordExpiresSoon() {
        // The profile is changed before sign-in, so login reads an expiry of 5 days and shows the
        // dialog.
        XsiServer.merge("user/" + USER_ID + "/profile", "<Profile><passwordExpiresDays>5</passwordExpiresDays></Profile>");
        MainActivity main = signIn();
        waitFor("the expiry dialog", () -> ShadowAlertDialog.getLatestDialog() != null);
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Preferences.getInstance(main).isPasswordOneWeekNoticeShown());
    }

    @Test
    public void signOutFromTheAccountScreen() {
        MainActivity main = signIn();
        main.startActivity(new android.content.Intent(main, SettingAccountActivity.class));
        Activity account = startNext(main);
        // When signed in, the same action button signs out. After the channel closes, its label
        // goes back to the sign-in text.
        account.findViewById(R.id.account_action_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Preferences.getInstance(main).isSignedIn());
        waitFor("the channel to close", () -> !com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents.getInstance(main).isConnected());
        assertEquals(account.getString(R.string.account_signin), text(account.findViewById(R.id.account_action_button)));
    }

    private static void assertSnackbar(Activity activity, int message) {
        ShadowLooper.idleMainLooper();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull("no snackbar", text);
        assertEquals(activity.getString(message), text(text));
    }
}
