/*
 * Stores and reads trip-builder sessions in the `builder_sessions` table through Room's connection
 * API. Every query method follows the same path: `performSuspending` supplies a connection, the
 * method prepares a statement, binds its arguments in placeholder order, steps it, maps any rows
 * by column name, and closes the statement in `finally`. Reads pass `(true, false)` and writes
 * pass `(false, true)`, so writes run inside a transaction. Whole-row writes go through one upsert
 * adapter built from an INSERT and an UPDATE keyed on `session_id`. The archive queries, run in
 * order `archiveActiveSessionsExcept(id)` then `markActive(id)`, leave `id` as the only row with
 * `is_archived = 0`.
 */
package com.example.tripforfun

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Holds the database and one reusable upsert adapter. Every other statement is prepared for a
 * single call and closed before its block returns, so no statement outlives the connection it came
 * from.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class BuilderSessionDao_Impl(
  __db: RoomDatabase,
) : BuilderSessionDao {
  /**
   * Source of every connection handed out by `performSuspending` in the methods below.
   */
  private val __db: RoomDatabase

  init {
    // Copies the constructor argument into the private field used by all queries.
    this.__db = __db
  }

  /**
   * Pairs an insert with an update of the same row, so `upsert` writes a session whether or not
   * its `session_id` already exists: Room runs the INSERT and, if the row already exists, the
   * UPDATE instead.
   */
  private val __upsertAdapterOfBuilderSessionEntity: EntityUpsertAdapter<BuilderSessionEntity> =
      EntityUpsertAdapter<BuilderSessionEntity>(object : EntityInsertAdapter<BuilderSessionEntity>()
      {
      // Lists the twelve columns in the exact order that `bind` fills placeholders 1 to 12, so
      // reordering either side silently stores values in the wrong columns.
      protected override fun createQuery(): String =
          "INSERT INTO `builder_sessions` (`session_id`,`owner_user_id`,`title`,`origin_type`,`draft_status`,`selected_candidate_id`,`selected_candidate_version`,`current_request_json`,`last_request_fingerprint`,`created_at`,`updated_at`,`is_archived`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Nullable properties become SQL NULL, not an empty string. For example, a null
      // `ownerUserId` leaves placeholder 2 as NULL, and the readers below turn it back into null
      // through `isNull`.
      protected override fun bind(statement: SQLiteStatement, entity: BuilderSessionEntity) {
        statement.bindText(1, entity.sessionId)
        val _tmpOwnerUserId: String? = entity.ownerUserId
        if (_tmpOwnerUserId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpOwnerUserId)
        }
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.originType)
        statement.bindText(5, entity.draftStatus)
        val _tmpSelectedCandidateId: String? = entity.selectedCandidateId
        if (_tmpSelectedCandidateId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSelectedCandidateId)
        }
        // The version is an `Int` but SQLite integers are bound as 64-bit, so it is widened with
        // `toLong()`; a version of 3 is stored as 3.
        val _tmpSelectedCandidateVersion: Int? = entity.selectedCandidateVersion
        if (_tmpSelectedCandidateVersion == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpSelectedCandidateVersion.toLong())
        }
        val _tmpCurrentRequestJson: String? = entity.currentRequestJson
        if (_tmpCurrentRequestJson == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCurrentRequestJson)
        }
        val _tmpLastRequestFingerprint: String? = entity.lastRequestFingerprint
        if (_tmpLastRequestFingerprint == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastRequestFingerprint)
        }
        // Both timestamps are `Long` values bound unchanged; the read queries sort on
        // `updated_at`, so its scale must match across writers.
        statement.bindLong(10, entity.createdAt)
        statement.bindLong(11, entity.updatedAt)
        // The flag is stored as integer 0 or 1; the readers treat any non-zero value as true.
        val _tmp: Int = if (entity.isArchived) 1 else 0
        statement.bindLong(12, _tmp.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<BuilderSessionEntity>() {
      // Rewrites all twelve columns of the row whose key is bound at placeholder 13, so fields
      // left null on the entity overwrite stored values with NULL.
      protected override fun createQuery(): String =
          "UPDATE `builder_sessions` SET `session_id` = ?,`owner_user_id` = ?,`title` = ?,`origin_type` = ?,`draft_status` = ?,`selected_candidate_id` = ?,`selected_candidate_version` = ?,`current_request_json` = ?,`last_request_fingerprint` = ?,`created_at` = ?,`updated_at` = ?,`is_archived` = ? WHERE `session_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: BuilderSessionEntity) {
        statement.bindText(1, entity.sessionId)
        val _tmpOwnerUserId: String? = entity.ownerUserId
        if (_tmpOwnerUserId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpOwnerUserId)
        }
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.originType)
        statement.bindText(5, entity.draftStatus)
        val _tmpSelectedCandidateId: String? = entity.selectedCandidateId
        if (_tmpSelectedCandidateId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSelectedCandidateId)
        }
        val _tmpSelectedCandidateVersion: Int? = entity.selectedCandidateVersion
        if (_tmpSelectedCandidateVersion == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpSelectedCandidateVersion.toLong())
        }
        val _tmpCurrentRequestJson: String? = entity.currentRequestJson
        if (_tmpCurrentRequestJson == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCurrentRequestJson)
        }
        val _tmpLastRequestFingerprint: String? = entity.lastRequestFingerprint
        if (_tmpLastRequestFingerprint == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastRequestFingerprint)
        }
        statement.bindLong(10, entity.createdAt)
        statement.bindLong(11, entity.updatedAt)
        val _tmp: Int = if (entity.isArchived) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        // The WHERE key is the same `sessionId` already bound at placeholder 1, so the update
        // never changes a row's key.
        statement.bindText(13, entity.sessionId)
      }
    })

  /**
   * Runs the adapter on a writable connection inside a transaction, so the insert attempt and any
   * fallback update commit together.
   */
  public override suspend fun upsert(session: BuilderSessionEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfBuilderSessionEntity.upsert(_connection, session)
  }

  /**
   * Returns the unarchived session with the greatest `updated_at`, or null when every session is
   * archived or the table is empty. When two active rows share the same `updated_at`, SQLite
   * decides which one comes first.
   */
  public override suspend fun getLatestActiveSession(): BuilderSessionEntity? {
    val _sql: String = "SELECT * FROM builder_sessions WHERE is_archived = 0 ORDER BY updated_at DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Looks columns up by name, so the `SELECT *` mapping does not depend on table column
        // order; a missing column throws before any row is read.
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "owner_user_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfOriginType: Int = getColumnIndexOrThrow(_stmt, "origin_type")
        val _columnIndexOfDraftStatus: Int = getColumnIndexOrThrow(_stmt, "draft_status")
        val _columnIndexOfSelectedCandidateId: Int = getColumnIndexOrThrow(_stmt,
            "selected_candidate_id")
        val _columnIndexOfSelectedCandidateVersion: Int = getColumnIndexOrThrow(_stmt,
            "selected_candidate_version")
        val _columnIndexOfCurrentRequestJson: Int = getColumnIndexOrThrow(_stmt,
            "current_request_json")
        val _columnIndexOfLastRequestFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "last_request_fingerprint")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "is_archived")
        val _result: BuilderSessionEntity?
        if (_stmt.step()) {
          val _tmpSessionId: String
          // Non-null columns are read with `getText` without a null check, relying on the table
          // never holding NULL there.
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpOwnerUserId: String?
          if (_stmt.isNull(_columnIndexOfOwnerUserId)) {
            _tmpOwnerUserId = null
          } else {
            _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpOriginType: String
          _tmpOriginType = _stmt.getText(_columnIndexOfOriginType)
          val _tmpDraftStatus: String
          _tmpDraftStatus = _stmt.getText(_columnIndexOfDraftStatus)
          val _tmpSelectedCandidateId: String?
          if (_stmt.isNull(_columnIndexOfSelectedCandidateId)) {
            _tmpSelectedCandidateId = null
          } else {
            _tmpSelectedCandidateId = _stmt.getText(_columnIndexOfSelectedCandidateId)
          }
          val _tmpSelectedCandidateVersion: Int?
          if (_stmt.isNull(_columnIndexOfSelectedCandidateVersion)) {
            _tmpSelectedCandidateVersion = null
          } else {
            // Read as a 64-bit integer and narrowed with `toInt()`, which keeps only the low 32
            // bits of a larger stored value.
            _tmpSelectedCandidateVersion = _stmt.getLong(_columnIndexOfSelectedCandidateVersion).toInt()
          }
          val _tmpCurrentRequestJson: String?
          if (_stmt.isNull(_columnIndexOfCurrentRequestJson)) {
            _tmpCurrentRequestJson = null
          } else {
            _tmpCurrentRequestJson = _stmt.getText(_columnIndexOfCurrentRequestJson)
          }
          val _tmpLastRequestFingerprint: String?
          if (_stmt.isNull(_columnIndexOfLastRequestFingerprint)) {
            _tmpLastRequestFingerprint = null
          } else {
            _tmpLastRequestFingerprint = _stmt.getText(_columnIndexOfLastRequestFingerprint)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsArchived: Boolean
          val _tmp: Int
          // Any non-zero integer maps to true, so a stored 2 is read as archived, just like 1.
          _tmp = _stmt.getLong(_columnIndexOfIsArchived).toInt()
          _tmpIsArchived = _tmp != 0
          // Arguments are positional and must follow the entity constructor's parameter order, the
          // same order as the INSERT column list.
          _result = BuilderSessionEntity(_tmpSessionId,_tmpOwnerUserId,_tmpTitle,_tmpOriginType,_tmpDraftStatus,_tmpSelectedCandidateId,_tmpSelectedCandidateVersion,_tmpCurrentRequestJson,_tmpLastRequestFingerprint,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsArchived)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closes the statement even when a column lookup or read throws, and before the connection
        // goes back to Room.
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to `limit` sessions with status `READY_TO_PUBLISH`, archived ones included, newest
   * first, each with two counts from LEFT JOINs. `item_count` counts joined rows with a non-null
   * `si.item_id`, and `route_snapshot_count` counts joined basket rows whose `source_segment_id`
   * is `'route-preview:active'`. For example, a session with three items, one matching such a
   * basket row, yields 3 and 1. A session with no items still appears, with 0 and 0. A `limit` of
   * 0 returns an empty list, and SQLite treats a negative LIMIT as no limit.
   */
  public override suspend fun getRecentSessionSummaries(limit: Int):
      List<BuilderSessionSummaryRecord> {
    val _sql: String = """
        |
        |        SELECT s.*,
        |               COUNT(si.item_id) AS item_count,
        |               COALESCE(SUM(CASE WHEN b.source_segment_id = 'route-preview:active' THEN 1 ELSE 0 END), 0) AS route_snapshot_count
        |        FROM builder_sessions s
        |        LEFT JOIN builder_session_items si ON s.session_id = si.session_id
        |        LEFT JOIN builder_basket_items b ON si.item_id = b.item_id
        |        WHERE s.draft_status = 'READY_TO_PUBLISH'
        |        GROUP BY s.session_id
        |        ORDER BY s.updated_at DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The single placeholder is the LIMIT, bound before stepping; a binding left unset would
        // run as NULL.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "owner_user_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfOriginType: Int = getColumnIndexOrThrow(_stmt, "origin_type")
        val _columnIndexOfDraftStatus: Int = getColumnIndexOrThrow(_stmt, "draft_status")
        val _columnIndexOfSelectedCandidateId: Int = getColumnIndexOrThrow(_stmt,
            "selected_candidate_id")
        val _columnIndexOfSelectedCandidateVersion: Int = getColumnIndexOrThrow(_stmt,
            "selected_candidate_version")
        val _columnIndexOfCurrentRequestJson: Int = getColumnIndexOrThrow(_stmt,
            "current_request_json")
        val _columnIndexOfLastRequestFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "last_request_fingerprint")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "is_archived")
        // The two aggregate aliases are resolved by name like the table columns; renaming an alias
        // in the SQL without changing it here throws.
        val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "item_count")
        val _columnIndexOfRouteSnapshotCount: Int = getColumnIndexOrThrow(_stmt,
            "route_snapshot_count")
        val _result: MutableList<BuilderSessionSummaryRecord> = mutableListOf()
        // Steps until no rows remain, so a query with no matches returns an empty list rather than
        // null.
        while (_stmt.step()) {
          val _item: BuilderSessionSummaryRecord
          val _tmpSession: BuilderSessionEntity
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpOwnerUserId: String?
          if (_stmt.isNull(_columnIndexOfOwnerUserId)) {
            _tmpOwnerUserId = null
          } else {
            _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpOriginType: String
          _tmpOriginType = _stmt.getText(_columnIndexOfOriginType)
          val _tmpDraftStatus: String
          _tmpDraftStatus = _stmt.getText(_columnIndexOfDraftStatus)
          val _tmpSelectedCandidateId: String?
          if (_stmt.isNull(_columnIndexOfSelectedCandidateId)) {
            _tmpSelectedCandidateId = null
          } else {
            _tmpSelectedCandidateId = _stmt.getText(_columnIndexOfSelectedCandidateId)
          }
          val _tmpSelectedCandidateVersion: Int?
          if (_stmt.isNull(_columnIndexOfSelectedCandidateVersion)) {
            _tmpSelectedCandidateVersion = null
          } else {
            _tmpSelectedCandidateVersion = _stmt.getLong(_columnIndexOfSelectedCandidateVersion).toInt()
          }
          val _tmpCurrentRequestJson: String?
          if (_stmt.isNull(_columnIndexOfCurrentRequestJson)) {
            _tmpCurrentRequestJson = null
          } else {
            _tmpCurrentRequestJson = _stmt.getText(_columnIndexOfCurrentRequestJson)
          }
          val _tmpLastRequestFingerprint: String?
          if (_stmt.isNull(_columnIndexOfLastRequestFingerprint)) {
            _tmpLastRequestFingerprint = null
          } else {
            _tmpLastRequestFingerprint = _stmt.getText(_columnIndexOfLastRequestFingerprint)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsArchived).toInt()
          _tmpIsArchived = _tmp != 0
          // Rebuilds the full session from the `s.*` columns before wrapping it with the two
          // counts.
          _tmpSession = BuilderSessionEntity(_tmpSessionId,_tmpOwnerUserId,_tmpTitle,_tmpOriginType,_tmpDraftStatus,_tmpSelectedCandidateId,_tmpSelectedCandidateVersion,_tmpCurrentRequestJson,_tmpLastRequestFingerprint,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsArchived)
          val _tmpItemCount: Int
          // Aggregates come back as 64-bit integers and are narrowed to `Int` for the record.
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpRouteSnapshotCount: Int
          _tmpRouteSnapshotCount = _stmt.getLong(_columnIndexOfRouteSnapshotCount).toInt()
          // Positional arguments: the session first, then `item_count`, then
          // `route_snapshot_count`.
          _item = BuilderSessionSummaryRecord(_tmpSession,_tmpItemCount,_tmpRouteSnapshotCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds one session by its `session_id`, archived or not, and returns null when no row matches.
   */
  public override suspend fun getSessionById(sessionId: String): BuilderSessionEntity? {
    val _sql: String = "SELECT * FROM builder_sessions WHERE session_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binds the lookup key to the only placeholder before any step.
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "owner_user_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfOriginType: Int = getColumnIndexOrThrow(_stmt, "origin_type")
        val _columnIndexOfDraftStatus: Int = getColumnIndexOrThrow(_stmt, "draft_status")
        val _columnIndexOfSelectedCandidateId: Int = getColumnIndexOrThrow(_stmt,
            "selected_candidate_id")
        val _columnIndexOfSelectedCandidateVersion: Int = getColumnIndexOrThrow(_stmt,
            "selected_candidate_version")
        val _columnIndexOfCurrentRequestJson: Int = getColumnIndexOrThrow(_stmt,
            "current_request_json")
        val _columnIndexOfLastRequestFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "last_request_fingerprint")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "is_archived")
        val _result: BuilderSessionEntity?
        if (_stmt.step()) {
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpOwnerUserId: String?
          if (_stmt.isNull(_columnIndexOfOwnerUserId)) {
            _tmpOwnerUserId = null
          } else {
            _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpOriginType: String
          _tmpOriginType = _stmt.getText(_columnIndexOfOriginType)
          val _tmpDraftStatus: String
          _tmpDraftStatus = _stmt.getText(_columnIndexOfDraftStatus)
          val _tmpSelectedCandidateId: String?
          if (_stmt.isNull(_columnIndexOfSelectedCandidateId)) {
            _tmpSelectedCandidateId = null
          } else {
            _tmpSelectedCandidateId = _stmt.getText(_columnIndexOfSelectedCandidateId)
          }
          val _tmpSelectedCandidateVersion: Int?
          if (_stmt.isNull(_columnIndexOfSelectedCandidateVersion)) {
            _tmpSelectedCandidateVersion = null
          } else {
            _tmpSelectedCandidateVersion = _stmt.getLong(_columnIndexOfSelectedCandidateVersion).toInt()
          }
          val _tmpCurrentRequestJson: String?
          if (_stmt.isNull(_columnIndexOfCurrentRequestJson)) {
            _tmpCurrentRequestJson = null
          } else {
            _tmpCurrentRequestJson = _stmt.getText(_columnIndexOfCurrentRequestJson)
          }
          val _tmpLastRequestFingerprint: String?
          if (_stmt.isNull(_columnIndexOfLastRequestFingerprint)) {
            _tmpLastRequestFingerprint = null
          } else {
            _tmpLastRequestFingerprint = _stmt.getText(_columnIndexOfLastRequestFingerprint)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsArchived).toInt()
          _tmpIsArchived = _tmp != 0
          _result = BuilderSessionEntity(_tmpSessionId,_tmpOwnerUserId,_tmpTitle,_tmpOriginType,_tmpDraftStatus,_tmpSelectedCandidateId,_tmpSelectedCandidateVersion,_tmpCurrentRequestJson,_tmpLastRequestFingerprint,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsArchived)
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
   * Returns every session, archived ones included, with the most recently updated first; an empty
   * table gives an empty list.
   */
  public override suspend fun getAllSessions(): List<BuilderSessionEntity> {
    val _sql: String = "SELECT * FROM builder_sessions ORDER BY updated_at DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "owner_user_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfOriginType: Int = getColumnIndexOrThrow(_stmt, "origin_type")
        val _columnIndexOfDraftStatus: Int = getColumnIndexOrThrow(_stmt, "draft_status")
        val _columnIndexOfSelectedCandidateId: Int = getColumnIndexOrThrow(_stmt,
            "selected_candidate_id")
        val _columnIndexOfSelectedCandidateVersion: Int = getColumnIndexOrThrow(_stmt,
            "selected_candidate_version")
        val _columnIndexOfCurrentRequestJson: Int = getColumnIndexOrThrow(_stmt,
            "current_request_json")
        val _columnIndexOfLastRequestFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "last_request_fingerprint")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "is_archived")
        val _result: MutableList<BuilderSessionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BuilderSessionEntity
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpOwnerUserId: String?
          if (_stmt.isNull(_columnIndexOfOwnerUserId)) {
            _tmpOwnerUserId = null
          } else {
            _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpOriginType: String
          _tmpOriginType = _stmt.getText(_columnIndexOfOriginType)
          val _tmpDraftStatus: String
          _tmpDraftStatus = _stmt.getText(_columnIndexOfDraftStatus)
          val _tmpSelectedCandidateId: String?
          if (_stmt.isNull(_columnIndexOfSelectedCandidateId)) {
            _tmpSelectedCandidateId = null
          } else {
            _tmpSelectedCandidateId = _stmt.getText(_columnIndexOfSelectedCandidateId)
          }
          val _tmpSelectedCandidateVersion: Int?
          if (_stmt.isNull(_columnIndexOfSelectedCandidateVersion)) {
            _tmpSelectedCandidateVersion = null
          } else {
            _tmpSelectedCandidateVersion = _stmt.getLong(_columnIndexOfSelectedCandidateVersion).toInt()
          }
          val _tmpCurrentRequestJson: String?
          if (_stmt.isNull(_columnIndexOfCurrentRequestJson)) {
            _tmpCurrentRequestJson = null
          } else {
            _tmpCurrentRequestJson = _stmt.getText(_columnIndexOfCurrentRequestJson)
          }
          val _tmpLastRequestFingerprint: String?
          if (_stmt.isNull(_columnIndexOfLastRequestFingerprint)) {
            _tmpLastRequestFingerprint = null
          } else {
            _tmpLastRequestFingerprint = _stmt.getText(_columnIndexOfLastRequestFingerprint)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsArchived).toInt()
          _tmpIsArchived = _tmp != 0
          _item = BuilderSessionEntity(_tmpSessionId,_tmpOwnerUserId,_tmpTitle,_tmpOriginType,_tmpDraftStatus,_tmpSelectedCandidateId,_tmpSelectedCandidateVersion,_tmpCurrentRequestJson,_tmpLastRequestFingerprint,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsArchived)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all rows regardless of status or archive flag. `COUNT(*)` without GROUP BY always
   * yields exactly one row, so the 0 fallback only covers a `step()` that returns false.
   */
  public override suspend fun countAll(): Int {
    val _sql: String = "SELECT COUNT(*) FROM builder_sessions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The single unnamed result column is read by position 0 rather than by name.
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
   * Uses the same status filter as `getRecentSessionSummaries` and, like it, includes archived
   * sessions, so this number matches that list's length when no limit cuts it short.
   */
  public override suspend fun countSavedPlans(): Int {
    val _sql: String = "SELECT COUNT(*) FROM builder_sessions WHERE draft_status = 'READY_TO_PUBLISH'"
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
   * Sets or clears the chosen candidate and moves status and timestamp in one statement. Passing
   * null for `candidateId` and `candidateVersion` stores NULL in both columns. An unknown
   * `sessionId` changes no rows and raises no error.
   */
  public override suspend fun updateSelectedCandidate(
    sessionId: String,
    candidateId: String?,
    candidateVersion: Int?,
    draftStatus: String,
    updatedAt: Long,
  ) {
    val _sql: String = """
        |
        |        UPDATE builder_sessions
        |        SET selected_candidate_id = ?,
        |            selected_candidate_version = ?,
        |            draft_status = ?,
        |            updated_at = ?
        |        WHERE session_id = ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        if (candidateId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, candidateId)
        }
        // Each argument index follows its placeholder's position in the SET list, with the WHERE
        // key last at 5.
        _argIndex = 2
        if (candidateVersion == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, candidateVersion.toLong())
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, draftStatus)
        _argIndex = 4
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 5
        _stmt.bindText(_argIndex, sessionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the archive flag and stamps `updated_at`. When that timestamp is the largest among
   * active rows, for example 2000 against an active peer at 1500, this session becomes the one
   * `getLatestActiveSession` returns.
   */
  public override suspend fun markActive(sessionId: String, updatedAt: Long) {
    val _sql: String = """
        |
        |        UPDATE builder_sessions
        |        SET updated_at = ?,
        |            is_archived = 0
        |        WHERE session_id = ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Archives every active session except `sessionId`, giving each archived row the same
   * `updated_at`. The excluded row is left untouched, so if it was already archived it stays
   * archived until `markActive` runs.
   */
  public override suspend fun archiveActiveSessionsExcept(sessionId: String, updatedAt: Long) {
    val _sql: String = """
        |
        |        UPDATE builder_sessions
        |        SET is_archived = 1,
        |            updated_at = ?
        |        WHERE is_archived = 0 AND session_id != ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        // The `!=` excludes only the bound key; rows already archived are skipped by `is_archived
        // = 0` and keep their old timestamp.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Archives one session and returns how many rows the UPDATE changed: 0 when the key is unknown.
   * A row that was already archived still counts, because SQLite counts matched rows even when the
   * values do not change.
   */
  public override suspend fun archiveSession(sessionId: String, updatedAt: Long): Int {
    val _sql: String = """
        |
        |        UPDATE builder_sessions
        |        SET is_archived = 1,
        |            updated_at = ?
        |        WHERE session_id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _stmt.step()
        // Reads the change count after `step()` on the same connection, before any other statement
        // can run and replace it.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Archives a session and sets its status together, returning the changed-row count as
   * `archiveSession` does. Passing `READY_TO_PUBLISH` keeps an archived session in
   * `getRecentSessionSummaries` and `countSavedPlans`, since neither filters on `is_archived`.
   */
  public override suspend fun archiveSessionWithStatus(
    sessionId: String,
    draftStatus: String,
    updatedAt: Long,
  ): Int {
    val _sql: String = """
        |
        |        UPDATE builder_sessions
        |        SET is_archived = 1,
        |            draft_status = ?,
        |            updated_at = ?
        |        WHERE session_id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Placeholder order here is status, timestamp, then key, unlike `archiveSession`, where
        // the timestamp comes first.
        _stmt.bindText(_argIndex, draftStatus)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the session row; an unknown id deletes nothing and raises no error. This statement
   * touches only `builder_sessions`, not the item tables joined in the summary query.
   */
  public override suspend fun deleteById(sessionId: String) {
    val _sql: String = "DELETE FROM builder_sessions WHERE session_id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sessionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports no type converters, since every column maps directly to text, integer or a 0/1 flag.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
