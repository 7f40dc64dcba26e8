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
public class UserSyncStatusDao_Impl(
  __db: RoomDatabase,
) : UserSyncStatusDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfUserSyncStatusEntity: EntityInsertAdapter<UserSyncStatusEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfUserSyncStatusEntity = object : EntityInsertAdapter<UserSyncStatusEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `user_sync_status` (`statusId`,`status`,`lastLocalScanAt`,`lastManualSyncAt`,`lastSuccessfulSyncAt`,`serverRevision`,`syncableTripCount`,`syncablePoiCount`,`myPlaceCount`,`savedPublicPlaceCount`,`builderSessionCount`,`builderBasketItemCount`,`builderSessionItemCount`,`routeArtifactCount`,`pendingOperationCount`,`failedOperationCount`,`compressedRouteBytes`,`uncompressedRouteBytes`,`lastErrorCode`,`lastErrorMessage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserSyncStatusEntity) {
        statement.bindText(1, entity.statusId)
        statement.bindText(2, entity.status)
        statement.bindLong(3, entity.lastLocalScanAt)
        val _tmpLastManualSyncAt: Long? = entity.lastManualSyncAt
        if (_tmpLastManualSyncAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpLastManualSyncAt)
        }
        val _tmpLastSuccessfulSyncAt: Long? = entity.lastSuccessfulSyncAt
        if (_tmpLastSuccessfulSyncAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpLastSuccessfulSyncAt)
        }
        val _tmpServerRevision: Long? = entity.serverRevision
        if (_tmpServerRevision == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpServerRevision)
        }
        statement.bindLong(7, entity.syncableTripCount.toLong())
        statement.bindLong(8, entity.syncablePoiCount.toLong())
        statement.bindLong(9, entity.myPlaceCount.toLong())
        statement.bindLong(10, entity.savedPublicPlaceCount.toLong())
        statement.bindLong(11, entity.builderSessionCount.toLong())
        statement.bindLong(12, entity.builderBasketItemCount.toLong())
        statement.bindLong(13, entity.builderSessionItemCount.toLong())
        statement.bindLong(14, entity.routeArtifactCount.toLong())
        statement.bindLong(15, entity.pendingOperationCount.toLong())
        statement.bindLong(16, entity.failedOperationCount.toLong())
        statement.bindLong(17, entity.compressedRouteBytes)
        statement.bindLong(18, entity.uncompressedRouteBytes)
        val _tmpLastErrorCode: String? = entity.lastErrorCode
        if (_tmpLastErrorCode == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpLastErrorCode)
        }
        val _tmpLastErrorMessage: String? = entity.lastErrorMessage
        if (_tmpLastErrorMessage == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpLastErrorMessage)
        }
      }
    }
  }

  public override suspend fun upsert(status: UserSyncStatusEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfUserSyncStatusEntity.insert(_connection, status)
  }

  public override suspend fun get(statusId: String): UserSyncStatusEntity? {
    val _sql: String = "SELECT * FROM user_sync_status WHERE statusId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, statusId)
        val _columnIndexOfStatusId: Int = getColumnIndexOrThrow(_stmt, "statusId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLastLocalScanAt: Int = getColumnIndexOrThrow(_stmt, "lastLocalScanAt")
        val _columnIndexOfLastManualSyncAt: Int = getColumnIndexOrThrow(_stmt,
            "lastManualSyncAt")
        val _columnIndexOfLastSuccessfulSyncAt: Int = getColumnIndexOrThrow(_stmt,
            "lastSuccessfulSyncAt")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfSyncableTripCount: Int = getColumnIndexOrThrow(_stmt,
            "syncableTripCount")
        val _columnIndexOfSyncablePoiCount: Int = getColumnIndexOrThrow(_stmt,
            "syncablePoiCount")
        val _columnIndexOfMyPlaceCount: Int = getColumnIndexOrThrow(_stmt, "myPlaceCount")
        val _columnIndexOfSavedPublicPlaceCount: Int = getColumnIndexOrThrow(_stmt,
            "savedPublicPlaceCount")
        val _columnIndexOfBuilderSessionCount: Int = getColumnIndexOrThrow(_stmt,
            "builderSessionCount")
        val _columnIndexOfBuilderBasketItemCount: Int = getColumnIndexOrThrow(_stmt,
            "builderBasketItemCount")
        val _columnIndexOfBuilderSessionItemCount: Int = getColumnIndexOrThrow(_stmt,
            "builderSessionItemCount")
        val _columnIndexOfRouteArtifactCount: Int = getColumnIndexOrThrow(_stmt,
            "routeArtifactCount")
        val _columnIndexOfPendingOperationCount: Int = getColumnIndexOrThrow(_stmt,
            "pendingOperationCount")
        val _columnIndexOfFailedOperationCount: Int = getColumnIndexOrThrow(_stmt,
            "failedOperationCount")
        val _columnIndexOfCompressedRouteBytes: Int = getColumnIndexOrThrow(_stmt,
            "compressedRouteBytes")
        val _columnIndexOfUncompressedRouteBytes: Int = getColumnIndexOrThrow(_stmt,
            "uncompressedRouteBytes")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_stmt, "lastErrorMessage")
        val _result: UserSyncStatusEntity?
        if (_stmt.step()) {
          val _tmpStatusId: String
          _tmpStatusId = _stmt.getText(_columnIndexOfStatusId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpLastLocalScanAt: Long
          _tmpLastLocalScanAt = _stmt.getLong(_columnIndexOfLastLocalScanAt)
          val _tmpLastManualSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastManualSyncAt)) {
            _tmpLastManualSyncAt = null
          } else {
            _tmpLastManualSyncAt = _stmt.getLong(_columnIndexOfLastManualSyncAt)
          }
          val _tmpLastSuccessfulSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSuccessfulSyncAt)) {
            _tmpLastSuccessfulSyncAt = null
          } else {
            _tmpLastSuccessfulSyncAt = _stmt.getLong(_columnIndexOfLastSuccessfulSyncAt)
          }
          val _tmpServerRevision: Long?
          if (_stmt.isNull(_columnIndexOfServerRevision)) {
            _tmpServerRevision = null
          } else {
            _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision)
          }
          val _tmpSyncableTripCount: Int
          _tmpSyncableTripCount = _stmt.getLong(_columnIndexOfSyncableTripCount).toInt()
          val _tmpSyncablePoiCount: Int
          _tmpSyncablePoiCount = _stmt.getLong(_columnIndexOfSyncablePoiCount).toInt()
          val _tmpMyPlaceCount: Int
          _tmpMyPlaceCount = _stmt.getLong(_columnIndexOfMyPlaceCount).toInt()
          val _tmpSavedPublicPlaceCount: Int
          _tmpSavedPublicPlaceCount = _stmt.getLong(_columnIndexOfSavedPublicPlaceCount).toInt()
          val _tmpBuilderSessionCount: Int
          _tmpBuilderSessionCount = _stmt.getLong(_columnIndexOfBuilderSessionCount).toInt()
          val _tmpBuilderBasketItemCount: Int
          _tmpBuilderBasketItemCount = _stmt.getLong(_columnIndexOfBuilderBasketItemCount).toInt()
          val _tmpBuilderSessionItemCount: Int
          _tmpBuilderSessionItemCount = _stmt.getLong(_columnIndexOfBuilderSessionItemCount).toInt()
          val _tmpRouteArtifactCount: Int
          _tmpRouteArtifactCount = _stmt.getLong(_columnIndexOfRouteArtifactCount).toInt()
          val _tmpPendingOperationCount: Int
          _tmpPendingOperationCount = _stmt.getLong(_columnIndexOfPendingOperationCount).toInt()
          val _tmpFailedOperationCount: Int
          _tmpFailedOperationCount = _stmt.getLong(_columnIndexOfFailedOperationCount).toInt()
          val _tmpCompressedRouteBytes: Long
          _tmpCompressedRouteBytes = _stmt.getLong(_columnIndexOfCompressedRouteBytes)
          val _tmpUncompressedRouteBytes: Long
          _tmpUncompressedRouteBytes = _stmt.getLong(_columnIndexOfUncompressedRouteBytes)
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
          _result =
              UserSyncStatusEntity(_tmpStatusId,_tmpStatus,_tmpLastLocalScanAt,_tmpLastManualSyncAt,_tmpLastSuccessfulSyncAt,_tmpServerRevision,_tmpSyncableTripCount,_tmpSyncablePoiCount,_tmpMyPlaceCount,_tmpSavedPublicPlaceCount,_tmpBuilderSessionCount,_tmpBuilderBasketItemCount,_tmpBuilderSessionItemCount,_tmpRouteArtifactCount,_tmpPendingOperationCount,_tmpFailedOperationCount,_tmpCompressedRouteBytes,_tmpUncompressedRouteBytes,_tmpLastErrorCode,_tmpLastErrorMessage)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(statusId: String): Flow<UserSyncStatusEntity?> {
    val _sql: String = "SELECT * FROM user_sync_status WHERE statusId = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("user_sync_status"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, statusId)
        val _columnIndexOfStatusId: Int = getColumnIndexOrThrow(_stmt, "statusId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLastLocalScanAt: Int = getColumnIndexOrThrow(_stmt, "lastLocalScanAt")
        val _columnIndexOfLastManualSyncAt: Int = getColumnIndexOrThrow(_stmt,
            "lastManualSyncAt")
        val _columnIndexOfLastSuccessfulSyncAt: Int = getColumnIndexOrThrow(_stmt,
            "lastSuccessfulSyncAt")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfSyncableTripCount: Int = getColumnIndexOrThrow(_stmt,
            "syncableTripCount")
        val _columnIndexOfSyncablePoiCount: Int = getColumnIndexOrThrow(_stmt,
            "syncablePoiCount")
        val _columnIndexOfMyPlaceCount: Int = getColumnIndexOrThrow(_stmt, "myPlaceCount")
        val _columnIndexOfSavedPublicPlaceCount: Int = getColumnIndexOrThrow(_stmt,
            "savedPublicPlaceCount")
        val _columnIndexOfBuilderSessionCount: Int = getColumnIndexOrThrow(_stmt,
            "builderSessionCount")
        val _columnIndexOfBuilderBasketItemCount: Int = getColumnIndexOrThrow(_stmt,
            "builderBasketItemCount")
        val _columnIndexOfBuilderSessionItemCount: Int = getColumnIndexOrThrow(_stmt,
            "builderSessionItemCount")
        val _columnIndexOfRouteArtifactCount: Int = getColumnIndexOrThrow(_stmt,
            "routeArtifactCount")
        val _columnIndexOfPendingOperationCount: Int = getColumnIndexOrThrow(_stmt,
            "pendingOperationCount")
        val _columnIndexOfFailedOperationCount: Int = getColumnIndexOrThrow(_stmt,
            "failedOperationCount")
        val _columnIndexOfCompressedRouteBytes: Int = getColumnIndexOrThrow(_stmt,
            "compressedRouteBytes")
        val _columnIndexOfUncompressedRouteBytes: Int = getColumnIndexOrThrow(_stmt,
            "uncompressedRouteBytes")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_stmt, "lastErrorMessage")
        val _result: UserSyncStatusEntity?
        if (_stmt.step()) {
          val _tmpStatusId: String
          _tmpStatusId = _stmt.getText(_columnIndexOfStatusId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpLastLocalScanAt: Long
          _tmpLastLocalScanAt = _stmt.getLong(_columnIndexOfLastLocalScanAt)
          val _tmpLastManualSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastManualSyncAt)) {
            _tmpLastManualSyncAt = null
          } else {
            _tmpLastManualSyncAt = _stmt.getLong(_columnIndexOfLastManualSyncAt)
          }
          val _tmpLastSuccessfulSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSuccessfulSyncAt)) {
            _tmpLastSuccessfulSyncAt = null
          } else {
            _tmpLastSuccessfulSyncAt = _stmt.getLong(_columnIndexOfLastSuccessfulSyncAt)
          }
          val _tmpServerRevision: Long?
          if (_stmt.isNull(_columnIndexOfServerRevision)) {
            _tmpServerRevision = null
          } else {
            _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision)
          }
          val _tmpSyncableTripCount: Int
          _tmpSyncableTripCount = _stmt.getLong(_columnIndexOfSyncableTripCount).toInt()
          val _tmpSyncablePoiCount: Int
          _tmpSyncablePoiCount = _stmt.getLong(_columnIndexOfSyncablePoiCount).toInt()
          val _tmpMyPlaceCount: Int
          _tmpMyPlaceCount = _stmt.getLong(_columnIndexOfMyPlaceCount).toInt()
          val _tmpSavedPublicPlaceCount: Int
          _tmpSavedPublicPlaceCount = _stmt.getLong(_columnIndexOfSavedPublicPlaceCount).toInt()
          val _tmpBuilderSessionCount: Int
          _tmpBuilderSessionCount = _stmt.getLong(_columnIndexOfBuilderSessionCount).toInt()
          val _tmpBuilderBasketItemCount: Int
          _tmpBuilderBasketItemCount = _stmt.getLong(_columnIndexOfBuilderBasketItemCount).toInt()
          val _tmpBuilderSessionItemCount: Int
          _tmpBuilderSessionItemCount = _stmt.getLong(_columnIndexOfBuilderSessionItemCount).toInt()
          val _tmpRouteArtifactCount: Int
          _tmpRouteArtifactCount = _stmt.getLong(_columnIndexOfRouteArtifactCount).toInt()
          val _tmpPendingOperationCount: Int
          _tmpPendingOperationCount = _stmt.getLong(_columnIndexOfPendingOperationCount).toInt()
          val _tmpFailedOperationCount: Int
          _tmpFailedOperationCount = _stmt.getLong(_columnIndexOfFailedOperationCount).toInt()
          val _tmpCompressedRouteBytes: Long
          _tmpCompressedRouteBytes = _stmt.getLong(_columnIndexOfCompressedRouteBytes)
          val _tmpUncompressedRouteBytes: Long
          _tmpUncompressedRouteBytes = _stmt.getLong(_columnIndexOfUncompressedRouteBytes)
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
          _result =
              UserSyncStatusEntity(_tmpStatusId,_tmpStatus,_tmpLastLocalScanAt,_tmpLastManualSyncAt,_tmpLastSuccessfulSyncAt,_tmpServerRevision,_tmpSyncableTripCount,_tmpSyncablePoiCount,_tmpMyPlaceCount,_tmpSavedPublicPlaceCount,_tmpBuilderSessionCount,_tmpBuilderBasketItemCount,_tmpBuilderSessionItemCount,_tmpRouteArtifactCount,_tmpPendingOperationCount,_tmpFailedOperationCount,_tmpCompressedRouteBytes,_tmpUncompressedRouteBytes,_tmpLastErrorCode,_tmpLastErrorMessage)
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    })
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
