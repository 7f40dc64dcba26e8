package com.example.tripforfun

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(
    value = ["androidx.room.RoomProcessor"],
)
@Suppress(
    names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"],
)
public class UserSyncEntityStateDao_Impl(
    __db: RoomDatabase,
) : UserSyncEntityStateDao {
  private val db: RoomDatabase

  private val __insertAdapterOfUserSyncEntityStateEntity:
      EntityInsertAdapter<UserSyncEntityStateEntity>
  init {
    this.db = __db
    this.__insertAdapterOfUserSyncEntityStateEntity = object :
        EntityInsertAdapter<UserSyncEntityStateEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user_sync_entity_states` (`entityType`,`entityId`,`payloadHash`,`syncState`,`lastSyncedAt`,`serverRevision`,`lastErrorCode`,`lastErrorMessage`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserSyncEntityStateEntity) {
        statement.bindText(1, entity.entityType)
        statement.bindText(2, entity.entityId)
        val _tmpPayloadHash: String? = entity.payloadHash
        if (_tmpPayloadHash == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpPayloadHash)
        }
        statement.bindText(4, entity.syncState)
        val _tmpLastSyncedAt: Long? = entity.lastSyncedAt
        if (_tmpLastSyncedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpLastSyncedAt)
        }
        val _tmpServerRevision: Long? = entity.serverRevision
        if (_tmpServerRevision == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpServerRevision)
        }
        val _tmpLastErrorCode: String? = entity.lastErrorCode
        if (_tmpLastErrorCode == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastErrorCode)
        }
        val _tmpLastErrorMessage: String? = entity.lastErrorMessage
        if (_tmpLastErrorMessage == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLastErrorMessage)
        }
        statement.bindLong(9, entity.updatedAt)
      }
    }
  }

  public override suspend fun upsert(state: UserSyncEntityStateEntity): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfUserSyncEntityStateEntity.insert(_connection, state)
  }

  public override suspend fun get(entityType: String, entityId: String): UserSyncEntityStateEntity? {
    val _sql: String = "SELECT * FROM user_sync_entity_states WHERE entityType = ? AND entityId = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityId)
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_stmt, "lastErrorMessage")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: UserSyncEntityStateEntity?
        if (_stmt.step()) {
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpPayloadHash: String?
          if (_stmt.isNull(_columnIndexOfPayloadHash)) {
            _tmpPayloadHash = null
          } else {
            _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          }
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
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = UserSyncEntityStateEntity(_tmpEntityType,_tmpEntityId,_tmpPayloadHash,_tmpSyncState,_tmpLastSyncedAt,_tmpServerRevision,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByEntityType(entityType: String): List<UserSyncEntityStateEntity> {
    val _sql: String = "SELECT * FROM user_sync_entity_states WHERE entityType = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_stmt, "lastErrorMessage")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<UserSyncEntityStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserSyncEntityStateEntity
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpPayloadHash: String?
          if (_stmt.isNull(_columnIndexOfPayloadHash)) {
            _tmpPayloadHash = null
          } else {
            _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          }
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
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = UserSyncEntityStateEntity(_tmpEntityType,_tmpEntityId,_tmpPayloadHash,_tmpSyncState,_tmpLastSyncedAt,_tmpServerRevision,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByEntityTypeAndEntityIdPrefix(
    entityType: String,
    entityIdPrefix: String,
  ): List<UserSyncEntityStateEntity> {
    val _sql: String = "SELECT * FROM user_sync_entity_states WHERE entityType = ? AND entityId LIKE ? || '%'"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityIdPrefix)
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_stmt, "lastErrorMessage")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<UserSyncEntityStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserSyncEntityStateEntity
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpPayloadHash: String?
          if (_stmt.isNull(_columnIndexOfPayloadHash)) {
            _tmpPayloadHash = null
          } else {
            _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          }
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
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = UserSyncEntityStateEntity(_tmpEntityType,_tmpEntityId,_tmpPayloadHash,_tmpSyncState,_tmpLastSyncedAt,_tmpServerRevision,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countAll(): Int {
    val _sql: String = "SELECT COUNT(*) FROM user_sync_entity_states"
    return performSuspending(db, true, false) { _connection ->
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

  public override suspend fun countSynced(): Int {
    val _sql: String = "SELECT COUNT(*) FROM user_sync_entity_states WHERE syncState = 'synced'"
    return performSuspending(db, true, false) { _connection ->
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

  public override suspend fun countPendingOrFailed(): Int {
    val _sql: String = "SELECT COUNT(*) FROM user_sync_entity_states WHERE syncState IN ('pending', 'failed')"
    return performSuspending(db, true, false) { _connection ->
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

  public override suspend fun markSynced(
    entityType: String,
    entityId: String,
    payloadHash: String?,
    syncState: String,
    lastSyncedAt: Long,
    serverRevision: Long,
    updatedAt: Long,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE user_sync_entity_states
        |        SET payloadHash = ?,
        |            syncState = ?,
        |            lastSyncedAt = ?,
        |            serverRevision = ?,
        |            lastErrorCode = NULL,
        |            lastErrorMessage = NULL,
        |            updatedAt = ?
        |        WHERE entityType = ?
        |          AND entityId = ?
        |        
        """.trimMargin()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (payloadHash == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, payloadHash)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, syncState)
        _argIndex = 3
        _stmt.bindLong(_argIndex, lastSyncedAt)
        _argIndex = 4
        _stmt.bindLong(_argIndex, serverRevision)
        _argIndex = 5
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 6
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 7
        _stmt.bindText(_argIndex, entityId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markFailed(
    entityType: String,
    entityId: String,
    syncState: String,
    lastErrorCode: String,
    lastErrorMessage: String,
    updatedAt: Long,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE user_sync_entity_states
        |        SET syncState = ?,
        |            lastErrorCode = ?,
        |            lastErrorMessage = ?,
        |            updatedAt = ?
        |        WHERE entityType = ?
        |          AND entityId = ?
        |        
        """.trimMargin()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, syncState)
        _argIndex = 2
        _stmt.bindText(_argIndex, lastErrorCode)
        _argIndex = 3
        _stmt.bindText(_argIndex, lastErrorMessage)
        _argIndex = 4
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 5
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 6
        _stmt.bindText(_argIndex, entityId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(entityType: String, entityId: String): Unit {
    val _sql: String = "DELETE FROM user_sync_entity_states WHERE entityType = ? AND entityId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityId)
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
