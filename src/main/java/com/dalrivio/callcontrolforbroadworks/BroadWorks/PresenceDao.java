package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

/**
 * Personal Assistant presence per userId, table Presence. PresenceDao_Impl implements it.
 */
@Dao
public interface PresenceDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Presence... presence);

    @Query("DELETE FROM Presence")
    void clear();

    @Query("SELECT * from Presence where userId=:userId")
    Presence getPresenceFor(String userId);
}
