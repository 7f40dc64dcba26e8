/*
 * Stores and reads trip points of interest in the poi_points table of a Room database, turning POI
 * objects into SQL parameters and result rows back into POI objects. Writes use either the two
 * adapters built once in init (insert and full-row update) or one-off DELETE and UPDATE
 * statements, and each write runs through performSuspending on a writer connection inside a
 * transaction. Reads run read-only and outside a transaction. Each row-returning query selects all
 * fifteen columns, finds each column by name and builds one POI per row in constructor order,
 * checking four nullable columns for NULL and storing isOriginal as 0 or 1. Rows divide into
 * originals (isOriginal = 1) and edited rows (isOriginal = 0); the queries differ mainly in which
 * of these they select and how they order them, and observePOIsForTrip alone returns a Flow that
 * reruns when the table changes.
 */
package com.example.tripforfun

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements POIDao over the RoomDatabase passed in; every method takes its connection from __db,
 * so all calls go through that one database.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class POIDao_Impl(
  private val __db: RoomDatabase,
) : POIDao {
  /**
   * Built once in init and reused by insertPOI and insertAll; its SQL text and its bind positions
   * must stay in step with each other.
   */
  private val insertAdapterOfPOI: EntityInsertAdapter<POI>

  /**
   * Built once in init and used by updatePOI; it rewrites every column of the row whose poiId
   * equals the entity's own poiId.
   */
  private val updateAdapterOfPOI: EntityDeleteOrUpdateAdapter<POI>

  /**
   * Both adapters are assigned here because their vals are declared without initializers; one
   * instance of each then serves every call.
   */
  init {
    this.insertAdapterOfPOI = object : EntityInsertAdapter<POI>() {
      // INSERT OR ABORT makes a constraint violation, such as a duplicate key, fail with an error
      // instead of replacing the existing row. nullif(?, 0) turns a bound poiId of 0 into NULL:
      // POI(poiId = 0, ...) is inserted with a NULL key, which SQLite replaces with a new rowid if
      // poiId is an integer primary key, while poiId = 7 is stored as 7.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `poi_points` (`poiId`,`tripId`,`lat`,`lon`,`type`,`note`,`photoUri`,`timestamp`,`orderIndex`,`triggerRadiusMeters`,`isOriginal`,`remoteId`,`updatedAt`,`title`,`altitudeMeters`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 15 follow the column order of the INSERT text; adding, removing or
      // reordering a column means changing both together.
      protected override fun bind(statement: SQLiteStatement, entity: POI) {
        // Bound as is; the SQL, not this line, maps 0 to NULL.
        statement.bindLong(1, entity.poiId)
        statement.bindText(2, entity.tripId)
        statement.bindDouble(3, entity.lat)
        statement.bindDouble(4, entity.lon)
        statement.bindText(5, entity.type)
        statement.bindText(6, entity.note)
        // Copied into a local so the null check and the bind see the same value; nullable fields
        // get bindNull because bindText takes a non-null String.
        val _tmpPhotoUri: String? = entity.photoUri
        if (_tmpPhotoUri == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpPhotoUri)
        }
        statement.bindLong(8, entity.timestamp)
        // The Int is widened to Long here and narrowed back with toInt by the readers, so any Int
        // value survives the round trip.
        statement.bindLong(9, entity.orderIndex.toLong())
        statement.bindDouble(10, entity.triggerRadiusMeters)
        // SQLite has no boolean type, so isOriginal is written as 1 or 0; the queries filter on
        // exactly these two values, and the readers treat any nonzero value as true.
        statement.bindLong(11, if (entity.isOriginal) 1L else 0L)
        val _tmpRemoteId: String? = entity.remoteId
        if (_tmpRemoteId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpRemoteId)
        }
        // updatedAt is written exactly as the entity holds it; this adapter sets no time of its
        // own.
        statement.bindLong(13, entity.updatedAt)
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpTitle)
        }
        // A missing altitude is stored as NULL rather than as a number, so it stays distinct from
        // 0.0 when read back.
        val _tmpAltitudeMeters: Double? = entity.altitudeMeters
        if (_tmpAltitudeMeters == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpAltitudeMeters)
        }
      }
    }
    // The bind block below repeats the insert adapter's positions 1 to 15, so insert and update
    // write each column the same way; a change to one block needs the same change in the other.
    this.updateAdapterOfPOI = object : EntityDeleteOrUpdateAdapter<POI>() {
      // Sets all fifteen columns, poiId included, on the row matched by the WHERE clause; OR ABORT
      // makes a constraint violation raise an error and back out this statement's changes.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `poi_points` SET `poiId` = ?,`tripId` = ?,`lat` = ?,`lon` = ?,`type` = ?,`note` = ?,`photoUri` = ?,`timestamp` = ?,`orderIndex` = ?,`triggerRadiusMeters` = ?,`isOriginal` = ?,`remoteId` = ?,`updatedAt` = ?,`title` = ?,`altitudeMeters` = ? WHERE `poiId` = ?"

      // Positions 1 to 15 match the SET list; position 16 is the WHERE key.
      protected override fun bind(statement: SQLiteStatement, entity: POI) {
        statement.bindLong(1, entity.poiId)
        statement.bindText(2, entity.tripId)
        statement.bindDouble(3, entity.lat)
        statement.bindDouble(4, entity.lon)
        statement.bindText(5, entity.type)
        statement.bindText(6, entity.note)
        val _tmpPhotoUri: String? = entity.photoUri
        if (_tmpPhotoUri == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpPhotoUri)
        }
        statement.bindLong(8, entity.timestamp)
        statement.bindLong(9, entity.orderIndex.toLong())
        statement.bindDouble(10, entity.triggerRadiusMeters)
        statement.bindLong(11, if (entity.isOriginal) 1L else 0L)
        val _tmpRemoteId: String? = entity.remoteId
        if (_tmpRemoteId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpRemoteId)
        }
        statement.bindLong(13, entity.updatedAt)
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpTitle)
        }
        val _tmpAltitudeMeters: Double? = entity.altitudeMeters
        if (_tmpAltitudeMeters == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpAltitudeMeters)
        }
        // The WHERE key is the entity's own poiId, the same value written to the poiId column, so
        // the key never changes; a POI whose poiId matches no row changes nothing and raises no
        // error.
        statement.bindLong(16, entity.poiId)
      }
    }
  }

  /**
   * performSuspending gets isReadOnly = false and inTransaction = true, so the insert runs on a
   * writer connection inside a transaction; a constraint failure reaches the caller as an
   * exception.
   */
  public override suspend fun insertPOI(poi: POI): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfPOI.insert(_connection, poi)
  }

  /**
   * The whole list goes in under one transaction, so if any item aborts, the exception ends the
   * transaction and none of the list is kept; an empty list inserts nothing.
   */
  public override suspend fun insertAll(pois: List<POI>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfPOI.insert(_connection, pois)
  }

  /**
   * handle returns the number of rows changed, which is dropped here, so callers cannot tell a
   * missing row from a successful update.
   */
  public override suspend fun updatePOI(poi: POI): Unit = performSuspending(__db, false, true) { _connection ->
    updateAdapterOfPOI.handle(_connection, poi)
  }

  /**
   * Runs read-only outside a transaction and returns the row with this key, or null when none
   * exists; LIMIT 1 stops after the first row.
   */
  public override suspend fun getPOIById(poiId: Long): POI? {
    val _sql: String = "SELECT * FROM poi_points WHERE poiId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // The statement is closed in finally whether binding, column lookup or reading succeeds or
      // throws, so no prepared statement stays open.
      try {
        _stmt.bindLong(_argIndex, poiId)
        // SELECT * fixes no column order in this code, so each column is found by name;
        // getColumnIndexOrThrow throws if the result lacks a column, making a schema mismatch fail
        // here rather than mapping the wrong value.
        val _columnIndexOfPoiId: Int = getColumnIndexOrThrow(_stmt, "poiId")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photoUri")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfTriggerRadiusMeters: Int = getColumnIndexOrThrow(_stmt, "triggerRadiusMeters")
        val _columnIndexOfIsOriginal: Int = getColumnIndexOrThrow(_stmt, "isOriginal")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitudeMeters")
        // step() returns false when no row matched, which yields null rather than an exception.
        val _result: POI?
        if (_stmt.step()) {
          val _tmpPoiId: Long
          _tmpPoiId = _stmt.getLong(_columnIndexOfPoiId)
          val _tmpTripId: String
          // tripId, type and note are read without a NULL check, matching their non-null POI
          // fields.
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          // photoUri, remoteId, title and altitudeMeters are each checked with isNull before
          // reading, so a stored NULL maps back to a Kotlin null.
          val _tmpPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfPhotoUri)) {
            _tmpPhotoUri = null
          } else {
            _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOrderIndex: Int
          // Read as Long and narrowed with toInt; values written from an Int come back unchanged.
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpTriggerRadiusMeters: Double
          _tmpTriggerRadiusMeters = _stmt.getDouble(_columnIndexOfTriggerRadiusMeters)
          val _tmpIsOriginal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOriginal).toInt()
          // Any nonzero stored value reads as true: 1 gives true, 0 gives false.
          _tmpIsOriginal = _tmp != 0
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAltitudeMeters: Double?
          if (_stmt.isNull(_columnIndexOfAltitudeMeters)) {
            _tmpAltitudeMeters = null
          } else {
            _tmpAltitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters)
          }
          // Arguments are positional in POI constructor order; when POI's constructor changes,
          // this argument list must change with it.
          _result = POI(_tmpPoiId,_tmpTripId,_tmpLat,_tmpLon,_tmpType,_tmpNote,_tmpPhotoUri,_tmpTimestamp,_tmpOrderIndex,_tmpTriggerRadiusMeters,_tmpIsOriginal,_tmpRemoteId,_tmpUpdatedAt,_tmpTitle,_tmpAltitudeMeters)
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
   * Returns the trip's edited rows, sorted by orderIndex and then by timestamp among equal
   * orderIndex values: rows (orderIndex 1, ts 50), (0, 90), (1, 20) come out as (0, 90), (1, 20),
   * (1, 50). An unknown tripId gives an empty list.
   */
  public override suspend fun getEditedPOIsForTrip(tripId: String): List<POI> {
    val _sql: String =
        "SELECT * FROM poi_points WHERE tripId = ? AND isOriginal = 0 ORDER BY orderIndex ASC, timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // tripId is bound as a parameter, not spliced into the SQL text, so any characters it
        // contains are compared as data.
        _stmt.bindText(_argIndex, tripId)
        val _columnIndexOfPoiId: Int = getColumnIndexOrThrow(_stmt, "poiId")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photoUri")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfTriggerRadiusMeters: Int = getColumnIndexOrThrow(_stmt, "triggerRadiusMeters")
        val _columnIndexOfIsOriginal: Int = getColumnIndexOrThrow(_stmt, "isOriginal")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitudeMeters")
        // Starts empty and gains one POI per row, so no matching rows gives an empty list, never
        // null.
        val _result: MutableList<POI> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one.
        while (_stmt.step()) {
          val _item: POI
          val _tmpPoiId: Long
          _tmpPoiId = _stmt.getLong(_columnIndexOfPoiId)
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfPhotoUri)) {
            _tmpPhotoUri = null
          } else {
            _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpTriggerRadiusMeters: Double
          _tmpTriggerRadiusMeters = _stmt.getDouble(_columnIndexOfTriggerRadiusMeters)
          val _tmpIsOriginal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOriginal).toInt()
          _tmpIsOriginal = _tmp != 0
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAltitudeMeters: Double?
          if (_stmt.isNull(_columnIndexOfAltitudeMeters)) {
            _tmpAltitudeMeters = null
          } else {
            _tmpAltitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters)
          }
          // Same column-to-constructor mapping as getPOIById, applied to every row.
          _item =
              POI(_tmpPoiId,_tmpTripId,_tmpLat,_tmpLon,_tmpType,_tmpNote,_tmpPhotoUri,_tmpTimestamp,_tmpOrderIndex,_tmpTriggerRadiusMeters,_tmpIsOriginal,_tmpRemoteId,_tmpUpdatedAt,_tmpTitle,_tmpAltitudeMeters)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the trip's original rows, oldest timestamp first; orderIndex plays no part in this
   * order, unlike in the edited and combined queries.
   */
  public override suspend fun getOriginalPOIsForTrip(tripId: String): List<POI> {
    val _sql: String =
        "SELECT * FROM poi_points WHERE tripId = ? AND isOriginal = 1 ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Only tripId is a parameter; isOriginal = 1 is fixed in the SQL text, which matches the
        // adapters' 0-or-1 encoding.
        _stmt.bindText(_argIndex, tripId)
        val _columnIndexOfPoiId: Int = getColumnIndexOrThrow(_stmt, "poiId")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photoUri")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfTriggerRadiusMeters: Int = getColumnIndexOrThrow(_stmt, "triggerRadiusMeters")
        val _columnIndexOfIsOriginal: Int = getColumnIndexOrThrow(_stmt, "isOriginal")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitudeMeters")
        val _result: MutableList<POI> = mutableListOf()
        while (_stmt.step()) {
          val _item: POI
          val _tmpPoiId: Long
          _tmpPoiId = _stmt.getLong(_columnIndexOfPoiId)
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfPhotoUri)) {
            _tmpPhotoUri = null
          } else {
            _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpTriggerRadiusMeters: Double
          _tmpTriggerRadiusMeters = _stmt.getDouble(_columnIndexOfTriggerRadiusMeters)
          val _tmpIsOriginal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOriginal).toInt()
          _tmpIsOriginal = _tmp != 0
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAltitudeMeters: Double?
          if (_stmt.isNull(_columnIndexOfAltitudeMeters)) {
            _tmpAltitudeMeters = null
          } else {
            _tmpAltitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters)
          }
          _item =
              POI(_tmpPoiId,_tmpTripId,_tmpLat,_tmpLon,_tmpType,_tmpNote,_tmpPhotoUri,_tmpTimestamp,_tmpOrderIndex,_tmpTriggerRadiusMeters,_tmpIsOriginal,_tmpRemoteId,_tmpUpdatedAt,_tmpTitle,_tmpAltitudeMeters)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns originals and edited rows of the trip together, sorted by orderIndex then timestamp,
   * so the two kinds interleave rather than being grouped.
   */
  public override suspend fun getPOIsForTrip(tripId: String): List<POI> {
    val _sql: String = "SELECT * FROM poi_points WHERE tripId = ? ORDER BY orderIndex ASC, timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tripId)
        val _columnIndexOfPoiId: Int = getColumnIndexOrThrow(_stmt, "poiId")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photoUri")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfTriggerRadiusMeters: Int = getColumnIndexOrThrow(_stmt, "triggerRadiusMeters")
        val _columnIndexOfIsOriginal: Int = getColumnIndexOrThrow(_stmt, "isOriginal")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitudeMeters")
        val _result: MutableList<POI> = mutableListOf()
        while (_stmt.step()) {
          val _item: POI
          val _tmpPoiId: Long
          _tmpPoiId = _stmt.getLong(_columnIndexOfPoiId)
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfPhotoUri)) {
            _tmpPhotoUri = null
          } else {
            _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpTriggerRadiusMeters: Double
          _tmpTriggerRadiusMeters = _stmt.getDouble(_columnIndexOfTriggerRadiusMeters)
          val _tmpIsOriginal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOriginal).toInt()
          _tmpIsOriginal = _tmp != 0
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAltitudeMeters: Double?
          if (_stmt.isNull(_columnIndexOfAltitudeMeters)) {
            _tmpAltitudeMeters = null
          } else {
            _tmpAltitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters)
          }
          _item =
              POI(_tmpPoiId,_tmpTripId,_tmpLat,_tmpLon,_tmpType,_tmpNote,_tmpPhotoUri,_tmpTimestamp,_tmpOrderIndex,_tmpTriggerRadiusMeters,_tmpIsOriginal,_tmpRemoteId,_tmpUpdatedAt,_tmpTitle,_tmpAltitudeMeters)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Not suspending: it returns a Flow at once, and the query runs when the Flow is collected.
   * createFlow watches poi_points and reruns the query after each change to that table, emitting a
   * freshly built list each time.
   */
  public override fun observePOIsForTrip(tripId: String): Flow<List<POI>> {
    // isOriginal DESC puts originals (1) ahead of edited rows (0), and within each group
    // orderIndex then timestamp decide; for example, an original with orderIndex 5 comes before an
    // edited row with orderIndex 0.
    val _sql: String =
        "SELECT * FROM poi_points WHERE tripId = ? ORDER BY isOriginal DESC, orderIndex ASC, timestamp ASC"
    // The array names the tables whose changes trigger a rerun; a query reading any other table
    // would need that table listed here too.
    return createFlow(__db, false, arrayOf("poi_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The tripId is captured once, so every rerun of this Flow queries the same trip.
        _stmt.bindText(_argIndex, tripId)
        val _columnIndexOfPoiId: Int = getColumnIndexOrThrow(_stmt, "poiId")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photoUri")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfTriggerRadiusMeters: Int = getColumnIndexOrThrow(_stmt, "triggerRadiusMeters")
        val _columnIndexOfIsOriginal: Int = getColumnIndexOrThrow(_stmt, "isOriginal")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitudeMeters")
        // Each emission is a new list; a trip with no rows emits an empty list.
        val _result: MutableList<POI> = mutableListOf()
        while (_stmt.step()) {
          val _item: POI
          val _tmpPoiId: Long
          _tmpPoiId = _stmt.getLong(_columnIndexOfPoiId)
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfPhotoUri)) {
            _tmpPhotoUri = null
          } else {
            _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpTriggerRadiusMeters: Double
          _tmpTriggerRadiusMeters = _stmt.getDouble(_columnIndexOfTriggerRadiusMeters)
          val _tmpIsOriginal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOriginal).toInt()
          _tmpIsOriginal = _tmp != 0
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAltitudeMeters: Double?
          if (_stmt.isNull(_columnIndexOfAltitudeMeters)) {
            _tmpAltitudeMeters = null
          } else {
            _tmpAltitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters)
          }
          _item =
              POI(_tmpPoiId,_tmpTripId,_tmpLat,_tmpLon,_tmpType,_tmpNote,_tmpPhotoUri,_tmpTimestamp,_tmpOrderIndex,_tmpTriggerRadiusMeters,_tmpIsOriginal,_tmpRemoteId,_tmpUpdatedAt,_tmpTitle,_tmpAltitudeMeters)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row of the trip sharing this remoteId; isOriginal ASC puts edited rows (0)
   * before originals (1), the reverse of observePOIsForTrip. remoteId is bound as a non-null
   * String, so rows with a NULL remoteId never match.
   */
  public override suspend fun getPOIsByRemoteId(tripId: String, remoteId: String): List<POI> {
    val _sql: String =
        "SELECT * FROM poi_points WHERE tripId = ? AND remoteId = ? ORDER BY isOriginal ASC, orderIndex ASC, timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tripId)
        // Parameters are bound in the order their placeholders appear: tripId first, remoteId
        // second.
        _argIndex = 2
        _stmt.bindText(_argIndex, remoteId)
        val _columnIndexOfPoiId: Int = getColumnIndexOrThrow(_stmt, "poiId")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photoUri")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfTriggerRadiusMeters: Int = getColumnIndexOrThrow(_stmt, "triggerRadiusMeters")
        val _columnIndexOfIsOriginal: Int = getColumnIndexOrThrow(_stmt, "isOriginal")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitudeMeters")
        val _result: MutableList<POI> = mutableListOf()
        while (_stmt.step()) {
          val _item: POI
          val _tmpPoiId: Long
          _tmpPoiId = _stmt.getLong(_columnIndexOfPoiId)
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfPhotoUri)) {
            _tmpPhotoUri = null
          } else {
            _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpTriggerRadiusMeters: Double
          _tmpTriggerRadiusMeters = _stmt.getDouble(_columnIndexOfTriggerRadiusMeters)
          val _tmpIsOriginal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOriginal).toInt()
          _tmpIsOriginal = _tmp != 0
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAltitudeMeters: Double?
          if (_stmt.isNull(_columnIndexOfAltitudeMeters)) {
            _tmpAltitudeMeters = null
          } else {
            _tmpAltitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters)
          }
          _item =
              POI(_tmpPoiId,_tmpTripId,_tmpLat,_tmpLon,_tmpType,_tmpNote,_tmpPhotoUri,_tmpTimestamp,_tmpOrderIndex,_tmpTriggerRadiusMeters,_tmpIsOriginal,_tmpRemoteId,_tmpUpdatedAt,_tmpTitle,_tmpAltitudeMeters)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the trip's row with the largest timestamp, original or edited, or null when the trip
   * has none; when several rows share that timestamp, the query does not fix which one comes back.
   */
  public override suspend fun getLastPOIForTrip(tripId: String): POI? {
    val _sql: String = "SELECT * FROM poi_points WHERE tripId = ? ORDER BY timestamp DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, tripId)
        val _columnIndexOfPoiId: Int = getColumnIndexOrThrow(_stmt, "poiId")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photoUri")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfTriggerRadiusMeters: Int = getColumnIndexOrThrow(_stmt, "triggerRadiusMeters")
        val _columnIndexOfIsOriginal: Int = getColumnIndexOrThrow(_stmt, "isOriginal")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitudeMeters")
        val _result: POI?
        if (_stmt.step()) {
          val _tmpPoiId: Long
          _tmpPoiId = _stmt.getLong(_columnIndexOfPoiId)
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfPhotoUri)) {
            _tmpPhotoUri = null
          } else {
            _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpTriggerRadiusMeters: Double
          _tmpTriggerRadiusMeters = _stmt.getDouble(_columnIndexOfTriggerRadiusMeters)
          val _tmpIsOriginal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOriginal).toInt()
          _tmpIsOriginal = _tmp != 0
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAltitudeMeters: Double?
          if (_stmt.isNull(_columnIndexOfAltitudeMeters)) {
            _tmpAltitudeMeters = null
          } else {
            _tmpAltitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters)
          }
          _result = POI(_tmpPoiId,_tmpTripId,_tmpLat,_tmpLon,_tmpType,_tmpNote,_tmpPhotoUri,_tmpTimestamp,_tmpOrderIndex,_tmpTriggerRadiusMeters,_tmpIsOriginal,_tmpRemoteId,_tmpUpdatedAt,_tmpTitle,_tmpAltitudeMeters)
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
   * Counts edited rows across all trips, since the query has no tripId filter.
   */
  public override suspend fun countEditedPois(): Int {
    val _sql: String = "SELECT COUNT(*) FROM poi_points WHERE isOriginal = 0"
    // Read-only and outside a transaction, like the other reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even for an empty table, so this branch is the normal path and
        // an empty table gives 0; the else branch covers a missing row.
        if (_stmt.step()) {
          // Read by position because the result has exactly one column.
          _result = _stmt.getLong(0).toInt()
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
   * Removes only the trip's edited rows and keeps its originals, inside a write transaction; the
   * number of deleted rows is not returned.
   */
  public override suspend fun deleteEditedPOIsForTrip(tripId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM poi_points WHERE tripId = ? AND isOriginal = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, tripId)
      // A DELETE yields no rows, so a single step() runs it to completion.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes both originals and edited rows of the trip that share this remoteId; rows with a NULL
   * remoteId are never matched.
   */
  public override suspend fun deletePOIsByRemoteId(tripId: String, remoteId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM poi_points WHERE tripId = ? AND remoteId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, tripId)
      _argIndex = 2
      _stmt.bindText(_argIndex, remoteId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Like deletePOIsByRemoteId but keeps originals: only rows with isOriginal = 0 are removed.
   */
  public override suspend fun deleteEditedPOIsByRemoteId(tripId: String, remoteId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM poi_points WHERE tripId = ? AND remoteId = ? AND isOriginal = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, tripId)
      _argIndex = 2
      _stmt.bindText(_argIndex, remoteId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row of the trip, original and edited; an unknown tripId deletes nothing and
   * raises no error.
   */
  public override suspend fun deletePOIsForTrip(tripId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM poi_points WHERE tripId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, tripId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only photoUri; updatedAt and the other columns keep their values, unlike updatePOI,
   * which rewrites the whole row. A poiId with no row changes nothing.
   */
  public override suspend fun updatePoiPhoto(poiId: Long, photoUri: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE poi_points SET photoUri = ? WHERE poiId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // photoUri is bound as a non-null String, so this method cannot set the column to NULL;
      // updatePOI with a null photoUri does that.
      _stmt.bindText(_argIndex, photoUri)
      _argIndex = 2
      _stmt.bindLong(_argIndex, poiId)
      // step() runs the UPDATE; the number of changed rows is not checked.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * getRequiredConverters returns an empty list because every POI field here binds directly as
   * text, integer or real, so no type converter is involved.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
