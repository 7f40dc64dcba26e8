/*
 * Keeps a queue of sync operations in user_sync_operations, one row per operationId, and moves
 * rows between the text states 'pending', 'in_progress' and 'failed'. getReadyOperations hands out
 * due pending rows oldest first, updateState rewrites a row's state, attempt count, due time and
 * error, resetStaleInProgress moves rows stuck in progress past a cutoff back to a pending state,
 * and makeRetryableOperationsAvailableNow reopens failed rows at once. upsert writes a whole row,
 * while deleteSupersededRetryableOperations and deleteById remove queued work. The counts and
 * observeOutstandingCount report how much work is queued or failed. Every method prepares its own
 * statement and closes it in a finally block.
 */
package com.example.tripforfun

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Maps UserSyncOperationEntity to user_sync_operations. Writes run in a transaction on a writable
 * connection and reads on a read-only one.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class UserSyncOperationDao_Impl(
  __db: RoomDatabase,
) : UserSyncOperationDao {
  /**
   * The database passed to the constructor; every query below gets its connection through it.
   */
  private val __db: RoomDatabase

  /**
   * Assigned in init because the constructor parameter has the same name as the property.
   */
  init {
    this.__db = __db
  }

  /**
   * Upsert tries the INSERT first and, on a primary key conflict, updates the row with the same
   * operationId in place.
   */
  private val __upsertAdapterOfUserSyncOperationEntity: EntityUpsertAdapter<UserSyncOperationEntity> =
      EntityUpsertAdapter<UserSyncOperationEntity>(object : EntityInsertAdapter<UserSyncOperationEntity>() {
      // Fourteen placeholders in column order; bind() below fills indices 1 to 14 in this same
      // order, so adding a column means changing both the SQL and bind().
      protected override fun createQuery(): String =
          "INSERT INTO `user_sync_operations` (`operationId`,`entityType`,`entityId`,`operation`,`state`,`attemptCount`,`availableAt`,`payloadHash`,`localRevision`,`baseServerRevision`,`lastErrorCode`,`lastErrorMessage`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserSyncOperationEntity) {
        statement.bindText(1, entity.operationId)
        statement.bindText(2, entity.entityType)
        statement.bindText(3, entity.entityId)
        statement.bindText(4, entity.operation)
        statement.bindText(5, entity.state)
        // attemptCount is an Int widened to a SQLite integer; the reads narrow it back with
        // toInt().
        statement.bindLong(6, entity.attemptCount.toLong())
        statement.bindLong(7, entity.availableAt)
        // Each nullable field gets an explicit bindNull so every placeholder is bound;
        // payloadHash, baseServerRevision, lastErrorCode and lastErrorMessage are the only columns
        // written as NULL here.
        val _tmpPayloadHash: String? = entity.payloadHash
        if (_tmpPayloadHash == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPayloadHash)
        }
        statement.bindLong(9, entity.localRevision)
        val _tmpBaseServerRevision: Long? = entity.baseServerRevision
        if (_tmpBaseServerRevision == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpBaseServerRevision)
        }
        val _tmpLastErrorCode: String? = entity.lastErrorCode
        if (_tmpLastErrorCode == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLastErrorCode)
        }
        val _tmpLastErrorMessage: String? = entity.lastErrorMessage
        if (_tmpLastErrorMessage == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpLastErrorMessage)
        }
        statement.bindLong(13, entity.createdAt)
        statement.bindLong(14, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<UserSyncOperationEntity>() {
    // Rewrites every column, the key included, of the row matched by operationId.
    protected override fun createQuery(): String =
        "UPDATE `user_sync_operations` SET `operationId` = ?,`entityType` = ?,`entityId` = ?,`operation` = ?,`state` = ?,`attemptCount` = ?,`availableAt` = ?,`payloadHash` = ?,`localRevision` = ?,`baseServerRevision` = ?,`lastErrorCode` = ?,`lastErrorMessage` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `operationId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: UserSyncOperationEntity) {
      statement.bindText(1, entity.operationId)
      statement.bindText(2, entity.entityType)
      statement.bindText(3, entity.entityId)
      statement.bindText(4, entity.operation)
      statement.bindText(5, entity.state)
      statement.bindLong(6, entity.attemptCount.toLong())
      statement.bindLong(7, entity.availableAt)
      // A null here overwrites any stored payloadHash with NULL, so an upsert with null fields
      // clears them on the existing row rather than keeping the old values.
      val _tmpPayloadHash: String? = entity.payloadHash
      if (_tmpPayloadHash == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpPayloadHash)
      }
      statement.bindLong(9, entity.localRevision)
      val _tmpBaseServerRevision: Long? = entity.baseServerRevision
      if (_tmpBaseServerRevision == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpBaseServerRevision)
      }
      val _tmpLastErrorCode: String? = entity.lastErrorCode
      if (_tmpLastErrorCode == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpLastErrorCode)
      }
      val _tmpLastErrorMessage: String? = entity.lastErrorMessage
      if (_tmpLastErrorMessage == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpLastErrorMessage)
      }
      statement.bindLong(13, entity.createdAt)
      statement.bindLong(14, entity.updatedAt)
      // Index 15 is the WHERE key and carries the same value as index 1, so the key itself never
      // changes in this update.
      statement.bindText(15, entity.operationId)
    }
    })

  /**
   * The insert attempt and any fallback update run inside the one transaction opened here.
   */
  public override suspend fun upsert(operation: UserSyncOperationEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfUserSyncOperationEntity.upsert(_connection, operation)
  }

  /**
   * Returns at most limit pending rows whose availableAt is not after now, oldest createdAt first.
   * Example: with now = 1000 and pending rows due at 900, 1000 and 1100, the first two come back;
   * 'failed' and 'in_progress' rows never do, whatever their due time. A limit of 0 gives an empty
   * list, and SQLite treats a negative LIMIT as no limit.
   */
  public override suspend fun getReadyOperations(now: Long, limit: Int): List<UserSyncOperationEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM user_sync_operations
        |        WHERE state = 'pending' AND availableAt <= ?
        |        ORDER BY createdAt ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Read-only and outside a transaction; the list is a snapshot that can be out of date by the
    // time the caller acts on it.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Placeholders are numbered from 1 in the order they appear in the SQL: 1 is the
        // availableAt bound, 2 the LIMIT.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // SELECT * gives no fixed column order, so each column is looked up by name once before
        // the loop; a missing column throws here instead of reading the wrong field.
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfAvailableAt: Int = getColumnIndexOrThrow(_stmt, "availableAt")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfLocalRevision: Int = getColumnIndexOrThrow(_stmt, "localRevision")
        val _columnIndexOfBaseServerRevision: Int = getColumnIndexOrThrow(_stmt, "baseServerRevision")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_stmt, "lastErrorMessage")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<UserSyncOperationEntity> = mutableListOf()
        // step() returns false after the last row, so no matching rows leaves an empty list, never
        // null.
        while (_stmt.step()) {
          val _item: UserSyncOperationEntity
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          // Stored as a 64-bit integer and narrowed to Int; a stored value beyond the Int range
          // would wrap.
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpAvailableAt: Long
          _tmpAvailableAt = _stmt.getLong(_columnIndexOfAvailableAt)
          // NULL is tested before reading so each nullable field comes back as null instead of a
          // text or number value.
          val _tmpPayloadHash: String?
          if (_stmt.isNull(_columnIndexOfPayloadHash)) {
            _tmpPayloadHash = null
          } else {
            _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          }
          val _tmpLocalRevision: Long
          _tmpLocalRevision = _stmt.getLong(_columnIndexOfLocalRevision)
          val _tmpBaseServerRevision: Long?
          if (_stmt.isNull(_columnIndexOfBaseServerRevision)) {
            _tmpBaseServerRevision = null
          } else {
            _tmpBaseServerRevision = _stmt.getLong(_columnIndexOfBaseServerRevision)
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
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Positional arguments: their order must follow the parameters of
          // UserSyncOperationEntity's constructor.
          _item = UserSyncOperationEntity(_tmpOperationId,_tmpEntityType,_tmpEntityId,_tmpOperation,_tmpState,_tmpAttemptCount,_tmpAvailableAt,_tmpPayloadHash,_tmpLocalRevision,_tmpBaseServerRevision,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally so a failed bind, column lookup or step still releases the statement.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the other queued copies of the same operation on the same entity, keeping
   * keepOperationId, and only rows in 'pending' or 'failed'. Example: rows A (pending), B (failed)
   * and C (in_progress) for one entity and operation, keepOperationId = A: only B is deleted; C
   * stays because it is in progress.
   */
  public override suspend fun deleteSupersededRetryableOperations(
    entityType: String,
    entityId: String,
    operation: String,
    keepOperationId: String,
  ): Unit {
    val _sql: String = """
        |
        |        DELETE FROM user_sync_operations
        |        WHERE entityType = ?
        |            AND entityId = ?
        |            AND operation = ?
        |            AND operationId != ?
        |            AND state IN ('pending', 'failed')
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityId)
        _argIndex = 3
        _stmt.bindText(_argIndex, operation)
        _argIndex = 4
        _stmt.bindText(_argIndex, keepOperationId)
        // A DELETE yields no row, so one step() runs it and its result is ignored; deleting
        // nothing is not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites state, attemptCount, availableAt, both error fields and updatedAt of one row;
   * payloadHash, the revisions and createdAt stay. Null error arguments write NULL and so clear an
   * earlier error. An operationId with no row changes nothing and raises no error.
   */
  public override suspend fun updateState(
    operationId: String,
    state: String,
    attemptCount: Int,
    availableAt: Long,
    lastErrorCode: String?,
    lastErrorMessage: String?,
    updatedAt: Long,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE user_sync_operations
        |        SET state = ?,
        |            attemptCount = ?,
        |            availableAt = ?,
        |            lastErrorCode = ?,
        |            lastErrorMessage = ?,
        |            updatedAt = ?
        |        WHERE operationId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindLong(_argIndex, attemptCount.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, availableAt)
        _argIndex = 4
        if (lastErrorCode == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, lastErrorCode)
        }
        _argIndex = 5
        if (lastErrorMessage == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, lastErrorMessage)
        }
        _argIndex = 6
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 7
        _stmt.bindText(_argIndex, operationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves rows still in inProgressState whose updatedAt is at or before staleBefore into
   * pendingState and makes them due at now. Example: staleBefore = 5000, now = 9000: a row updated
   * at 4000 becomes pending with availableAt and updatedAt 9000, one updated at 6000 is left.
   * getReadyOperations only picks them up when pendingState is the text 'pending'.
   */
  public override suspend fun resetStaleInProgress(
    inProgressState: String,
    pendingState: String,
    staleBefore: Long,
    now: Long,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE user_sync_operations
        |        SET state = ?,
        |            availableAt = ?,
        |            updatedAt = ?
        |        WHERE state = ? AND updatedAt <= ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bind order follows the SQL placeholders, not the parameter list: pendingState is bound
        // first and inProgressState only fourth.
        _stmt.bindText(_argIndex, pendingState)
        _argIndex = 2
        // now is bound twice, as the new availableAt and as updatedAt, so reset rows are due at
        // once.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
        _stmt.bindText(_argIndex, inProgressState)
        _argIndex = 5
        _stmt.bindLong(_argIndex, staleBefore)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every 'pending' or 'in_progress' row for one entity across all operations; 'failed'
   * rows are left out. The SQL has no ORDER BY, so the row order is not fixed.
   */
  public override suspend fun getOutstandingForEntity(
    entityType: String,
    entityId: String,
  ): List<UserSyncOperationEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM user_sync_operations
        |        WHERE entityType = ?
        |            AND entityId = ?
        |            AND state IN ('pending', 'in_progress')
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityId)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfAvailableAt: Int = getColumnIndexOrThrow(_stmt, "availableAt")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfLocalRevision: Int = getColumnIndexOrThrow(_stmt, "localRevision")
        val _columnIndexOfBaseServerRevision: Int = getColumnIndexOrThrow(_stmt, "baseServerRevision")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_stmt, "lastErrorMessage")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<UserSyncOperationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserSyncOperationEntity
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpAvailableAt: Long
          _tmpAvailableAt = _stmt.getLong(_columnIndexOfAvailableAt)
          val _tmpPayloadHash: String?
          if (_stmt.isNull(_columnIndexOfPayloadHash)) {
            _tmpPayloadHash = null
          } else {
            _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          }
          val _tmpLocalRevision: Long
          _tmpLocalRevision = _stmt.getLong(_columnIndexOfLocalRevision)
          val _tmpBaseServerRevision: Long?
          if (_stmt.isNull(_columnIndexOfBaseServerRevision)) {
            _tmpBaseServerRevision = null
          } else {
            _tmpBaseServerRevision = _stmt.getLong(_columnIndexOfBaseServerRevision)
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
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = UserSyncOperationEntity(_tmpOperationId,_tmpEntityType,_tmpEntityId,_tmpOperation,_tmpState,_tmpAttemptCount,_tmpAvailableAt,_tmpPayloadHash,_tmpLocalRevision,_tmpBaseServerRevision,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one row by key; an unknown id deletes nothing and does not throw.
   */
  public override suspend fun deleteById(operationId: String): Unit {
    val _sql: String = "DELETE FROM user_sync_operations WHERE operationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, operationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Turns every 'failed' row back into 'pending', due at now, except rows whose availableAt equals
   * terminalAvailableAt, which stay failed. Example: a failed row with availableAt 3000 becomes
   * pending at now, while a failed row whose availableAt equals terminalAvailableAt is untouched.
   * attemptCount and the error fields are not reset.
   */
  public override suspend fun makeRetryableOperationsAvailableNow(
    now: Long,
    terminalAvailableAt: Long,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE user_sync_operations
        |        SET state = 'pending',
        |            availableAt = ?,
        |            updatedAt = ?
        |        WHERE state = 'failed' AND availableAt != ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, terminalAvailableAt)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Not suspend: createFlow runs the count when collected and again each time user_sync_operations
   * is changed through this database, emitting the new number.
   */
  public override fun observeOutstandingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM user_sync_operations WHERE state IN ('pending', 'in_progress')"
    return createFlow(__db, false, arrayOf("user_sync_operations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, 0 on an empty table; the else branch only covers a
        // statement that produces no row.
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
   * Same count as observeOutstandingCount, read once; both queries must list the same states for
   * the two to agree.
   */
  public override suspend fun countPendingOrInProgress(): Int {
    val _sql: String = "SELECT COUNT(*) FROM user_sync_operations WHERE state IN ('pending', 'in_progress')"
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
   * Counts all failed rows, including those at terminalAvailableAt that
   * makeRetryableOperationsAvailableNow leaves failed.
   */
  public override suspend fun countFailed(): Int {
    val _sql: String = "SELECT COUNT(*) FROM user_sync_operations WHERE state = 'failed'"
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

  public companion object {
    /**
     * No type converter is needed: every column maps directly to String, Long or Int, nullable or
     * not.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
