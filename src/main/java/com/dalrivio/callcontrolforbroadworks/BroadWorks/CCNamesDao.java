package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

/**
 * Call center names by serviceUserId, table CCName. CCNamesDao_Impl implements it.
 */
@Dao
public interface CCNamesDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(CCName... ccNames);

    @Query("DELETE FROM CCName")
    void clear();

    @Query("SELECT name FROM CCName WHERE serviceUserId=:serviceUserId")
    String getNameFor(String serviceUserId);
}
