/*
 * Robolectric test of the password change screen opened from the account settings, run against
 * XsiServer. change() fills the current, new and confirmation fields and presses the change
 * button. The single test walks through the app's local checks, a server-side policy refusal and a
 * successful change. It then signs in again, first with the old password and then with the new
 * one.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.XsiServer;

/** Change password from the account screen. */
public class AccountPasswordTest extends SettingsTestBase {

    static void change(Activity a, String current, String fresh, String confirm) {
        ((EditText) a.findViewById(R.id.account_current_password)).setText(current);
        ((EditText) a.findViewById(R.id.account_new_password)).setText(fresh);
        ((EditText) a.findViewById(R.id.account_confirm_password)).setText(confirm);
        a.findViewById(R.id.account_change_password_button).performClick();
    }

    @Test
    public void changePasswordChecksItsFieldsAndTheNewPasswordIsNeededAtSignIn() {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        Activity account = open(main, f, "Account Information");
        account.findViewById(R.id.account_change_password_button).performClick();
        Activity pw = startNext(account);
        TextView status = pw.findViewById(R.id.account_status_textview);
        // The screen opens with the current password already filled in with the one used at
        // sign-in.
        assertEquals(PASSWORD, text(pw.findViewById(R.id.account_current_password)));

        // The app itself refuses each of these four attempts, with a status line or, for the weak
        // password, a policy toast.
        change(pw, "wrong", "Secret#2024", "Secret#2024");
        assertEquals(pw.getString(R.string.change_password_enter_current_password), text(status));
        change(pw, PASSWORD, "", "");
        assertEquals(pw.getString(R.string.change_password_enter_new_password), text(status));
        change(pw, PASSWORD, "Secret#2024", "Secret#2025");
        assertEquals(pw.getString(R.string.change_password_confirm_new_password), text(status));
        change(pw, PASSWORD, "secret", "secret");
        assertEquals(pw.getString(R.string.password_policy), ShadowToast.getTextOfLatestToast());
        // None of the refused attempts may have sent a PUT of the portal password.
        assertEquals(0, count("PUT", "/profile/Password/Portal"));

        change(pw, PASSWORD, "Ab#1xyz", "Ab#1xyz");   // the app's policy holds, the server wants 8 characters
        waitFor("the server's policy error", () -> snackbar(pw) != null);
        assertEquals(pw.getString(R.string.error_invalid_password) + " - " + pw.getString(R.string.password_policy), snackbar(pw));
        // The server's refusal leaves its stored password unchanged.
        assertEquals(PASSWORD, XsiServer.password());

        change(pw, PASSWORD, "Secret#2024", "Secret#2024");
        waitFor("the change", pw::isFinishing);
        assertEquals("Secret#2024", XsiServer.password());
        assertEquals(pw.getString(R.string.change_password_password_changed_successfully), ShadowToast.getTextOfLatestToast());
        // A successful change signs the app out, so the next sign-in goes through the account
        // screen.
        assertFalse(Preferences.getInstance().isSignedIn());

        main.startActivity(new Intent(main, SettingAccountActivity.class));
        Activity again = startNext(main);
        TextView accountStatus = again.findViewById(R.id.account_status_textview);
        // Emptied so that the wait below detects the refusal's status message and not leftover
        // text.
        accountStatus.setText("");
        typeAndSignIn(again, USER, PASSWORD);
        waitFor("the old password refused", () -> text(accountStatus).length() > 0);
        // The account screen stays open after the old password is refused.
        assertFalse(again.isFinishing());
        typeAndSignIn(again, USER, "Secret#2024");
        waitFor("signed in with the new password", again::isFinishing);
        assertTrue(Preferences.getInstance().isSignedIn());
    }
}
