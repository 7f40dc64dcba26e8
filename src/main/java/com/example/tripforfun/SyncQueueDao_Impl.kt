package com.example.tripforfun

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SyncQueueDao_Impl(
  __db: RoomDatabase,
) : SyncQueueDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSyncQueueItem: EntityInsertAdapter<SyncQueueItem>
  init {
    this.__db = __db
    this.__insertAdapterOfSyncQueueItem = object : EntityInsertAdapter<SyncQueueItem>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sync_queue` (`queueId`,`tripId`,`operation`,`state`,`attemptCount`,`availableAt`,`lastError`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncQueueItem) {
        statement.bindLong(1, entity.queueId)
        statement.bindText(2, entity.tripId)
        statement.bindText(3, entity.operation)
        statement.bindText(4, entity.state)
        statement.bindLong(5, entity.attemptCount.toLong())
        statement.bindLong(6, entity.availableAt)
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastError)
        }
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
      }
    }
  }

  public override suspend fun upsert(item: SyncQueueItem): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSyncQueueItem.insertAndReturnId(_connection, item)
    _result
  }

  public override suspend fun getReadyItems(now: Long, limit: Int): List<SyncQueueItem> {
    val _sql: String = "SELECT * FROM sync_queue WHERE state IN ('pending', 'failed') AND availableAt <= ? ORDER BY createdAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfQueueId: Int = getColumnIndexOrThrow(_stmt, "queueId")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfAvailableAt: Int = getColumnIndexOrThrow(_stmt, "availableAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SyncQueueItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncQueueItem
          val _tmpQueueId: Long
          _tmpQueueId = _stmt.getLong(_columnIndexOfQueueId)
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpAvailableAt: Long
          _tmpAvailableAt = _stmt.getLong(_columnIndexOfAvailableAt)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = SyncQueueItem(_tmpQueueId,_tmpTripId,_tmpOperation,_tmpState,_tmpAttemptCount,_tmpAvailableAt,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByTripAndOperation(tripId: String, operation: String): SyncQueueItem? {
    val _sql: String = "SELECT * FROM sync_queue WHERE tripId = ? AND operation = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, tripId)
        _argIndex = 2
        _stmt.bindText(_argIndex, operation)
        val _columnIndexOfQueueId: Int = getColumnIndexOrThrow(_stmt, "queueId")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfAvailableAt: Int = getColumnIndexOrThrow(_stmt, "availableAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: SyncQueueItem?
        if (_stmt.step()) {
          val _tmpQueueId: Long
          _tmpQueueId = _stmt.getLong(_columnIndexOfQueueId)
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpAvailableAt: Long
          _tmpAvailableAt = _stmt.getLong(_columnIndexOfAvailableAt)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = SyncQueueItem(_tmpQueueId,_tmpTripId,_tmpOperation,_tmpState,_tmpAttemptCount,_tmpAvailableAt,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeOutstandingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM sync_queue WHERE state IN ('pending', 'failed', 'in_progress')"
    return createFlow(__db, false, arrayOf("sync_queue")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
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

  public override suspend fun resetStaleInProgress(
    inProgressState: String,
    pendingState: String,
    staleBefore: Long,
    now: Long,
  ) {
    val _sql: String = "UPDATE sync_queue SET state = ?, availableAt = ?, updatedAt = ? WHERE state = ? AND updatedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, pendingState)
        _argIndex = 2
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

  public override suspend fun deleteByTripAndOperation(tripId: String, operation: String) {
    val _sql: String = "DELETE FROM sync_queue WHERE tripId = ? AND operation = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, tripId)
        _argIndex = 2
        _stmt.bindText(_argIndex, operation)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateState(
    queueId: Long,
    state: String,
    attemptCount: Int,
    availableAt: Long,
    lastError: String?,
    updatedAt: Long,
  ) {
    val _sql: String = "UPDATE sync_queue SET state = ?, attemptCount = ?, availableAt = ?, lastError = ?, updatedAt = ? WHERE queueId = ?"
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
        if (lastError == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, lastError)
        }
        _argIndex = 5
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 6
        _stmt.bindLong(_argIndex, queueId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
