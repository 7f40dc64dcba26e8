/*
 * Stores and loads Trip records in the trips table of a Room database through the SQLite driver
 * API, implementing the TripDao interface. Whole-row writes go through two statement adapters
 * built once in init, which bind all twelve Trip fields to positional parameters and run inside a
 * write transaction via performSuspending. Each read prepares its own statement, binds any
 * arguments, resolves column indexes by name, walks the rows into Trip objects and closes the
 * statement in a finally block. The two Flow-returning methods use createFlow over the trips
 * table, so Room runs their query again whenever that table is written, including by this class's
 * own writes. The methods that build or bind whole trips all use the same twelve columns in the
 * same order, so a schema change must be made in all of them together.
 */
package com.example.tripforfun

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "REDUNDANT_PROJECTION",
  "REMOVAL_OF_VOLATILE_MODIFIER",
)
/**
 * Receives the RoomDatabase that every method runs against. The constructor parameter shares its
 * name with the private field, which is why init assigns it through this.
 */
public class TripDao_Impl(
  __db: RoomDatabase,
) : TripDao {
  /**
   * The database held for the lifetime of this object; performSuspending and createFlow borrow a
   * connection from it for each call, so no connection is kept between calls.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by insertTrip; it supplies the INSERT OR REPLACE text and binds one Trip
   * into it.
   */
  private val __insertAdapterOfTrip: EntityInsertAdapter<Trip>

  /**
   * Built once and reused by updateTrip; it supplies the UPDATE text and binds one Trip, including
   * the tripId used in the WHERE clause.
   */
  private val __updateAdapterOfTrip: EntityDeleteOrUpdateAdapter<Trip>
  /**
   * Fields are assigned here and not at their declarations because the adapters are anonymous
   * objects with overridden methods; both must be in place before any DAO method runs.
   */
  init {
    this.__db = __db
    // INSERT OR REPLACE means an insert that hits a uniqueness or key conflict deletes the
    // existing row and writes the new one in its place, so inserting a Trip whose tripId already
    // exists overwrites every column instead of failing.
    this.__insertAdapterOfTrip = object : EntityInsertAdapter<Trip>() {
      // The twelve placeholders are numbered 1 to 12 in column order, and bind must fill each one
      // at exactly that position, because SQLite parameter indexes start at 1.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `trips` (`tripId`,`title`,`coverPhotoUri`,`startTime`,`endTime`,`status`,`displayMode`,`tripType`,`updatedAt`,`syncState`,`syncError`,`lastSyncedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Nullable fields are copied to a local first so the null check and the bind see the same
      // value; a null becomes SQL NULL rather than an empty string or zero.
      protected override fun bind(statement: SQLiteStatement, entity: Trip) {
        statement.bindText(1, entity.tripId)
        statement.bindText(2, entity.title)
        // coverPhotoUri may be absent; for example, a trip without a cover binds NULL at parameter
        // 3, and the read methods later turn that NULL back into a Kotlin null.
        val _tmpCoverPhotoUri: String? = entity.coverPhotoUri
        if (_tmpCoverPhotoUri == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpCoverPhotoUri)
        }
        statement.bindLong(4, entity.startTime)
        // endTime is null while a trip has no end, and a NULL is stored for that case instead of a
        // placeholder number.
        val _tmpEndTime: Long? = entity.endTime
        if (_tmpEndTime == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpEndTime)
        }
        // status, displayMode, tripType and syncState are stored as plain text, so the literals
        // compared in the queries below, such as 'finished' or 'synced', must match these strings
        // exactly.
        statement.bindText(6, entity.status)
        statement.bindText(7, entity.displayMode)
        statement.bindText(8, entity.tripType)
        statement.bindLong(9, entity.updatedAt)
        statement.bindText(10, entity.syncState)
        // syncError and lastSyncedAt follow the same null-to-NULL rule as the other optional
        // fields.
        val _tmpSyncError: String? = entity.syncError
        if (_tmpSyncError == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpSyncError)
        }
        val _tmpLastSyncedAt: Long? = entity.lastSyncedAt
        if (_tmpLastSyncedAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpLastSyncedAt)
        }
      }
    }
    // UPDATE OR ABORT rolls back just this statement if it would break a constraint; when no row
    // has the given tripId, the statement changes nothing and reports no error.
    this.__updateAdapterOfTrip = object : EntityDeleteOrUpdateAdapter<Trip>() {
      // Thirteen placeholders: 1 to 12 set every column, including tripId itself, and 13 is the
      // tripId that picks the row to change.
      protected override fun createQuery(): String = "UPDATE OR ABORT `trips` SET `tripId` = ?,`title` = ?,`coverPhotoUri` = ?,`startTime` = ?,`endTime` = ?,`status` = ?,`displayMode` = ?,`tripType` = ?,`updatedAt` = ?,`syncState` = ?,`syncError` = ?,`lastSyncedAt` = ? WHERE `tripId` = ?"

      // Binds parameters 1 to 12 exactly as the insert adapter does, then adds the WHERE argument.
      protected override fun bind(statement: SQLiteStatement, entity: Trip) {
        statement.bindText(1, entity.tripId)
        statement.bindText(2, entity.title)
        val _tmpCoverPhotoUri: String? = entity.coverPhotoUri
        if (_tmpCoverPhotoUri == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpCoverPhotoUri)
        }
        statement.bindLong(4, entity.startTime)
        val _tmpEndTime: Long? = entity.endTime
        if (_tmpEndTime == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpEndTime)
        }
        statement.bindText(6, entity.status)
        statement.bindText(7, entity.displayMode)
        statement.bindText(8, entity.tripType)
        statement.bindLong(9, entity.updatedAt)
        statement.bindText(10, entity.syncState)
        val _tmpSyncError: String? = entity.syncError
        if (_tmpSyncError == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpSyncError)
        }
        val _tmpLastSyncedAt: Long? = entity.lastSyncedAt
        if (_tmpLastSyncedAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpLastSyncedAt)
        }
        // Binding the same tripId at 1 and 13 means the row is found by the Trip's own id and
        // keeps that id; a Trip whose id matches no row leaves the table unchanged.
        statement.bindText(13, entity.tripId)
      }
    }
  }

  /**
   * The flags are read-only false and in-transaction true, so the insert runs as a write inside a
   * transaction on a suspending call, and createFlow observers of trips are notified after it
   * commits.
   */
  public override suspend fun insertTrip(trip: Trip): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfTrip.insert(_connection, trip)
  }

  /**
   * Runs the update adapter in a write transaction; handle returns how many rows changed, but this
   * method drops that count, so callers cannot tell whether a row matched.
   */
  public override suspend fun updateTrip(trip: Trip): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfTrip.handle(_connection, trip)
  }

  /**
   * Returns every trip, newest start first; an empty table gives an empty list, not null.
   */
  public override suspend fun getAllTrips(): List<Trip> {
    // Ordering by startTime DESC puts the largest start time first; for start times 100, 300 and
    // 200 the list comes back in the order 300, 200, 100.
    val _sql: String = "SELECT * FROM trips ORDER BY startTime DESC"
    // Read-only true and no transaction: a single SELECT sees one consistent snapshot on its own.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement even when a column lookup or row read
      // throws, so the borrowed connection is not left holding an open statement.
      try {
        // Column positions come from the names in the SELECT * result, so they stay correct if the
        // table's column order changes; a missing column throws at once rather than reading the
        // wrong value.
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCoverPhotoUri: Int = getColumnIndexOrThrow(_stmt, "coverPhotoUri")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDisplayMode: Int = getColumnIndexOrThrow(_stmt, "displayMode")
        val _columnIndexOfTripType: Int = getColumnIndexOrThrow(_stmt, "tripType")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
        // Rows are collected into a fresh list on each call; step returns false once the last row
        // has been read, ending the loop.
        val _result: MutableList<Trip> = mutableListOf()
        while (_stmt.step()) {
          val _item: Trip
          val _tmpTripId: String
          // Non-null fields are read directly with getText or getLong, while each nullable field
          // is tested with isNull first, because getLong on a NULL would give 0 and hide that no
          // value was stored.
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCoverPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfCoverPhotoUri)) {
            _tmpCoverPhotoUri = null
          } else {
            _tmpCoverPhotoUri = _stmt.getText(_columnIndexOfCoverPhotoUri)
          }
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDisplayMode: String
          _tmpDisplayMode = _stmt.getText(_columnIndexOfDisplayMode)
          val _tmpTripType: String
          _tmpTripType = _stmt.getText(_columnIndexOfTripType)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpLastSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAt)) {
            _tmpLastSyncedAt = null
          } else {
            _tmpLastSyncedAt = _stmt.getLong(_columnIndexOfLastSyncedAt)
          }
          // The constructor arguments follow the same field order used when binding, from tripId
          // through lastSyncedAt.
          _item = Trip(_tmpTripId,_tmpTitle,_tmpCoverPhotoUri,_tmpStartTime,_tmpEndTime,_tmpStatus,_tmpDisplayMode,_tmpTripType,_tmpUpdatedAt,_tmpSyncState,_tmpSyncError,_tmpLastSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing here releases the statement before performSuspending hands the connection back.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one trip by exact tripId and returns null when no row matches.
   */
  public override suspend fun getTripById(tripId: String): Trip? {
    val _sql: String = "SELECT * FROM trips WHERE tripId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Parameter positions are 1-based, so the single tripId argument goes to position 1.
      var _argIndex: Int = 1
      try {
        // The id is bound as a parameter rather than placed into the SQL text, so any characters
        // in it are compared as data.
        _stmt.bindText(_argIndex, tripId)
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCoverPhotoUri: Int = getColumnIndexOrThrow(_stmt, "coverPhotoUri")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDisplayMode: Int = getColumnIndexOrThrow(_stmt, "displayMode")
        val _columnIndexOfTripType: Int = getColumnIndexOrThrow(_stmt, "tripType")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
        // Only the first row is read, with a single call to step; if several rows somehow shared a
        // tripId, the rest would be ignored.
        val _result: Trip?
        if (_stmt.step()) {
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCoverPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfCoverPhotoUri)) {
            _tmpCoverPhotoUri = null
          } else {
            _tmpCoverPhotoUri = _stmt.getText(_columnIndexOfCoverPhotoUri)
          }
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDisplayMode: String
          _tmpDisplayMode = _stmt.getText(_columnIndexOfDisplayMode)
          val _tmpTripType: String
          _tmpTripType = _stmt.getText(_columnIndexOfTripType)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpLastSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAt)) {
            _tmpLastSyncedAt = null
          } else {
            _tmpLastSyncedAt = _stmt.getLong(_columnIndexOfLastSyncedAt)
          }
          _result = Trip(_tmpTripId,_tmpTitle,_tmpCoverPhotoUri,_tmpStartTime,_tmpEndTime,_tmpStatus,_tmpDisplayMode,_tmpTripType,_tmpUpdatedAt,_tmpSyncState,_tmpSyncError,_tmpLastSyncedAt)
        } else {
          // No matching row gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a cold Flow that runs the same lookup as getTripById when collected, and again
   * whenever the trips table changes, emitting null while no row has this id; a later insert of
   * that id makes it emit the trip.
   */
  public override fun observeTripById(tripId: String): Flow<Trip?> {
    val _sql: String = "SELECT * FROM trips WHERE tripId = ?"
    // The table list names only trips, so changes to other tables never re-run this query; any
    // write to trips re-runs it, even for another tripId.
    return createFlow(__db, false, arrayOf("trips")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // tripId is captured by the lambda and bound again on every run, so each emission looks up
        // the same id.
        _stmt.bindText(_argIndex, tripId)
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCoverPhotoUri: Int = getColumnIndexOrThrow(_stmt, "coverPhotoUri")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDisplayMode: Int = getColumnIndexOrThrow(_stmt, "displayMode")
        val _columnIndexOfTripType: Int = getColumnIndexOrThrow(_stmt, "tripType")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
        val _result: Trip?
        if (_stmt.step()) {
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCoverPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfCoverPhotoUri)) {
            _tmpCoverPhotoUri = null
          } else {
            _tmpCoverPhotoUri = _stmt.getText(_columnIndexOfCoverPhotoUri)
          }
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDisplayMode: String
          _tmpDisplayMode = _stmt.getText(_columnIndexOfDisplayMode)
          val _tmpTripType: String
          _tmpTripType = _stmt.getText(_columnIndexOfTripType)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpLastSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAt)) {
            _tmpLastSyncedAt = null
          } else {
            _tmpLastSyncedAt = _stmt.getLong(_columnIndexOfLastSyncedAt)
          }
          _result = Trip(_tmpTripId,_tmpTitle,_tmpCoverPhotoUri,_tmpStartTime,_tmpEndTime,_tmpStatus,_tmpDisplayMode,_tmpTripType,_tmpUpdatedAt,_tmpSyncState,_tmpSyncError,_tmpLastSyncedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only trips whose status is exactly 'finished', newest start first; an empty list when
   * none match.
   */
  public override suspend fun getFinishedTrips(): List<Trip> {
    // The status literal is compared as text and is case-sensitive by default in SQLite, so a row
    // stored as 'Finished' would not match.
    val _sql: String = "SELECT * FROM trips WHERE status = 'finished' ORDER BY startTime DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCoverPhotoUri: Int = getColumnIndexOrThrow(_stmt, "coverPhotoUri")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDisplayMode: Int = getColumnIndexOrThrow(_stmt, "displayMode")
        val _columnIndexOfTripType: Int = getColumnIndexOrThrow(_stmt, "tripType")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
        val _result: MutableList<Trip> = mutableListOf()
        while (_stmt.step()) {
          val _item: Trip
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCoverPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfCoverPhotoUri)) {
            _tmpCoverPhotoUri = null
          } else {
            _tmpCoverPhotoUri = _stmt.getText(_columnIndexOfCoverPhotoUri)
          }
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDisplayMode: String
          _tmpDisplayMode = _stmt.getText(_columnIndexOfDisplayMode)
          val _tmpTripType: String
          _tmpTripType = _stmt.getText(_columnIndexOfTripType)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpLastSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAt)) {
            _tmpLastSyncedAt = null
          } else {
            _tmpLastSyncedAt = _stmt.getLong(_columnIndexOfLastSyncedAt)
          }
          _item = Trip(_tmpTripId,_tmpTitle,_tmpCoverPhotoUri,_tmpStartTime,_tmpEndTime,_tmpStatus,_tmpDisplayMode,_tmpTripType,_tmpUpdatedAt,_tmpSyncState,_tmpSyncError,_tmpLastSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns trips whose status is exactly 'pending_review', newest start first.
   */
  public override suspend fun getPendingReviewTrips(): List<Trip> {
    // These rows are also returned by getDraftTrips, which widens the filter to include 'draft'.
    val _sql: String = "SELECT * FROM trips WHERE status = 'pending_review' ORDER BY startTime DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCoverPhotoUri: Int = getColumnIndexOrThrow(_stmt, "coverPhotoUri")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDisplayMode: Int = getColumnIndexOrThrow(_stmt, "displayMode")
        val _columnIndexOfTripType: Int = getColumnIndexOrThrow(_stmt, "tripType")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
        val _result: MutableList<Trip> = mutableListOf()
        while (_stmt.step()) {
          val _item: Trip
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCoverPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfCoverPhotoUri)) {
            _tmpCoverPhotoUri = null
          } else {
            _tmpCoverPhotoUri = _stmt.getText(_columnIndexOfCoverPhotoUri)
          }
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDisplayMode: String
          _tmpDisplayMode = _stmt.getText(_columnIndexOfDisplayMode)
          val _tmpTripType: String
          _tmpTripType = _stmt.getText(_columnIndexOfTripType)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpLastSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAt)) {
            _tmpLastSyncedAt = null
          } else {
            _tmpLastSyncedAt = _stmt.getLong(_columnIndexOfLastSyncedAt)
          }
          _item = Trip(_tmpTripId,_tmpTitle,_tmpCoverPhotoUri,_tmpStartTime,_tmpEndTime,_tmpStatus,_tmpDisplayMode,_tmpTripType,_tmpUpdatedAt,_tmpSyncState,_tmpSyncError,_tmpLastSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns trips in either the 'pending_review' or the 'draft' status, mixed together in one list
   * sorted by startTime descending; for example, a draft starting at 500 comes before a
   * pending_review trip starting at 400.
   */
  public override suspend fun getDraftTrips(): List<Trip> {
    // IN matches each listed literal exactly; any other status, such as 'finished' or 'active', is
    // left out.
    val _sql: String = "SELECT * FROM trips WHERE status IN ('pending_review', 'draft') ORDER BY startTime DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCoverPhotoUri: Int = getColumnIndexOrThrow(_stmt, "coverPhotoUri")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDisplayMode: Int = getColumnIndexOrThrow(_stmt, "displayMode")
        val _columnIndexOfTripType: Int = getColumnIndexOrThrow(_stmt, "tripType")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
        val _result: MutableList<Trip> = mutableListOf()
        while (_stmt.step()) {
          val _item: Trip
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCoverPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfCoverPhotoUri)) {
            _tmpCoverPhotoUri = null
          } else {
            _tmpCoverPhotoUri = _stmt.getText(_columnIndexOfCoverPhotoUri)
          }
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDisplayMode: String
          _tmpDisplayMode = _stmt.getText(_columnIndexOfDisplayMode)
          val _tmpTripType: String
          _tmpTripType = _stmt.getText(_columnIndexOfTripType)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpLastSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAt)) {
            _tmpLastSyncedAt = null
          } else {
            _tmpLastSyncedAt = _stmt.getLong(_columnIndexOfLastSyncedAt)
          }
          _item = Trip(_tmpTripId,_tmpTitle,_tmpCoverPhotoUri,_tmpStartTime,_tmpEndTime,_tmpStatus,_tmpDisplayMode,_tmpTripType,_tmpUpdatedAt,_tmpSyncState,_tmpSyncError,_tmpLastSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every trip whose status is anything but 'active', for example two for a table with
   * statuses active, finished and draft.
   */
  public override suspend fun countSyncableTrips(): Int {
    // A row with a NULL status would not be counted either, because NULL != 'active' is not true
    // in SQL.
    val _sql: String = "SELECT COUNT(*) FROM trips WHERE status != 'active'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so the else branch that returns zero only covers
        // a statement that produced no row at all.
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns the count as a 64-bit integer; toInt keeps only the low 32 bits, which
          // matches the value as long as the count fits in an Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most limit trip ids for trips that are not active, not in POI_ONLY display mode,
   * and have no track_points row with isOriginal = 0, newest start first.
   */
  public override suspend fun getRouteBackedTripIdsMissingEffectivePoints(limit: Int): List<String> {
    // trimMargin removes each line's leading whitespace and bar, leaving plain SQL text with line
    // breaks that SQLite treats as whitespace.
    val _sql: String = """
        |
        |        SELECT t.tripId
        |        FROM trips t
        |        WHERE t.status != 'active'
        |          AND t.displayMode != 'POI_ONLY'
        |          AND NOT EXISTS (
        |              SELECT 1
        |              FROM track_points tp
        |              WHERE tp.tripId = t.tripId
        |                AND tp.isOriginal = 0
        |          )
        |        ORDER BY t.startTime DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Runs as a read-only query without a transaction, even though it reads track_points as well
    // as trips.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // LIMIT is bound from the caller: with limit 2 and five matching trips, the two with the
        // latest startTime are returned; limit 0 returns none, and a negative value means no limit
        // in SQLite.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only one column is selected, so the id is read from position 0 with no name lookup; a
          // trip with no track points at all passes the NOT EXISTS test and is included.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the list of trips with status 'public' and syncState other than 'synced', most recently
   * updated first, and emits again after each change to trips.
   */
  public override fun observeUnsyncedPublicTrips(): Flow<List<Trip>> {
    // Ordering by updatedAt means a trip that updateSyncState marks with a newer updatedAt moves
    // toward the front, and a trip set to 'synced' drops out of the next emission.
    val _sql: String = "SELECT * FROM trips WHERE status = 'public' AND syncState != 'synced' ORDER BY updatedAt DESC"
    // Like observeTripById, this depends on trips being the only table listed; the query reads no
    // other table, so no other change needs to trigger it.
    return createFlow(__db, false, arrayOf("trips")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCoverPhotoUri: Int = getColumnIndexOrThrow(_stmt, "coverPhotoUri")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDisplayMode: Int = getColumnIndexOrThrow(_stmt, "displayMode")
        val _columnIndexOfTripType: Int = getColumnIndexOrThrow(_stmt, "tripType")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
        val _result: MutableList<Trip> = mutableListOf()
        while (_stmt.step()) {
          val _item: Trip
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCoverPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfCoverPhotoUri)) {
            _tmpCoverPhotoUri = null
          } else {
            _tmpCoverPhotoUri = _stmt.getText(_columnIndexOfCoverPhotoUri)
          }
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDisplayMode: String
          _tmpDisplayMode = _stmt.getText(_columnIndexOfDisplayMode)
          val _tmpTripType: String
          _tmpTripType = _stmt.getText(_columnIndexOfTripType)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpLastSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAt)) {
            _tmpLastSyncedAt = null
          } else {
            _tmpLastSyncedAt = _stmt.getLong(_columnIndexOfLastSyncedAt)
          }
          _item = Trip(_tmpTripId,_tmpTitle,_tmpCoverPhotoUri,_tmpStartTime,_tmpEndTime,_tmpStatus,_tmpDisplayMode,_tmpTripType,_tmpUpdatedAt,_tmpSyncState,_tmpSyncError,_tmpLastSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with the given tripId; an id that matches no row does nothing and raises no
   * error.
   */
  public override suspend fun deleteTrip(tripId: String): Unit {
    val _sql: String = "DELETE FROM trips WHERE tripId = ?"
    // Runs as a write inside a transaction, so trips observers re-run once the delete commits.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, tripId)
        // A single step executes the DELETE; its result is not needed because the statement
        // returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the sync columns and updatedAt of one trip, leaving title, times, status and the
   * rest untouched, unlike updateTrip which rewrites every column.
   */
  public override suspend fun updateSyncState(
    tripId: String,
    syncState: String,
    syncError: String?,
    lastSyncedAt: Long?,
    updatedAt: Long,
  ): Unit {
    // Parameter order is syncState, syncError, lastSyncedAt, updatedAt, then the tripId used in
    // WHERE, and the binds below set _argIndex to 1 through 5 in that same order.
    val _sql: String = "UPDATE trips SET syncState = ?, syncError = ?, lastSyncedAt = ?, updatedAt = ? WHERE tripId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, syncState)
        _argIndex = 2
        // Passing null for syncError writes NULL, clearing any earlier error text instead of
        // keeping it.
        if (syncError == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, syncError)
        }
        _argIndex = 3
        // Passing null for lastSyncedAt likewise clears the stored time; callers that want to keep
        // it must pass the existing value back in.
        if (lastSyncedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, lastSyncedAt)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 5
        _stmt.bindText(_argIndex, tripId)
        // One step runs the UPDATE; if no row has this tripId nothing changes and no error is
        // reported.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list: every column used here maps directly to SQLite text or integer, so
     * this DAO needs no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
