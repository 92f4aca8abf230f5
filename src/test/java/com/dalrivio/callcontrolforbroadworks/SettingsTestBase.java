package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import androidx.fragment.app.Fragment;

import org.robolectric.fakes.RoboMenuItem;

import stubs.XsiServer;

/** Helpers of the settings tests: the Settings tab, its rows, the stand-in's requests. */
public abstract class SettingsTestBase extends AppTestBase {

    /** Clicks a view and waits until the stand-in has received one more PUT (or method) on path. */
    static void write(String method, String path, Runnable action) {
        int before = count(method, path);
        action.run();
        waitFor(method + " " + path, () -> count(method, path) > before);
        idle(300);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void typeEnter(Activity a, int id, String value) {
        EditText e = a.findViewById(id);
        e.setText(value);
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Opens the Settings tab from the drawer and waits until the settings have been read. */
    SettingsFragment settings(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        SettingsFragment[] f = new SettingsFragment[1];
        waitFor("the settings tab", () -> {
            for (Fragment x : main.getSupportFragmentManager().getFragments())
                if (x instanceof SettingsFragment && x.isResumed() && x.getView() != null)
                    f[0] = (SettingsFragment) x;
            return f[0] != null;
        });
        waitFor("the settings", () -> BroadworksSettings.getInstance().mVoiceMessaging != null
                && BroadworksSettings.getInstance().getSettingsFromCacheFor("Call Recording") != null);
        return f[0];
    }

    static int row(SettingsFragment f, String name) {
        ListAdapter a = f.getListAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (name.equals(((SettingsFragment.ServiceItem) a.getItem(i)).name))
                return i;
        return -1;
    }

    static String status(SettingsFragment f, String name) {
        int i = row(f, name);
        assertTrue("no row " + name, i >= 0);
        return ((SettingsFragment.ServiceItem) f.getListAdapter().getItem(i)).status;
    }

    /** Taps a row of the Settings tab and starts the screen it asks for. */
    Activity open(MainActivity main, SettingsFragment f, String name) {
        int i = row(f, name);
        assertTrue("no row " + name, i >= 0);
        ListView l = f.getListView();
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
        Activity screen = startNext(main);
        settle();   // the screen's own re-read, before the user acts
        return screen;
    }

    /** Re-reads all settings through the tab's refresh menu and waits for the given stored request count to grow. */
    static void refresh(SettingsFragment f, String path) {
        int before = count("GET", path);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        waitFor("re-read of " + path, () -> count("GET", path) > before);
        idle(300);
    }

    static int count(String method, String path) {
        int n = 0;
        for (String r : XsiServer.requests())
            if (r.startsWith(method + " ") && r.toLowerCase().contains(path.toLowerCase()))
                n++;
        return n;
    }

    /** Waits for a request of that method whose path contains path. */
    static void waitRequest(String method, String path) {
        waitFor(method + " " + path, () -> count(method, path) > 0);
    }

    /** The stored document of the user's service, e.g. "DoNotDisturb". */
    static String doc(String service) {
        return XsiServer.doc("user/{u}/services/" + service);
    }

    static String snackbar(Activity a) {
        View v = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return v == null ? null : text(v);
    }

    static void waitSnackbar(Activity a, int res) {
        waitFor("snackbar " + a.getString(res), () -> a.getString(res).equals(snackbar(a)));
    }
}
