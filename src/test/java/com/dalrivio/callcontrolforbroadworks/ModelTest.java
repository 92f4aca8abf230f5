/*
 * Exercises the model layer without screens: XSI events turned into Call objects, call log and
 * directory XML parsed, Room queries by filter, search and sort order, and obscured shared
 * preferences. setUp clears the static mInstance of four singletons by reflection and stores the
 * username. It then installs a task executor that runs everything on the calling thread, so
 * LiveData results can be read right away; tearDown undoes that and closes the database. event,
 * check, phoneList and ids build the inputs and read the results for the tests.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;
import androidx.lifecycle.LiveData;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CallLog;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetailsViewModel;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.EnterpriseDirectory;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android framework and a fresh Application for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * The signed-in user, also written as userId and targetId into every event that event()
     * builds.
     */
    private static final String ALICE = "alice@xsi.provider-t.example";
    private static final String XSI = "http://schema.broadsoft.com/xsi";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The app's singletons keep the first context they see; each test has its own application.
        for (Class<?> c : new Class<?>[]{Preferences.class, CCBWDatabase.class, XSIEvents.class, BroadWorks.class}) {
            // getDeclaredField throws NoSuchFieldException if a class has no mInstance field,
            // which fails every test. The field is static, so set(null, null) clears it.
            Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Calls is not reset but its map is emptied, so calls from an earlier test cannot be found
        // by callId.
        Calls.getInstance().calls.clear();
        app = RuntimeEnvironment.getApplication();
        Preferences.getInstance(app).setUsername(ALICE);
        // Room's LiveData computes and delivers on the calling thread, as InstantTaskExecutorRule does.
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            public void executeOnDiskIO(Runnable r) { r.run(); }
            public void postToMainThread(Runnable r) { r.run(); }
            // Reporting the test thread as the main thread lets observeForever's main-thread check
            // pass.
            public boolean isMainThread() { return true; }
        });
    }

    @After
    public void tearDown() {
        // Passing null restores the default executor for the tests that follow.
        ArchTaskExecutor.getInstance().setDelegate(null);
        // Closing the database lets the next test's fresh CCBWDatabase instance open its own.
        CCBWDatabase.getInstance(app).close();
    }

    /**
     * Wraps the call XML in a SubscriptionEvent envelope with fixed event, subscription and
     * channel ids and sequence number 1. type picks the eventData subtype (for example
     * CallReleasedEvent), and call is inserted unescaped.
     */
    private static String event(String type, String call) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xsi:Event xmlns:xsi=\"" + XSI + "\" xmlns:xsi1=\"http://www.w3.org/2001/XMLSchema-instance\" xsi1:type=\"xsi:SubscriptionEvent\">"
                + "<xsi:eventID>E1</xsi:eventID><xsi:sequenceNumber>1</xsi:sequenceNumber><xsi:userId>" + ALICE + "</xsi:userId>"
                + "<xsi:subscriptionId>S1</xsi:subscriptionId><xsi:channelId>CH1</xsi:channelId><xsi:targetId>" + ALICE + "</xsi:targetId>"
                + "<xsi:eventData xsi1:type=\"xsi:" + type + "\"><xsi:call>" + call + "</xsi:call></xsi:eventData></xsi:Event>";
    }

    @Test
    public void callFromXsiEvent() {
        XSIEvents events = XSIEvents.getInstance(app);
        // An originated call with every field filled, so each mapping from XML to Call can be
        // checked in one step.
        events.processXSIEvent(event("CallOriginatedEvent", "<xsi:callId>callhalf-1:0</xsi:callId><xsi:extTrackingId>7:1</xsi:extTrackingId>"
                + "<xsi:personality>Originator</xsi:personality><xsi:state>Alerting</xsi:state>"
                + "<xsi:remoteParty><xsi:name>Bob Adams</xsi:name><xsi:address countryCode=\"45\">tel:+4533333333</xsi:address>"
                + "<xsi:userId>bob@xsi.provider-t.example</xsi:userId><xsi:callType>Group</xsi:callType></xsi:remoteParty>"
                + "<xsi:endpoint xsi1:type=\"xsi:ClientEndpoint\"><xsi:addressOfRecord>alice@sip.example</xsi:addressOfRecord></xsi:endpoint>"
                + "<xsi:appearance>1</xsi:appearance><xsi:allowedRecordingControls>on-demand</xsi:allowedRecordingControls>"
                + "<xsi:recordingState>Active</xsi:recordingState><xsi:startTime>1715000000123</xsi:startTime><xsi:allowRetrieve>true</xsi:allowRetrieve>"));
        // Calls keys its map by the callId text.
        Call call = Calls.getInstance().calls.get("callhalf-1:0");
        // Comparing two lists checks every field at once and shows them all on failure. The tel:
        // prefix is dropped from the address. recordingState Active gives recorded true, and
        // callState is built as "Calling <name> (<address>)".
        assertEquals(Arrays.asList(ALICE, "Originator", "Alerting", "Bob Adams", "+4533333333", "bob@xsi.provider-t.example",
                        1715000000123L, true, "on-demand", "Active", true, "Calling Bob Adams (+4533333333)"),
                Arrays.asList(call.userId, call.personality, call.state, call.remoteParty_name, call.remoteParty_address, call.remoteParty_userId,
                        call.startTime, call.allowRetrieve, call.allowedRecordingControls, call.recordingState, call.recorded, call.callState));

        // A call-center call: ACD details read, the caller's name then looked up by its userId (unknown here).
        events.processXSIEvent(event("CallReceivedEvent", "<xsi:callId>callhalf-2:0</xsi:callId><xsi:personality>Terminator</xsi:personality>"
                + "<xsi:state>Alerting</xsi:state><xsi:remoteParty><xsi:name>Carl</xsi:name><xsi:address>tel:+4544444444</xsi:address>"
                + "<xsi:userId>carl@xsi.provider-t.example</xsi:userId></xsi:remoteParty><xsi:startTime>1715000000999</xsi:startTime>"
                + "<xsi:acdCallInfo><xsi:acdUserId>queue@xsi.provider-t.example</xsi:acdUserId><xsi:acdName>Support</xsi:acdName>"
                + "<xsi:numCallsInQueue>1</xsi:numCallsInQueue></xsi:acdCallInfo>"));
        // remoteParty_name is null although the event carries a name, because the name is looked
        // up by userId. allowRetrieve and recorded are false since the event has neither element.
        Call acd = Calls.getInstance().calls.get("callhalf-2:0");
        assertEquals(Arrays.asList("queue@xsi.provider-t.example", "Support", null, false, false),
                Arrays.asList(acd.acdCallInfo_acdUserId, acd.acdCallInfo_acdName, acd.remoteParty_name, acd.allowRetrieve, acd.recorded));
        // Both calls belong to ALICE, so callsFor returns two.
        assertEquals(2, events.callsFor(ALICE).size());

        // A CallReleasedEvent removes the call from the map, so only the ACD call is left for
        // ALICE.
        events.processXSIEvent(event("CallReleasedEvent", "<xsi:callId>callhalf-1:0</xsi:callId><xsi:personality>Originator</xsi:personality>"
                + "<xsi:state>Released</xsi:state><xsi:remoteParty><xsi:address>tel:+4533333333</xsi:address></xsi:remoteParty>"));
        assertNull(Calls.getInstance().calls.get("callhalf-1:0"));
        assertEquals(1, events.callsFor(ALICE).size());
    }

    @Test
    public void callLogFromCallLogsAnswer() throws Exception {
        // One entry in each of the placed, received and missed sections; the missed entry has no
        // phoneNumber.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CallLogs xmlns=\"" + XSI + "\">"
                + "<placed><callLogsEntry><countryCode>45</countryCode><phoneNumber>+45 33 33 33 33</phoneNumber><name>Bob Adams</name>"
                + "<time>2024-05-01T10:15:30.000+02:00</time><callLogId>1</callLogId></callLogsEntry></placed>"
                + "<received><callLogsEntry><countryCode>45</countryCode><phoneNumber>1234</phoneNumber><name>Carl Diaz</name>"
                + "<time>2024-05-02T11:00:00.000+02:00</time><callLogId>2</callLogId></callLogsEntry></received>"
                + "<missed><callLogsEntry><countryCode>45</countryCode><name>Unavailable</name>"
                + "<time>2024-05-03T12:00:00.000+02:00</time><callLogId>3</callLogId></callLogsEntry></missed></CallLogs>";
        // XmlParser is an inner class, so it needs a CallLog instance to be created.
        List<CallLog.Entry> entries = new CallLog().new XmlParser().parse(xml);
        assertEquals(3, entries.size());
        // dialstring is phoneNumber with its spaces removed ("+45 33 33 33 33" becomes
        // "+4533333333"), while "1234" stays as it is. A missing phoneNumber leaves both fields
        // null.
        check(entries.get(0), "placed", "Bob Adams", "+45 33 33 33 33", "2024-05-01T10:15:30.000+02:00", "+4533333333");
        check(entries.get(1), "received", "Carl Diaz", "1234", "2024-05-02T11:00:00.000+02:00", "1234");
        check(entries.get(2), "missed", "Unavailable", null, "2024-05-03T12:00:00.000+02:00", null);
    }

    /**
     * Compares the five fields as one list, so a failure shows them all.
     */
    private static void check(CallLog.Entry e, String type, String name, String number, String time, String dialstring) {
        assertEquals(Arrays.asList(type, name, number, time, dialstring), Arrays.asList(e.type, e.name, e.phoneNumber, e.time, e.dialstring));
    }

    @Test
    public void directoryRowsByFilterSearchAndSortOrder() throws Exception {
        List<DirectoryDetails> rows = new ArrayList<>(new EnterpriseDirectory().new XmlParser().parse("<Enterprise xmlns=\"" + XSI + "\">"
                + COUNTS + "<enterpriseDirectory>"
                + "<directoryDetails><userId>ann</userId><firstName>Ann</firstName><lastName>Smith</lastName><number>+4533333333</number><extension>3333</extension></directoryDetails>"
                + "<directoryDetails><userId>bob</userId><firstName>Bob</firstName><lastName>Adams</lastName><number>+4544444444</number><extension>4444</extension></directoryDetails>"
                + "</enterpriseDirectory></Enterprise>").enterpriseDirectory);
        // Rows from phone lists get source plus number as their userId, e.g. "Personal" and
        // "+4555555555" give "Personal+4555555555".
        rows.addAll(phoneList("Personal", "entry", "Carl Diaz", "+4555555555"));
        rows.addAll(phoneList("GroupCommon", "commonPhoneEntry", "Dora Ford", "+4566666666"));
        rows.addAll(phoneList("EnterpriseCommon", "commonPhoneEntry", "Eve Adams", "+4577777777"));
        DirectoryDetails phone = new DirectoryDetails();    // as ContactUtil builds a phone contact
        phone.displayName = "Finn Gray"; phone.userId = "42"; phone.source = "phone"; phone.phone_contact_id = 42;
        // searchdata is built from displayName before the sort names are set; the '%finn%' search
        // below depends on it.
        phone.concatenateSeearchableColumns();
        phone.sortName = "FINN GRAY"; phone.alternate_sortName = "GRAY FINN";
        rows.add(phone);
        // Every source goes into the same Room table, so only the filter tells the sources apart.
        CCBWDatabase.getInstance(app).detailsDao().insertAll(rows);

        String first = Preferences.kSortOrder_Firstname_first, last = Preferences.kSortOrder_Lastname_first;
        String ann = "ann@xsi.provider-t.example", bob = "bob@xsi.provider-t.example";
        String carl = "Personal+4555555555", dora = "GroupCommon+4566666666", eve = "EnterpriseCommon+4577777777";
        // First-name-first puts Ann before Bob; last-name-first puts Adams (Bob) before Smith
        // (Ann).
        assertEquals(Arrays.asList(ann, bob), ids(DirectoryDetails.AV_filter_enterprise, first));
        assertEquals(Arrays.asList(bob, ann), ids(DirectoryDetails.AV_filter_enterprise, last));
        assertEquals(Arrays.asList(carl), ids(DirectoryDetails.AV_filter_personal, first));
        // The group filter takes both GroupCommon and EnterpriseCommon rows: Dora Ford and Eve
        // Adams, and by last name Adams comes before Ford.
        assertEquals(Arrays.asList(dora, eve), ids(DirectoryDetails.AV_filter_group, first));
        assertEquals(Arrays.asList(eve, dora), ids(DirectoryDetails.AV_filter_group, last));
        assertEquals(Arrays.asList("42"), ids(DirectoryDetails.AV_filter_phone, last));

        // The search as ContactsFragment builds it, over all sources.
        String all = "(" + DirectoryDetails.AV_filter_enterprise + " OR " + DirectoryDetails.AV_filter_personal + " OR "
                + DirectoryDetails.AV_filter_group + " OR " + DirectoryDetails.AV_filter_phone + ")";
        // SQLite LIKE ignores ASCII case, so '%d%' matches Adams, Diaz and Dora but no field of
        // Ann Smith or Finn Gray. Last-name-first gives Adams (Bob), Adams (Eve), Diaz, Ford.
        assertEquals(Arrays.asList(bob, carl, dora, eve), ids(all + " AND (searchdata like '%d%')", first));
        assertEquals(Arrays.asList(bob, eve, carl, dora), ids(all + " AND (searchdata like '%d%')", last));
        // Only Ann's number and extension contain 3333.
        assertEquals(Arrays.asList(ann), ids(all + " AND (searchdata like '%3333%')", first));
        // Each word of a search becomes its own LIKE term, joined with AND; only the phone contact
        // has both.
        assertEquals(Arrays.asList("42"), ids(all + " AND (searchdata like '%finn%' AND searchdata like '%gra%')", first));
    }

    /**
     * A paging header for one record, placed before the entries of every directory document here.
     */
    private static final String COUNTS = "<startIndex>1</startIndex><numberOfRecords>1</numberOfRecords><totalAvailableRecords>1</totalAvailableRecords>";

    /**
     * Uses the parse overload that takes the source name. The entry element is "entry" for
     * Personal and "commonPhoneEntry" for the group and enterprise lists.
     */
    private static List<DirectoryDetails> phoneList(String source, String entry, String name, String number) throws Exception {
        return new EnterpriseDirectory().new XmlParser().parse(source, "<" + source + " xmlns=\"" + XSI + "\">" + COUNTS
                + "<" + entry + "><name>" + name + "</name><number>" + number + "</number></" + entry + "></" + source + ">").enterpriseDirectory;
    }

    /**
     * The query runs only once the LiveData has an observer; with the synchronous executor,
     * getValue is filled as soon as observeForever returns.
     */
    private List<String> ids(String criteria, String sortOrder) {
        LiveData<List<DirectoryDetails>> live = new DirectoryDetailsViewModel(app).getEnterpriseDirectory(criteria, sortOrder);
        // The empty observer exists only to make the LiveData active.
        live.observeForever(list -> { });
        List<String> ids = new ArrayList<>();
        for (DirectoryDetails d : live.getValue())
            ids.add(d.userId);
        return ids;
    }

    @Test
    public void obscuredPreferencesRoundTrip() {
        SharedPreferences raw = app.getSharedPreferences("plain", 0);
        SharedPreferences sp = new ObscuredSharedPreferences(app, raw);
        // commit writes synchronously, so the reads below see every value.
        sp.edit().putString("s", "secret-text").putBoolean("b", true).putInt("i", 47110815).putLong("l", 1234567890123L).commit();
        // A missing key still returns the caller's default, "none".
        assertEquals(Arrays.asList("secret-text", true, 47110815, 1234567890123L, "none"), Arrays.asList(sp.getString("s", null),
                sp.getBoolean("b", false), sp.getInt("i", 0), sp.getLong("l", 0), sp.getString("missing", "none")));

        // Through Preferences, as the app stores the password and its other settings.
        Preferences prefs = Preferences.getInstance(app);
        prefs.setPassword("pw-Secret-1");
        prefs.setSpeakerMode(true);
        prefs.setLastNewVM(31337);
        assertEquals(Arrays.asList("pw-Secret-1", true, 31337), Arrays.asList(prefs.getPassword(), prefs.getSpeakerMode(), prefs.getLastNewVM()));

        // Gathers every raw value from both the "plain" file and the package-named file that
        // Preferences writes.
        List<Object> stored = new ArrayList<>(raw.getAll().values());
        stored.addAll(app.getSharedPreferences(app.getPackageName(), 0).getAll().values());
        // The password entry is found under its own key name in the package-named file, so the
        // scan below covers it.
        assertNotNull(app.getSharedPreferences(app.getPackageName(), 0).getString(Preferences.kPassword, null));
        for (Object value : stored) {
            // Booleans, ints and longs must all be stored as strings. None may contain its plain
            // text, including the domain of the stored username, and a boolean may not appear as
            // "true".
            assertTrue(value instanceof String);
            for (String plain : new String[]{"secret-text", "47110815", "1234567890123", "pw-Secret-1", "31337", "provider-t.example"})
                assertFalse(value + " holds " + plain, ((String) value).contains(plain));
            assertNotEquals("true", value);
        }
    }
}
