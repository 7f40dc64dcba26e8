/*
 * Stores and reads trip route artifacts in the SQLite table trip_route_artifacts through a Room
 * database, with rows looked up by tripId. Writes go through upsert, which binds all 25 entity
 * fields to an INSERT OR REPLACE, and through markSynced, markFailed and deleteByTripId, which
 * change or remove rows by tripId inside write transactions. Reads turn rows back into
 * TripRouteArtifactEntity by column name, either once through suspending calls or continuously
 * through Flows that rerun their query after the table changes. Aggregate queries count rows by
 * syncState and sum the stored byte-size columns.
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

/**
 * Implements TripRouteArtifactDao; it holds no mutable state besides the database and the insert
 * adapter built once in init.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE")
public class TripRouteArtifactDao_Impl(
  __db: RoomDatabase,
) : TripRouteArtifactDao {
  /**
   * Database every query and write here runs against; performSuspending and createFlow both take
   * it to get a connection, and createFlow also uses it to watch for table changes.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by every upsert call; it supplies the INSERT OR REPLACE text and binds
   * one entity per call.
   */
  private val __insertAdapterOfTripRouteArtifactEntity: EntityInsertAdapter<TripRouteArtifactEntity>
  init {
    this.__db = __db
    // The anonymous subclass gives only the SQL text and the binding; the Room base class prepares
    // and runs the statement on each insert call.
    this.__insertAdapterOfTripRouteArtifactEntity = object :
        EntityInsertAdapter<TripRouteArtifactEntity>() {
      // INSERT OR REPLACE means that a new row clashing with an existing one on a primary or
      // unique key makes SQLite delete the old row and insert this one, so upsert does not fail on
      // a duplicate key. Every column is rewritten and none are merged. The 25 placeholders are
      // filled by bind in the same order as this column list.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `trip_route_artifacts` (`tripId`,`artifactVersion`,`source`,`rawArchiveCompressed`,`rawArchiveEncoding`,`rawArchiveJsonBytes`,`rawArchiveCompressedBytes`,`rawArchiveSha256`,`rawArchiveCompressedSha256`,`effectiveSnapshotJson`,`effectiveSnapshotBytes`,`effectiveSnapshotSha256`,`routeActivityJson`,`originalPointCount`,`effectivePointCount`,`distanceMeters`,`durationMillis`,`payloadHash`,`syncState`,`lastSyncedAt`,`serverRevision`,`lastErrorCode`,`lastErrorMessage`,`generatedAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and must follow the column list in createQuery exactly, so
      // adding or reordering a column means shifting every later index here. Int fields are
      // widened with toLong because the statement binds all integers as 64-bit values.
      protected override fun bind(statement: SQLiteStatement, entity: TripRouteArtifactEntity) {
        statement.bindText(1, entity.tripId)
        statement.bindLong(2, entity.artifactVersion.toLong())
        statement.bindText(3, entity.source)
        // The compressed archive is bound as raw bytes into the only BLOB column of the row.
        statement.bindBlob(4, entity.rawArchiveCompressed)
        statement.bindText(5, entity.rawArchiveEncoding)
        statement.bindLong(6, entity.rawArchiveJsonBytes.toLong())
        statement.bindLong(7, entity.rawArchiveCompressedBytes.toLong())
        statement.bindText(8, entity.rawArchiveSha256)
        statement.bindText(9, entity.rawArchiveCompressedSha256)
        statement.bindText(10, entity.effectiveSnapshotJson)
        statement.bindLong(11, entity.effectiveSnapshotBytes.toLong())
        statement.bindText(12, entity.effectiveSnapshotSha256)
        // Each nullable field is copied to a local first so the null check and the bind see the
        // same value. A null binds SQL NULL rather than text, and both read paths turn NULL back
        // into null.
        val _tmpRouteActivityJson: String? = entity.routeActivityJson
        if (_tmpRouteActivityJson == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpRouteActivityJson)
        }
        statement.bindLong(14, entity.originalPointCount.toLong())
        statement.bindLong(15, entity.effectivePointCount.toLong())
        // distanceMeters is the only REAL column and is bound as the Double it already is.
        statement.bindDouble(16, entity.distanceMeters)
        statement.bindLong(17, entity.durationMillis)
        statement.bindText(18, entity.payloadHash)
        statement.bindText(19, entity.syncState)
        // Besides upsert, markSynced is the only method here that writes lastSyncedAt and
        // serverRevision, and markFailed leaves both as they were.
        val _tmpLastSyncedAt: Long? = entity.lastSyncedAt
        if (_tmpLastSyncedAt == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpLastSyncedAt)
        }
        val _tmpServerRevision: Long? = entity.serverRevision
        if (_tmpServerRevision == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpServerRevision)
        }
        // markFailed fills the two error columns and markSynced resets them to NULL, so their
        // values depend on which of the two ran last.
        val _tmpLastErrorCode: String? = entity.lastErrorCode
        if (_tmpLastErrorCode == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpLastErrorCode)
        }
        val _tmpLastErrorMessage: String? = entity.lastErrorMessage
        if (_tmpLastErrorMessage == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpLastErrorMessage)
        }
        statement.bindLong(24, entity.generatedAt)
        statement.bindLong(25, entity.updatedAt)
      }
    }
  }

  /**
   * The false flag marks a write rather than a read and the true flag wraps it in a transaction;
   * the call suspends until the database can take the write. Because of INSERT OR REPLACE, two
   * calls with the same key leave only the second entity stored.
   */
  public override suspend fun upsert(artifact: TripRouteArtifactEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTripRouteArtifactEntity.insert(_connection, artifact)
  }

  /**
   * Returns the row whose tripId equals the argument, or null when none match. It runs read-only
   * and outside a transaction, preparing, binding, reading and closing the statement within one
   * use of the connection.
   */
  public override suspend fun getByTripId(tripId: String): TripRouteArtifactEntity? {
    // LIMIT 1 keeps at most one row even if several rows share this tripId; which of them comes
    // back is then left to SQLite.
    val _sql: String = "SELECT * FROM trip_route_artifacts WHERE tripId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tripId)
        // Column positions are looked up by name because SELECT * returns the table's own column
        // order, which need not match the entity. getColumnIndexOrThrow throws when a name is
        // absent, so a table missing any of these 25 columns fails before any row is read.
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfArtifactVersion: Int = getColumnIndexOrThrow(_stmt, "artifactVersion")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfRawArchiveCompressed: Int = getColumnIndexOrThrow(_stmt, "rawArchiveCompressed")
        val _columnIndexOfRawArchiveEncoding: Int = getColumnIndexOrThrow(_stmt, "rawArchiveEncoding")
        val _columnIndexOfRawArchiveJsonBytes: Int = getColumnIndexOrThrow(_stmt, "rawArchiveJsonBytes")
        val _columnIndexOfRawArchiveCompressedBytes: Int = getColumnIndexOrThrow(_stmt, "rawArchiveCompressedBytes")
        val _columnIndexOfRawArchiveSha256: Int = getColumnIndexOrThrow(_stmt, "rawArchiveSha256")
        val _columnIndexOfRawArchiveCompressedSha256: Int = getColumnIndexOrThrow(_stmt, "rawArchiveCompressedSha256")
        val _columnIndexOfEffectiveSnapshotJson: Int = getColumnIndexOrThrow(_stmt, "effectiveSnapshotJson")
        val _columnIndexOfEffectiveSnapshotBytes: Int = getColumnIndexOrThrow(_stmt, "effectiveSnapshotBytes")
        val _columnIndexOfEffectiveSnapshotSha256: Int = getColumnIndexOrThrow(_stmt, "effectiveSnapshotSha256")
        val _columnIndexOfRouteActivityJson: Int = getColumnIndexOrThrow(_stmt, "routeActivityJson")
        val _columnIndexOfOriginalPointCount: Int = getColumnIndexOrThrow(_stmt, "originalPointCount")
        val _columnIndexOfEffectivePointCount: Int = getColumnIndexOrThrow(_stmt, "effectivePointCount")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_stmt, "lastErrorMessage")
        val _columnIndexOfGeneratedAt: Int = getColumnIndexOrThrow(_stmt, "generatedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: TripRouteArtifactEntity?
        if (_stmt.step()) {
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpArtifactVersion: Int
          // Integer columns come back as Long and are narrowed with toInt, which keeps only the
          // low 32 bits; a stored 4294967297, for example, would read as 1.
          _tmpArtifactVersion = _stmt.getLong(_columnIndexOfArtifactVersion).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpRawArchiveCompressed: ByteArray
          _tmpRawArchiveCompressed = _stmt.getBlob(_columnIndexOfRawArchiveCompressed)
          val _tmpRawArchiveEncoding: String
          _tmpRawArchiveEncoding = _stmt.getText(_columnIndexOfRawArchiveEncoding)
          val _tmpRawArchiveJsonBytes: Int
          _tmpRawArchiveJsonBytes = _stmt.getLong(_columnIndexOfRawArchiveJsonBytes).toInt()
          val _tmpRawArchiveCompressedBytes: Int
          _tmpRawArchiveCompressedBytes = _stmt.getLong(_columnIndexOfRawArchiveCompressedBytes).toInt()
          val _tmpRawArchiveSha256: String
          _tmpRawArchiveSha256 = _stmt.getText(_columnIndexOfRawArchiveSha256)
          val _tmpRawArchiveCompressedSha256: String
          _tmpRawArchiveCompressedSha256 = _stmt.getText(_columnIndexOfRawArchiveCompressedSha256)
          val _tmpEffectiveSnapshotJson: String
          _tmpEffectiveSnapshotJson = _stmt.getText(_columnIndexOfEffectiveSnapshotJson)
          val _tmpEffectiveSnapshotBytes: Int
          _tmpEffectiveSnapshotBytes = _stmt.getLong(_columnIndexOfEffectiveSnapshotBytes).toInt()
          val _tmpEffectiveSnapshotSha256: String
          _tmpEffectiveSnapshotSha256 = _stmt.getText(_columnIndexOfEffectiveSnapshotSha256)
          val _tmpRouteActivityJson: String?
          if (_stmt.isNull(_columnIndexOfRouteActivityJson)) {
            _tmpRouteActivityJson = null
          } else {
            _tmpRouteActivityJson = _stmt.getText(_columnIndexOfRouteActivityJson)
          }
          val _tmpOriginalPointCount: Int
          _tmpOriginalPointCount = _stmt.getLong(_columnIndexOfOriginalPointCount).toInt()
          val _tmpEffectivePointCount: Int
          _tmpEffectivePointCount = _stmt.getLong(_columnIndexOfEffectivePointCount).toInt()
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpDurationMillis: Long
          _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpLastSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAt)) {
            _tmpLastSyncedAt = null
          } else {
            _tmpLastSyncedAt = _stmt.getLong(_columnIndexOfLastSyncedAt)
          }
          val _tmpServerRevision: Long?
          if (_stmt.isNull(_columnIndexOfServerRevision)) {
            _tmpServerRevision = null
          } else {
            _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision)
          }
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpLastErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage)
          }
          val _tmpGeneratedAt: Long
          _tmpGeneratedAt = _stmt.getLong(_columnIndexOfGeneratedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are passed by position in the same order as upsert's column list, so any
          // reordering of the entity's constructor parameters has to be mirrored here and in
          // observeByTripId.
          _result = TripRouteArtifactEntity(_tmpTripId,_tmpArtifactVersion,_tmpSource,_tmpRawArchiveCompressed,_tmpRawArchiveEncoding,_tmpRawArchiveJsonBytes,_tmpRawArchiveCompressedBytes,_tmpRawArchiveSha256,_tmpRawArchiveCompressedSha256,_tmpEffectiveSnapshotJson,_tmpEffectiveSnapshotBytes,_tmpEffectiveSnapshotSha256,_tmpRouteActivityJson,_tmpOriginalPointCount,_tmpEffectivePointCount,_tmpDistanceMeters,_tmpDurationMillis,_tmpPayloadHash,_tmpSyncState,_tmpLastSyncedAt,_tmpServerRevision,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpGeneratedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * This method does not suspend. It returns a Flow that runs the query when collected and again
   * after each write that changes trip_route_artifacts, including writes to other trips' rows. It
   * emits null while no row matches.
   */
  public override fun observeByTripId(tripId: String): Flow<TripRouteArtifactEntity?> {
    val _sql: String = "SELECT * FROM trip_route_artifacts WHERE tripId = ? LIMIT 1"
    // The false flag runs each read outside a transaction, and the array names the only table
    // whose changes retrigger the query.
    return createFlow(__db, false, arrayOf("trip_route_artifacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tripId)
        // The mapping below repeats getByTripId's column lookup and row conversion, so a schema
        // change has to be applied to both copies.
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfArtifactVersion: Int = getColumnIndexOrThrow(_stmt, "artifactVersion")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfRawArchiveCompressed: Int = getColumnIndexOrThrow(_stmt, "rawArchiveCompressed")
        val _columnIndexOfRawArchiveEncoding: Int = getColumnIndexOrThrow(_stmt, "rawArchiveEncoding")
        val _columnIndexOfRawArchiveJsonBytes: Int = getColumnIndexOrThrow(_stmt, "rawArchiveJsonBytes")
        val _columnIndexOfRawArchiveCompressedBytes: Int = getColumnIndexOrThrow(_stmt, "rawArchiveCompressedBytes")
        val _columnIndexOfRawArchiveSha256: Int = getColumnIndexOrThrow(_stmt, "rawArchiveSha256")
        val _columnIndexOfRawArchiveCompressedSha256: Int = getColumnIndexOrThrow(_stmt, "rawArchiveCompressedSha256")
        val _columnIndexOfEffectiveSnapshotJson: Int = getColumnIndexOrThrow(_stmt, "effectiveSnapshotJson")
        val _columnIndexOfEffectiveSnapshotBytes: Int = getColumnIndexOrThrow(_stmt, "effectiveSnapshotBytes")
        val _columnIndexOfEffectiveSnapshotSha256: Int = getColumnIndexOrThrow(_stmt, "effectiveSnapshotSha256")
        val _columnIndexOfRouteActivityJson: Int = getColumnIndexOrThrow(_stmt, "routeActivityJson")
        val _columnIndexOfOriginalPointCount: Int = getColumnIndexOrThrow(_stmt, "originalPointCount")
        val _columnIndexOfEffectivePointCount: Int = getColumnIndexOrThrow(_stmt, "effectivePointCount")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_stmt, "lastErrorMessage")
        val _columnIndexOfGeneratedAt: Int = getColumnIndexOrThrow(_stmt, "generatedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: TripRouteArtifactEntity?
        if (_stmt.step()) {
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpArtifactVersion: Int
          _tmpArtifactVersion = _stmt.getLong(_columnIndexOfArtifactVersion).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpRawArchiveCompressed: ByteArray
          _tmpRawArchiveCompressed = _stmt.getBlob(_columnIndexOfRawArchiveCompressed)
          val _tmpRawArchiveEncoding: String
          _tmpRawArchiveEncoding = _stmt.getText(_columnIndexOfRawArchiveEncoding)
          val _tmpRawArchiveJsonBytes: Int
          _tmpRawArchiveJsonBytes = _stmt.getLong(_columnIndexOfRawArchiveJsonBytes).toInt()
          val _tmpRawArchiveCompressedBytes: Int
          _tmpRawArchiveCompressedBytes = _stmt.getLong(_columnIndexOfRawArchiveCompressedBytes).toInt()
          val _tmpRawArchiveSha256: String
          _tmpRawArchiveSha256 = _stmt.getText(_columnIndexOfRawArchiveSha256)
          val _tmpRawArchiveCompressedSha256: String
          _tmpRawArchiveCompressedSha256 = _stmt.getText(_columnIndexOfRawArchiveCompressedSha256)
          val _tmpEffectiveSnapshotJson: String
          _tmpEffectiveSnapshotJson = _stmt.getText(_columnIndexOfEffectiveSnapshotJson)
          val _tmpEffectiveSnapshotBytes: Int
          _tmpEffectiveSnapshotBytes = _stmt.getLong(_columnIndexOfEffectiveSnapshotBytes).toInt()
          val _tmpEffectiveSnapshotSha256: String
          _tmpEffectiveSnapshotSha256 = _stmt.getText(_columnIndexOfEffectiveSnapshotSha256)
          val _tmpRouteActivityJson: String?
          if (_stmt.isNull(_columnIndexOfRouteActivityJson)) {
            _tmpRouteActivityJson = null
          } else {
            _tmpRouteActivityJson = _stmt.getText(_columnIndexOfRouteActivityJson)
          }
          val _tmpOriginalPointCount: Int
          _tmpOriginalPointCount = _stmt.getLong(_columnIndexOfOriginalPointCount).toInt()
          val _tmpEffectivePointCount: Int
          _tmpEffectivePointCount = _stmt.getLong(_columnIndexOfEffectivePointCount).toInt()
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpDurationMillis: Long
          _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpLastSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAt)) {
            _tmpLastSyncedAt = null
          } else {
            _tmpLastSyncedAt = _stmt.getLong(_columnIndexOfLastSyncedAt)
          }
          val _tmpServerRevision: Long?
          if (_stmt.isNull(_columnIndexOfServerRevision)) {
            _tmpServerRevision = null
          } else {
            _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision)
          }
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpLastErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage)
          }
          val _tmpGeneratedAt: Long
          _tmpGeneratedAt = _stmt.getLong(_columnIndexOfGeneratedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = TripRouteArtifactEntity(_tmpTripId,_tmpArtifactVersion,_tmpSource,_tmpRawArchiveCompressed,_tmpRawArchiveEncoding,_tmpRawArchiveJsonBytes,_tmpRawArchiveCompressedBytes,_tmpRawArchiveSha256,_tmpRawArchiveCompressedSha256,_tmpEffectiveSnapshotJson,_tmpEffectiveSnapshotBytes,_tmpEffectiveSnapshotSha256,_tmpRouteActivityJson,_tmpOriginalPointCount,_tmpEffectivePointCount,_tmpDistanceMeters,_tmpDurationMillis,_tmpPayloadHash,_tmpSyncState,_tmpLastSyncedAt,_tmpServerRevision,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpGeneratedAt,_tmpUpdatedAt)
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
   * COUNT(*) returns exactly one row even on an empty table, so an empty table yields 0 from the
   * query itself and the 0 branch below serves only as a fallback.
   */
  public override suspend fun countAll(): Int {
    val _sql: String = "SELECT COUNT(*) FROM trip_route_artifacts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only result column; the count is narrowed to Int.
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
   * Counts rows whose syncState is exactly the text 'synced'. The state is free text, so a row
   * counts here only if writers store this same spelling.
   */
  public override suspend fun countSynced(): Int {
    val _sql: String = "SELECT COUNT(*) FROM trip_route_artifacts WHERE syncState = 'synced'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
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
   * Counts only 'pending' and 'failed' rows. Rows in 'in_progress' are left out here but included
   * by observeOutstandingCount, so the two numbers can differ for the same data.
   */
  public override suspend fun countPendingOrFailed(): Int {
    val _sql: String = "SELECT COUNT(*) FROM trip_route_artifacts WHERE syncState IN ('pending', 'failed')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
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
   * SUM over zero rows yields NULL, and COALESCE turns it into 0, so an empty table returns 0 and
   * the non-null getLong read still works. For example, rows with 1200 and 800 compressed bytes
   * give 2000.
   */
  public override suspend fun sumCompressedRouteBytes(): Long {
    val _sql: String = "SELECT COALESCE(SUM(rawArchiveCompressedBytes), 0) FROM trip_route_artifacts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same sum limited to rows whose syncState is 'synced'; with the rows above, if only the
   * 800-byte row is synced, the result is 800.
   */
  public override suspend fun sumSyncedCompressedRouteBytes(): Long {
    val _sql: String = "SELECT COALESCE(SUM(rawArchiveCompressedBytes), 0) FROM trip_route_artifacts WHERE syncState = 'synced'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds the two size columns within each row before summing: rows (1000 JSON, 300 snapshot) and
   * (500, 200) give 1300 + 700 = 2000. The compressed archive size is not part of this total.
   */
  public override suspend fun sumUncompressedRouteBytes(): Long {
    val _sql: String = "SELECT COALESCE(SUM(rawArchiveJsonBytes + effectiveSnapshotBytes), 0) FROM trip_route_artifacts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live count of rows in 'pending', 'failed' or 'in_progress'. The flow reruns the count after
   * each write to the table, so when markSynced moves one such row to another state, the next
   * emitted value is one lower.
   */
  public override fun observeOutstandingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM trip_route_artifacts WHERE syncState IN ('pending', 'failed', 'in_progress')"
    return createFlow(__db, false, arrayOf("trip_route_artifacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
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
   * Removes every row with this tripId, not only one. With no match the table stays unchanged and
   * no error is raised. Runs as a write inside a transaction.
   */
  public override suspend fun deleteByTripId(tripId: String): Unit {
    val _sql: String = "DELETE FROM trip_route_artifacts WHERE tripId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tripId)
        // step runs the DELETE, and its return value is ignored because a DELETE yields no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates every row with the given tripId. The new syncState comes from the caller rather than
   * being fixed, while both error columns are always cleared to NULL. A tripId with no row changes
   * nothing and reports nothing, so this call does not tell the caller whether a row was updated.
   */
  public override suspend fun markSynced(
    tripId: String,
    syncState: String,
    serverRevision: Long,
    lastSyncedAt: Long,
    updatedAt: Long,
  ): Unit {
    // trimMargin strips everything up to and including each leading bar, so SQLite receives the
    // statement without the indentation; the blank first and last lines are only whitespace to the
    // parser.
    val _sql: String = """
        |
        |        UPDATE trip_route_artifacts
        |        SET syncState = ?,
        |            serverRevision = ?,
        |            lastSyncedAt = ?,
        |            lastErrorCode = NULL,
        |            lastErrorMessage = NULL,
        |            updatedAt = ?
        |        WHERE tripId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes follow the order of the question marks in the SQL: 1 syncState, 2
        // serverRevision, 3 lastSyncedAt, 4 updatedAt, 5 tripId. The WHERE parameter comes last
        // because it appears last.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, syncState)
        _argIndex = 2
        _stmt.bindLong(_argIndex, serverRevision)
        _argIndex = 3
        _stmt.bindLong(_argIndex, lastSyncedAt)
        _argIndex = 4
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 5
        _stmt.bindText(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records a failure by setting syncState and both error columns. serverRevision and lastSyncedAt
   * are left untouched, so a row that was synced before keeps its last revision and sync time.
   */
  public override suspend fun markFailed(
    tripId: String,
    syncState: String,
    lastErrorCode: String,
    lastErrorMessage: String,
    updatedAt: Long,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE trip_route_artifacts
        |        SET syncState = ?,
        |            lastErrorCode = ?,
        |            lastErrorMessage = ?,
        |            updatedAt = ?
        |        WHERE tripId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding order is 1 syncState, 2 lastErrorCode, 3 lastErrorMessage, 4 updatedAt, 5
        // tripId. Both error parameters are non-null, so a failed row always stores text in them,
        // which may be empty.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, syncState)
        _argIndex = 2
        _stmt.bindText(_argIndex, lastErrorCode)
        _argIndex = 3
        _stmt.bindText(_argIndex, lastErrorMessage)
        _argIndex = 4
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 5
        _stmt.bindText(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every entity field is bound and read with the built-in text, integer, real or
     * blob calls, so no type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
