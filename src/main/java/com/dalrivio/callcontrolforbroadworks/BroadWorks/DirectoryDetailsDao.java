/*
 * Room data-access interface for the enterprise_directory table; Room generates its
 * implementation. Callers read rows either as plain lists or as LiveData, which Room re-queries
 * when the table changes. They can update single columns of one row matched by userId, delete rows
 * by source pattern, and count rows. The two @RawQuery methods run SQL built by the caller, such
 * as the filtered queries built in DirectoryDetailsViewModel.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

@Dao
public interface DirectoryDetailsDao {

    /**
     * In SQLite a COLLATE clause binds only to the term it follows, so userId is compared
     * case-insensitively while SortName keeps the default binary ordering.
     */
    @Query("SELECT * FROM enterprise_directory ORDER BY SortName, userId COLLATE NOCASE")
    List<DirectoryDetails> getAll();

    /**
     * LIKE is case-insensitive for ASCII letters and treats '%' and '_' in the argument as
     * wildcards, so the excluded set is a pattern match rather than an exact userId.
     */
    @Query("SELECT * FROM enterprise_directory WHERE userId NOT LIKE :userId")
    List<DirectoryDetails> getAllExcept(String userId);

    @Query("SELECT * FROM enterprise_directory ORDER BY SortName, userId COLLATE NOCASE")
    LiveData<List<DirectoryDetails>> fetchAllUsersAsLiveData();

    @Query("SELECT * FROM enterprise_directory ORDER BY SortName, userId COLLATE NOCASE")
    List<DirectoryDetails> fetchAllUsersAsList();

    /**
     * Raw SQL is not parsed at compile time, so observedEntities tells Room which table to watch;
     * without it the LiveData would never refresh after inserts or updates.
     */
    @RawQuery(observedEntities = DirectoryDetails.class)
    LiveData<List<DirectoryDetails>> filterUsersAsLiveData(SupportSQLiteQuery query);

    /**
     * Runs once on the calling thread; the caller's SQL must select columns that map onto
     * DirectoryDetails.
     */
    @RawQuery
    List<DirectoryDetails> filterUsersAsList(SupportSQLiteQuery query);

    /**
     * COALESCE uses number and falls back to the mobile number only when number is NULL; that
     * value is matched as a substring, while extension is matched against the caller's own
     * pattern.
     */
    @Query("SELECT * FROM enterprise_directory WHERE COALESCE(number,additionalDetails_mobile) LIKE '%' || :theUserNumber || '%' OR extension LIKE :comparison")
    LiveData<List<DirectoryDetails>> getAllDetailsForUserMatching(String theUserNumber, String comparison);

    /**
     * Returns the first matching row, or null when no row matches.
     */
    @Query("SELECT * FROM enterprise_directory WHERE COALESCE(number,additionalDetails_mobile) LIKE :theUserNumber LIMIT 1")
    DirectoryDetails getDetailsForUserMatching(String theUserNumber);

    @Query("SELECT * FROM enterprise_directory WHERE extension LIKE :theUserNumber LIMIT 1")
    DirectoryDetails getDetailsForUserMatchingExtension(String theUserNumber);

    /**
     * IS is used instead of = so that a null userId matches rows whose userId is NULL, where =
     * would match nothing.
     */
    @Query("SELECT * FROM enterprise_directory WHERE userId IS :userId LIMIT 1")
    DirectoryDetails getDetailsFor(String userId);

    @Query("SELECT displayName FROM enterprise_directory WHERE userId IS :userId LIMIT 1")
    String getDisplayName(String userId);

    /**
     * With = a null userId matches no row, and the method then returns null.
     */
    @Query("Select hookStatus from enterprise_directory WHERE userId = :userId")
    String getHookStatus(String userId);

    @Query("UPDATE enterprise_directory SET hookStatus = :hookStatus WHERE userId = :userId")
    void updateHookStatus(String userId, String hookStatus);

    @Query("UPDATE enterprise_directory SET presenceActive = :presenceActive WHERE userId = :userId")
    void updatePresence(String userId, boolean presenceActive);

    @Query("UPDATE enterprise_directory SET presenceActive = :presenceActive, presence = :presence, expirationTime = :expirationTime WHERE userId = :userId")
    void updatePresence(String userId, boolean presenceActive, String presence, String expirationTime);

    @Query("UPDATE enterprise_directory SET isVirtual = :isVirtual WHERE userId = :userId")
    void updateIsVirtual(String userId, boolean isVirtual);

    /**
     * hookStatus is set to 'Off-Hook' whatever value of isBlueCloud is passed.
     */
    @Query("UPDATE enterprise_directory SET isBlueCloud = :isBlueCloud, hookStatus = 'Off-Hook' WHERE userId = :userId")
    void updateBlueCloudPresence(String userId, boolean isBlueCloud);

    @Query("UPDATE enterprise_directory SET isBlueCloudBusy = :isBlueCloudBusy WHERE userId = :userId")
    void updateBlueCloudBusyState(String userId, String isBlueCloudBusy);

    @Query("UPDATE enterprise_directory SET dnd = :dnd WHERE userId = :userId")
    void updateDND(String userId, boolean dnd);

    @Query("UPDATE enterprise_directory SET callState = :callState WHERE userId = :userId")
    void updateCallState(String userId, String callState);

    @Query("UPDATE enterprise_directory SET isFavorite = :isFavorite WHERE userId = :userId")
    void updateFavorite(String userId, boolean isFavorite);

    @Query("Select * from enterprise_directory WHERE isFavorite = 1")
    List<DirectoryDetails> getFavorites();

    @Insert
    void insert(DirectoryDetails... directoryDetails);

    @Delete
    void delete(DirectoryDetails directoryDetails);

    /**
     * The source is matched with LIKE, so wildcards in the argument widen the delete.
     */
    @Query("DELETE FROM enterprise_directory WHERE source LIKE :source")
    void clear(String source);

    /**
     * Clears one source while keeping the rows whose userId matches the given pattern, such as the
     * user's own record.
     */
    @Query("DELETE FROM enterprise_directory WHERE userId NOT LIKE :userId AND source LIKE :source")
    void clearAllExceptSelf(String userId, String source);

    @Query("DELETE FROM enterprise_directory WHERE userId NOT LIKE :userId")
    void clearAllExcept(String userId);

    /**
     * Resets every row in the table and returns the number of rows updated.
     */
    @Query("Update enterprise_directory SET hookStatus = NULL, presenceActive=0, isBlueCloud=0")
    int clearAllHookStatusAndPresence();

    @Query("Select Count() from enterprise_directory")
    int countUsers();

    @Query("Select Count() from enterprise_directory WHERE source LIKE :source")
    int countUsers(String source);

    @Query("Select Count() from enterprise_directory WHERE isFavorite = 1")
    int countFavorites();

    /**
     * With Room's default conflict strategy, a row whose primary key already exists makes the
     * whole insert fail.
     */
    @Insert
    void insertAll(List<DirectoryDetails> directoryDetails);
}
