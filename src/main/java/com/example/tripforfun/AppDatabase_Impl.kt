/*
 * Backs the trip database with the persistence library's concrete implementation: it creates the
 * fourteen tables and their indices, checks an existing file against that layout, and hands out
 * one data-access object per area on demand. On each open the delegate turns on SQLite foreign
 * keys and starts change tracking, and after a migration it compares every table's live columns,
 * foreign keys and indices with the expected layout, stopping at the first mismatch. The
 * invalidation tracker, the clear routine and the schema all list the same table names, so adding
 * or renaming a table means changing all of them.
 */
package com.example.tripforfun

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Subclass of AppDatabase that the library instantiates; it owns one lazily built instance of each
 * data-access object, each receiving this database so its queries run on the same connections,
 * transactions and invalidation tracker. The schema work lives in the open delegate, and the
 * remaining overrides report tables, converters and migrations to the base class.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO field uses Kotlin's default lazy, which is synchronized, so concurrent first calls to
   * an accessor still build a single instance, and no DAO is built until its accessor is first
   * called.
   */
  private val _tripDao: Lazy<TripDao> = lazy {
    TripDao_Impl(this)
  }

  private val _trackPointDao: Lazy<TrackPointDao> = lazy {
    TrackPointDao_Impl(this)
  }

  private val _pOIDao: Lazy<POIDao> = lazy {
    POIDao_Impl(this)
  }

  private val _syncQueueDao: Lazy<SyncQueueDao> = lazy {
    SyncQueueDao_Impl(this)
  }

  private val _builderSessionDao: Lazy<BuilderSessionDao> = lazy {
    BuilderSessionDao_Impl(this)
  }

  private val _tripBasketDao: Lazy<TripBasketDao> = lazy {
    TripBasketDao_Impl(this)
  }

  private val _builderCandidateCacheDao: Lazy<BuilderCandidateCacheDao> = lazy {
    BuilderCandidateCacheDao_Impl(this)
  }

  private val _savedPublicPlaceDao: Lazy<SavedPublicPlaceDao> = lazy {
    SavedPublicPlaceDao_Impl(this)
  }

  private val _myPlaceDao: Lazy<MyPlaceDao> = lazy {
    MyPlaceDao_Impl(this)
  }

  private val _tripRouteArtifactDao: Lazy<TripRouteArtifactDao> = lazy {
    TripRouteArtifactDao_Impl(this)
  }

  private val _userSyncOperationDao: Lazy<UserSyncOperationDao> = lazy {
    UserSyncOperationDao_Impl(this)
  }

  private val _userSyncEntityStateDao: Lazy<UserSyncEntityStateDao> = lazy {
    UserSyncEntityStateDao_Impl(this)
  }

  private val _userSyncStatusDao: Lazy<UserSyncStatusDao> = lazy {
    UserSyncStatusDao_Impl(this)
  }

  /**
   * Builds the object that the base class calls when the file is created, opened, migrated or
   * validated; nothing runs until the library asks for it.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument, 19, is the schema version; the library compares it with the version
    // stored in the file to decide whether to create, migrate or open as is. The first hash string
    // is the identity hash that createAllTables also writes into room_master_table, so both copies
    // must be the same value; the second string is passed as the legacy hash. Changing any table
    // without updating these values breaks that comparison.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(19, "7df514ec0f0ff56d2bac58c39ada97e0", "0902b8c07785e9d97f784be387093a3d") {
      // Runs on a fresh file only. Every statement uses IF NOT EXISTS, so rerunning it on a file
      // that already has some tables leaves those tables as they are instead of failing; parent
      // tables are created before the tables whose foreign keys point at them.
      public override fun createAllTables(connection: SQLiteConnection) {
        // trips is keyed by a text tripId that the caller must supply, since there is no
        // autoincrement; the child tables track_points, poi_points and trip_route_artifacts all
        // point at this column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trips` (`tripId` TEXT NOT NULL, `title` TEXT NOT NULL, `coverPhotoUri` TEXT, `startTime` INTEGER NOT NULL, `endTime` INTEGER, `status` TEXT NOT NULL, `displayMode` TEXT NOT NULL, `tripType` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `syncState` TEXT NOT NULL, `syncError` TEXT, `lastSyncedAt` INTEGER, PRIMARY KEY(`tripId`))")
        // Points cascade on delete, so removing a trip removes all its points once foreign keys
        // are on; the separate tripId index lets SQLite find a trip's points, and check children
        // during that cascade, without scanning the whole table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `track_points` (`pointId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tripId` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `isOriginal` INTEGER NOT NULL, FOREIGN KEY(`tripId`) REFERENCES `trips`(`tripId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_track_points_tripId` ON `track_points` (`tripId`)")
        // Same cascade and tripId index as track_points. Nullable columns here are photoUri,
        // remoteId, title and altitudeMeters, which the validation block for this table expects as
        // notNull false; any other column left empty on insert fails the NOT NULL check.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `poi_points` (`poiId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tripId` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `type` TEXT NOT NULL, `note` TEXT NOT NULL, `photoUri` TEXT, `timestamp` INTEGER NOT NULL, `orderIndex` INTEGER NOT NULL, `triggerRadiusMeters` REAL NOT NULL, `isOriginal` INTEGER NOT NULL, `remoteId` TEXT, `updatedAt` INTEGER NOT NULL, `title` TEXT, `altitudeMeters` REAL, FOREIGN KEY(`tripId`) REFERENCES `trips`(`tripId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_poi_points_tripId` ON `poi_points` (`tripId`)")
        // sync_queue has no foreign key to trips, so its rows outlive a deleted trip unless
        // something removes them separately; queueId is assigned by SQLite on insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_queue` (`queueId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tripId` TEXT NOT NULL, `operation` TEXT NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `availableAt` INTEGER NOT NULL, `lastError` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
        // Unique over the pair, so a trip can have at most one queued row per operation value. For
        // example, inserting (trip A, op X) twice conflicts, while (trip A, op X) and (trip A, op
        // Y) both fit; how a conflict resolves depends on the insert statement the DAO uses.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_queue_tripId_operation` ON `sync_queue` (`tripId`, `operation`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_queue_state` ON `sync_queue` (`state`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_queue_availableAt` ON `sync_queue` (`availableAt`)")
        // is_archived has DEFAULT 0, so an insert that omits it stores 0. The validation block
        // expects the default text "0", so this DEFAULT clause and that entry must change
        // together.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `builder_sessions` (`session_id` TEXT NOT NULL, `owner_user_id` TEXT, `title` TEXT NOT NULL, `origin_type` TEXT NOT NULL, `draft_status` TEXT NOT NULL, `selected_candidate_id` TEXT, `selected_candidate_version` INTEGER, `current_request_json` TEXT, `last_request_fingerprint` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `is_archived` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`session_id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_builder_sessions_updated_at` ON `builder_sessions` (`updated_at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_builder_sessions_is_archived` ON `builder_sessions` (`is_archived`)")
        // dedupe_key is NOT NULL and has its own unique index, so two basket items that produce
        // the same key cannot both be stored, even when their item_id values differ. pinned
        // defaults to 0 just as is_archived does above.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `builder_basket_items` (`item_id` TEXT NOT NULL, `owner_user_id` TEXT, `source_type` TEXT NOT NULL, `source_id` TEXT, `source_trip_id` TEXT, `source_segment_id` TEXT, `source_poi_ids_json` TEXT, `title` TEXT, `subtitle` TEXT, `display_mode` TEXT NOT NULL, `geometry_summary_json` TEXT, `metadata_summary_json` TEXT, `saved_at` INTEGER NOT NULL, `pinned` INTEGER NOT NULL DEFAULT 0, `dedupe_key` TEXT NOT NULL, PRIMARY KEY(`item_id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_builder_basket_items_dedupe_key` ON `builder_basket_items` (`dedupe_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_builder_basket_items_saved_at` ON `builder_basket_items` (`saved_at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_builder_basket_items_source_trip_id` ON `builder_basket_items` (`source_trip_id`)")
        // Join table between sessions and basket items with a composite key, so an item appears at
        // most once per session. It cascades from both sides: deleting a session or deleting a
        // basket item removes the linking rows. usage_mode defaults to the quoted text
        // TRACK_AND_POI and is_locked to 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `builder_session_items` (`session_id` TEXT NOT NULL, `item_id` TEXT NOT NULL, `position_index` INTEGER NOT NULL, `is_locked` INTEGER NOT NULL DEFAULT 0, `usage_mode` TEXT NOT NULL DEFAULT 'TRACK_AND_POI', `added_from` TEXT NOT NULL, PRIMARY KEY(`session_id`, `item_id`), FOREIGN KEY(`session_id`) REFERENCES `builder_sessions`(`session_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`item_id`) REFERENCES `builder_basket_items`(`item_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_builder_session_items_session_id` ON `builder_session_items` (`session_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_builder_session_items_item_id` ON `builder_session_items` (`item_id`)")
        // Cached candidates belong to a session and are removed with it. candidate_id alone is the
        // primary key, so the same id cannot be cached under two sessions.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `builder_candidate_cache` (`candidate_id` TEXT NOT NULL, `session_id` TEXT NOT NULL, `request_fingerprint` TEXT NOT NULL, `candidate_version` INTEGER NOT NULL, `title` TEXT NOT NULL, `score` REAL NOT NULL, `payload_json` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`candidate_id`), FOREIGN KEY(`session_id`) REFERENCES `builder_sessions`(`session_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_builder_candidate_cache_session_id` ON `builder_candidate_cache` (`session_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_builder_candidate_cache_request_fingerprint` ON `builder_candidate_cache` (`request_fingerprint`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_builder_candidate_cache_updated_at` ON `builder_candidate_cache` (`updated_at`)")
        // saved_public_places has no foreign keys; its source trip and POI ids are plain text and
        // are not tied to the local trips table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_public_places` (`place_id` TEXT NOT NULL, `source_trip_id` TEXT, `source_poi_id` TEXT, `title` TEXT NOT NULL, `description` TEXT, `author_name` TEXT, `author_user_id` TEXT, `source_trip_title` TEXT, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `image_url` TEXT, `primary_category` TEXT NOT NULL, `tags_text` TEXT NOT NULL, `created_at_millis` INTEGER NOT NULL, `saved_at` INTEGER NOT NULL, PRIMARY KEY(`place_id`))")
        // Unique over (source_trip_id, source_poi_id), but both columns are nullable and SQLite
        // treats NULLs as distinct in a unique index. So two rows with source_trip_id NULL never
        // conflict, while two rows with ('t1', 'p1') do.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_saved_public_places_source_trip_id_source_poi_id` ON `saved_public_places` (`source_trip_id`, `source_poi_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_saved_public_places_saved_at` ON `saved_public_places` (`saved_at`)")
        // my_places links to trips only through plain text columns (source_trip_id,
        // published_trip_id) with no foreign key, so deleting a trip leaves these rows and their
        // ids in place; the indices on those columns speed up lookups by trip.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `my_places` (`place_id` TEXT NOT NULL, `title` TEXT, `note` TEXT NOT NULL, `type` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `altitude_meters` REAL, `photo_uri` TEXT, `source_trip_id` TEXT, `source_poi_id` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `is_favorite` INTEGER NOT NULL, `published_trip_id` TEXT, PRIMARY KEY(`place_id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_my_places_created_at` ON `my_places` (`created_at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_my_places_source_trip_id` ON `my_places` (`source_trip_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_my_places_published_trip_id` ON `my_places` (`published_trip_id`)")
        // tripId is both the primary key and a cascading foreign key to trips, so each trip has at
        // most one artifact row and it is deleted with its trip. The compressed archive is stored
        // inline as a BLOB next to its byte counts and hash strings.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trip_route_artifacts` (`tripId` TEXT NOT NULL, `artifactVersion` INTEGER NOT NULL, `source` TEXT NOT NULL, `rawArchiveCompressed` BLOB NOT NULL, `rawArchiveEncoding` TEXT NOT NULL, `rawArchiveJsonBytes` INTEGER NOT NULL, `rawArchiveCompressedBytes` INTEGER NOT NULL, `rawArchiveSha256` TEXT NOT NULL, `rawArchiveCompressedSha256` TEXT NOT NULL, `effectiveSnapshotJson` TEXT NOT NULL, `effectiveSnapshotBytes` INTEGER NOT NULL, `effectiveSnapshotSha256` TEXT NOT NULL, `routeActivityJson` TEXT, `originalPointCount` INTEGER NOT NULL, `effectivePointCount` INTEGER NOT NULL, `distanceMeters` REAL NOT NULL, `durationMillis` INTEGER NOT NULL, `payloadHash` TEXT NOT NULL, `syncState` TEXT NOT NULL, `lastSyncedAt` INTEGER, `serverRevision` INTEGER, `lastErrorCode` TEXT, `lastErrorMessage` TEXT, `generatedAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`tripId`), FOREIGN KEY(`tripId`) REFERENCES `trips`(`tripId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_trip_route_artifacts_syncState` ON `trip_route_artifacts` (`syncState`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_trip_route_artifacts_updatedAt` ON `trip_route_artifacts` (`updatedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_trip_route_artifacts_payloadHash` ON `trip_route_artifacts` (`payloadHash`)")
        // Operations are keyed by a caller-supplied text operationId, not an autoincrement, and
        // reference entities only by the (entityType, entityId) text pair, with no foreign keys.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_sync_operations` (`operationId` TEXT NOT NULL, `entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `operation` TEXT NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `availableAt` INTEGER NOT NULL, `payloadHash` TEXT, `localRevision` INTEGER NOT NULL, `baseServerRevision` INTEGER, `lastErrorCode` TEXT, `lastErrorMessage` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`operationId`))")
        // Unlike the sync_queue pair index, this one is not unique, so several operations for the
        // same entity and operation kind can coexist; it only speeds up lookups on that triple.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_sync_operations_entityType_entityId_operation` ON `user_sync_operations` (`entityType`, `entityId`, `operation`)")
        // A composite index on state then availableAt lets SQLite use one index for a filter on
        // state combined with a condition or ordering on availableAt; a query on availableAt alone
        // cannot use it as a leading column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_sync_operations_state_availableAt` ON `user_sync_operations` (`state`, `availableAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_sync_operations_payloadHash` ON `user_sync_operations` (`payloadHash`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_sync_operations_updatedAt` ON `user_sync_operations` (`updatedAt`)")
        // The primary key is the (entityType, entityId) pair, so each entity has at most one state
        // row; the same entityId under two different types makes two rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_sync_entity_states` (`entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `payloadHash` TEXT, `syncState` TEXT NOT NULL, `lastSyncedAt` INTEGER, `serverRevision` INTEGER, `lastErrorCode` TEXT, `lastErrorMessage` TEXT, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`entityType`, `entityId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_sync_entity_states_syncState` ON `user_sync_entity_states` (`syncState`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_sync_entity_states_updatedAt` ON `user_sync_entity_states` (`updatedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_sync_entity_states_payloadHash` ON `user_sync_entity_states` (`payloadHash`)")
        // user_sync_status has a text primary key and no indices, and most of its counters are NOT
        // NULL with no default, so an insert must supply every count.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_sync_status` (`statusId` TEXT NOT NULL, `status` TEXT NOT NULL, `lastLocalScanAt` INTEGER NOT NULL, `lastManualSyncAt` INTEGER, `lastSuccessfulSyncAt` INTEGER, `serverRevision` INTEGER, `syncableTripCount` INTEGER NOT NULL, `syncablePoiCount` INTEGER NOT NULL, `myPlaceCount` INTEGER NOT NULL, `savedPublicPlaceCount` INTEGER NOT NULL, `builderSessionCount` INTEGER NOT NULL, `builderBasketItemCount` INTEGER NOT NULL, `builderSessionItemCount` INTEGER NOT NULL, `routeArtifactCount` INTEGER NOT NULL, `pendingOperationCount` INTEGER NOT NULL, `failedOperationCount` INTEGER NOT NULL, `compressedRouteBytes` INTEGER NOT NULL, `uncompressedRouteBytes` INTEGER NOT NULL, `lastErrorCode` TEXT, `lastErrorMessage` TEXT, PRIMARY KEY(`statusId`))")
        // room_master_table is the library's own bookkeeping table and is not part of the entity
        // tables that are dropped, cleared or tracked below.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE at the fixed id 42 keeps exactly one row, so rerunning this overwrites
        // the stored hash rather than adding a row. On later opens the library reads this value
        // back and compares it with the hashes given to the delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7df514ec0f0ff56d2bac58c39ada97e0')")
      }

      // Drops only the fourteen entity tables, not room_master_table; the library calls this when
      // it rebuilds the file instead of migrating it, and then calls createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `trips`")
        connection.execSQL("DROP TABLE IF EXISTS `track_points`")
        connection.execSQL("DROP TABLE IF EXISTS `poi_points`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_queue`")
        connection.execSQL("DROP TABLE IF EXISTS `builder_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `builder_basket_items`")
        connection.execSQL("DROP TABLE IF EXISTS `builder_session_items`")
        connection.execSQL("DROP TABLE IF EXISTS `builder_candidate_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_public_places`")
        connection.execSQL("DROP TABLE IF EXISTS `my_places`")
        connection.execSQL("DROP TABLE IF EXISTS `trip_route_artifacts`")
        connection.execSQL("DROP TABLE IF EXISTS `user_sync_operations`")
        connection.execSQL("DROP TABLE IF EXISTS `user_sync_entity_states`")
        connection.execSQL("DROP TABLE IF EXISTS `user_sync_status`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, before any DAO query, so the steps here apply to each connection the
      // library hands out.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Removes the library's full-text sync triggers before any migration runs; this schema
      // declares no full-text tables and the shadow table map below is empty.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Called after migrations: for each table it builds the expected TableInfo, reads the live
      // one from the file, and returns a failing result with both descriptions at the first
      // mismatch; the library then refuses to open the database with that message. Only when all
      // fourteen tables match does it reach the final success result.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTrips: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, notNull, primary key position (0 when the
        // column is not part of the key, 1 and up for key order), default value text, and where
        // the column came from; each entry must agree with the CREATE statement for the same
        // table.
        _columnsTrips.put("tripId", TableInfo.Column("tripId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("coverPhotoUri", TableInfo.Column("coverPhotoUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("endTime", TableInfo.Column("endTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("displayMode", TableInfo.Column("displayMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("tripType", TableInfo.Column("tripType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("syncError", TableInfo.Column("syncError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("lastSyncedAt", TableInfo.Column("lastSyncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // trips declares no foreign keys or indices, so these sets stay empty, and the comparison
        // expects the table on disk to have none of either.
        val _foreignKeysTrips: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrips: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrips: TableInfo = TableInfo("trips", _columnsTrips, _foreignKeysTrips, _indicesTrips)
        // read inspects the live table on this connection, collecting its columns, foreign keys
        // and indices into a TableInfo of the same shape, so the two can be compared with equals.
        val _existingTrips: TableInfo = read(connection, "trips")
        // The failure text names the table and its entity class, then prints the expected
        // description and the found description on separate lines; returning here skips validation
        // of every later table.
        if (!_infoTrips.equals(_existingTrips)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |trips(com.example.tripforfun.Trip).
              | Expected:
              |""".trimMargin() + _infoTrips + """
              |
              | Found:
              |""".trimMargin() + _existingTrips)
        }
        val _columnsTrackPoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrackPoints.put("pointId", TableInfo.Column("pointId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("tripId", TableInfo.Column("tripId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("lon", TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("isOriginal", TableInfo.Column("isOriginal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrackPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are the referenced table, the ON DELETE action, the ON UPDATE
        // action, the local columns and the referenced columns; "CASCADE" and "NO ACTION" must
        // match the clause in the CREATE statement.
        _foreignKeysTrackPoints.add(TableInfo.ForeignKey("trips", "CASCADE", "NO ACTION", listOf("tripId"), listOf("tripId")))
        val _indicesTrackPoints: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are the index name, whether it is unique, its columns and one sort order
        // per column; the name must equal the one used in CREATE INDEX because the live index is
        // matched by its name.
        _indicesTrackPoints.add(TableInfo.Index("index_track_points_tripId", false, listOf("tripId"), listOf("ASC")))
        val _infoTrackPoints: TableInfo = TableInfo("track_points", _columnsTrackPoints, _foreignKeysTrackPoints, _indicesTrackPoints)
        val _existingTrackPoints: TableInfo = read(connection, "track_points")
        if (!_infoTrackPoints.equals(_existingTrackPoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |track_points(com.example.tripforfun.TrackPoint).
              | Expected:
              |""".trimMargin() + _infoTrackPoints + """
              |
              | Found:
              |""".trimMargin() + _existingTrackPoints)
        }
        val _columnsPoiPoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPoiPoints.put("poiId", TableInfo.Column("poiId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoiPoints.put("tripId", TableInfo.Column("tripId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoiPoints.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoiPoints.put("lon", TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoiPoints.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoiPoints.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoiPoints.put("photoUri", TableInfo.Column("photoUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoiPoints.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoiPoints.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoiPoints.put("triggerRadiusMeters", TableInfo.Column("triggerRadiusMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoiPoints.put("isOriginal", TableInfo.Column("isOriginal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoiPoints.put("remoteId", TableInfo.Column("remoteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoiPoints.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoiPoints.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoiPoints.put("altitudeMeters", TableInfo.Column("altitudeMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPoiPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPoiPoints.add(TableInfo.ForeignKey("trips", "CASCADE", "NO ACTION", listOf("tripId"), listOf("tripId")))
        val _indicesPoiPoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPoiPoints.add(TableInfo.Index("index_poi_points_tripId", false, listOf("tripId"), listOf("ASC")))
        val _infoPoiPoints: TableInfo = TableInfo("poi_points", _columnsPoiPoints, _foreignKeysPoiPoints, _indicesPoiPoints)
        val _existingPoiPoints: TableInfo = read(connection, "poi_points")
        if (!_infoPoiPoints.equals(_existingPoiPoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |poi_points(com.example.tripforfun.POI).
              | Expected:
              |""".trimMargin() + _infoPoiPoints + """
              |
              | Found:
              |""".trimMargin() + _existingPoiPoints)
        }
        val _columnsSyncQueue: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncQueue.put("queueId", TableInfo.Column("queueId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("tripId", TableInfo.Column("tripId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("availableAt", TableInfo.Column("availableAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncQueue: MutableSet<TableInfo.Index> = mutableSetOf()
        // The only unique index of this table, flagged true with two columns and two ASC orders;
        // turning it into a plain index, or the reverse, without changing both places fails
        // validation.
        _indicesSyncQueue.add(TableInfo.Index("index_sync_queue_tripId_operation", true, listOf("tripId", "operation"), listOf("ASC", "ASC")))
        _indicesSyncQueue.add(TableInfo.Index("index_sync_queue_state", false, listOf("state"), listOf("ASC")))
        _indicesSyncQueue.add(TableInfo.Index("index_sync_queue_availableAt", false, listOf("availableAt"), listOf("ASC")))
        val _infoSyncQueue: TableInfo = TableInfo("sync_queue", _columnsSyncQueue, _foreignKeysSyncQueue, _indicesSyncQueue)
        val _existingSyncQueue: TableInfo = read(connection, "sync_queue")
        if (!_infoSyncQueue.equals(_existingSyncQueue)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_queue(com.example.tripforfun.SyncQueueItem).
              | Expected:
              |""".trimMargin() + _infoSyncQueue + """
              |
              | Found:
              |""".trimMargin() + _existingSyncQueue)
        }
        val _columnsBuilderSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBuilderSessions.put("session_id", TableInfo.Column("session_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderSessions.put("owner_user_id", TableInfo.Column("owner_user_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderSessions.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderSessions.put("origin_type", TableInfo.Column("origin_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderSessions.put("draft_status", TableInfo.Column("draft_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderSessions.put("selected_candidate_id", TableInfo.Column("selected_candidate_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderSessions.put("selected_candidate_version", TableInfo.Column("selected_candidate_version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderSessions.put("current_request_json", TableInfo.Column("current_request_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderSessions.put("last_request_fingerprint", TableInfo.Column("last_request_fingerprint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderSessions.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderSessions.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default text "0" here corresponds to DEFAULT 0 in the CREATE statement; a column
        // whose default is declared in only one of the two places makes the comparison fail.
        _columnsBuilderSessions.put("is_archived", TableInfo.Column("is_archived", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBuilderSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBuilderSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesBuilderSessions.add(TableInfo.Index("index_builder_sessions_updated_at", false, listOf("updated_at"), listOf("ASC")))
        _indicesBuilderSessions.add(TableInfo.Index("index_builder_sessions_is_archived", false, listOf("is_archived"), listOf("ASC")))
        val _infoBuilderSessions: TableInfo = TableInfo("builder_sessions", _columnsBuilderSessions, _foreignKeysBuilderSessions, _indicesBuilderSessions)
        val _existingBuilderSessions: TableInfo = read(connection, "builder_sessions")
        if (!_infoBuilderSessions.equals(_existingBuilderSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |builder_sessions(com.example.tripforfun.BuilderSessionEntity).
              | Expected:
              |""".trimMargin() + _infoBuilderSessions + """
              |
              | Found:
              |""".trimMargin() + _existingBuilderSessions)
        }
        val _columnsBuilderBasketItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBuilderBasketItems.put("item_id", TableInfo.Column("item_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderBasketItems.put("owner_user_id", TableInfo.Column("owner_user_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderBasketItems.put("source_type", TableInfo.Column("source_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderBasketItems.put("source_id", TableInfo.Column("source_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderBasketItems.put("source_trip_id", TableInfo.Column("source_trip_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderBasketItems.put("source_segment_id", TableInfo.Column("source_segment_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderBasketItems.put("source_poi_ids_json", TableInfo.Column("source_poi_ids_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderBasketItems.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderBasketItems.put("subtitle", TableInfo.Column("subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderBasketItems.put("display_mode", TableInfo.Column("display_mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderBasketItems.put("geometry_summary_json", TableInfo.Column("geometry_summary_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderBasketItems.put("metadata_summary_json", TableInfo.Column("metadata_summary_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderBasketItems.put("saved_at", TableInfo.Column("saved_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // pinned carries the same "0" default as is_archived, while dedupe_key below has no
        // default, so an insert that leaves out dedupe_key fails its NOT NULL check.
        _columnsBuilderBasketItems.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderBasketItems.put("dedupe_key", TableInfo.Column("dedupe_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBuilderBasketItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBuilderBasketItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesBuilderBasketItems.add(TableInfo.Index("index_builder_basket_items_dedupe_key", true, listOf("dedupe_key"), listOf("ASC")))
        _indicesBuilderBasketItems.add(TableInfo.Index("index_builder_basket_items_saved_at", false, listOf("saved_at"), listOf("ASC")))
        _indicesBuilderBasketItems.add(TableInfo.Index("index_builder_basket_items_source_trip_id", false, listOf("source_trip_id"), listOf("ASC")))
        val _infoBuilderBasketItems: TableInfo = TableInfo("builder_basket_items", _columnsBuilderBasketItems, _foreignKeysBuilderBasketItems, _indicesBuilderBasketItems)
        val _existingBuilderBasketItems: TableInfo = read(connection, "builder_basket_items")
        if (!_infoBuilderBasketItems.equals(_existingBuilderBasketItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |builder_basket_items(com.example.tripforfun.BuilderBasketItemEntity).
              | Expected:
              |""".trimMargin() + _infoBuilderBasketItems + """
              |
              | Found:
              |""".trimMargin() + _existingBuilderBasketItems)
        }
        val _columnsBuilderSessionItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // session_id takes key position 1 and item_id below takes position 2, matching PRIMARY
        // KEY(session_id, item_id); swapping the positions describes a different key and fails the
        // comparison.
        _columnsBuilderSessionItems.put("session_id", TableInfo.Column("session_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderSessionItems.put("item_id", TableInfo.Column("item_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderSessionItems.put("position_index", TableInfo.Column("position_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderSessionItems.put("is_locked", TableInfo.Column("is_locked", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // The expected default keeps its single quotes, 'TRACK_AND_POI', exactly as the CREATE
        // statement writes it, because the default is stored and compared as raw SQL text.
        _columnsBuilderSessionItems.put("usage_mode", TableInfo.Column("usage_mode", "TEXT", true, 0, "'TRACK_AND_POI'", TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderSessionItems.put("added_from", TableInfo.Column("added_from", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBuilderSessionItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Two foreign keys are expected here, one to builder_sessions and one to
        // builder_basket_items, both with CASCADE on delete, matching the two clauses in the
        // CREATE statement.
        _foreignKeysBuilderSessionItems.add(TableInfo.ForeignKey("builder_sessions", "CASCADE", "NO ACTION", listOf("session_id"), listOf("session_id")))
        _foreignKeysBuilderSessionItems.add(TableInfo.ForeignKey("builder_basket_items", "CASCADE", "NO ACTION", listOf("item_id"), listOf("item_id")))
        val _indicesBuilderSessionItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesBuilderSessionItems.add(TableInfo.Index("index_builder_session_items_session_id", false, listOf("session_id"), listOf("ASC")))
        _indicesBuilderSessionItems.add(TableInfo.Index("index_builder_session_items_item_id", false, listOf("item_id"), listOf("ASC")))
        val _infoBuilderSessionItems: TableInfo = TableInfo("builder_session_items", _columnsBuilderSessionItems, _foreignKeysBuilderSessionItems, _indicesBuilderSessionItems)
        val _existingBuilderSessionItems: TableInfo = read(connection, "builder_session_items")
        if (!_infoBuilderSessionItems.equals(_existingBuilderSessionItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |builder_session_items(com.example.tripforfun.BuilderSessionItemEntity).
              | Expected:
              |""".trimMargin() + _infoBuilderSessionItems + """
              |
              | Found:
              |""".trimMargin() + _existingBuilderSessionItems)
        }
        val _columnsBuilderCandidateCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBuilderCandidateCache.put("candidate_id", TableInfo.Column("candidate_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderCandidateCache.put("session_id", TableInfo.Column("session_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderCandidateCache.put("request_fingerprint", TableInfo.Column("request_fingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderCandidateCache.put("candidate_version", TableInfo.Column("candidate_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderCandidateCache.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderCandidateCache.put("score", TableInfo.Column("score", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderCandidateCache.put("payload_json", TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderCandidateCache.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderCandidateCache.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBuilderCandidateCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysBuilderCandidateCache.add(TableInfo.ForeignKey("builder_sessions", "CASCADE", "NO ACTION", listOf("session_id"), listOf("session_id")))
        val _indicesBuilderCandidateCache: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesBuilderCandidateCache.add(TableInfo.Index("index_builder_candidate_cache_session_id", false, listOf("session_id"), listOf("ASC")))
        _indicesBuilderCandidateCache.add(TableInfo.Index("index_builder_candidate_cache_request_fingerprint", false, listOf("request_fingerprint"), listOf("ASC")))
        _indicesBuilderCandidateCache.add(TableInfo.Index("index_builder_candidate_cache_updated_at", false, listOf("updated_at"), listOf("ASC")))
        val _infoBuilderCandidateCache: TableInfo = TableInfo("builder_candidate_cache", _columnsBuilderCandidateCache, _foreignKeysBuilderCandidateCache, _indicesBuilderCandidateCache)
        val _existingBuilderCandidateCache: TableInfo = read(connection, "builder_candidate_cache")
        if (!_infoBuilderCandidateCache.equals(_existingBuilderCandidateCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |builder_candidate_cache(com.example.tripforfun.BuilderCandidateCacheEntity).
              | Expected:
              |""".trimMargin() + _infoBuilderCandidateCache + """
              |
              | Found:
              |""".trimMargin() + _existingBuilderCandidateCache)
        }
        val _columnsSavedPublicPlaces: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSavedPublicPlaces.put("place_id", TableInfo.Column("place_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedPublicPlaces.put("source_trip_id", TableInfo.Column("source_trip_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedPublicPlaces.put("source_poi_id", TableInfo.Column("source_poi_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedPublicPlaces.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedPublicPlaces.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedPublicPlaces.put("author_name", TableInfo.Column("author_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedPublicPlaces.put("author_user_id", TableInfo.Column("author_user_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedPublicPlaces.put("source_trip_title", TableInfo.Column("source_trip_title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedPublicPlaces.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedPublicPlaces.put("lon", TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedPublicPlaces.put("image_url", TableInfo.Column("image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedPublicPlaces.put("primary_category", TableInfo.Column("primary_category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedPublicPlaces.put("tags_text", TableInfo.Column("tags_text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedPublicPlaces.put("created_at_millis", TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedPublicPlaces.put("saved_at", TableInfo.Column("saved_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSavedPublicPlaces: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavedPublicPlaces: MutableSet<TableInfo.Index> = mutableSetOf()
        // Unique index over two nullable columns; the flag true and the column order
        // (source_trip_id, then source_poi_id) must both match the CREATE statement.
        _indicesSavedPublicPlaces.add(TableInfo.Index("index_saved_public_places_source_trip_id_source_poi_id", true, listOf("source_trip_id", "source_poi_id"), listOf("ASC", "ASC")))
        _indicesSavedPublicPlaces.add(TableInfo.Index("index_saved_public_places_saved_at", false, listOf("saved_at"), listOf("ASC")))
        val _infoSavedPublicPlaces: TableInfo = TableInfo("saved_public_places", _columnsSavedPublicPlaces, _foreignKeysSavedPublicPlaces, _indicesSavedPublicPlaces)
        val _existingSavedPublicPlaces: TableInfo = read(connection, "saved_public_places")
        if (!_infoSavedPublicPlaces.equals(_existingSavedPublicPlaces)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |saved_public_places(com.example.tripforfun.SavedPublicPlaceEntity).
              | Expected:
              |""".trimMargin() + _infoSavedPublicPlaces + """
              |
              | Found:
              |""".trimMargin() + _existingSavedPublicPlaces)
        }
        val _columnsMyPlaces: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMyPlaces.put("place_id", TableInfo.Column("place_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyPlaces.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyPlaces.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyPlaces.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyPlaces.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyPlaces.put("lon", TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyPlaces.put("altitude_meters", TableInfo.Column("altitude_meters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyPlaces.put("photo_uri", TableInfo.Column("photo_uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyPlaces.put("source_trip_id", TableInfo.Column("source_trip_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyPlaces.put("source_poi_id", TableInfo.Column("source_poi_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyPlaces.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyPlaces.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyPlaces.put("is_favorite", TableInfo.Column("is_favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyPlaces.put("published_trip_id", TableInfo.Column("published_trip_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMyPlaces: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMyPlaces: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMyPlaces.add(TableInfo.Index("index_my_places_created_at", false, listOf("created_at"), listOf("ASC")))
        _indicesMyPlaces.add(TableInfo.Index("index_my_places_source_trip_id", false, listOf("source_trip_id"), listOf("ASC")))
        _indicesMyPlaces.add(TableInfo.Index("index_my_places_published_trip_id", false, listOf("published_trip_id"), listOf("ASC")))
        val _infoMyPlaces: TableInfo = TableInfo("my_places", _columnsMyPlaces, _foreignKeysMyPlaces, _indicesMyPlaces)
        val _existingMyPlaces: TableInfo = read(connection, "my_places")
        if (!_infoMyPlaces.equals(_existingMyPlaces)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |my_places(com.example.tripforfun.MyPlaceEntity).
              | Expected:
              |""".trimMargin() + _infoMyPlaces + """
              |
              | Found:
              |""".trimMargin() + _existingMyPlaces)
        }
        val _columnsTripRouteArtifacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTripRouteArtifacts.put("tripId", TableInfo.Column("tripId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("artifactVersion", TableInfo.Column("artifactVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The only BLOB column in the schema, marked notNull, so an artifact row cannot be stored
        // without its compressed archive bytes.
        _columnsTripRouteArtifacts.put("rawArchiveCompressed", TableInfo.Column("rawArchiveCompressed", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("rawArchiveEncoding", TableInfo.Column("rawArchiveEncoding", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("rawArchiveJsonBytes", TableInfo.Column("rawArchiveJsonBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("rawArchiveCompressedBytes", TableInfo.Column("rawArchiveCompressedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("rawArchiveSha256", TableInfo.Column("rawArchiveSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("rawArchiveCompressedSha256", TableInfo.Column("rawArchiveCompressedSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("effectiveSnapshotJson", TableInfo.Column("effectiveSnapshotJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("effectiveSnapshotBytes", TableInfo.Column("effectiveSnapshotBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("effectiveSnapshotSha256", TableInfo.Column("effectiveSnapshotSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("routeActivityJson", TableInfo.Column("routeActivityJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("originalPointCount", TableInfo.Column("originalPointCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("effectivePointCount", TableInfo.Column("effectivePointCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("distanceMeters", TableInfo.Column("distanceMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("durationMillis", TableInfo.Column("durationMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("payloadHash", TableInfo.Column("payloadHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("lastSyncedAt", TableInfo.Column("lastSyncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("serverRevision", TableInfo.Column("serverRevision", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("lastErrorCode", TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("lastErrorMessage", TableInfo.Column("lastErrorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("generatedAt", TableInfo.Column("generatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripRouteArtifacts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTripRouteArtifacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Same cascading key to trips as the point tables, but here tripId is also the primary key
        // at position 1, which is what limits a trip to a single artifact row.
        _foreignKeysTripRouteArtifacts.add(TableInfo.ForeignKey("trips", "CASCADE", "NO ACTION", listOf("tripId"), listOf("tripId")))
        val _indicesTripRouteArtifacts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTripRouteArtifacts.add(TableInfo.Index("index_trip_route_artifacts_syncState", false, listOf("syncState"), listOf("ASC")))
        _indicesTripRouteArtifacts.add(TableInfo.Index("index_trip_route_artifacts_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        _indicesTripRouteArtifacts.add(TableInfo.Index("index_trip_route_artifacts_payloadHash", false, listOf("payloadHash"), listOf("ASC")))
        val _infoTripRouteArtifacts: TableInfo = TableInfo("trip_route_artifacts", _columnsTripRouteArtifacts, _foreignKeysTripRouteArtifacts, _indicesTripRouteArtifacts)
        val _existingTripRouteArtifacts: TableInfo = read(connection, "trip_route_artifacts")
        if (!_infoTripRouteArtifacts.equals(_existingTripRouteArtifacts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |trip_route_artifacts(com.example.tripforfun.TripRouteArtifactEntity).
              | Expected:
              |""".trimMargin() + _infoTripRouteArtifacts + """
              |
              | Found:
              |""".trimMargin() + _existingTripRouteArtifacts)
        }
        val _columnsUserSyncOperations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUserSyncOperations.put("operationId", TableInfo.Column("operationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncOperations.put("entityType", TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncOperations.put("entityId", TableInfo.Column("entityId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncOperations.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncOperations.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncOperations.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncOperations.put("availableAt", TableInfo.Column("availableAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncOperations.put("payloadHash", TableInfo.Column("payloadHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncOperations.put("localRevision", TableInfo.Column("localRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncOperations.put("baseServerRevision", TableInfo.Column("baseServerRevision", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncOperations.put("lastErrorCode", TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncOperations.put("lastErrorMessage", TableInfo.Column("lastErrorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncOperations.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncOperations.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserSyncOperations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserSyncOperations: MutableSet<TableInfo.Index> = mutableSetOf()
        // Three-column, non-unique index with one ASC order per column; the column list order must
        // stay entityType, entityId, operation to match the CREATE statement.
        _indicesUserSyncOperations.add(TableInfo.Index("index_user_sync_operations_entityType_entityId_operation", false, listOf("entityType", "entityId", "operation"), listOf("ASC", "ASC", "ASC")))
        _indicesUserSyncOperations.add(TableInfo.Index("index_user_sync_operations_state_availableAt", false, listOf("state", "availableAt"), listOf("ASC", "ASC")))
        _indicesUserSyncOperations.add(TableInfo.Index("index_user_sync_operations_payloadHash", false, listOf("payloadHash"), listOf("ASC")))
        _indicesUserSyncOperations.add(TableInfo.Index("index_user_sync_operations_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        val _infoUserSyncOperations: TableInfo = TableInfo("user_sync_operations", _columnsUserSyncOperations, _foreignKeysUserSyncOperations, _indicesUserSyncOperations)
        val _existingUserSyncOperations: TableInfo = read(connection, "user_sync_operations")
        if (!_infoUserSyncOperations.equals(_existingUserSyncOperations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |user_sync_operations(com.example.tripforfun.UserSyncOperationEntity).
              | Expected:
              |""".trimMargin() + _infoUserSyncOperations + """
              |
              | Found:
              |""".trimMargin() + _existingUserSyncOperations)
        }
        val _columnsUserSyncEntityStates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Composite primary key positions 1 and 2 mirror PRIMARY KEY(entityType, entityId); both
        // columns are notNull, as SQLite key columns here are declared NOT NULL.
        _columnsUserSyncEntityStates.put("entityType", TableInfo.Column("entityType", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncEntityStates.put("entityId", TableInfo.Column("entityId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncEntityStates.put("payloadHash", TableInfo.Column("payloadHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncEntityStates.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncEntityStates.put("lastSyncedAt", TableInfo.Column("lastSyncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncEntityStates.put("serverRevision", TableInfo.Column("serverRevision", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncEntityStates.put("lastErrorCode", TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncEntityStates.put("lastErrorMessage", TableInfo.Column("lastErrorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncEntityStates.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserSyncEntityStates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserSyncEntityStates: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesUserSyncEntityStates.add(TableInfo.Index("index_user_sync_entity_states_syncState", false, listOf("syncState"), listOf("ASC")))
        _indicesUserSyncEntityStates.add(TableInfo.Index("index_user_sync_entity_states_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        _indicesUserSyncEntityStates.add(TableInfo.Index("index_user_sync_entity_states_payloadHash", false, listOf("payloadHash"), listOf("ASC")))
        val _infoUserSyncEntityStates: TableInfo = TableInfo("user_sync_entity_states", _columnsUserSyncEntityStates, _foreignKeysUserSyncEntityStates, _indicesUserSyncEntityStates)
        val _existingUserSyncEntityStates: TableInfo = read(connection, "user_sync_entity_states")
        if (!_infoUserSyncEntityStates.equals(_existingUserSyncEntityStates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |user_sync_entity_states(com.example.tripforfun.UserSyncEntityStateEntity).
              | Expected:
              |""".trimMargin() + _infoUserSyncEntityStates + """
              |
              | Found:
              |""".trimMargin() + _existingUserSyncEntityStates)
        }
        val _columnsUserSyncStatus: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUserSyncStatus.put("statusId", TableInfo.Column("statusId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("lastLocalScanAt", TableInfo.Column("lastLocalScanAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("lastManualSyncAt", TableInfo.Column("lastManualSyncAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("lastSuccessfulSyncAt", TableInfo.Column("lastSuccessfulSyncAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("serverRevision", TableInfo.Column("serverRevision", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("syncableTripCount", TableInfo.Column("syncableTripCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("syncablePoiCount", TableInfo.Column("syncablePoiCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("myPlaceCount", TableInfo.Column("myPlaceCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("savedPublicPlaceCount", TableInfo.Column("savedPublicPlaceCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("builderSessionCount", TableInfo.Column("builderSessionCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("builderBasketItemCount", TableInfo.Column("builderBasketItemCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("builderSessionItemCount", TableInfo.Column("builderSessionItemCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("routeArtifactCount", TableInfo.Column("routeArtifactCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("pendingOperationCount", TableInfo.Column("pendingOperationCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("failedOperationCount", TableInfo.Column("failedOperationCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("compressedRouteBytes", TableInfo.Column("compressedRouteBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("uncompressedRouteBytes", TableInfo.Column("uncompressedRouteBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("lastErrorCode", TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSyncStatus.put("lastErrorMessage", TableInfo.Column("lastErrorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserSyncStatus: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserSyncStatus: MutableSet<TableInfo.Index> = mutableSetOf()
        // This table has neither foreign keys nor indices, so both sets are empty, as for trips.
        val _infoUserSyncStatus: TableInfo = TableInfo("user_sync_status", _columnsUserSyncStatus, _foreignKeysUserSyncStatus, _indicesUserSyncStatus)
        val _existingUserSyncStatus: TableInfo = read(connection, "user_sync_status")
        if (!_infoUserSyncStatus.equals(_existingUserSyncStatus)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |user_sync_status(com.example.tripforfun.UserSyncStatusEntity).
              | Expected:
              |""".trimMargin() + _infoUserSyncStatus + """
              |
              | Found:
              |""".trimMargin() + _existingUserSyncStatus)
        }
        // Reached only after all fourteen tables compared equal; null means there is no error
        // message to report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Builds the tracker that tells observers which tables changed. The shadow table map is empty
   * because no full-text tables exist, and the view map is empty because the schema declares no
   * views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only the names listed here are tracked, so a table added to the schema but left out of this
    // list would not notify observers when it changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "trips", "track_points", "poi_points", "sync_queue",
        "builder_sessions", "builder_basket_items", "builder_session_items", "builder_candidate_cache",
        "saved_public_places", "my_places", "trip_route_artifacts", "user_sync_operations", "user_sync_entity_states",
        "user_sync_status")
  }

  /**
   * Empties every entity table while keeping the schema and room_master_table intact.
   */
  public override fun clearAllTables() {
    // Passing true tells the base class that the schema has foreign keys, so constraint checks are
    // deferred while the tables are emptied; otherwise deleting trips before its child tables
    // could be rejected partway through. The table list matches the tracker list above.
    super.performClear(true, "trips", "track_points", "poi_points", "sync_queue", "builder_sessions",
        "builder_basket_items", "builder_session_items", "builder_candidate_cache", "saved_public_places", "my_places",
        "trip_route_artifacts", "user_sync_operations", "user_sync_entity_states", "user_sync_status")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation says it needs; the base
   * class checks that every class in these lists was supplied when the database was built and
   * fails if one is missing.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TripDao::class, TripDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TrackPointDao::class, TrackPointDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(POIDao::class, POIDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncQueueDao::class, SyncQueueDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BuilderSessionDao::class, BuilderSessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TripBasketDao::class, TripBasketDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BuilderCandidateCacheDao::class, BuilderCandidateCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavedPublicPlaceDao::class, SavedPublicPlaceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MyPlaceDao::class, MyPlaceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TripRouteArtifactDao::class, TripRouteArtifactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserSyncOperationDao::class, UserSyncOperationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserSyncEntityStateDao::class, UserSyncEntityStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserSyncStatusDao::class, UserSyncStatusDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because the schema declares no auto-migration specs, so the builder has
   * none to provide.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no automatic migrations, so moving from an older schema version to 19 relies on
   * migrations or fallback behavior configured when the database is built; with neither, the
   * library refuses to open an older file.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor reads its lazy field, so the first call builds the DAO and every later call
   * returns that same instance.
   */
  public override fun tripDao(): TripDao = _tripDao.value

  public override fun trackPointDao(): TrackPointDao = _trackPointDao.value

  public override fun poiDao(): POIDao = _pOIDao.value

  public override fun syncQueueDao(): SyncQueueDao = _syncQueueDao.value

  public override fun builderSessionDao(): BuilderSessionDao = _builderSessionDao.value

  public override fun tripBasketDao(): TripBasketDao = _tripBasketDao.value

  public override fun builderCandidateCacheDao(): BuilderCandidateCacheDao = _builderCandidateCacheDao.value

  public override fun savedPublicPlaceDao(): SavedPublicPlaceDao = _savedPublicPlaceDao.value

  public override fun myPlaceDao(): MyPlaceDao = _myPlaceDao.value

  public override fun tripRouteArtifactDao(): TripRouteArtifactDao = _tripRouteArtifactDao.value

  public override fun userSyncOperationDao(): UserSyncOperationDao = _userSyncOperationDao.value

  public override fun userSyncEntityStateDao(): UserSyncEntityStateDao = _userSyncEntityStateDao.value

  /**
   * Last of the thirteen accessors; each one matches a field declared at the top of the class and
   * an entry in the converter map.
   */
  public override fun userSyncStatusDao(): UserSyncStatusDao = _userSyncStatusDao.value
}
