package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.OtherServers;
import stubs.XsiServer;

/**
 * Runs the app the way a user does: from MainActivity, against the stand-ins in stubs/.
 * Each test starts with the stand-ins at their seed and the app's singletons new.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String USER = "alice";
    static final String PASSWORD = "alice-secret";
    static final String USER_ID = "alice@xsi.provider-t.example";

    private final Map<Activity, ActivityController<?>> controllers = new LinkedHashMap<>();

    @BeforeClass
    public static void startStubs() throws Exception {
        XsiServer.start();
        OtherServers.start();
    }

    @Before
    public void resetStubs() throws Exception {
        XsiServer.reset();
        OtherServers.reset();
    }

    @After
    public void resetApp() throws Exception {
        try {
            XSIEvents.getInstance(RuntimeEnvironment.getApplication()).disconnect();
        } catch (RuntimeException ignored) {
        }
        // Answers still under way must not reach the next test's app.
        CCBWRequestQueue queue = CCBWRequestQueue.getInstance(RuntimeEnvironment.getApplication());
        for (com.android.volley.RequestQueue q : new com.android.volley.RequestQueue[] {queue.getRequestQueue(), queue.getBlueCloudRequestQueue()}) {
            q.cancelAll(request -> true);
            q.stop();
        }
        idle(300);
        for (ActivityController<?> c : controllers.values()) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        CCBWDatabase db = CCBWDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.close();
        for (Class<?> type : new Class<?>[] {DB.class, Calls.class, ContactUtil.class, Translator.class,
                BroadworksSettings.class, ONEAppService.class, DMS.class,
                com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks.class,
                com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIRequest.class, XSIEvents.class,
                com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloud.class,
                com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudRequest.class,
                Preferences.class, XSIActionRequest.class, CCBWUtil.class, DMSRequest.class,
                CCBWDatabase.class, CCBWRequestQueue.class}) {
            renew(type);
        }
        // The app's static state that a fresh start begins without.
        for (Field f : BroadworksSettings.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()
                    && f.getType() != BroadworksSettings.class) {
                f.setAccessible(true);
                Object value = f.get(null);
                if (value instanceof java.util.Map) ((java.util.Map<?, ?>) value).clear();
                else if (value instanceof java.util.Collection) ((java.util.Collection<?>) value).clear();
                else f.set(null, null);
            }
        }
        com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks.mProfile = null;
        KeypadActivity.mNumber = "";
    }

    /** Gives a singleton class a fresh instance (eager ones) or none (lazy ones). */
    private static void renew(Class<?> type) throws Exception {
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != type) continue;
            f.setAccessible(true);
            Object fresh = null;
            if (f.get(null) != null && !Modifier.isAbstract(type.getModifiers())) {
                try {
                    Constructor<?> c = type.getDeclaredConstructor();
                    c.setAccessible(true);
                    fresh = c.newInstance();
                } catch (NoSuchMethodException e) {
                    fresh = null;
                }
            }
            f.set(null, fresh);
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.put(c.get(), c);
        return c.get();
    }

    /** Brings a started activity back to the front, as when the one above it closes. */
    void resume(Activity activity) {
        controllers.get(activity).pause().resume();
    }

    /** Starts the activity that the app last asked to start, as Android would. */
    Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from.getClass().getSimpleName(), next != null);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return launch(type, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Types the credentials into the account screen and presses the action button. */
    static void typeAndSignIn(Activity account, String user, String password) {
        ((TextView) account.findViewById(R.id.account_username)).setText(user);
        ((TextView) account.findViewById(R.id.account_password)).setText(password);
        account.findViewById(R.id.account_action_button).performClick();
    }

    /** Starts the app, signs in through the account screen and returns the main screen once login() ran. */
    MainActivity signIn() {
        return signIn(USER);
    }

    /** signIn() with this login name. */
    MainActivity signIn(String user) {
        MainActivity main = launch(MainActivity.class);
        return signIn(main, startNext(main), user);
    }

    /** Signs in on the account screen that main opened and returns main once the app's requests have settled. */
    MainActivity signIn(MainActivity main, Activity account, String user) {
        typeAndSignIn(account, user, PASSWORD);
        waitFor("sign-in", account::isFinishing);
        resume(main);
        waitFor("the event channel", () -> XSIEvents.getInstance(main).isConnected());
        settle();
        return main;
    }

    /** Runs the main looper until the app has sent the telephony stand-in nothing new for a while. */
    static void settle() {
        long end = System.currentTimeMillis() + 20000;
        int seen = -1;
        while (seen != XsiServer.requests().size() && System.currentTimeMillis() < end) {
            seen = XsiServer.requests().size();
            idle(700);
        }
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The app runs as the brand of package pkg: Preferences picks the brand by the package name of its context. */
    static void brand(String pkg) {
        Preferences.getInstance(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return pkg;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
    }

    /** The app as the CCBW brand, with the telephony stand-in's host typed on its account screen. */
    static void ccbw() {
        brand(BrandsTest.CCBW);
        Preferences.getInstance().setHostname("https://xsi.provider-t.example");
    }

    /** The row at position as the list shows it. */
    @SuppressWarnings("unchecked")
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = a.createViewHolder(list, a.getItemViewType(position));
        a.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static String name(RecyclerView list, int position) {
        return text(row(list, position).findViewById(R.id.contact_fragment_row_name));
    }

    /** The position of the contact row that shows name, or -1. */
    static int position(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (name.equals(name(list, i)))
                return i;
        return -1;
    }

    /** The position of the first list row whose texts contain s, or -1. */
    static int positionShowing(ListView rows, String s) {
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++)
            if (texts(rows.getAdapter().getView(i, null, rows)).contains(s))
                return i;
        return -1;
    }

    static View rowShowing(ListView rows, String s) {
        int i = positionShowing(rows, s);
        assertTrue("no row showing " + s, i >= 0);
        return rows.getAdapter().getView(i, null, rows);
    }

    static boolean shows(ListView rows, String s) {
        return positionShowing(rows, s) >= 0;
    }

    /** Taps a list row, as the user does. */
    static void click(ListView rows, int position) {
        assertTrue("no such row in " + all(rows), position >= 0);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
    }

    static String all(ListView rows) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++)
            b.append(i).append(": ").append(texts(rows.getAdapter().getView(i, null, rows)).replace('\n', '|')).append('\n');
        return b.toString();
    }

    /** All texts of a view and its children. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView)
            b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Opens a page from the drawer and returns its fragment once it is resumed. */
    static <T extends Fragment> T page(MainActivity main, int item, Class<T> type) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        Fragment[] found = new Fragment[1];
        waitFor("the page", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.isResumed())
                    found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }
}
