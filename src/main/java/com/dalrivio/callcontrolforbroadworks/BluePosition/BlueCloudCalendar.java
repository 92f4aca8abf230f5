/*
 * Builds one contact's calendar, a ContactId plus a list of BlueCloudCalendarAppointment objects,
 * from either a JSON object or a database cursor. The JSON path turns each object in the
 * Appointments array into an appointment. The cursor path walks the remaining rows and keeps only
 * those with a StartTime.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

import android.database.Cursor;

import com.dalrivio.callcontrolforbroadworks.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlueCloudCalendar {
    String TAG = "ccbw.BlueCloudCalendarAppointment";
    
    public				static final	String	kContactId						= "ContactId";
    public				static final	String	kAppointments					= "Appointments";

    public				String					ContactId						= null;
    public				List<BlueCloudCalendarAppointment>		appointments						= null;

    public BlueCloudCalendar(JSONObject jCloudCalendar) {
        try {
            this.ContactId = jCloudCalendar.getString(kContactId);
            JSONArray appointmentsArray = jCloudCalendar.optJSONArray(kAppointments);
            if (appointmentsArray != null) {
                this.appointments = new ArrayList<BlueCloudCalendarAppointment>();
                // An empty Appointments array still yields a one-element list holding a blank
                // appointment, whereas a missing array leaves appointments null.
                if (appointmentsArray.length() == 0) {
                    this.appointments.add(new BlueCloudCalendarAppointment());
                } else {
                    for (int i=0; i < appointmentsArray.length(); i++) {
                        Object oAppointment = appointmentsArray.get(i);
                        // Entries that are not JSON objects, such as strings or numbers, are
                        // skipped.
                        if (oAppointment instanceof JSONObject) {
                            appointments.add(new BlueCloudCalendarAppointment((JSONObject)oAppointment));
                        }
                    }
                }
            }
        } catch (JSONException e) {
        // A missing ContactId throws before the list is created, so appointments stays null.
        Log.d(TAG, "BlueCloudCalendar(), JSONException  " + e.getLocalizedMessage());
        }
    }

    public BlueCloudCalendar(Cursor c) {
        this.appointments = new ArrayList<BlueCloudCalendarAppointment>();

        // The cursor must already be on a row, since that row is read before moveToNext is called.
        // ContactId ends up holding the value from the last row read.
        do {
            int columnId;
            columnId = c.getColumnIndex(kContactId);
            this.ContactId = c.getString(columnId);

            BlueCloudCalendarAppointment appointment = new BlueCloudCalendarAppointment(c);
            if (appointment.StartTime != null)
                this.appointments.add(appointment);
        } while (c.moveToNext());
    }
}
