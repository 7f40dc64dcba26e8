/*
 * Stores and reads trip track points (coordinates plus timestamp) in the track_points table of a
 * Room database, where each row is marked either original (isOriginal = 1) or edited (isOriginal =
 * 0). Both insert methods share one insert adapter built in init. Every read follows the same
 * path: prepare the SQL, bind tripId, find columns by name, map each row into a TrackPoint, and
 * close the statement in a finally block. Writes run through performSuspending as non-read-only
 * transactions, reads as read-only without one. observePointsForTrip instead returns a Flow that
 * reruns its query when track_points changes.
 */
package com.example.tripforfun

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class TrackPointDao_Impl(
  __db: RoomDatabase,
) : TrackPointDao {
  /**
   * The single database handle that every method passes to performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insertTrackPoint and insertAll, so both inserts use the same
   * SQL and binding order.
   */
  private val __insertAdapterOfTrackPoint: EntityInsertAdapter<TrackPoint>
  init {
    this.__db = __db
    this.__insertAdapterOfTrackPoint = object : EntityInsertAdapter<TrackPoint>() {
      // nullif(?, 0) writes a pointId of 0 as NULL, so 0 means "no id given" and the table decides
      // the key. Any other id is inserted as given. Under OR ABORT, a constraint clash aborts the
      // statement with an error and does not replace the existing row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `track_points` (`pointId`,`tripId`,`lat`,`lon`,`timestamp`,`isOriginal`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Bind positions are 1-based and must follow the column order in the INSERT above. If a
      // column is reordered there but not here, values land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: TrackPoint) {
        statement.bindLong(1, entity.pointId)
        statement.bindText(2, entity.tripId)
        statement.bindDouble(3, entity.lat)
        statement.bindDouble(4, entity.lon)
        statement.bindLong(5, entity.timestamp)
        // SQLite has no boolean type, so the flag is stored as 1 or 0. The isOriginal = 0 and
        // isOriginal = 1 filters in the queries below depend on exactly these two values.
        statement.bindLong(6, if (entity.isOriginal) 1L else 0L)
      }
    }
  }

  /**
   * The arguments false, true mean not read-only and inside a transaction.
   */
  public override suspend fun insertTrackPoint(point: TrackPoint): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackPoint.insert(_connection, point)
  }

  /**
   * The whole list goes in within one transaction, so an error on any row ends the call with an
   * exception. An empty list inserts nothing.
   */
  public override suspend fun insertAll(points: List<TrackPoint>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackPoint.insert(_connection, points)
  }

  /**
   * Returns the edited point with the greatest timestamp, or null if the trip has none. When
   * several edited points share that timestamp, the query does not fix which of them is returned.
   */
  public override suspend fun getLastEditedPointForTrip(tripId: String): TrackPoint? {
    val _sql: String = "SELECT * FROM track_points WHERE tripId = ? AND isOriginal = 0 ORDER BY timestamp DESC LIMIT 1"
    // The arguments true, false mean read-only and without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, tripId)
        // Columns are looked up by name, so the column order of SELECT * does not matter. A
        // missing column throws instead of reading the wrong field.
        val _columnIndexOfPointId: Int = getColumnIndexOrThrow(_stmt, "pointId")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsOriginal: Int = getColumnIndexOrThrow(_stmt, "isOriginal")
        val _result: TrackPoint?
        if (_stmt.step()) {
          val _tmpPointId: Long
          _tmpPointId = _stmt.getLong(_columnIndexOfPointId)
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsOriginal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOriginal).toInt()
          // Any nonzero stored value reads as true, not just 1.
          _tmpIsOriginal = _tmp != 0
          _result = TrackPoint(_tmpPointId,_tmpTripId,_tmpLat,_tmpLon,_tmpTimestamp,_tmpIsOriginal)
        } else {
          _result = null
        }
        _result
      } finally {
        // The finally block closes the statement even when binding or mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Edited points are returned oldest first. The list is empty when the trip has none.
   */
  public override suspend fun getEditedPointsForTrip(tripId: String): List<TrackPoint> {
    val _sql: String = "SELECT * FROM track_points WHERE tripId = ? AND isOriginal = 0 ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tripId)
        val _columnIndexOfPointId: Int = getColumnIndexOrThrow(_stmt, "pointId")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsOriginal: Int = getColumnIndexOrThrow(_stmt, "isOriginal")
        val _result: MutableList<TrackPoint> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackPoint
          val _tmpPointId: Long
          _tmpPointId = _stmt.getLong(_columnIndexOfPointId)
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsOriginal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOriginal).toInt()
          _tmpIsOriginal = _tmp != 0
          _item = TrackPoint(_tmpPointId,_tmpTripId,_tmpLat,_tmpLon,_tmpTimestamp,_tmpIsOriginal)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only rows stored with exactly 1 match here. A row holding 2 would map to isOriginal = true in
   * the other queries but is left out of this one.
   */
  public override suspend fun getOriginalPointsForTrip(tripId: String): List<TrackPoint> {
    val _sql: String = "SELECT * FROM track_points WHERE tripId = ? AND isOriginal = 1 ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tripId)
        val _columnIndexOfPointId: Int = getColumnIndexOrThrow(_stmt, "pointId")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsOriginal: Int = getColumnIndexOrThrow(_stmt, "isOriginal")
        val _result: MutableList<TrackPoint> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackPoint
          val _tmpPointId: Long
          _tmpPointId = _stmt.getLong(_columnIndexOfPointId)
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsOriginal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOriginal).toInt()
          _tmpIsOriginal = _tmp != 0
          _item = TrackPoint(_tmpPointId,_tmpTripId,_tmpLat,_tmpLon,_tmpTimestamp,_tmpIsOriginal)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns both original and edited points, ordered only by timestamp, oldest first.
   */
  public override suspend fun getPointsForTrip(tripId: String): List<TrackPoint> {
    val _sql: String = "SELECT * FROM track_points WHERE tripId = ? ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tripId)
        val _columnIndexOfPointId: Int = getColumnIndexOrThrow(_stmt, "pointId")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsOriginal: Int = getColumnIndexOrThrow(_stmt, "isOriginal")
        val _result: MutableList<TrackPoint> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackPoint
          val _tmpPointId: Long
          _tmpPointId = _stmt.getLong(_columnIndexOfPointId)
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsOriginal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOriginal).toInt()
          _tmpIsOriginal = _tmp != 0
          _item = TrackPoint(_tmpPointId,_tmpTripId,_tmpLat,_tmpLon,_tmpTimestamp,_tmpIsOriginal)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePointsForTrip(tripId: String): Flow<List<TrackPoint>> {
    // Original and edited points mixed together, running from oldest to newest by timestamp only.
    val _sql: String = "SELECT * FROM track_points WHERE tripId = ? ORDER BY timestamp ASC"
    // The false argument means the query does not run in a transaction. The flow emits the mapped
    // list when collected, then queries again and emits anew whenever track_points is marked
    // changed, for example after any insert or delete in this class.
    return createFlow(__db, false, arrayOf("track_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tripId)
        val _columnIndexOfPointId: Int = getColumnIndexOrThrow(_stmt, "pointId")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsOriginal: Int = getColumnIndexOrThrow(_stmt, "isOriginal")
        val _result: MutableList<TrackPoint> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackPoint
          val _tmpPointId: Long
          _tmpPointId = _stmt.getLong(_columnIndexOfPointId)
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsOriginal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOriginal).toInt()
          _tmpIsOriginal = _tmp != 0
          _item = TrackPoint(_tmpPointId,_tmpTripId,_tmpLat,_tmpLon,_tmpTimestamp,_tmpIsOriginal)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts edited points across all trips, not just one trip.
   */
  public override suspend fun countEditedPoints(): Int {
    val _sql: String = "SELECT COUNT(*) FROM track_points WHERE isOriginal = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, so the else branch is only a fallback that gives 0.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read as a Long and narrowed to Int.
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
   * Removes only the edited points of one trip and keeps its originals. If nothing matches, it
   * deletes nothing and raises no error.
   */
  public override suspend fun deleteEditedPointsForTrip(tripId: String) {
    val _sql: String = "DELETE FROM track_points WHERE tripId = ? AND isOriginal = 0"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tripId)
        // A single step() executes the DELETE. It returns no rows, so its result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every point of the trip, both original and edited.
   */
  public override suspend fun deletePointsForTrip(tripId: String) {
    val _sql: String = "DELETE FROM track_points WHERE tripId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every TrackPoint field is stored directly as a long, double or
     * text value.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
