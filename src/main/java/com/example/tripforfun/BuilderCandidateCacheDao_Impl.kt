/*
 * Stores and reads cached builder candidates in the builder_candidate_cache table through a Room
 * database. Every method runs its SQL inside performSuspending on a connection the database lends
 * it. Reads open the connection read-only, and writes ask for a transaction. The read methods
 * share one pattern: prepare the statement, bind its arguments, look up each column's position by
 * name, turn each row into a BuilderCandidateCacheEntity, and close the statement in a finally
 * block. Writes go through one insert adapter that is built once, or through single DELETE
 * statements, some of which report how many rows they removed.
 */
package com.example.tripforfun

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ObsoleteSinceKotlin")
public class BuilderCandidateCacheDao_Impl(
  __db: RoomDatabase,
) : BuilderCandidateCacheDao {
  /**
   * Database that every query and the insert adapter run against; it is set once in init and never
   * replaced.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter built once per DAO instance and reused by each upsert call.
   */
  private val __insertAdapterOfBuilderCandidateCacheEntity:
      EntityInsertAdapter<BuilderCandidateCacheEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBuilderCandidateCacheEntity = object :
        EntityInsertAdapter<BuilderCandidateCacheEntity>() {
      // INSERT OR REPLACE makes an insert into an upsert: SQLite deletes any existing row that
      // conflicts on a primary or unique key, then inserts the new row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `builder_candidate_cache` (`candidate_id`,`session_id`,`request_fingerprint`,`candidate_version`,`title`,`score`,`payload_json`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 9 must follow the column order in createQuery, so reordering either
      // one without the other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: BuilderCandidateCacheEntity) {
        statement.bindText(1, entity.candidateId)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.requestFingerprint)
        // The Int version is stored as a SQLite integer, and the read methods narrow it back with
        // toInt, so an Int written here returns unchanged.
        statement.bindLong(4, entity.candidateVersion.toLong())
        statement.bindText(5, entity.title)
        statement.bindDouble(6, entity.score)
        statement.bindText(7, entity.payloadJson)
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
      }
    }
  }

  /**
   * Passes false for read-only and true for a transaction, so the replace happens as one unit with
   * no partial row.
   */
  public override suspend fun upsert(candidate: BuilderCandidateCacheEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBuilderCandidateCacheEntity.insert(_connection, candidate)
  }

  public override suspend fun getCandidatesForRequest(sessionId: String,
      requestFingerprint: String): List<BuilderCandidateCacheEntity> {
    // Sorts by score, highest first, and breaks ties with the newest update first; for example,
    // rows with score/updated_at 0.9/100, 0.7/300 and 0.9/200 come back as 0.9/200, 0.9/100,
    // 0.7/300.
    val _sql: String = """
        |
        |        SELECT * FROM builder_candidate_cache
        |        WHERE session_id = ? AND request_fingerprint = ?
        |        ORDER BY score DESC, updated_at DESC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite bind positions start at 1, and the index follows the order of the ? placeholders in
      // the SQL.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, requestFingerprint)
        // Column positions are found once by name before the row loop, and a column missing from
        // the result throws here instead of returning wrong data.
        val _columnIndexOfCandidateId: Int = getColumnIndexOrThrow(_stmt, "candidate_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfRequestFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "request_fingerprint")
        val _columnIndexOfCandidateVersion: Int = getColumnIndexOrThrow(_stmt, "candidate_version")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // If no rows match, the result is an empty list, not null.
        val _result: MutableList<BuilderCandidateCacheEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BuilderCandidateCacheEntity
          val _tmpCandidateId: String
          _tmpCandidateId = _stmt.getText(_columnIndexOfCandidateId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRequestFingerprint: String
          _tmpRequestFingerprint = _stmt.getText(_columnIndexOfRequestFingerprint)
          val _tmpCandidateVersion: Int
          _tmpCandidateVersion = _stmt.getLong(_columnIndexOfCandidateVersion).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpScore: Double
          _tmpScore = _stmt.getDouble(_columnIndexOfScore)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = BuilderCandidateCacheEntity(_tmpCandidateId,_tmpSessionId,_tmpRequestFingerprint,_tmpCandidateVersion,_tmpTitle,_tmpScore,_tmpPayloadJson,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when binding, a column lookup
        // or a row read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getCandidateById(candidateId: String): BuilderCandidateCacheEntity? {
    // LIMIT 1 combined with a single step() means at most one row is read.
    val _sql: String = "SELECT * FROM builder_candidate_cache WHERE candidate_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, candidateId)
        val _columnIndexOfCandidateId: Int = getColumnIndexOrThrow(_stmt, "candidate_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfRequestFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "request_fingerprint")
        val _columnIndexOfCandidateVersion: Int = getColumnIndexOrThrow(_stmt, "candidate_version")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: BuilderCandidateCacheEntity?
        if (_stmt.step()) {
          val _tmpCandidateId: String
          _tmpCandidateId = _stmt.getText(_columnIndexOfCandidateId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRequestFingerprint: String
          _tmpRequestFingerprint = _stmt.getText(_columnIndexOfRequestFingerprint)
          val _tmpCandidateVersion: Int
          _tmpCandidateVersion = _stmt.getLong(_columnIndexOfCandidateVersion).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpScore: Double
          _tmpScore = _stmt.getDouble(_columnIndexOfScore)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = BuilderCandidateCacheEntity(_tmpCandidateId,_tmpSessionId,_tmpRequestFingerprint,_tmpCandidateVersion,_tmpTitle,_tmpScore,_tmpPayloadJson,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          // A missing id gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSelectedCandidateSnapshots(): List<BuilderCandidateCacheEntity> {
    // Returns only the candidate that its session currently marks as selected. A session whose
    // selected_candidate_id is NULL, or matches no cached row, adds nothing, because the equality
    // check is not true for those rows. The query selects c.* rather than *, so only cache columns
    // are returned and session_id does not appear twice for getColumnIndexOrThrow.
    val _sql: String = """
        |
        |        SELECT c.*
        |        FROM builder_candidate_cache c
        |        INNER JOIN builder_sessions s ON s.session_id = c.session_id
        |        WHERE s.selected_candidate_id = c.candidate_id
        |        ORDER BY c.updated_at DESC
        |        
        """.trimMargin()
    // Runs read-only with no transaction, the same as the other read methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCandidateId: Int = getColumnIndexOrThrow(_stmt, "candidate_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfRequestFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "request_fingerprint")
        val _columnIndexOfCandidateVersion: Int = getColumnIndexOrThrow(_stmt, "candidate_version")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<BuilderCandidateCacheEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BuilderCandidateCacheEntity
          val _tmpCandidateId: String
          _tmpCandidateId = _stmt.getText(_columnIndexOfCandidateId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRequestFingerprint: String
          _tmpRequestFingerprint = _stmt.getText(_columnIndexOfRequestFingerprint)
          val _tmpCandidateVersion: Int
          _tmpCandidateVersion = _stmt.getLong(_columnIndexOfCandidateVersion).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpScore: Double
          _tmpScore = _stmt.getDouble(_columnIndexOfScore)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = BuilderCandidateCacheEntity(_tmpCandidateId,_tmpSessionId,_tmpRequestFingerprint,_tmpCandidateVersion,_tmpTitle,_tmpScore,_tmpPayloadJson,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countCandidates(): Int {
    // COUNT(*) always yields one row, so the else branch only guards against a statement that
    // returns no row.
    val _sql: String = "SELECT COUNT(*) FROM builder_candidate_cache"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count comes back from SQLite as a Long and is narrowed to Int for the return type.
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

  public override suspend fun payloadBytes(): Long {
    // SUM over an empty table is NULL, so COALESCE turns that case into 0, and getLong then reads
    // a real number.
    val _sql: String =
        "SELECT COALESCE(SUM(LENGTH(payload_json)), 0) FROM builder_candidate_cache"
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

  public override suspend fun deleteCandidatesForRequest(sessionId: String, requestFingerprint: String) {
    val _sql: String = "DELETE FROM builder_candidate_cache WHERE session_id = ? AND request_fingerprint = ?"
    // Opens a write transaction; the result of step() is not needed because a DELETE returns no
    // rows.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, requestFingerprint)
        // Deleting rows that do not exist leaves the table unchanged and throws nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteCandidateById(candidateId: String) {
    // Removes the matching row if there is one; an unknown id is not an error.
    val _sql: String = "DELETE FROM builder_candidate_cache WHERE candidate_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, candidateId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteCandidatesOlderThan(cutoffUpdatedAt: Long): Int {
    // The comparison is strict, so a row whose updated_at equals the cutoff is kept; with cutoff
    // 100, rows at 99 are deleted and rows at 100 stay.
    val _sql: String = "DELETE FROM builder_candidate_cache WHERE updated_at < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, cutoffUpdatedAt)
        _stmt.step()
        // The number of removed rows is read on the same connection straight after step(), so it
        // describes this DELETE, and the method returns it.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOldestCandidates(limit: Int): Int {
    // The subquery picks the ids of the limit rows with the smallest updated_at, and the outer
    // DELETE removes them. For example, with limit 2 and updated_at values 10, 20 and 30, the rows
    // at 10 and 20 go. When several rows share the updated_at value at the cutoff, SQLite decides
    // which of them are picked.
    val _sql: String = """
        |
        |        DELETE FROM builder_candidate_cache
        |        WHERE candidate_id IN (
        |            SELECT candidate_id FROM builder_candidate_cache
        |            ORDER BY updated_at ASC
        |            LIMIT ?
        |        )
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // A limit of 0 deletes nothing, and SQLite treats a negative LIMIT as no limit, so every
        // row is selected for deletion.
        _stmt.bindLong(_argIndex, limit.toLong())
        _stmt.step()
        // Returns the number of rows actually deleted, which is lower than limit when the table
        // holds fewer rows.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * An empty list means no type converters are needed, because every entity field is stored
     * directly as text, an integer or a real number.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
