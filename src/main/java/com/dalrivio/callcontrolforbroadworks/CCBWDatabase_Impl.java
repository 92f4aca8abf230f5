/*
 * Defines the concrete Room database that opens one SQLite file holding six tables: contacts,
 * presence and calendar appointments keyed by ScaleUserId, plus a directory, a presence-settings
 * table keyed by userId, and a name table keyed by serviceUserId. createOpenHelper wraps a
 * RoomOpenHelper delegate that creates, drops, opens and validates those tables, then passes it to
 * the configured open helper factory. createInvalidationTracker names the same six tables so that
 * observers can be told when they change. clearAllTables empties all six in one transaction. Each
 * DAO accessor builds its implementation on first use and reuses it afterwards.
 */
package com.dalrivio.callcontrolforbroadworks;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudCalendarAppointmentDao;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudCalendarAppointmentDao_Impl;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContactDao;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContactDao_Impl;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudPresenceDao;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudPresenceDao_Impl;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CCNamesDao;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CCNamesDao_Impl;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetailsDao;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetailsDao_Impl;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.PresenceDao;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.PresenceDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The annotation only silences unchecked and deprecation warnings from the Room APIs used below;
 * it has no runtime effect.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CCBWDatabase_Impl extends CCBWDatabase {
  // Holds the DAO cache once the accessor has built it, null until then. This and the five fields
  // below are volatile so that the unlocked null check in each accessor sees a fully constructed
  // DAO published by another thread.
  private volatile BlueCloudCalendarAppointmentDao _blueCloudCalendarAppointmentDao;

  private volatile BlueCloudContactDao _blueCloudContactDao;

  private volatile BlueCloudPresenceDao _blueCloudPresenceDao;

  private volatile CCNamesDao _cCNamesDao;

  private volatile DirectoryDetailsDao _directoryDetailsDao;

  private volatile PresenceDao _presenceDao;

  // Called by RoomDatabase when the database is set up. The returned helper opens the file lazily,
  // and the delegate's hooks run only when a connection is first opened.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 18 is the schema version. RoomOpenHelper compares it with the file's stored version to
    // choose between creating, migrating or simply validating, and the two hash strings passed
    // after this delegate identify the schema the code expects.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(18) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // IF NOT EXISTS makes each statement harmless on a table that already exists. Each
        // column's type, nullability and primary key position here must agree exactly with the
        // TableInfo built for that table in onValidateSchema, or the next open fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `BlueCloudContact` (`ScaleUserId` TEXT NOT NULL, `Id` TEXT, `CalendarPresence` INTEGER NOT NULL, `CallPresence` INTEGER NOT NULL, `ExtendedPresence` INTEGER NOT NULL, `JobPrivatePresence` INTEGER NOT NULL, PRIMARY KEY(`ScaleUserId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `BlueCloudPresence` (`ScaleUserId` TEXT NOT NULL, `ContactId` TEXT, `BusyState` TEXT, `ExpectedIdleTime` TEXT, `Details` TEXT, `Source` TEXT, `error` TEXT, PRIMARY KEY(`ScaleUserId`))");
        // The primary key is TAG, ScaleUserId and StartTime, as the entity declares, so a user
        // keeps one row per appointment.
        db.execSQL("CREATE TABLE IF NOT EXISTS `BlueCloudCalendarAppointment` (`TAG` TEXT, `ScaleUserId` TEXT NOT NULL, `StartTime` TEXT, `EndTime` TEXT, `Subject` TEXT, `BusyState` INTEGER NOT NULL, `duration` TEXT, `timeofday` TEXT, PRIMARY KEY(`TAG`, `ScaleUserId`, `StartTime`))");
        // This 30-column table has no index and no foreign key. Any INTEGER NOT NULL column added
        // here must also be marked not-null in the matching validation entry.
        db.execSQL("CREATE TABLE IF NOT EXISTS `enterprise_directory` (`userId` TEXT NOT NULL, `firstName` TEXT, `lastName` TEXT, `groupId` TEXT, `serviceProvider` TEXT, `number` TEXT, `extension` TEXT, `additionalDetails_mobile` TEXT, `additionalDetails_department` TEXT, `additionalDetails_emailAddress` TEXT, `additionalDetails_title` TEXT, `dnd` INTEGER NOT NULL, `bc_active` INTEGER NOT NULL, `bc_ContactId` TEXT, `bc_BusyState` TEXT, `pa_active` INTEGER NOT NULL, `pa_presence` TEXT, `pa_expirationTime` TEXT, `hookStatus` TEXT, `callState` TEXT, `displayName` TEXT, `sortName` TEXT, `alternate_sortName` TEXT, `isVirtualUser` INTEGER NOT NULL, `isVON` INTEGER NOT NULL, `source` TEXT, `searchdata` TEXT, `nameLooksLikeAPhoneNumber` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `phone_contact_id` INTEGER NOT NULL, PRIMARY KEY(`userId`))");
        // Settings columns such as enableTransferToAttendant and numberOfRings are NOT NULL
        // integers, so a row can't be stored with those left empty.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Presence` (`userId` TEXT NOT NULL, `presence` TEXT, `expirationTime` TEXT, `active` INTEGER NOT NULL, `error` TEXT, `enableExpirationTime` INTEGER NOT NULL, `enableTransferToAttendant` INTEGER NOT NULL, `attendantNumber` TEXT, `ringSplash` INTEGER NOT NULL, `alertMeFirst` INTEGER NOT NULL, `numberOfRings` INTEGER NOT NULL, PRIMARY KEY(`userId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `CCName` (`serviceUserId` TEXT NOT NULL, `name` TEXT, PRIMARY KEY(`serviceUserId`))");
        // room_master_table records the schema identity that RoomOpenHelper checks when the file
        // is opened later.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id with INSERT OR REPLACE keeps exactly one identity row, overwriting any
        // earlier value. The hash written here must equal the first hash passed to RoomOpenHelper
        // below, or a reopened file is judged to have a different schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e8c6e2e3b5da9f610b86716728a4a512')");
      }

      // Runs when Room rebuilds the schema destructively. It drops the six entity tables but not
      // room_master_table, which the create step then overwrites.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `BlueCloudContact`");
        db.execSQL("DROP TABLE IF EXISTS `BlueCloudPresence`");
        db.execSQL("DROP TABLE IF EXISTS `BlueCloudCalendarAppointment`");
        db.execSQL("DROP TABLE IF EXISTS `enterprise_directory`");
        db.execSQL("DROP TABLE IF EXISTS `Presence`");
        db.execSQL("DROP TABLE IF EXISTS `CCName`");
        // mCallbacks stays null when no callbacks were registered on the builder, so the null
        // check keeps the loop from failing. Callbacks run only after every table is dropped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a new file. The tables already exist here, so callbacks may
      // write seed rows.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Order matters: mDatabase must be set before the invalidation tracker is initialised on the
      // same connection, and both must happen before user callbacks, so that a callback which
      // queries or observes finds the database ready.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Runs before any migration step. It removes full-text sync triggers that would otherwise
      // fire while tables are being altered.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing needs to run after a migration, so the hook is left empty.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks the six tables in turn: it builds the expected TableInfo, reads the real one from
      // the file with TableInfo.read, and compares the two. The first mismatch returns a failed
      // result naming the table, its entity class and both descriptions, and later tables are not
      // checked; RoomOpenHelper then refuses to open the database.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The map capacity 6 matches the six columns put below. The same pattern repeats for each
        // later table.
        final HashMap<String, TableInfo.Column> _columnsBlueCloudContact = new HashMap<String, TableInfo.Column>(6);
        // The Column arguments are name, SQL type, not-null flag, primary key position (1-based, 0
        // meaning not in the key), default value and origin. ScaleUserId is therefore a not-null
        // TEXT column at key position 1, matching PRIMARY KEY(`ScaleUserId`) in createAllTables.
        _columnsBlueCloudContact.put("ScaleUserId", new TableInfo.Column("ScaleUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Id is nullable (false) and outside the key (0), matching the plain `Id` TEXT column with
        // no NOT NULL.
        _columnsBlueCloudContact.put("Id", new TableInfo.Column("Id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudContact.put("CalendarPresence", new TableInfo.Column("CalendarPresence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudContact.put("CallPresence", new TableInfo.Column("CallPresence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudContact.put("ExtendedPresence", new TableInfo.Column("ExtendedPresence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudContact.put("JobPrivatePresence", new TableInfo.Column("JobPrivatePresence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty foreign key and index sets are part of the comparison: if the file's table had
        // gained an index or a foreign key, equals would fail even though every column matched.
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlueCloudContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlueCloudContact = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBlueCloudContact = new TableInfo("BlueCloudContact", _columnsBlueCloudContact, _foreignKeysBlueCloudContact, _indicesBlueCloudContact);
        // TableInfo.read reflects what is actually in the file. For a table that is missing it
        // yields no columns, so the comparison fails and the message shows an empty "Found"
        // section.
        final TableInfo _existingBlueCloudContact = TableInfo.read(db, "BlueCloudContact");
        if (!_infoBlueCloudContact.equals(_existingBlueCloudContact)) {
          return new RoomOpenHelper.ValidationResult(false, "BlueCloudContact(com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContact).\n"
                  + " Expected:\n" + _infoBlueCloudContact + "\n"
                  + " Found:\n" + _existingBlueCloudContact);
        }
        // Every column except ScaleUserId is nullable, including `error`, so a presence row can be
        // stored with only its key set.
        final HashMap<String, TableInfo.Column> _columnsBlueCloudPresence = new HashMap<String, TableInfo.Column>(7);
        _columnsBlueCloudPresence.put("ScaleUserId", new TableInfo.Column("ScaleUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudPresence.put("ContactId", new TableInfo.Column("ContactId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudPresence.put("BusyState", new TableInfo.Column("BusyState", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudPresence.put("ExpectedIdleTime", new TableInfo.Column("ExpectedIdleTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudPresence.put("Details", new TableInfo.Column("Details", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudPresence.put("Source", new TableInfo.Column("Source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudPresence.put("error", new TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlueCloudPresence = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlueCloudPresence = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBlueCloudPresence = new TableInfo("BlueCloudPresence", _columnsBlueCloudPresence, _foreignKeysBlueCloudPresence, _indicesBlueCloudPresence);
        final TableInfo _existingBlueCloudPresence = TableInfo.read(db, "BlueCloudPresence");
        if (!_infoBlueCloudPresence.equals(_existingBlueCloudPresence)) {
          return new RoomOpenHelper.ValidationResult(false, "BlueCloudPresence(com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudPresence).\n"
                  + " Expected:\n" + _infoBlueCloudPresence + "\n"
                  + " Found:\n" + _existingBlueCloudPresence);
        }
        // The capacity 8 matches the eight columns of the appointment table.
        final HashMap<String, TableInfo.Column> _columnsBlueCloudCalendarAppointment = new HashMap<String, TableInfo.Column>(8);
        // The key positions 1, 2 and 3 for TAG, ScaleUserId and StartTime follow the order inside
        // PRIMARY KEY(...) in createAllTables. TAG and StartTime are marked nullable because their
        // DDL omits NOT NULL, while ScaleUserId is not-null. Swapping any two positions would make
        // validation fail.
        _columnsBlueCloudCalendarAppointment.put("TAG", new TableInfo.Column("TAG", "TEXT", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudCalendarAppointment.put("ScaleUserId", new TableInfo.Column("ScaleUserId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudCalendarAppointment.put("StartTime", new TableInfo.Column("StartTime", "TEXT", false, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudCalendarAppointment.put("EndTime", new TableInfo.Column("EndTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudCalendarAppointment.put("Subject", new TableInfo.Column("Subject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // BusyState is an INTEGER NOT NULL here, while BlueCloudPresence stores a TEXT column of
        // the same name. Each entry must match its own table.
        _columnsBlueCloudCalendarAppointment.put("BusyState", new TableInfo.Column("BusyState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudCalendarAppointment.put("duration", new TableInfo.Column("duration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudCalendarAppointment.put("timeofday", new TableInfo.Column("timeofday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlueCloudCalendarAppointment = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlueCloudCalendarAppointment = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBlueCloudCalendarAppointment = new TableInfo("BlueCloudCalendarAppointment", _columnsBlueCloudCalendarAppointment, _foreignKeysBlueCloudCalendarAppointment, _indicesBlueCloudCalendarAppointment);
        final TableInfo _existingBlueCloudCalendarAppointment = TableInfo.read(db, "BlueCloudCalendarAppointment");
        if (!_infoBlueCloudCalendarAppointment.equals(_existingBlueCloudCalendarAppointment)) {
          return new RoomOpenHelper.ValidationResult(false, "BlueCloudCalendarAppointment(com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudCalendarAppointment).\n"
                  + " Expected:\n" + _infoBlueCloudCalendarAppointment + "\n"
                  + " Found:\n" + _existingBlueCloudCalendarAppointment);
        }
        // The 30 entries below must line up, one to one, with the 30 columns in the
        // enterprise_directory CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsEnterpriseDirectory = new HashMap<String, TableInfo.Column>(30);
        _columnsEnterpriseDirectory.put("userId", new TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("firstName", new TableInfo.Column("firstName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("lastName", new TableInfo.Column("lastName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("serviceProvider", new TableInfo.Column("serviceProvider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("number", new TableInfo.Column("number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("extension", new TableInfo.Column("extension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("additionalDetails_mobile", new TableInfo.Column("additionalDetails_mobile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("additionalDetails_department", new TableInfo.Column("additionalDetails_department", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("additionalDetails_emailAddress", new TableInfo.Column("additionalDetails_emailAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("additionalDetails_title", new TableInfo.Column("additionalDetails_title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // dnd is the first of ten not-null INTEGER columns in this table; the rest of its columns
        // are nullable TEXT apart from the userId key.
        _columnsEnterpriseDirectory.put("dnd", new TableInfo.Column("dnd", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("bc_active", new TableInfo.Column("bc_active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("bc_ContactId", new TableInfo.Column("bc_ContactId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("bc_BusyState", new TableInfo.Column("bc_BusyState", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("pa_active", new TableInfo.Column("pa_active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("pa_presence", new TableInfo.Column("pa_presence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("pa_expirationTime", new TableInfo.Column("pa_expirationTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("hookStatus", new TableInfo.Column("hookStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("callState", new TableInfo.Column("callState", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("sortName", new TableInfo.Column("sortName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("alternate_sortName", new TableInfo.Column("alternate_sortName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("isVirtualUser", new TableInfo.Column("isVirtualUser", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("isVON", new TableInfo.Column("isVON", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("source", new TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("searchdata", new TableInfo.Column("searchdata", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("nameLooksLikeAPhoneNumber", new TableInfo.Column("nameLooksLikeAPhoneNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("phone_contact_id", new TableInfo.Column("phone_contact_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEnterpriseDirectory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEnterpriseDirectory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEnterpriseDirectory = new TableInfo("enterprise_directory", _columnsEnterpriseDirectory, _foreignKeysEnterpriseDirectory, _indicesEnterpriseDirectory);
        final TableInfo _existingEnterpriseDirectory = TableInfo.read(db, "enterprise_directory");
        if (!_infoEnterpriseDirectory.equals(_existingEnterpriseDirectory)) {
          // The message names the DirectoryDetails entity class, whose table name differs from its
          // class name.
          return new RoomOpenHelper.ValidationResult(false, "enterprise_directory(com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails).\n"
                  + " Expected:\n" + _infoEnterpriseDirectory + "\n"
                  + " Found:\n" + _existingEnterpriseDirectory);
        }
        // Capacity 11 matches the eleven Presence columns; only userId is in the key.
        final HashMap<String, TableInfo.Column> _columnsPresence = new HashMap<String, TableInfo.Column>(11);
        _columnsPresence.put("userId", new TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("presence", new TableInfo.Column("presence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("expirationTime", new TableInfo.Column("expirationTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("error", new TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("enableExpirationTime", new TableInfo.Column("enableExpirationTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("enableTransferToAttendant", new TableInfo.Column("enableTransferToAttendant", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("attendantNumber", new TableInfo.Column("attendantNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("ringSplash", new TableInfo.Column("ringSplash", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("alertMeFirst", new TableInfo.Column("alertMeFirst", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("numberOfRings", new TableInfo.Column("numberOfRings", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPresence = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPresence = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPresence = new TableInfo("Presence", _columnsPresence, _foreignKeysPresence, _indicesPresence);
        final TableInfo _existingPresence = TableInfo.read(db, "Presence");
        if (!_infoPresence.equals(_existingPresence)) {
          return new RoomOpenHelper.ValidationResult(false, "Presence(com.dalrivio.callcontrolforbroadworks.BroadWorks.Presence).\n"
                  + " Expected:\n" + _infoPresence + "\n"
                  + " Found:\n" + _existingPresence);
        }
        // The smallest table: a not-null serviceUserId key and a nullable name.
        final HashMap<String, TableInfo.Column> _columnsCCName = new HashMap<String, TableInfo.Column>(2);
        _columnsCCName.put("serviceUserId", new TableInfo.Column("serviceUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCCName.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCCName = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCCName = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCCName = new TableInfo("CCName", _columnsCCName, _foreignKeysCCName, _indicesCCName);
        final TableInfo _existingCCName = TableInfo.read(db, "CCName");
        if (!_infoCCName.equals(_existingCCName)) {
          return new RoomOpenHelper.ValidationResult(false, "CCName(com.dalrivio.callcontrolforbroadworks.BroadWorks.CCName).\n"
                  + " Expected:\n" + _infoCCName + "\n"
                  + " Found:\n" + _existingCCName);
        }
        // Reached only when all six tables matched, and only then is the open allowed to continue.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e8c6e2e3b5da9f610b86716728a4a512", "296a723f63e7f48909b58cf4559f50b5");
    // The open helper configuration carries the context, the file name from the builder and the
    // RoomOpenHelper callback, so every create, upgrade and open event passes through the delegate
    // above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The helper comes from the factory in the configuration, not from a fixed class, so whatever
    // factory the builder was given decides how the SQLite connection is made.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // The tracker watches the six listed tables so that observable queries run again when rows in
  // those tables change.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: no table has a shadow table, and no database views depend on these
    // tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "BlueCloudContact","BlueCloudPresence","BlueCloudCalendarAppointment","enterprise_directory","Presence","CCName");
  }

  // Deletes every row but keeps the tables and the schema.
  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the deletes, checkpoint and VACUUM can block for
    // a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // The six deletes share one transaction, so observers see the tables empty together, and a
    // failure part way leaves none of them cleared.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `BlueCloudContact`");
      _db.execSQL("DELETE FROM `BlueCloudPresence`");
      _db.execSQL("DELETE FROM `BlueCloudCalendarAppointment`");
      _db.execSQL("DELETE FROM `enterprise_directory`");
      _db.execSQL("DELETE FROM `Presence`");
      _db.execSQL("DELETE FROM `CCName`");
      super.setTransactionSuccessful();
    } finally {
      // This runs even when a delete throws, so the transaction is always closed.
      super.endTransaction();
      // A full checkpoint moves the write-ahead log into the main file. The cursor is closed at
      // once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If an outer transaction is still open on this
      // connection, the file is not compacted and only the rows are gone.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation reports, so Room can check
  // at build time that the builder supplied them.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BlueCloudContactDao.class, BlueCloudContactDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BlueCloudCalendarAppointmentDao.class, BlueCloudCalendarAppointmentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BlueCloudPresenceDao.class, BlueCloudPresenceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DirectoryDetailsDao.class, DirectoryDetailsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PresenceDao.class, PresenceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CCNamesDao.class, CCNamesDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // The set is empty: no auto-migration needs a spec object.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // The list is empty, so any version change must be handled by migrations given to the builder or
  // by a destructive rebuild.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Uses double-checked locking on this database instance: the fast path returns the cached DAO
  // without a lock, and the second null check inside the lock stops two threads that both saw null
  // from each building a DAO.
  @Override
  public BlueCloudContactDao blueCloudContactDao() {
    if (_blueCloudContactDao != null) {
      return _blueCloudContactDao;
    } else {
      synchronized(this) {
        if(_blueCloudContactDao == null) {
          _blueCloudContactDao = new BlueCloudContactDao_Impl(this);
        }
        // The return sits inside the lock, so a thread that waited sees the instance stored by the
        // thread that won.
        return _blueCloudContactDao;
      }
    }
  }

  // Same lazy pattern as above, caching one appointment DAO per database instance.
  @Override
  public BlueCloudCalendarAppointmentDao blueCloudCalendarAppointmentDao() {
    if (_blueCloudCalendarAppointmentDao != null) {
      return _blueCloudCalendarAppointmentDao;
    } else {
      synchronized(this) {
        if(_blueCloudCalendarAppointmentDao == null) {
          _blueCloudCalendarAppointmentDao = new BlueCloudCalendarAppointmentDao_Impl(this);
        }
        return _blueCloudCalendarAppointmentDao;
      }
    }
  }

  // Same lazy pattern, caching one presence DAO per database instance.
  @Override
  public BlueCloudPresenceDao blueCloudPresenceDao() {
    if (_blueCloudPresenceDao != null) {
      return _blueCloudPresenceDao;
    } else {
      synchronized(this) {
        if(_blueCloudPresenceDao == null) {
          _blueCloudPresenceDao = new BlueCloudPresenceDao_Impl(this);
        }
        return _blueCloudPresenceDao;
      }
    }
  }

  // The accessor is named detailsDao, but it returns the DirectoryDetailsDao, built once and
  // shared under the same lock as the other DAOs.
  @Override
  public DirectoryDetailsDao detailsDao() {
    if (_directoryDetailsDao != null) {
      return _directoryDetailsDao;
    } else {
      synchronized(this) {
        if(_directoryDetailsDao == null) {
          _directoryDetailsDao = new DirectoryDetailsDao_Impl(this);
        }
        return _directoryDetailsDao;
      }
    }
  }

  // Same lazy pattern, caching one DAO for the Presence settings table.
  @Override
  public PresenceDao presenceDao() {
    if (_presenceDao != null) {
      return _presenceDao;
    } else {
      synchronized(this) {
        if(_presenceDao == null) {
          _presenceDao = new PresenceDao_Impl(this);
        }
        return _presenceDao;
      }
    }
  }

  // Same lazy pattern; all six accessors synchronise on this instance, so building one DAO briefly
  // blocks first calls to the others.
  @Override
  public CCNamesDao ccNamesDao() {
    if (_cCNamesDao != null) {
      return _cCNamesDao;
    } else {
      synchronized(this) {
        if(_cCNamesDao == null) {
          _cCNamesDao = new CCNamesDao_Impl(this);
        }
        return _cCNamesDao;
      }
    }
  }
}
