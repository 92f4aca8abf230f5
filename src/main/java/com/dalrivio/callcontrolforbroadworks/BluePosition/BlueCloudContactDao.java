package com.dalrivio.callcontrolforbroadworks.BluePosition;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

/**
 * BlueCloud contacts (their available presence features) by ScaleUserId. BlueCloudContactDao_Impl
 * implements it.
 */
@Dao
public interface BlueCloudContactDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(BlueCloudContact... contacts);

    @Query("DELETE FROM BlueCloudContact")
    void clear();

    @Query("SELECT count(*) FROM BlueCloudContact")
    int count();

    @Query("SELECT * FROM BlueCloudContact WHERE scaleUserId == :scaleUserId")
    BlueCloudContact getBlueCloudContact(String scaleUserId);
}
