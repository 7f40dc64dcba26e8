/*
 * Reads and writes rows of the saved_public_places table for SavedPublicPlaceDao through one
 * RoomDatabase handle. Every method hands its work to performSuspending: reads pass the flags for
 * a read-only call without a transaction, and writes (upsert, deleteById) pass the flags for a
 * writable call inside a transaction. Writes go through an insert adapter that binds an entity's
 * fifteen fields to placeholders in a fixed order. Reads prepare a fresh statement per call, bind
 * any arguments, look up column positions by name, and build SavedPublicPlaceEntity objects row by
 * row. Each statement is closed in a finally block, whether the query returns normally or throws.
 */
package com.example.tripforfun

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements SavedPublicPlaceDao over a RoomDatabase. Apart from the database handle and the
 * insert adapter, it keeps no state between calls, so each method can be called on its own in any
 * order.
 */
@Suppress("UNCHECKED_CAST")
public class SavedPublicPlaceDao_Impl(
  __db: RoomDatabase,
) : SavedPublicPlaceDao {
  /**
   * The database that every method passes to performSuspending. It is assigned once in init and
   * never reassigned.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Builds and binds the single INSERT OR REPLACE statement used by upsert. Under SQLite's REPLACE
   * conflict rule, a new row that clashes with an existing row on a primary or unique key deletes
   * that row first, so saving the same place again overwrites it instead of failing.
   */
  private val __insertAdapterOfSavedPublicPlaceEntity: EntityInsertAdapter<SavedPublicPlaceEntity> =
      object : EntityInsertAdapter<SavedPublicPlaceEntity>() {
        // The column list and the fifteen placeholders must stay in the same order as the 1-based
        // indices used in bind. Adding a column means adding a placeholder here and a bind call
        // below.
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `saved_public_places` (`place_id`,`source_trip_id`,`source_poi_id`,`title`,`description`,`author_name`,`author_user_id`,`source_trip_title`,`lat`,`lon`,`image_url`,`primary_category`,`tags_text`,`created_at_millis`,`saved_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // Binds by position, from 1 to 15. Each nullable String field is tested first: null binds
        // SQL NULL and any other value binds as text. For example, an entity with description =
        // null leaves placeholder 5 as NULL. The non-null fields placeId, title, primaryCategory
        // and tagsText are bound directly.
        protected override fun bind(statement: SQLiteStatement, entity: SavedPublicPlaceEntity) {
          statement.bindText(1, entity.placeId)
          val _tmpSourceTripId: String? = entity.sourceTripId
          if (_tmpSourceTripId == null) {
            statement.bindNull(2)
          } else {
            statement.bindText(2, _tmpSourceTripId)
          }
          val _tmpSourcePoiId: String? = entity.sourcePoiId
          if (_tmpSourcePoiId == null) {
            statement.bindNull(3)
          } else {
            statement.bindText(3, _tmpSourcePoiId)
          }
          statement.bindText(4, entity.title)
          val _tmpDescription: String? = entity.description
          if (_tmpDescription == null) {
            statement.bindNull(5)
          } else {
            statement.bindText(5, _tmpDescription)
          }
          val _tmpAuthorName: String? = entity.authorName
          if (_tmpAuthorName == null) {
            statement.bindNull(6)
          } else {
            statement.bindText(6, _tmpAuthorName)
          }
          val _tmpAuthorUserId: String? = entity.authorUserId
          if (_tmpAuthorUserId == null) {
            statement.bindNull(7)
          } else {
            statement.bindText(7, _tmpAuthorUserId)
          }
          val _tmpSourceTripTitle: String? = entity.sourceTripTitle
          if (_tmpSourceTripTitle == null) {
            statement.bindNull(8)
          } else {
            statement.bindText(8, _tmpSourceTripTitle)
          }
          // Coordinates are stored as REAL values at positions 9 and 10. Neither one is nullable
          // here.
          statement.bindDouble(9, entity.lat)
          statement.bindDouble(10, entity.lon)
          val _tmpImageUrl: String? = entity.imageUrl
          if (_tmpImageUrl == null) {
            statement.bindNull(11)
          } else {
            statement.bindText(11, _tmpImageUrl)
          }
          statement.bindText(12, entity.primaryCategory)
          statement.bindText(13, entity.tagsText)
          // Both timestamps are bound as 64-bit integers. saved_at is the column that getAll and
          // getRecent sort on, newest first.
          statement.bindLong(14, entity.createdAtMillis)
          statement.bindLong(15, entity.savedAt)
        }
      }

  /**
   * Inserts or overwrites one saved place. The flags passed to performSuspending make this a
   * writable call wrapped in a transaction, so the insert either commits fully or not at all.
   */
  public override suspend fun upsert(place: SavedPublicPlaceEntity) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfSavedPublicPlaceEntity.insert(_connection, place)
    }
  }

  /**
   * Returns every place_id in the table, or an empty list if the table is empty. The query has no
   * ORDER BY, so callers should not rely on the order of the IDs.
   */
  public override suspend fun getSavedPlaceIds(): List<String> {
    val _sql: String = "SELECT place_id FROM saved_public_places"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement even when step or getText throws. Without
      // it, the statement would stay open on the connection.
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only one column is selected, so index 0 is place_id. It is read as non-null text with
          // no isNull check.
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
   * Returns the number of rows. COUNT(*) always produces exactly one row, so the else branch that
   * yields 0 acts only as a fallback.
   */
  public override suspend fun countAll(): Int {
    val _sql: String = "SELECT COUNT(*) FROM saved_public_places"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns the count as a Long, and it is narrowed to Int for the return type.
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
   * Loads every saved place with the most recently saved first. For example, rows with saved_at
   * values of 100, 300 and 200 come back in the order 300, 200, 100. The order among equal
   * saved_at values is not specified.
   */
  public override suspend fun getAll(): List<SavedPublicPlaceEntity> {
    val _sql: String = "SELECT * FROM saved_public_places ORDER BY saved_at DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up once by name before any row is read, so the loop does not
        // depend on the column order of SELECT *. If a column is missing from the table, this
        // throws before any row is returned.
        val _columnIndexOfPlaceId: Int = getColumnIndexOrThrow(_stmt, "place_id")
        val _columnIndexOfSourceTripId: Int = getColumnIndexOrThrow(_stmt, "source_trip_id")
        val _columnIndexOfSourcePoiId: Int = getColumnIndexOrThrow(_stmt, "source_poi_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "author_name")
        val _columnIndexOfAuthorUserId: Int = getColumnIndexOrThrow(_stmt, "author_user_id")
        val _columnIndexOfSourceTripTitle: Int = getColumnIndexOrThrow(_stmt, "source_trip_title")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfPrimaryCategory: Int = getColumnIndexOrThrow(_stmt, "primary_category")
        val _columnIndexOfTagsText: Int = getColumnIndexOrThrow(_stmt, "tags_text")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "created_at_millis")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "saved_at")
        val _result: MutableList<SavedPublicPlaceEntity> = mutableListOf()
        // Each successful step yields one row. Nullable columns are checked with isNull before
        // reading, so SQL NULL becomes Kotlin null. Non-null columns are read directly.
        while (_stmt.step()) {
          val _item: SavedPublicPlaceEntity
          val _tmpPlaceId: String
          _tmpPlaceId = _stmt.getText(_columnIndexOfPlaceId)
          val _tmpSourceTripId: String?
          if (_stmt.isNull(_columnIndexOfSourceTripId)) {
            _tmpSourceTripId = null
          } else {
            _tmpSourceTripId = _stmt.getText(_columnIndexOfSourceTripId)
          }
          val _tmpSourcePoiId: String?
          if (_stmt.isNull(_columnIndexOfSourcePoiId)) {
            _tmpSourcePoiId = null
          } else {
            _tmpSourcePoiId = _stmt.getText(_columnIndexOfSourcePoiId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpAuthorName: String?
          if (_stmt.isNull(_columnIndexOfAuthorName)) {
            _tmpAuthorName = null
          } else {
            _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          }
          val _tmpAuthorUserId: String?
          if (_stmt.isNull(_columnIndexOfAuthorUserId)) {
            _tmpAuthorUserId = null
          } else {
            _tmpAuthorUserId = _stmt.getText(_columnIndexOfAuthorUserId)
          }
          val _tmpSourceTripTitle: String?
          if (_stmt.isNull(_columnIndexOfSourceTripTitle)) {
            _tmpSourceTripTitle = null
          } else {
            _tmpSourceTripTitle = _stmt.getText(_columnIndexOfSourceTripTitle)
          }
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpPrimaryCategory: String
          _tmpPrimaryCategory = _stmt.getText(_columnIndexOfPrimaryCategory)
          val _tmpTagsText: String
          _tmpTagsText = _stmt.getText(_columnIndexOfTagsText)
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          // The arguments are passed by position and must match the order of the
          // SavedPublicPlaceEntity constructor. This is the same order as the columns in the
          // insert statement.
          _item =
              SavedPublicPlaceEntity(_tmpPlaceId,_tmpSourceTripId,_tmpSourcePoiId,_tmpTitle,_tmpDescription,_tmpAuthorName,_tmpAuthorUserId,_tmpSourceTripTitle,_tmpLat,_tmpLon,_tmpImageUrl,_tmpPrimaryCategory,_tmpTagsText,_tmpCreatedAtMillis,_tmpSavedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one place by its ID. It returns the mapped entity, or null when no row has that
   * place_id.
   */
  public override suspend fun getById(placeId: String): SavedPublicPlaceEntity? {
    val _sql: String = "SELECT * FROM saved_public_places WHERE place_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binds placeId to the only placeholder. Indices start at 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, placeId)
        val _columnIndexOfPlaceId: Int = getColumnIndexOrThrow(_stmt, "place_id")
        val _columnIndexOfSourceTripId: Int = getColumnIndexOrThrow(_stmt, "source_trip_id")
        val _columnIndexOfSourcePoiId: Int = getColumnIndexOrThrow(_stmt, "source_poi_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "author_name")
        val _columnIndexOfAuthorUserId: Int = getColumnIndexOrThrow(_stmt, "author_user_id")
        val _columnIndexOfSourceTripTitle: Int = getColumnIndexOrThrow(_stmt, "source_trip_title")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfPrimaryCategory: Int = getColumnIndexOrThrow(_stmt, "primary_category")
        val _columnIndexOfTagsText: Int = getColumnIndexOrThrow(_stmt, "tags_text")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "created_at_millis")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "saved_at")
        val _result: SavedPublicPlaceEntity?
        if (_stmt.step()) {
          val _tmpPlaceId: String
          _tmpPlaceId = _stmt.getText(_columnIndexOfPlaceId)
          val _tmpSourceTripId: String?
          if (_stmt.isNull(_columnIndexOfSourceTripId)) {
            _tmpSourceTripId = null
          } else {
            _tmpSourceTripId = _stmt.getText(_columnIndexOfSourceTripId)
          }
          val _tmpSourcePoiId: String?
          if (_stmt.isNull(_columnIndexOfSourcePoiId)) {
            _tmpSourcePoiId = null
          } else {
            _tmpSourcePoiId = _stmt.getText(_columnIndexOfSourcePoiId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpAuthorName: String?
          if (_stmt.isNull(_columnIndexOfAuthorName)) {
            _tmpAuthorName = null
          } else {
            _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          }
          val _tmpAuthorUserId: String?
          if (_stmt.isNull(_columnIndexOfAuthorUserId)) {
            _tmpAuthorUserId = null
          } else {
            _tmpAuthorUserId = _stmt.getText(_columnIndexOfAuthorUserId)
          }
          val _tmpSourceTripTitle: String?
          if (_stmt.isNull(_columnIndexOfSourceTripTitle)) {
            _tmpSourceTripTitle = null
          } else {
            _tmpSourceTripTitle = _stmt.getText(_columnIndexOfSourceTripTitle)
          }
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpPrimaryCategory: String
          _tmpPrimaryCategory = _stmt.getText(_columnIndexOfPrimaryCategory)
          val _tmpTagsText: String
          _tmpTagsText = _stmt.getText(_columnIndexOfTagsText)
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          _result = SavedPublicPlaceEntity(_tmpPlaceId,_tmpSourceTripId,_tmpSourcePoiId,_tmpTitle,_tmpDescription,_tmpAuthorName,_tmpAuthorUserId,_tmpSourceTripTitle,_tmpLat,_tmpLon,_tmpImageUrl,_tmpPrimaryCategory,_tmpTagsText,_tmpCreatedAtMillis,_tmpSavedAt)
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
   * Returns up to limit saved places, newest first. For example, limit = 5 on a table of 3 rows
   * returns all 3, and limit = 0 returns an empty list. A negative LIMIT in SQLite means no upper
   * bound, so every row is returned.
   */
  public override suspend fun getRecent(limit: Int): List<SavedPublicPlaceEntity> {
    val _sql: String = "SELECT * FROM saved_public_places ORDER BY saved_at DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Int limit is widened to Long because bindLong takes a Long.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfPlaceId: Int = getColumnIndexOrThrow(_stmt, "place_id")
        val _columnIndexOfSourceTripId: Int = getColumnIndexOrThrow(_stmt, "source_trip_id")
        val _columnIndexOfSourcePoiId: Int = getColumnIndexOrThrow(_stmt, "source_poi_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "author_name")
        val _columnIndexOfAuthorUserId: Int = getColumnIndexOrThrow(_stmt, "author_user_id")
        val _columnIndexOfSourceTripTitle: Int = getColumnIndexOrThrow(_stmt, "source_trip_title")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfPrimaryCategory: Int = getColumnIndexOrThrow(_stmt, "primary_category")
        val _columnIndexOfTagsText: Int = getColumnIndexOrThrow(_stmt, "tags_text")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "created_at_millis")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "saved_at")
        val _result: MutableList<SavedPublicPlaceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SavedPublicPlaceEntity
          val _tmpPlaceId: String
          _tmpPlaceId = _stmt.getText(_columnIndexOfPlaceId)
          val _tmpSourceTripId: String?
          if (_stmt.isNull(_columnIndexOfSourceTripId)) {
            _tmpSourceTripId = null
          } else {
            _tmpSourceTripId = _stmt.getText(_columnIndexOfSourceTripId)
          }
          val _tmpSourcePoiId: String?
          if (_stmt.isNull(_columnIndexOfSourcePoiId)) {
            _tmpSourcePoiId = null
          } else {
            _tmpSourcePoiId = _stmt.getText(_columnIndexOfSourcePoiId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpAuthorName: String?
          if (_stmt.isNull(_columnIndexOfAuthorName)) {
            _tmpAuthorName = null
          } else {
            _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          }
          val _tmpAuthorUserId: String?
          if (_stmt.isNull(_columnIndexOfAuthorUserId)) {
            _tmpAuthorUserId = null
          } else {
            _tmpAuthorUserId = _stmt.getText(_columnIndexOfAuthorUserId)
          }
          val _tmpSourceTripTitle: String?
          if (_stmt.isNull(_columnIndexOfSourceTripTitle)) {
            _tmpSourceTripTitle = null
          } else {
            _tmpSourceTripTitle = _stmt.getText(_columnIndexOfSourceTripTitle)
          }
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpPrimaryCategory: String
          _tmpPrimaryCategory = _stmt.getText(_columnIndexOfPrimaryCategory)
          val _tmpTagsText: String
          _tmpTagsText = _stmt.getText(_columnIndexOfTagsText)
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          _item =
              SavedPublicPlaceEntity(_tmpPlaceId,_tmpSourceTripId,_tmpSourcePoiId,_tmpTitle,_tmpDescription,_tmpAuthorName,_tmpAuthorUserId,_tmpSourceTripTitle,_tmpLat,_tmpLon,_tmpImageUrl,_tmpPrimaryCategory,_tmpTagsText,_tmpCreatedAtMillis,_tmpSavedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the place_id of a saved copy that came from the given trip and point of interest, or
   * returns null if there is none. A null argument binds SQL NULL. Because a comparison with =
   * against NULL is never true in SQL, passing null for either argument finds no row and returns
   * null.
   */
  public override suspend fun getSavedPlaceIdBySource(sourceTripId: String?, sourcePoiId: String?): String? {
    val _sql: String =
        "SELECT place_id FROM saved_public_places WHERE source_trip_id = ? AND source_poi_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (sourceTripId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, sourceTripId)
        }
        // The second placeholder is the source_poi_id comparison. It is bound the same way as the
        // first: NULL for null, text otherwise.
        _argIndex = 2
        if (sourcePoiId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, sourcePoiId)
        }
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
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
   * Deletes the row with this place_id inside a write transaction. A single step executes the
   * DELETE. If no row matches, nothing changes and no error is raised.
   */
  public override suspend fun deleteById(placeId: String) {
    val _sql: String = "DELETE FROM saved_public_places WHERE place_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, placeId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports which type converters this DAO needs. The list is empty because every column maps
   * directly to a String, Double or Long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
