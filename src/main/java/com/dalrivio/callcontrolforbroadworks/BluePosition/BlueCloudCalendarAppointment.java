/*
 * Holds one calendar appointment as a Room table row keyed by TAG, ScaleUserId and StartTime,
 * built from a JSON object or from a cursor row. When both raw start and end strings are present,
 * both parsing constructors derive timeofday and duration from them through getTime and
 * calculateDuration. Those helpers parse the strings with dateFromString as UTC timestamps of the
 * form yyyy-MM-ddTHH:mm:ss. The duration text is assembled from string resources read through
 * MainActivity's application context.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;
import com.dalrivio.callcontrolforbroadworks.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@Entity(tableName = "BlueCloudCalendarAppointment",
        primaryKeys={"TAG", "ScaleUserId", "StartTime"})
public class BlueCloudCalendarAppointment {
    public				static final	String	kStartTime						= "StartTime";
    public				static final	String	kEndTime						= "EndTime";
    public				static final	String	kSubject							= "Subject";
    public				static final	String	kBusyState						= "BusyState";

    // TAG carries a fixed default and is part of the key, so rows built here are told apart by
    // ScaleUserId and StartTime.
    @ColumnInfo(name = "TAG")				@NonNull
    String					TAG								= "ccbw.BlueCloudCalendarAppointment";

    // Neither parsing constructor sets ScaleUserId, so it has to be assigned before the row is
    // inserted, because this key column is non-null.
    @ColumnInfo(name = "ScaleUserId")		@NonNull
    public				String					ScaleUserId						= null;

    @ColumnInfo(name = "StartTime")
    public				String					StartTime						= null;

    @ColumnInfo(name = "EndTime")
    public				String					EndTime							= null;

    @ColumnInfo(name = "Subject")
    public				String					Subject							= null;

    @ColumnInfo(name = "BusyState")
    public				int						BusyState						= 0;

    @ColumnInfo(name = "duration")
    public				String					duration						= null;

    @ColumnInfo(name = "timeofday")
    public				String					timeofday						= null;

    // Blank instance, filled field by field when the DAO reads rows back.
    public BlueCloudCalendarAppointment() {
    }

    public BlueCloudCalendarAppointment(JSONObject appointment) {
        try {
            Log.d("ccbw.BlueCloudCalendarAppointment", "BlueCloudCalendarAppointment(), json  " + appointment.toString(1));
            // Each getter throws on a missing key, and fields read before the throw stay set. For
            // example, a JSON object without Subject keeps StartTime and EndTime but leaves
            // BusyState 0 and timeofday and duration null.
            this.StartTime = appointment.getString(kStartTime);
            this.EndTime = appointment.getString(kEndTime);
            this.Subject = appointment.getString(kSubject);
            this.BusyState = appointment.getInt(kBusyState);
            if ((this.StartTime != null) && (this.EndTime != null)) {
                this.timeofday = getTime(this.StartTime);
                this.duration = calculateDuration(this.StartTime, this.EndTime);
            }
        } catch (JSONException e) {
            Log.d(TAG, "BlueCloudCalendarAppointment(), JSONException  " + e.getLocalizedMessage());
        }
    }

    // The cursor must be on a row that has all four columns. ScaleUserId is not read here.
    public BlueCloudCalendarAppointment(Cursor c) {
        this.StartTime = c.getString(c.getColumnIndex(BlueCloudCalendarAppointment.kStartTime));
        this.EndTime = c.getString(c.getColumnIndex(BlueCloudCalendarAppointment.kEndTime));
        this.Subject = c.getString(c.getColumnIndex(BlueCloudCalendarAppointment.kSubject));
        this.BusyState = c.getInt(c.getColumnIndex(BlueCloudCalendarAppointment.kBusyState));

        if ((this.StartTime != null) && (this.EndTime != null)) {
            this.timeofday = getTime(this.StartTime);
            this.duration = calculateDuration(this.StartTime, this.EndTime);
        }
    }

    public String getTime(String sStartTime) {
        Date startTime = dateFromString(sStartTime);
        String timeofday=null;
        try {
            // No zone is set on this formatter, so it uses the device's default time zone and the
            // UTC start is shown as local clock time. An unparsable start reaches format as null,
            // which throws, and the catch then leaves the result null.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            timeofday = sdf.format(startTime);
        } catch (Exception e) {
            Log.d(TAG, "getTime(), start=" + sStartTime + ", Exception  " + e.getLocalizedMessage());
        }
        return timeofday;
    }



    public Date dateFromString(String startOrEndTime) {
        Date dateValue = null;
        // Null or empty input returns null without any parsing.
        if ((startOrEndTime != null) && (startOrEndTime.length() > 0)) {
            SimpleDateFormat simpleDateFormat_zulu = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // The pattern has no zone field, so the zone is fixed here and every string is read as
            // UTC.
            simpleDateFormat_zulu.setTimeZone(TimeZone.getTimeZone("Zulu"));
            try {
                dateValue = simpleDateFormat_zulu.parse(startOrEndTime);
            } catch (ParseException e) {
                Log.d(TAG, "dateFromString(), s=" + startOrEndTime + ", ParseException  " + e.getLocalizedMessage());

                e.printStackTrace();
            }
        }
        return dateValue;
    }

    // A time that does not parse gives no duration (null). Example:
    // 09:00:00 to 10:30:00 gives 5400 s, so diff is {0, 1, 30}, and the text is the hour count,
    // then ", ", then the minute count, each followed by its resource label.
    public String calculateDuration(String StartTime, String EndTime) {

        Date startDate = dateFromString(StartTime);
        Date endDate = dateFromString(EndTime);
        if ((startDate == null) || (endDate == null))
            return null;

        // Milliseconds are truncated to whole seconds. An end before the start gives a negative
        // count.
        long diffInSeconds = (endDate.getTime() - startDate.getTime()) / 1000;
        long diff[] = new long[]{ 0, 0, 0 };
        /* min */
        long diffInMinutes = diffInSeconds / 60;
        diff[2] = diffInMinutes % 60;
        /* hours */
        long diffInHours = diffInMinutes / 60;
        diff[1] = diffInHours % 24;
        /* days */
        diff[0] = diffInHours / 24;
        // durations shorter than a minute are shown as one minute
        if (diffInSeconds < 60)
            diff[2] = 1;

        // The sub-minute rule also covers negative spans. With an end one hour before the start,
        // minutes come out as 0 and are forced to 1, hours are -1 and days 0, so the text is just
        // one minute.
        String duration = "";
        if (diff[0] > 0)
            duration += diff[0] + MainActivity.getAppContext().getResources().getString(R.string.duration_day);
        if (diff[1] > 0) {
            // Hours are shown only for spans under two days, and minutes only for spans under one
            // day. So 1 day 3 h 20 min shows days and hours, and 3 days 5 h shows days alone.
            if (diff[0] < 2) {
                if (duration.length() > 0)
                    duration += ", ";
                duration += diff[1] + MainActivity.getAppContext().getResources().getString(R.string.duration_hour);
            }
        }
        if (diff[2] > 0) {
            if (diff[0] == 0) {
                if (duration.length() > 0)
                    duration += ", ";
                duration += diff[2] + MainActivity.getAppContext().getResources().getString(R.string.duration_minute);
            }
        }
        // Not empty once both dates parse, because either some part is positive or the one-minute
        // fallback applies.
        return duration;
    }

}
