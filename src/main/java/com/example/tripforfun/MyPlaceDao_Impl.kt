/*
 * Saves and reads places in the SQLite table `my_places` through Room's connection API. The
 * constructor builds two statement adapters, an INSERT OR REPLACE and an UPDATE OR ABORT. Both
 * bind the fourteen columns of a MyPlaceEntity in the same fixed order, and upsert and update pass
 * whole entities to them. Every method runs its work inside performSuspending on the one shared
 * RoomDatabase, with queries passing (true, false) and writes passing (false, true) as the
 * read-only and transaction flags. Queries prepare a statement, look up column indexes by name,
 * turn each row into a MyPlaceEntity and close the statement in a finally block, while the
 * targeted writes change or remove one row picked by place_id.
 */
package com.example.tripforfun

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("SUSPICIOUS_VARIABLE_NAME", "UNCHECKED_CAST", "DEPRECATION")
public class MyPlaceDao_Impl(
  __db: RoomDatabase,
) : MyPlaceDao {
  /**
   * Database whose connections every query and write in this class borrows through
   * performSuspending.
   */
  private val __db: RoomDatabase

  /**
   * Writes a whole entity with INSERT OR REPLACE, so saving an entity whose place_id already
   * exists replaces that row instead of failing.
   */
  private val __insertAdapterOfMyPlaceEntity: EntityInsertAdapter<MyPlaceEntity>

  /**
   * Rewrites every column of the row whose place_id matches the entity, leaving the table
   * unchanged when no row has that id.
   */
  private val __updateAdapterOfMyPlaceEntity: EntityDeleteOrUpdateAdapter<MyPlaceEntity>
  init {
    this.__db = __db
    // With OR REPLACE, SQLite deletes a row that clashes on the primary key or a unique constraint
    // and then inserts the new one. Every column therefore takes the entity's value, and nothing
    // from the old row is merged in.
    this.__insertAdapterOfMyPlaceEntity = object : EntityInsertAdapter<MyPlaceEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `my_places` (`place_id`,`title`,`note`,`type`,`lat`,`lon`,`altitude_meters`,`photo_uri`,`source_trip_id`,`source_poi_id`,`created_at`,`updated_at`,`is_favorite`,`published_trip_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers 1 to 14 follow the column list in createQuery, so adding or reordering
      // a column means changing both the query and every index here. Nullable properties bind SQL
      // NULL when null, while note and type are bound as text directly.
      protected override fun bind(statement: SQLiteStatement, entity: MyPlaceEntity) {
        statement.bindText(1, entity.placeId)
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpTitle)
        }
        statement.bindText(3, entity.note)
        statement.bindText(4, entity.type)
        statement.bindDouble(5, entity.lat)
        statement.bindDouble(6, entity.lon)
        val _tmpAltitudeMeters: Double? = entity.altitudeMeters
        if (_tmpAltitudeMeters == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpAltitudeMeters)
        }
        val _tmpPhotoUri: String? = entity.photoUri
        if (_tmpPhotoUri == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPhotoUri)
        }
        val _tmpSourceTripId: String? = entity.sourceTripId
        if (_tmpSourceTripId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSourceTripId)
        }
        val _tmpSourcePoiId: String? = entity.sourcePoiId
        if (_tmpSourcePoiId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSourcePoiId)
        }
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.updatedAt)
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false; the
        // readers below treat any nonzero value as true.
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        val _tmpPublishedTripId: String? = entity.publishedTripId
        if (_tmpPublishedTripId == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpPublishedTripId)
        }
      }
    }
    // OR ABORT makes a constraint violation fail this statement and undo its own changes. The
    // WHERE clause matches on the same place_id the entity carries.
    this.__updateAdapterOfMyPlaceEntity = object : EntityDeleteOrUpdateAdapter<MyPlaceEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `my_places` SET `place_id` = ?,`title` = ?,`note` = ?,`type` = ?,`lat` = ?,`lon` = ?,`altitude_meters` = ?,`photo_uri` = ?,`source_trip_id` = ?,`source_poi_id` = ?,`created_at` = ?,`updated_at` = ?,`is_favorite` = ?,`published_trip_id` = ? WHERE `place_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MyPlaceEntity) {
        // place_id is also written as the first SET value, and it is the same value used in the
        // WHERE at slot 15, so an update rewrites the key to itself and never moves a row to
        // another id.
        statement.bindText(1, entity.placeId)
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpTitle)
        }
        statement.bindText(3, entity.note)
        statement.bindText(4, entity.type)
        statement.bindDouble(5, entity.lat)
        statement.bindDouble(6, entity.lon)
        val _tmpAltitudeMeters: Double? = entity.altitudeMeters
        if (_tmpAltitudeMeters == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpAltitudeMeters)
        }
        val _tmpPhotoUri: String? = entity.photoUri
        if (_tmpPhotoUri == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPhotoUri)
        }
        val _tmpSourceTripId: String? = entity.sourceTripId
        if (_tmpSourceTripId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSourceTripId)
        }
        val _tmpSourcePoiId: String? = entity.sourcePoiId
        if (_tmpSourcePoiId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSourcePoiId)
        }
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.updatedAt)
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        val _tmpPublishedTripId: String? = entity.publishedTripId
        if (_tmpPublishedTripId == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpPublishedTripId)
        }
        // Slot 15 is the WHERE placeholder, one more than the fourteen SET values, and it picks
        // the row by the entity's own id.
        statement.bindText(15, entity.placeId)
      }
    }
  }

  /**
   * Inserts or replaces the entity inside a writable transaction; calling it twice with the same
   * place_id leaves one row holding the second entity's values.
   */
  public override suspend fun upsert(place: MyPlaceEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMyPlaceEntity.insert(_connection, place)
  }

  /**
   * Applies the full-row update inside a writable transaction; an entity whose place_id is absent
   * changes nothing and raises no error.
   */
  public override suspend fun update(place: MyPlaceEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfMyPlaceEntity.handle(_connection, place)
  }

  public override suspend fun getAll(): List<MyPlaceEntity> {
    // Favorites come first, because 1 sorts above 0 in descending order, and within each group the
    // newest created_at comes first. For example, rows (fav 0, created 300), (fav 1, created 100)
    // and (fav 1, created 200) come back as 200, 100, then 300.
    val _sql: String = "SELECT * FROM my_places ORDER BY is_favorite DESC, created_at DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once, before stepping, so the column order of SELECT *
        // does not matter; getColumnIndexOrThrow throws if a column is missing from the result.
        val _columnIndexOfPlaceId: Int = getColumnIndexOrThrow(_stmt, "place_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitude_meters")
        val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photo_uri")
        val _columnIndexOfSourceTripId: Int = getColumnIndexOrThrow(_stmt, "source_trip_id")
        val _columnIndexOfSourcePoiId: Int = getColumnIndexOrThrow(_stmt, "source_poi_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "is_favorite")
        val _columnIndexOfPublishedTripId: Int = getColumnIndexOrThrow(_stmt, "published_trip_id")
        val _result: MutableList<MyPlaceEntity> = mutableListOf()
        // step advances one row per call and returns false after the last one, so an empty table
        // yields an empty list.
        while (_stmt.step()) {
          val _item: MyPlaceEntity
          val _tmpPlaceId: String
          // Columns that the entity holds as non-null are read directly. Each nullable one is
          // checked with isNull first, so a stored NULL comes back as Kotlin null rather than a
          // default number or text.
          _tmpPlaceId = _stmt.getText(_columnIndexOfPlaceId)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAltitudeMeters: Double?
          if (_stmt.isNull(_columnIndexOfAltitudeMeters)) {
            _tmpAltitudeMeters = null
          } else {
            _tmpAltitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters)
          }
          val _tmpPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfPhotoUri)) {
            _tmpPhotoUri = null
          } else {
            _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
          }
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
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmp: Int
          // The stored integer is read as a Long and narrowed to an Int, then any nonzero value
          // becomes true, matching the 1/0 written by the adapters and setFavorite.
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          val _tmpIsFavorite: Boolean
          _tmpIsFavorite = _tmp != 0
          val _tmpPublishedTripId: String?
          if (_stmt.isNull(_columnIndexOfPublishedTripId)) {
            _tmpPublishedTripId = null
          } else {
            _tmpPublishedTripId = _stmt.getText(_columnIndexOfPublishedTripId)
          }
          // Arguments are positional, so their order must match the MyPlaceEntity constructor's
          // parameter order.
          _item = MyPlaceEntity(_tmpPlaceId,_tmpTitle,_tmpNote,_tmpType,_tmpLat,_tmpLon,_tmpAltitudeMeters,_tmpPhotoUri,_tmpSourceTripId,_tmpSourcePoiId,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsFavorite,_tmpPublishedTripId)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun countAll(): Int {
    // COUNT(*) with no GROUP BY yields exactly one row, whose first column holds the count.
    val _sql: String = "SELECT COUNT(*) FROM my_places"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Gives 0 if step finds no row at all.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(placeId: String): MyPlaceEntity? {
    // place_id is the key the adapters match on, and LIMIT 1 stops the query after the first
    // matching row.
    val _sql: String = "SELECT * FROM my_places WHERE place_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind indexes start at 1, and this query has one placeholder, so the id fills slot 1.
        _stmt.bindText(_argIndex, placeId)
        val _columnIndexOfPlaceId: Int = getColumnIndexOrThrow(_stmt, "place_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitude_meters")
        val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photo_uri")
        val _columnIndexOfSourceTripId: Int = getColumnIndexOrThrow(_stmt, "source_trip_id")
        val _columnIndexOfSourcePoiId: Int = getColumnIndexOrThrow(_stmt, "source_poi_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "is_favorite")
        val _columnIndexOfPublishedTripId: Int = getColumnIndexOrThrow(_stmt, "published_trip_id")
        val _result: MyPlaceEntity?
        if (_stmt.step()) {
          val _tmpPlaceId: String
          _tmpPlaceId = _stmt.getText(_columnIndexOfPlaceId)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAltitudeMeters: Double?
          if (_stmt.isNull(_columnIndexOfAltitudeMeters)) {
            _tmpAltitudeMeters = null
          } else {
            _tmpAltitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters)
          }
          val _tmpPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfPhotoUri)) {
            _tmpPhotoUri = null
          } else {
            _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
          }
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
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          val _tmpIsFavorite: Boolean
          _tmpIsFavorite = _tmp != 0
          val _tmpPublishedTripId: String?
          if (_stmt.isNull(_columnIndexOfPublishedTripId)) {
            _tmpPublishedTripId = null
          } else {
            _tmpPublishedTripId = _stmt.getText(_columnIndexOfPublishedTripId)
          }
          _result = MyPlaceEntity(_tmpPlaceId,_tmpTitle,_tmpNote,_tmpType,_tmpLat,_tmpLon,_tmpAltitudeMeters,_tmpPhotoUri,_tmpSourceTripId,_tmpSourcePoiId,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsFavorite,_tmpPublishedTripId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getBySourceTripId(tripId: String): List<MyPlaceEntity> {
    // Returns the places whose source_trip_id equals tripId, oldest created_at first. Rows whose
    // source_trip_id is NULL never match, since comparing NULL with = is never true.
    val _sql: String = "SELECT * FROM my_places WHERE source_trip_id = ? ORDER BY created_at ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The trip id is bound as text to the only placeholder.
        _stmt.bindText(_argIndex, tripId)
        val _columnIndexOfPlaceId: Int = getColumnIndexOrThrow(_stmt, "place_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitude_meters")
        val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photo_uri")
        val _columnIndexOfSourceTripId: Int = getColumnIndexOrThrow(_stmt, "source_trip_id")
        val _columnIndexOfSourcePoiId: Int = getColumnIndexOrThrow(_stmt, "source_poi_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "is_favorite")
        val _columnIndexOfPublishedTripId: Int = getColumnIndexOrThrow(_stmt, "published_trip_id")
        val _result: MutableList<MyPlaceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MyPlaceEntity
          val _tmpPlaceId: String
          _tmpPlaceId = _stmt.getText(_columnIndexOfPlaceId)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAltitudeMeters: Double?
          if (_stmt.isNull(_columnIndexOfAltitudeMeters)) {
            _tmpAltitudeMeters = null
          } else {
            _tmpAltitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters)
          }
          val _tmpPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfPhotoUri)) {
            _tmpPhotoUri = null
          } else {
            _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
          }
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
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          val _tmpIsFavorite: Boolean
          _tmpIsFavorite = _tmp != 0
          val _tmpPublishedTripId: String?
          if (_stmt.isNull(_columnIndexOfPublishedTripId)) {
            _tmpPublishedTripId = null
          } else {
            _tmpPublishedTripId = _stmt.getText(_columnIndexOfPublishedTripId)
          }
          _item = MyPlaceEntity(_tmpPlaceId,_tmpTitle,_tmpNote,_tmpType,_tmpLat,_tmpLon,_tmpAltitudeMeters,_tmpPhotoUri,_tmpSourceTripId,_tmpSourcePoiId,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsFavorite,_tmpPublishedTripId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only is_favorite and updated_at for one row, leaving the other columns as they are,
   * unlike update, which rewrites every column. An unknown placeId matches no row and raises no
   * error.
   */
  public override suspend fun setFavorite(
    placeId: String,
    isFavorite: Boolean,
    updatedAt: Long,
  ) {
    val _sql: String = "UPDATE my_places SET is_favorite = ?, updated_at = ? WHERE place_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Converts the flag to the same 1/0 form the insert and update adapters store.
        val _tmp: Int = if (isFavorite) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, placeId)
        // One step runs the UPDATE; its result is not checked, so the caller cannot tell whether a
        // row changed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets published_trip_id and updated_at on one row. Because publishedTripId is a non-null String
   * bound as text, this method cannot reset the column to NULL; a full update with a null property
   * can.
   */
  public override suspend fun setPublishedTripId(
    placeId: String,
    publishedTripId: String,
    updatedAt: Long,
  ) {
    val _sql: String = "UPDATE my_places SET published_trip_id = ?, updated_at = ? WHERE place_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Slots 1 to 3 follow the order of the placeholders in the SQL: published id, timestamp,
        // then the place_id in WHERE.
        _stmt.bindText(_argIndex, publishedTripId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, placeId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this place_id inside a writable transaction; deleting an id that is not
   * stored changes nothing and raises no error.
   */
  public override suspend fun deleteById(placeId: String) {
    val _sql: String = "DELETE FROM my_places WHERE place_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, placeId)
        // A single step runs the DELETE, and the statement is closed in finally whether or not it
        // succeeds.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports no converter classes, since every entity property here is bound and read with the
     * plain text, double and long calls.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
