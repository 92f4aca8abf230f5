package com.dalrivio.callcontrolforbroadworks.BluePosition;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * BlueCloud calendar appointments by ScaleUserId. BlueCloudCalendarAppointmentDao_Impl implements
 * it.
 */
@Dao
public interface BlueCloudCalendarAppointmentDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(BlueCloudCalendarAppointment... appointments);

    @Query("DELETE FROM BlueCloudCalendarAppointment")
    void clear();

    @Query("SELECT count(*) FROM BlueCloudCalendarAppointment")
    int count();

    @Query("SELECT * FROM BlueCloudCalendarAppointment WHERE scaleUserId == :scaleUserId")
    List<BlueCloudCalendarAppointment> getBlueCloudCalendarAppointments(String scaleUserId);
}
