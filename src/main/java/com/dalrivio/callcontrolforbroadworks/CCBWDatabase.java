/*
 * Holds the app's single Room database, ccbw.db, which exposes six DAOs. getInstance builds it
 * lazily on the first call, under a class-wide lock, and returns the same object on every later
 * call.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudCalendarAppointmentDao;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContactDao;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudPresenceDao;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CCNamesDao;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetailsDao;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.PresenceDao;

public abstract class CCBWDatabase extends RoomDatabase {
    private static final String kDatabase = "ccbw.db";

    /**
     * Assigned only inside the synchronized getInstance; volatile makes the published instance
     * visible to every thread.
     */
    private static volatile CCBWDatabase mInstance = null;

    public abstract DirectoryDetailsDao detailsDao();

    public abstract PresenceDao presenceDao();
    public abstract CCNamesDao ccNamesDao();
    public abstract BlueCloudContactDao blueCloudContactDao();
    public abstract BlueCloudPresenceDao blueCloudPresenceDao();
    public abstract BlueCloudCalendarAppointmentDao blueCloudCalendarAppointmentDao();

    public static synchronized CCBWDatabase getInstance(final Context context) {
        if (mInstance == null)
            mInstance = create(context);
        return mInstance;
    }

    private static CCBWDatabase create(final Context context) {
        // The application context is used so the static instance holds no activity. A schema
        // version change with no migration drops and recreates the tables, and DAO calls are
        // permitted on the main thread.
        return Room.databaseBuilder(context.getApplicationContext(),
                CCBWDatabase.class, kDatabase)
                // NOTE: this will auto refresh the CCBW local cache if we have outdated schema
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();

    }
}
