package com.dalrivio.callcontrolforbroadworks.BluePosition;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

/**
 * BlueCloud presence by ScaleUserId. BlueCloudPresenceDao_Impl implements it.
 */
@Dao
public interface BlueCloudPresenceDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(BlueCloudPresence... objects);

    @Query("UPDATE BlueCloudPresence SET BusyState=:state WHERE ScaleUserId=:scaleUserId ")
    void setBusyState(String scaleUserId, String state);

    @Query("DELETE FROM BlueCloudPresence")
    void clear();

    @Query("SELECT * FROM BlueCloudPresence WHERE scaleUserId == :scaleUserId")
    BlueCloudPresence getBlueCloudPresence(String scaleUserId);

    @Query("SELECT BusyState FROM BlueCloudPresence WHERE ScaleUserId=:scaleUserId ")
    String getBusyState(String scaleUserId);
}
