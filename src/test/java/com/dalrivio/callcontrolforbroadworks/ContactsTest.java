/*
 * Robolectric tests for the contacts tab, the contact detail screens and device contacts, signing
 * in through AppTestBase against XsiServer. They check that the paged directory lands in
 * CCBWDatabase's DirectoryDetailsDao, and that ContactsFragment's list follows tabs, search, sort
 * order, presence events and refresh. Device contacts come from DeviceContacts, a ContentProvider
 * registered under ContactsContract.AUTHORITY. It answers the app's queries from an in-memory
 * SQLite table, which add() must fill before sign-in. The helpers at the end give the dao, the
 * toolbar menu, the busy colour filter and a predicate count over the recorded requests.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetailsDao;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubs.XsiServer;

/** Contacts tab, contact detail and device contacts; favourites in CCBW. */
public class ContactsTest extends AppTestBase {
    /**
     * Address of the directory user whose hook status the presence check changes on XsiServer.
     */
    static final String ANNA = "anna.bakker@hv.tele2.nl.example";

    @Test
    public void contactsTabListsFiltersSearchesSortsShowsPresenceAndRefreshes() {
        MainActivity main = signIn();
        // The directory is fetched in pages, so 120 stored enterprise users means every page has
        // been saved.
        waitFor("all directory pages", () -> dao().countUsers("Enterprise") == 120);
        ContactsFragment contacts = page(main, R.id.nav_contacts, ContactsFragment.class);
        RecyclerView list = contacts.mRecyclerView;
        TabLayout tabs = contacts.getView().findViewById(R.id.tablayout);
        assertEquals(3, tabs.getTabCount());   // Enterprise, Phone, All: this brand shows no Favorites tab
        waitFor("the enterprise list", () -> list.getAdapter().getItemCount() == 120);
        assertEquals("Anna Bakker", name(list, 0));   // last name first by default

        // menu() first lets the toolbar build. The search matches words in any order: last name,
        // then first name, still finds the single entry.
        SearchView search = (SearchView) menu(main).findItem(R.id.action_search).getActionView();
        search.setQuery("dekker jan", false);
        waitFor("the search", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Jan Dekker", name(list, 0));
        // An empty query brings back the full list of 120.
        search.setQuery("", false);
        waitFor("the whole list", () -> list.getAdapter().getItemCount() == 120);

        // The sort dialog's first item selects first name first, and the top row becomes the entry
        // whose first name sorts first.
        shadowOf(main).clickMenuItem(R.id.action_sortorder);
        androidx.appcompat.app.AlertDialog sort = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(sort.getListView()).performItemClick(0);   // first name first
        sort.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("first names first", () -> "Alice Jansen".equals(name(list, 0)));

        tabs.getTabAt(1).select();   // Phone: no device contacts read yet
        waitFor("the phone tab", () -> list.getAdapter().getItemCount() == 0);
        // The empty view is shown whenever the current tab has no rows.
        assertEquals(View.VISIBLE, contacts.getView().findViewById(R.id.empty_view).getVisibility());
        tabs.getTabAt(2).select();   // All
        waitFor("the all tab", () -> list.getAdapter().getItemCount() == 120);

        int anna = position(list, "Anna Bakker");
        row(list, anna);   // binding the row subscribes to the contact's calls
        // The subscription is a POST to the xsi-events path that names this user.
        waitFor("the call subscription", () -> XsiServer.requests().stream().anyMatch(r -> r.startsWith("POST")
                && r.contains("xsi-events") && r.contains("anna.bakker")));
        // Going Off-Hook on XsiServer produces an event that tints the row's presence icon with
        // red(). The position and the row are looked up again on each poll, because rebinding may
        // replace the view.
        XsiServer.setHookStatus(ANNA, "Off-Hook");
        waitFor("anna busy", () -> red().equals(((ImageView) row(list, position(list, "Anna Bakker"))
                .findViewById(R.id.contact_fragment_row_presence_icon)).getColorFilter()));

        tabs.getTabAt(0).select();
        // After the server is cut to 50 entries, refresh must shrink the list from 120 to 50, so
        // entries gone from the server are dropped locally.
        XsiServer.trimDirectory(50);   // alice and 49 colleagues remain on the server
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitFor("the reloaded list", () -> list.getAdapter().getItemCount() == 50);
    }

    @Test
    public void enterpriseTabKeepsPersonalContactsWhenTheProfileArrives() {
        // Personal contacts are switched on before sign-in, so the first load includes them: 120
        // enterprise plus 3 personal gives 123 rows.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).setShouldIncludePersonalContacts(true);
        MainActivity main = signIn();
        waitFor("the personal list", () -> dao().countUsers("Personal") == 3);
        ContactsFragment contacts = page(main, R.id.nav_contacts, ContactsFragment.class);
        RecyclerView list = contacts.mRecyclerView;
        waitFor("enterprise and personal entries", () -> list.getAdapter().getItemCount() == 123);
        // The profile and last-page request counts are taken before the reconnect, so the waits
        // below can detect new requests.
        int before = count(XsiServer.requests(), r -> r.startsWith("GET") && r.endsWith("/profile"));
        // start=101 is the third page of a 120-entry directory read in pages of 50.
        int lastPages = count(XsiServer.requests(), r -> r.contains("start=101"));
        main.sendBroadcast(new Intent("RECONNECT"));   // as on a network change: login() fetches the profile again
        waitFor("the profile again", () -> count(XsiServer.requests(), r -> r.startsWith("GET") && r.endsWith("/profile")) > before);
        waitFor("the directory's last page again", () -> count(XsiServer.requests(), r -> r.contains("start=101")) > lastPages);
        // Late updates get time to land; the list must still hold 123 rows including a personal
        // entry, so reloading the enterprise pages must not drop personal contacts.
        idle(500);
        assertEquals(123, list.getAdapter().getItemCount());
        assertTrue(position(list, "Dentist Office") >= 0);
    }

    @Test
    public void aDirectoryOfOneMoreThanFullPagesIsReadToTheLastEntry() {
        XsiServer.trimDirectory(102);   // alice and 101 colleagues: pages of 50, 50 and 1
        MainActivity main = signIn();
        // The page at start=101 must be requested even though it holds only one entry.
        waitFor("the third page", () -> XsiServer.requests().stream().anyMatch(r -> r.contains("start=101")));
        waitFor("all 101 and alice's own entry", () -> dao().countUsers("Enterprise") == 102);
    }

    @Test
    public void contactDetailSendsSmsAndMailAndDials() {
        MainActivity main = signIn();
        waitFor("all directory pages", () -> dao().countUsers("Enterprise") == 120);
        ContactsFragment contacts = page(main, R.id.nav_contacts, ContactsFragment.class);
        RecyclerView list = contacts.mRecyclerView;
        waitFor("the enterprise list", () -> position(list, "Anna Bakker") >= 0);
        // Clicking the row opens ContactDetailActivity, which startNext returns.
        row(list, position(list, "Anna Bakker")).performClick();
        Activity detail = startNext(main);
        assertTrue(detail instanceof ContactDetailActivity);
        ListView rows = detail.findViewById(android.R.id.list);
        // More than three rows means the numbers and the e-mail are bound, not just the name.
        waitFor("the detail rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 3);
        assertTrue(shows(rows, "Anna Bakker"));
        assertTrue(shows(rows, "+31205550101"));
        assertTrue(shows(rows, "+31612340101"));
        assertTrue(shows(rows, "anna.bakker@hv.tele2.nl.example"));

        // The SMS button on the mobile number's row starts ACTION_SENDTO with an sms: URI for that
        // number.
        rowShowing(rows, "+31612340101").findViewById(R.id.contactdetail_fragment_row_number_sms).performClick();
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:+31612340101", sms.getDataString());

        int mail = positionShowing(rows, "anna.bakker@hv.tele2.nl.example");
        // E-mail rows have no button, so the list's item click is simulated with a view built
        // fresh by the adapter for that position.
        rows.performItemClick(rows.getAdapter().getView(mail, null, rows), mail, mail);
        Intent mailto = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mailto.getAction());
        assertEquals("mailto:anna.bakker@hv.tele2.nl.example", mailto.getDataString());

        // The dial button places the call through XsiServer with a POST to calls/New.
        rowShowing(rows, "+31612340101").findViewById(R.id.contactdetail_fragment_row_number_dial).performClick();
        waitFor("the call", () -> XsiServer.requests().stream().anyMatch(r -> r.startsWith("POST") && r.toLowerCase().contains("/calls/new")
                && r.contains("31612340101")));
        // The app's BroadcastFromCalls broadcast with EventType "New" and no error extra confirms
        // the call started.
        waitFor("the call started", () -> app().getBroadcastIntents().stream().anyMatch(i -> "BroadcastFromCalls".equals(i.getAction())
                && "New".equals(i.getStringExtra("EventType")) && i.getStringExtra("error") == null));

    }


    @Test
    public void deviceContactsShowInThePhoneTabAndTheirDetailDialsAndMails() {
        // Creating the provider with ContactsContract.AUTHORITY registers it, so the app's queries
        // to the contacts authority reach DeviceContacts.
        DeviceContacts contacts = Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY).get();
        // All four rows share contact_id 7, so they form one contact with two phones, an e-mail
        // and an organisation.
        contacts.add(7, "Maria Visser", "Visser, Maria", Phone.CONTENT_ITEM_TYPE, "+31655501234", Phone.TYPE_MOBILE);
        contacts.add(7, "Maria Visser", "Visser, Maria", Phone.CONTENT_ITEM_TYPE, "+31205557777", Phone.TYPE_WORK);
        contacts.add(7, "Maria Visser", "Visser, Maria", Email.CONTENT_ITEM_TYPE, "maria@example.org", Email.TYPE_WORK);
        contacts.add(7, "Maria Visser", "Visser, Maria", Organization.CONTENT_ITEM_TYPE, "Visser BV", Organization.TYPE_WORK);
        // READ_CONTACTS is granted before sign-in, so the Phone tab can read the device contacts.
        app().grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = signIn();
        ContactsFragment page = page(main, R.id.nav_contacts, ContactsFragment.class);
        ((TabLayout) page.getView().findViewById(R.id.tablayout)).getTabAt(1).select();   // Phone
        RecyclerView list = page.mRecyclerView;
        // One contact gives one row in the Phone tab, and that row shows the mobile number.
        waitFor("the device contact", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Maria Visser", name(list, 0));
        assertEquals("+31655501234", text(row(list, 0).findViewById(R.id.contact_fragment_row_number)));

        row(list, 0).performClick();
        Activity detail = startNext(main);
        assertTrue(detail instanceof PhoneContactDetailActivity);
        ListView rows = detail.findViewById(android.R.id.list);
        assertTrue(shows(rows, "Maria Visser"));
        assertTrue(shows(rows, "Visser BV"));
        assertTrue(shows(rows, "+31655501234"));
        assertTrue(shows(rows, "maria@example.org"));

        // The work number is dialed through XsiServer in the same way as a directory number.
        rowShowing(rows, "+31205557777").findViewById(R.id.contactdetail_fragment_row_number_dial).performClick();
        waitFor("the call", () -> XsiServer.requests().stream().anyMatch(r -> r.startsWith("POST") && r.toLowerCase().contains("/calls/new")
                && r.contains("31205557777")));

        int mail = positionShowing(rows, "maria@example.org");   // an e-mail row opens the mail app
        rows.performItemClick(rows.getAdapter().getView(mail, null, rows), mail, mail);
        Intent mailto = shadowOf(detail).getNextStartedActivity();
        assertNotNull("no mail app started", mailto);
        assertEquals("mailto:maria@example.org", mailto.getDataString());
    }

    /** Favourites show in the CCBW and TDCA brands (Preferences.shouldShowFavorites). */
    @Test
    public void ccbwFavouriteOnAndOffMovesContactsInAndOutOfTheFavoritesTab() {
        // With this brand, Favorites is tab 0, which moves Enterprise to tab 1 and Phone to tab 2.
        ccbw();
        DeviceContacts device = Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY).get();
        device.add(7, "Maria Visser", "Visser, Maria", Phone.CONTENT_ITEM_TYPE, "+31655501234", Phone.TYPE_MOBILE);
        app().grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = signIn();
        ContactsFragment contacts = page(main, R.id.nav_contacts, ContactsFragment.class);
        TabLayout tabs = contacts.getView().findViewById(R.id.tablayout);
        assertEquals(contacts.getString(R.string.contacts_favorites), tabs.getTabAt(0).getText());
        RecyclerView list = contacts.mRecyclerView;
        tabs.getTabAt(1).select();   // Enterprise
        waitFor("the enterprise list", () -> position(list, "Anna Bakker") >= 0);
        row(list, position(list, "Anna Bakker")).performClick();
        Activity detail = startNext(main);
        // As the waits below show, action_favorite_off adds the contact to the favourites and
        // action_favorite_on removes it.
        shadowOf(detail).clickMenuItem(R.id.action_favorite_off);
        tabs.getTabAt(0).select();
        waitFor("anna in the favorites", () -> list.getAdapter().getItemCount() == 1 && "Anna Bakker".equals(name(list, 0)));

        row(list, 0).performClick();
        Activity again = startNext(main);
        shadowOf(again).clickMenuItem(R.id.action_favorite_on);
        waitFor("no favorites", () -> list.getAdapter().getItemCount() == 0);

        tabs.getTabAt(2).select();   // Phone
        waitFor("the device contact", () -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        Activity phone = startNext(main);
        assertTrue(phone instanceof PhoneContactDetailActivity);
        // A device contact can be made a favourite from its own detail screen in the same way.
        shadowOf(phone).clickMenuItem(R.id.action_favorite_off);
        shadowOf(main).clickMenuItem(R.id.action_refresh);   // the Phone tab reads the device contacts again
        tabs.getTabAt(0).select();
        waitFor("maria in the favorites", () -> list.getAdapter().getItemCount() == 1 && "Maria Visser".equals(name(list, 0)));
    }

    // ---------------------------------------------------------------- helpers

    static DirectoryDetailsDao dao() {
        // The app database's DAO, used to count stored directory users by type such as
        // "Enterprise" or "Personal".
        return CCBWDatabase.getInstance(RuntimeEnvironment.getApplication()).detailsDao();
    }


    /** The toolbar's menu, once the frames that build it have run. */
    static android.view.Menu menu(Activity activity) {
        // Runs the main looper for 100 ms so the toolbar's menu is inflated before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static PorterDuffColorFilter red() {
        // Filter expected on the presence icon of a busy contact; the test compares it with
        // equals.
        return new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
    }

    static int count(List<String> l, Predicate<String> p) {
        // Counts the recorded requests that match p, for example GET requests ending in /profile.
        return (int) l.stream().filter(p).count();
    }

    /**
     * The device's contacts provider as the app reads it (test code only): one row per data item in an in-memory
     * table, answering the Contactables, Phone, Email, Data, Contacts/id and PhoneLookup queries from it.
     */
    public static class DeviceContacts extends ContentProvider {
        /**
         * In-memory database that onCreate creates; it lives as long as this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // One row per data item. The columns carry ContactsContract's data column names (data1
            // the value, data2 its type), so the app's projections and selections run against them
            // unchanged.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, display_name_alt TEXT,"
                    + " sort_key_alt TEXT, account_type TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT)");
            return true;
        }

        void add(long contact, String name, String alternative, String mimetype, String data1, int type) {
            // The alternative name fills both display_name_alt and sort_key_alt, account_type is
            // fixed, and data3 and data4 stay null.
            db.execSQL("INSERT INTO data (contact_id, display_name, display_name_alt, sort_key_alt, account_type, mimetype, data1, data2)"
                    + " VALUES (?, ?, ?, ?, 'com.example.device', ?, ?, ?)", new Object[] {contact, name, alternative, alternative, mimetype, data1, type});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> p = uri.getPathSegments();
            String from = "SELECT * FROM data";
            String[] fromArgs = {};
            // data/phones and data/emails filter by mimetype, while data/contactables and bare
            // data fall through with every row.
            if (p.equals(List.of("data", "phones")) || p.equals(List.of("data", "emails"))) {
                from += " WHERE mimetype = ?";
                fromArgs = new String[] {p.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE};
            } else if (p.size() == 2 && p.get(0).equals("contacts")) {
                // contacts/{id} returns one row for that contact, with only _id and display_name.
                from = "SELECT contact_id AS _id, display_name FROM data WHERE contact_id = ? GROUP BY contact_id";
                fromArgs = new String[] {p.get(1)};
            } else if (p.size() == 2 && p.get(0).equals("phone_lookup")) {
                // phone_lookup/{number} matches the stored value exactly, with no number
                // normalisation; for example, "+31205557777" finds contact 7 only if written that
                // same way.
                from = "SELECT contact_id AS _id, display_name FROM data WHERE mimetype = ? AND data1 = ? GROUP BY contact_id";
                fromArgs = new String[] {Phone.CONTENT_ITEM_TYPE, p.get(1)};
            } else if (!p.equals(List.of("data", "contactables")) && !p.equals(List.of("data"))) {
                // Any other path gets an empty cursor with the requested columns, or just _id when
                // no projection is given.
                return new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
            }
            // Bind arguments follow placeholder order: the inner query's come first, then the
            // caller's selection arguments.
            List<String> all = new ArrayList<>(List.of(fromArgs));
            if (args != null)
                all.addAll(List.of(args));
            // Projection, selection and sort are pasted in as SQL text, so they must name columns
            // of the inner query; for contacts/7, only _id and display_name exist.
            return db.rawQuery("SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM (" + from + ")"
                    + (selection == null ? "" : " WHERE " + selection) + (sort == null ? "" : " ORDER BY " + sort), all.toArray(new String[0]));
        }

        @Override
        public String getType(Uri uri) {
            // No MIME types are reported for any URI.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider is read-only: insert returns null, and delete and update below report
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
