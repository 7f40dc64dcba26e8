/*
 * Stores basket items and their per-session links in SQLite, and reads them back. Each public
 * method is a suspend call that builds one SQL string and hands a block to performSuspending. The
 * block prepares a statement on the connection it is given, binds arguments by 1-based index,
 * steps through the result, maps columns (found by name) into entities, and closes the statement
 * in finally. Whole-entity writes go through two adapters that init builds once and every call
 * reuses. The basket adapter's insert and update both call bindBasketItem, so both queries depend
 * on one shared placeholder order. The joined session query rebuilds a basket item from each row
 * and wraps it with that link's session fields.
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
 * Maps BuilderBasketItemEntity to builder_basket_items and BuilderSessionItemEntity to
 * builder_session_items, with the column names of the version 19 schema. Writes run in a
 * transaction on a writable connection and reads on a read-only one.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class TripBasketDao_Impl(
  __db: RoomDatabase,
) : TripBasketDao {
  /**
   * The database every method passes to performSuspending. It supplies a connection per call, and
   * the class keeps no connection of its own between calls.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and used only by upsertBasketItem. It pairs an insert with an update, and
   * both fill their first fifteen placeholders through bindBasketItem, so the two queries must
   * list the columns in the same order.
   */
  private val __upsertAdapterOfBuilderBasketItemEntity: EntityUpsertAdapter<BuilderBasketItemEntity>

  /**
   * Used by upsertSessionItem despite that method's name. It is a plain insert whose SQL carries
   * OR REPLACE, so SQLite resolves any conflict and the adapter has no update fallback.
   */
  private val __insertAdapterOfBuilderSessionItemEntity: EntityInsertAdapter<BuilderSessionItemEntity>
  /**
   * Assigns the vals declared above. The adapters hold only their SQL text and bind logic, and
   * each call passes in the connection they run on.
   */
  init {
    this.__db = __db
    // An upsert, not REPLACE: REPLACE would delete the colliding row first, and that delete
    // cascades to builder_session_items, taking the item's session links with it. Here an
    // existing row is updated in place by item_id, so its links stay.
    this.__upsertAdapterOfBuilderBasketItemEntity = EntityUpsertAdapter<BuilderBasketItemEntity>(object : EntityInsertAdapter<BuilderBasketItemEntity>() {
      // The insert half of the upsert runs first. When it fails on a uniqueness conflict, the
      // update half below runs for the same entity instead of a delete and reinsert.
      protected override fun createQuery(): String =
          "INSERT INTO `builder_basket_items` (`item_id`,`owner_user_id`,`source_type`,`source_id`,`source_trip_id`,`source_segment_id`,`source_poi_ids_json`,`title`,`subtitle`,`display_mode`,`geometry_summary_json`,`metadata_summary_json`,`saved_at`,`pinned`,`dedupe_key`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders 1 to 15 line up with the column list in the query above, in the order
      // bindBasketItem fills them.
      protected override fun bind(statement: SQLiteStatement, entity: BuilderBasketItemEntity) {
        bindBasketItem(statement, entity)
      }
    }, object : EntityDeleteOrUpdateAdapter<BuilderBasketItemEntity>() {
      // The update half sets all fifteen columns, including item_id to its own value, and adds a
      // sixteenth placeholder for the WHERE clause.
      protected override fun createQuery(): String =
          "UPDATE `builder_basket_items` SET `item_id` = ?,`owner_user_id` = ?,`source_type` = ?,`source_id` = ?,`source_trip_id` = ?,`source_segment_id` = ?,`source_poi_ids_json` = ?,`title` = ?,`subtitle` = ?,`display_mode` = ?,`geometry_summary_json` = ?,`metadata_summary_json` = ?,`saved_at` = ?,`pinned` = ?,`dedupe_key` = ? WHERE `item_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: BuilderBasketItemEntity) {
        // Fills placeholders 1 to 15 of the SET list exactly as for the insert, so any change to
        // bindBasketItem affects both statements.
        bindBasketItem(statement, entity)
        // Placeholder 16 is the WHERE key. With item id 'a' bound at both 1 and 16, the row keeps
        // id 'a' and only its other fourteen columns take the new values.
        statement.bindText(16, entity.itemId)
      }
    })
    // Session links are written by a single insert statement. A repeated write relies on the OR
    // REPLACE clause rather than on a separate update.
    this.__insertAdapterOfBuilderSessionItemEntity = object : EntityInsertAdapter<BuilderSessionItemEntity>() {
      // OR REPLACE makes SQLite delete any existing row that collides on a uniqueness constraint,
      // then insert this one. A repeated call therefore overwrites position, lock flag, usage mode
      // and origin instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `builder_session_items` (`session_id`,`item_id`,`position_index`,`is_locked`,`usage_mode`,`added_from`) VALUES (?,?,?,?,?,?)"

      // Binds the six values in the column order of the query. None is checked for null, so every
      // field of the link is written as non-null text or integer.
      protected override fun bind(statement: SQLiteStatement, entity: BuilderSessionItemEntity) {
        statement.bindText(1, entity.sessionId)
        statement.bindText(2, entity.itemId)
        statement.bindLong(3, entity.positionIndex.toLong())
        // SQLite has no boolean type, so locked is stored as 1 and unlocked as 0. The readers turn
        // any non-zero value back into true.
        val _tmpIsLocked: Int = if (entity.isLocked) 1 else 0
        statement.bindLong(4, _tmpIsLocked.toLong())
        statement.bindText(5, entity.usageMode)
        statement.bindText(6, entity.addedFrom)
      }
    }
  }

  /**
   * Runs as a write inside a transaction. It returns nothing, so a caller cannot tell from here
   * whether the row was inserted or updated.
   */
  public override suspend fun upsertBasketItem(item: BuilderBasketItemEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfBuilderBasketItemEntity.upsert(_connection, item)
  }

  /**
   * Delegates to the OR REPLACE insert, so a colliding link is removed and written again rather
   * than updated in place.
   */
  public override suspend fun upsertSessionItem(item: BuilderSessionItemEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfBuilderSessionItemEntity.insert(_connection, item)
  }

  /**
   * COUNT(*) without GROUP BY always yields exactly one row, so an empty table gives 0 from that
   * row. The else branch only guards against a statement that produces no row at all.
   */
  public override suspend fun countBasketItems(): Int {
    val _sql: String = "SELECT COUNT(*) FROM builder_basket_items"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count arrives as a 64-bit value and toInt keeps its low 32 bits. Any count within
          // Int range passes through unchanged.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when step or a column read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same shape as countBasketItems, but over link rows across every session. An item linked into
   * two sessions adds 2 to this count.
   */
  public override suspend fun countSessionItems(): Int {
    val _sql: String = "SELECT COUNT(*) FROM builder_session_items"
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
   * Reads every basket item, oldest saved_at first. An empty table yields an empty list, never
   * null.
   */
  public override suspend fun getAllBasketItems(): List<BuilderBasketItemEntity> {
    val _sql: String = "SELECT * FROM builder_basket_items ORDER BY saved_at ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the loop, so SELECT * may return the
        // columns in any order. A column missing from the result throws here instead of being
        // misread later.
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "item_id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "owner_user_id")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfSourceTripId: Int = getColumnIndexOrThrow(_stmt, "source_trip_id")
        val _columnIndexOfSourceSegmentId: Int = getColumnIndexOrThrow(_stmt, "source_segment_id")
        val _columnIndexOfSourcePoiIdsJson: Int = getColumnIndexOrThrow(_stmt, "source_poi_ids_json")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfDisplayMode: Int = getColumnIndexOrThrow(_stmt, "display_mode")
        val _columnIndexOfGeometrySummaryJson: Int = getColumnIndexOrThrow(_stmt, "geometry_summary_json")
        val _columnIndexOfMetadataSummaryJson: Int = getColumnIndexOrThrow(_stmt, "metadata_summary_json")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "saved_at")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfDedupeKey: Int = getColumnIndexOrThrow(_stmt, "dedupe_key")
        val _result: MutableList<BuilderBasketItemEntity> = mutableListOf()
        // Each step advances to the next row, and the loop ends when step returns false after the
        // last one.
        while (_stmt.step()) {
          val _item: BuilderBasketItemEntity
          val _tmpItemId: String
          // item_id, source_type, display_mode and dedupe_key are read without a null check,
          // matching the entity fields that are not nullable. The other text columns go through
          // isNull first.
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          // The isNull check keeps a NULL column as Kotlin null rather than reading it as text.
          val _tmpOwnerUserId: String?
          if (_stmt.isNull(_columnIndexOfOwnerUserId)) {
            _tmpOwnerUserId = null
          } else {
            _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpSourceId: String?
          if (_stmt.isNull(_columnIndexOfSourceId)) {
            _tmpSourceId = null
          } else {
            _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          }
          val _tmpSourceTripId: String?
          if (_stmt.isNull(_columnIndexOfSourceTripId)) {
            _tmpSourceTripId = null
          } else {
            _tmpSourceTripId = _stmt.getText(_columnIndexOfSourceTripId)
          }
          val _tmpSourceSegmentId: String?
          if (_stmt.isNull(_columnIndexOfSourceSegmentId)) {
            _tmpSourceSegmentId = null
          } else {
            _tmpSourceSegmentId = _stmt.getText(_columnIndexOfSourceSegmentId)
          }
          val _tmpSourcePoiIdsJson: String?
          if (_stmt.isNull(_columnIndexOfSourcePoiIdsJson)) {
            _tmpSourcePoiIdsJson = null
          } else {
            _tmpSourcePoiIdsJson = _stmt.getText(_columnIndexOfSourcePoiIdsJson)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpSubtitle: String?
          if (_stmt.isNull(_columnIndexOfSubtitle)) {
            _tmpSubtitle = null
          } else {
            _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          }
          val _tmpDisplayMode: String
          _tmpDisplayMode = _stmt.getText(_columnIndexOfDisplayMode)
          val _tmpGeometrySummaryJson: String?
          if (_stmt.isNull(_columnIndexOfGeometrySummaryJson)) {
            _tmpGeometrySummaryJson = null
          } else {
            _tmpGeometrySummaryJson = _stmt.getText(_columnIndexOfGeometrySummaryJson)
          }
          val _tmpMetadataSummaryJson: String?
          if (_stmt.isNull(_columnIndexOfMetadataSummaryJson)) {
            _tmpMetadataSummaryJson = null
          } else {
            _tmpMetadataSummaryJson = _stmt.getText(_columnIndexOfMetadataSummaryJson)
          }
          val _tmpSavedAt: Long
          // saved_at is read as a 64-bit integer, the same type bindBasketItem writes at
          // placeholder 13.
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          // Any non-zero stored value counts as pinned: 1 or 2 give true, and only 0 gives false.
          _tmpPinned = _tmp != 0
          val _tmpDedupeKey: String
          _tmpDedupeKey = _stmt.getText(_columnIndexOfDedupeKey)
          // Arguments are passed by position, so their order must match the entity constructor's
          // parameters exactly.
          _item = BuilderBasketItemEntity(_tmpItemId,_tmpOwnerUserId,_tmpSourceType,_tmpSourceId,_tmpSourceTripId,_tmpSourceSegmentId,_tmpSourcePoiIdsJson,_tmpTitle,_tmpSubtitle,_tmpDisplayMode,_tmpGeometrySummaryJson,_tmpMetadataSummaryJson,_tmpSavedAt,_tmpPinned,_tmpDedupeKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows are grouped by session_id and ordered by position_index within each session. For example,
   * session 'x' with links at positions 2, 0 and 1 comes back as 0, 1, 2.
   */
  public override suspend fun getAllSessionItems(): List<BuilderSessionItemEntity> {
    val _sql: String = "SELECT * FROM builder_session_items ORDER BY session_id ASC, position_index ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "item_id")
        val _columnIndexOfPositionIndex: Int = getColumnIndexOrThrow(_stmt, "position_index")
        val _columnIndexOfIsLocked: Int = getColumnIndexOrThrow(_stmt, "is_locked")
        val _columnIndexOfUsageMode: Int = getColumnIndexOrThrow(_stmt, "usage_mode")
        val _columnIndexOfAddedFrom: Int = getColumnIndexOrThrow(_stmt, "added_from")
        val _result: MutableList<BuilderSessionItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BuilderSessionItemEntity
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpPositionIndex: Int
          // position_index is narrowed back to Int, mirroring the toLong widening in the insert
          // adapter.
          _tmpPositionIndex = _stmt.getLong(_columnIndexOfPositionIndex).toInt()
          val _tmpIsLocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocked).toInt()
          // Same 0-or-not conversion as for pinned: only a stored 0 reads as unlocked.
          _tmpIsLocked = _tmp != 0
          val _tmpUsageMode: String
          _tmpUsageMode = _stmt.getText(_columnIndexOfUsageMode)
          val _tmpAddedFrom: String
          _tmpAddedFrom = _stmt.getText(_columnIndexOfAddedFrom)
          // Constructor arguments in order: session id, item id, position, locked flag, usage
          // mode, origin.
          _item = BuilderSessionItemEntity(_tmpSessionId,_tmpItemId,_tmpPositionIndex,_tmpIsLocked,_tmpUsageMode,_tmpAddedFrom)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the links of one session. An unknown session id gives 0, because COUNT over no matching
   * rows still returns one row holding 0.
   */
  public override suspend fun countItemsForSession(sessionId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM builder_session_items WHERE session_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The session id fills the single placeholder at index 1. Binding happens inside try, so a
        // bind failure still closes the statement.
        _stmt.bindText(_argIndex, sessionId)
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
   * MAX over no rows yields one row holding NULL, which is returned as null.
   */
  public override suspend fun getMaxPositionForSession(sessionId: String): Int? {
    // Example: a session with links at positions 0, 1 and 4 returns 4, while a session with no
    // links returns null rather than 0.
    val _sql: String = "SELECT MAX(position_index) FROM builder_session_items WHERE session_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sessionId)
        val _result: Int?
        if (_stmt.step()) {
          // This isNull test is what turns the no-links case into null; reading the column
          // directly would lose that distinction.
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          // An aggregate without GROUP BY always yields a row, so this branch only keeps the
          // result defined if step ever returns false.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a basket item by dedupe_key. LIMIT 1 without ORDER BY means that if several rows
   * share the key, which one comes back is not fixed.
   */
  public override suspend fun getBasketItemByDedupeKey(dedupeKey: String): BuilderBasketItemEntity? {
    val _sql: String = "SELECT * FROM builder_basket_items WHERE dedupe_key = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The key is bound before the column lookups. getColumnIndexOrThrow reads only the
        // statement's result column names, which do not depend on the bound value.
        _stmt.bindText(_argIndex, dedupeKey)
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "item_id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "owner_user_id")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfSourceTripId: Int = getColumnIndexOrThrow(_stmt, "source_trip_id")
        val _columnIndexOfSourceSegmentId: Int = getColumnIndexOrThrow(_stmt, "source_segment_id")
        val _columnIndexOfSourcePoiIdsJson: Int = getColumnIndexOrThrow(_stmt, "source_poi_ids_json")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfDisplayMode: Int = getColumnIndexOrThrow(_stmt, "display_mode")
        val _columnIndexOfGeometrySummaryJson: Int = getColumnIndexOrThrow(_stmt, "geometry_summary_json")
        val _columnIndexOfMetadataSummaryJson: Int = getColumnIndexOrThrow(_stmt, "metadata_summary_json")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "saved_at")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfDedupeKey: Int = getColumnIndexOrThrow(_stmt, "dedupe_key")
        // A single step reads at most one row, and no matching row gives null.
        val _result: BuilderBasketItemEntity?
        if (_stmt.step()) {
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpOwnerUserId: String?
          if (_stmt.isNull(_columnIndexOfOwnerUserId)) {
            _tmpOwnerUserId = null
          } else {
            _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpSourceId: String?
          if (_stmt.isNull(_columnIndexOfSourceId)) {
            _tmpSourceId = null
          } else {
            _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          }
          val _tmpSourceTripId: String?
          if (_stmt.isNull(_columnIndexOfSourceTripId)) {
            _tmpSourceTripId = null
          } else {
            _tmpSourceTripId = _stmt.getText(_columnIndexOfSourceTripId)
          }
          val _tmpSourceSegmentId: String?
          if (_stmt.isNull(_columnIndexOfSourceSegmentId)) {
            _tmpSourceSegmentId = null
          } else {
            _tmpSourceSegmentId = _stmt.getText(_columnIndexOfSourceSegmentId)
          }
          val _tmpSourcePoiIdsJson: String?
          if (_stmt.isNull(_columnIndexOfSourcePoiIdsJson)) {
            _tmpSourcePoiIdsJson = null
          } else {
            _tmpSourcePoiIdsJson = _stmt.getText(_columnIndexOfSourcePoiIdsJson)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpSubtitle: String?
          if (_stmt.isNull(_columnIndexOfSubtitle)) {
            _tmpSubtitle = null
          } else {
            _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          }
          val _tmpDisplayMode: String
          _tmpDisplayMode = _stmt.getText(_columnIndexOfDisplayMode)
          val _tmpGeometrySummaryJson: String?
          if (_stmt.isNull(_columnIndexOfGeometrySummaryJson)) {
            _tmpGeometrySummaryJson = null
          } else {
            _tmpGeometrySummaryJson = _stmt.getText(_columnIndexOfGeometrySummaryJson)
          }
          val _tmpMetadataSummaryJson: String?
          if (_stmt.isNull(_columnIndexOfMetadataSummaryJson)) {
            _tmpMetadataSummaryJson = null
          } else {
            _tmpMetadataSummaryJson = _stmt.getText(_columnIndexOfMetadataSummaryJson)
          }
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp != 0
          val _tmpDedupeKey: String
          _tmpDedupeKey = _stmt.getText(_columnIndexOfDedupeKey)
          // Builds the entity with the same null handling and argument order as getAllBasketItems.
          _result = BuilderBasketItemEntity(_tmpItemId,_tmpOwnerUserId,_tmpSourceType,_tmpSourceId,_tmpSourceTripId,_tmpSourceSegmentId,_tmpSourcePoiIdsJson,_tmpTitle,_tmpSubtitle,_tmpDisplayMode,_tmpGeometrySummaryJson,_tmpMetadataSummaryJson,_tmpSavedAt,_tmpPinned,_tmpDedupeKey)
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
   * Finds the link between one session and one item, or returns null when that item is not in that
   * session.
   */
  public override suspend fun getSessionItem(
    sessionId: String,
    itemId: String,
  ): BuilderSessionItemEntity? {
    val _sql: String = "SELECT * FROM builder_session_items WHERE session_id = ? AND item_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sessionId)
        // Placeholders follow the WHERE clause: session id at 1 and item id at 2. Swapping them
        // would match the wrong link or none.
        _argIndex = 2
        _stmt.bindText(_argIndex, itemId)
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "item_id")
        val _columnIndexOfPositionIndex: Int = getColumnIndexOrThrow(_stmt, "position_index")
        val _columnIndexOfIsLocked: Int = getColumnIndexOrThrow(_stmt, "is_locked")
        val _columnIndexOfUsageMode: Int = getColumnIndexOrThrow(_stmt, "usage_mode")
        val _columnIndexOfAddedFrom: Int = getColumnIndexOrThrow(_stmt, "added_from")
        val _result: BuilderSessionItemEntity?
        if (_stmt.step()) {
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpPositionIndex: Int
          _tmpPositionIndex = _stmt.getLong(_columnIndexOfPositionIndex).toInt()
          val _tmpIsLocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocked).toInt()
          _tmpIsLocked = _tmp != 0
          val _tmpUsageMode: String
          _tmpUsageMode = _stmt.getText(_columnIndexOfUsageMode)
          val _tmpAddedFrom: String
          _tmpAddedFrom = _stmt.getText(_columnIndexOfAddedFrom)
          _result = BuilderSessionItemEntity(_tmpSessionId,_tmpItemId,_tmpPositionIndex,_tmpIsLocked,_tmpUsageMode,_tmpAddedFrom)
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
   * The SQL has no LIMIT, but only the first row is stepped. At most one entity is returned, and
   * null when no row has that item_id.
   */
  public override suspend fun getBasketItemById(itemId: String): BuilderBasketItemEntity? {
    val _sql: String = "SELECT * FROM builder_basket_items WHERE item_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, itemId)
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "item_id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "owner_user_id")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfSourceTripId: Int = getColumnIndexOrThrow(_stmt, "source_trip_id")
        val _columnIndexOfSourceSegmentId: Int = getColumnIndexOrThrow(_stmt, "source_segment_id")
        val _columnIndexOfSourcePoiIdsJson: Int = getColumnIndexOrThrow(_stmt, "source_poi_ids_json")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfDisplayMode: Int = getColumnIndexOrThrow(_stmt, "display_mode")
        val _columnIndexOfGeometrySummaryJson: Int = getColumnIndexOrThrow(_stmt, "geometry_summary_json")
        val _columnIndexOfMetadataSummaryJson: Int = getColumnIndexOrThrow(_stmt, "metadata_summary_json")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "saved_at")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfDedupeKey: Int = getColumnIndexOrThrow(_stmt, "dedupe_key")
        val _result: BuilderBasketItemEntity?
        if (_stmt.step()) {
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpOwnerUserId: String?
          if (_stmt.isNull(_columnIndexOfOwnerUserId)) {
            _tmpOwnerUserId = null
          } else {
            _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpSourceId: String?
          if (_stmt.isNull(_columnIndexOfSourceId)) {
            _tmpSourceId = null
          } else {
            _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          }
          val _tmpSourceTripId: String?
          if (_stmt.isNull(_columnIndexOfSourceTripId)) {
            _tmpSourceTripId = null
          } else {
            _tmpSourceTripId = _stmt.getText(_columnIndexOfSourceTripId)
          }
          val _tmpSourceSegmentId: String?
          if (_stmt.isNull(_columnIndexOfSourceSegmentId)) {
            _tmpSourceSegmentId = null
          } else {
            _tmpSourceSegmentId = _stmt.getText(_columnIndexOfSourceSegmentId)
          }
          val _tmpSourcePoiIdsJson: String?
          if (_stmt.isNull(_columnIndexOfSourcePoiIdsJson)) {
            _tmpSourcePoiIdsJson = null
          } else {
            _tmpSourcePoiIdsJson = _stmt.getText(_columnIndexOfSourcePoiIdsJson)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpSubtitle: String?
          if (_stmt.isNull(_columnIndexOfSubtitle)) {
            _tmpSubtitle = null
          } else {
            _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          }
          val _tmpDisplayMode: String
          _tmpDisplayMode = _stmt.getText(_columnIndexOfDisplayMode)
          val _tmpGeometrySummaryJson: String?
          if (_stmt.isNull(_columnIndexOfGeometrySummaryJson)) {
            _tmpGeometrySummaryJson = null
          } else {
            _tmpGeometrySummaryJson = _stmt.getText(_columnIndexOfGeometrySummaryJson)
          }
          val _tmpMetadataSummaryJson: String?
          if (_stmt.isNull(_columnIndexOfMetadataSummaryJson)) {
            _tmpMetadataSummaryJson = null
          } else {
            _tmpMetadataSummaryJson = _stmt.getText(_columnIndexOfMetadataSummaryJson)
          }
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp != 0
          val _tmpDedupeKey: String
          _tmpDedupeKey = _stmt.getText(_columnIndexOfDedupeKey)
          _result = BuilderBasketItemEntity(_tmpItemId,_tmpOwnerUserId,_tmpSourceType,_tmpSourceId,_tmpSourceTripId,_tmpSourceSegmentId,_tmpSourcePoiIdsJson,_tmpTitle,_tmpSubtitle,_tmpDisplayMode,_tmpGeometrySummaryJson,_tmpMetadataSummaryJson,_tmpSavedAt,_tmpPinned,_tmpDedupeKey)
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
   * The cascade also removes the item from every session that holds it.
   */
  public override suspend fun deleteBasketItemById(itemId: String): Unit {
    val _sql: String = "DELETE FROM builder_basket_items WHERE item_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, itemId)
        // Step runs the delete once. A missing item_id deletes nothing, raises no error, and the
        // caller gets no count back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the link row. The basket item itself, and its links to other sessions, remain.
   */
  public override suspend fun removeItemFromSession(sessionId: String, itemId: String): Unit {
    val _sql: String = "DELETE FROM builder_session_items WHERE session_id = ? AND item_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, itemId)
        // Executes the delete. With no matching link it changes nothing and returns normally.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows with equal position_index come in the order their basket items were saved.
   */
  public override suspend fun getItemsForSession(
    sessionId: String,
  ): List<BuilderSessionBasketItemRecord> {
    // Joins each link of the session to its basket item, and the inner join drops any link whose
    // item_id has no basket row. Only four columns come from the session table, so item_id appears
    // once in the result and the name lookups below are unambiguous. trimMargin strips the leading
    // bar margins before the text reaches SQLite.
    val _sql: String = """
        |
        |        SELECT b.*, s.position_index, s.is_locked, s.usage_mode, s.added_from
        |        FROM builder_basket_items b
        |        INNER JOIN builder_session_items s ON s.item_id = b.item_id
        |        WHERE s.session_id = ?
        |        ORDER BY s.position_index ASC, b.saved_at ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The session id is the only placeholder, in the WHERE clause.
        _stmt.bindText(_argIndex, sessionId)
        // The fifteen basket columns come from b.* and the last four from the session table, all
        // found by name rather than position.
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "item_id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "owner_user_id")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfSourceTripId: Int = getColumnIndexOrThrow(_stmt, "source_trip_id")
        val _columnIndexOfSourceSegmentId: Int = getColumnIndexOrThrow(_stmt, "source_segment_id")
        val _columnIndexOfSourcePoiIdsJson: Int = getColumnIndexOrThrow(_stmt, "source_poi_ids_json")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfDisplayMode: Int = getColumnIndexOrThrow(_stmt, "display_mode")
        val _columnIndexOfGeometrySummaryJson: Int = getColumnIndexOrThrow(_stmt, "geometry_summary_json")
        val _columnIndexOfMetadataSummaryJson: Int = getColumnIndexOrThrow(_stmt, "metadata_summary_json")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "saved_at")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfDedupeKey: Int = getColumnIndexOrThrow(_stmt, "dedupe_key")
        val _columnIndexOfPositionIndex: Int = getColumnIndexOrThrow(_stmt, "position_index")
        val _columnIndexOfIsLocked: Int = getColumnIndexOrThrow(_stmt, "is_locked")
        val _columnIndexOfUsageMode: Int = getColumnIndexOrThrow(_stmt, "usage_mode")
        val _columnIndexOfAddedFrom: Int = getColumnIndexOrThrow(_stmt, "added_from")
        val _result: MutableList<BuilderSessionBasketItemRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: BuilderSessionBasketItemRecord
          val _tmpItem: BuilderBasketItemEntity
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpOwnerUserId: String?
          if (_stmt.isNull(_columnIndexOfOwnerUserId)) {
            _tmpOwnerUserId = null
          } else {
            _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpSourceId: String?
          if (_stmt.isNull(_columnIndexOfSourceId)) {
            _tmpSourceId = null
          } else {
            _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          }
          val _tmpSourceTripId: String?
          if (_stmt.isNull(_columnIndexOfSourceTripId)) {
            _tmpSourceTripId = null
          } else {
            _tmpSourceTripId = _stmt.getText(_columnIndexOfSourceTripId)
          }
          val _tmpSourceSegmentId: String?
          if (_stmt.isNull(_columnIndexOfSourceSegmentId)) {
            _tmpSourceSegmentId = null
          } else {
            _tmpSourceSegmentId = _stmt.getText(_columnIndexOfSourceSegmentId)
          }
          val _tmpSourcePoiIdsJson: String?
          if (_stmt.isNull(_columnIndexOfSourcePoiIdsJson)) {
            _tmpSourcePoiIdsJson = null
          } else {
            _tmpSourcePoiIdsJson = _stmt.getText(_columnIndexOfSourcePoiIdsJson)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpSubtitle: String?
          if (_stmt.isNull(_columnIndexOfSubtitle)) {
            _tmpSubtitle = null
          } else {
            _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          }
          val _tmpDisplayMode: String
          _tmpDisplayMode = _stmt.getText(_columnIndexOfDisplayMode)
          val _tmpGeometrySummaryJson: String?
          if (_stmt.isNull(_columnIndexOfGeometrySummaryJson)) {
            _tmpGeometrySummaryJson = null
          } else {
            _tmpGeometrySummaryJson = _stmt.getText(_columnIndexOfGeometrySummaryJson)
          }
          val _tmpMetadataSummaryJson: String?
          if (_stmt.isNull(_columnIndexOfMetadataSummaryJson)) {
            _tmpMetadataSummaryJson = null
          } else {
            _tmpMetadataSummaryJson = _stmt.getText(_columnIndexOfMetadataSummaryJson)
          }
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp != 0
          val _tmpDedupeKey: String
          _tmpDedupeKey = _stmt.getText(_columnIndexOfDedupeKey)
          // The basket half of each row becomes a full BuilderBasketItemEntity, decoded exactly as
          // in getAllBasketItems.
          _tmpItem = BuilderBasketItemEntity(_tmpItemId,_tmpOwnerUserId,_tmpSourceType,_tmpSourceId,_tmpSourceTripId,_tmpSourceSegmentId,_tmpSourcePoiIdsJson,_tmpTitle,_tmpSubtitle,_tmpDisplayMode,_tmpGeometrySummaryJson,_tmpMetadataSummaryJson,_tmpSavedAt,_tmpPinned,_tmpDedupeKey)
          val _tmpPositionIndex: Int
          _tmpPositionIndex = _stmt.getLong(_columnIndexOfPositionIndex).toInt()
          val _tmpIsLocked: Boolean
          // A separate temporary is needed because _tmp already holds this row's pinned value.
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLocked).toInt()
          _tmpIsLocked = _tmp_1 != 0
          val _tmpUsageMode: String
          _tmpUsageMode = _stmt.getText(_columnIndexOfUsageMode)
          val _tmpAddedFrom: String
          _tmpAddedFrom = _stmt.getText(_columnIndexOfAddedFrom)
          // Wraps the item with this link's position, lock flag, usage mode and origin. An item
          // appears once for each link row the session holds for it.
          _item = BuilderSessionBasketItemRecord(_tmpItem,_tmpPositionIndex,_tmpIsLocked,_tmpUsageMode,_tmpAddedFrom)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes the usage mode of matching links and returns how many rows changed, which is 0 when
   * the session holds no link for that item.
   */
  public override suspend fun updateSessionItemUsageMode(
    sessionId: String,
    itemId: String,
    usageMode: String,
  ): Int {
    val _sql: String = """
        |
        |        UPDATE builder_session_items
        |        SET usage_mode = ?
        |        WHERE session_id = ? AND item_id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bind order follows the placeholders in the SQL, not the parameter list: usage mode at 1,
        // then session id at 2 and item id at 3.
        _stmt.bindText(_argIndex, usageMode)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, itemId)
        _stmt.step()
        // Counts changes made by the statement just run on this same connection inside the
        // transaction, so it must come after step. SQLite counts every matched row, so setting a
        // mode to the value it already has still reports 1 for that row.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column maps directly to text, a 64-bit integer,
     * or an integer flag.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }

  /**
   * Shared by both halves of the basket upsert. It fills placeholders 1 to 15 in the column order
   * both queries list, so a column added to one query must be added to the other and bound here at
   * the same position.
   */
  private fun bindBasketItem(statement: SQLiteStatement, entity: BuilderBasketItemEntity) {
        statement.bindText(1, entity.itemId)
        // Each nullable text field binds NULL when absent, so reading the row back yields null
        // again through the isNull checks.
        val _tmpOwnerUserId: String? = entity.ownerUserId
        if (_tmpOwnerUserId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpOwnerUserId)
        }
        statement.bindText(3, entity.sourceType)
        val _tmpSourceId: String? = entity.sourceId
        if (_tmpSourceId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSourceId)
        }
        val _tmpSourceTripId: String? = entity.sourceTripId
        if (_tmpSourceTripId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSourceTripId)
        }
        val _tmpSourceSegmentId: String? = entity.sourceSegmentId
        if (_tmpSourceSegmentId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSourceSegmentId)
        }
        val _tmpSourcePoiIdsJson: String? = entity.sourcePoiIdsJson
        if (_tmpSourcePoiIdsJson == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSourcePoiIdsJson)
        }
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpTitle)
        }
        val _tmpSubtitle: String? = entity.subtitle
        if (_tmpSubtitle == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSubtitle)
        }
        // display_mode is non-null in the entity and bound directly, like item_id and source_type.
        statement.bindText(10, entity.displayMode)
        val _tmpGeometrySummaryJson: String? = entity.geometrySummaryJson
        if (_tmpGeometrySummaryJson == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpGeometrySummaryJson)
        }
        val _tmpMetadataSummaryJson: String? = entity.metadataSummaryJson
        if (_tmpMetadataSummaryJson == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpMetadataSummaryJson)
        }
        // Stored as the raw Long with no conversion, which is the value the readers compare when
        // ordering by saved_at.
        statement.bindLong(13, entity.savedAt)
        // Booleans become 1 or 0, the values the readers compare against zero.
        val _tmpPinned: Int = if (entity.pinned) 1 else 0
        statement.bindLong(14, _tmpPinned.toLong())
        // dedupe_key is bound last, at 15, which leaves 16 free for the update's WHERE item_id.
        statement.bindText(15, entity.dedupeKey)
  }
}
