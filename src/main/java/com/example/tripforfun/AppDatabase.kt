/*
 * Defines the app's Room database at schema version 19 over fourteen entity tables and exposes one
 * DAO accessor per table group. It also holds the migrations from version 1 up to 19. Callers get
 * the single shared instance through getInstance, which builds it once with all migrations
 * registered; Room then chains the migrations whose start version matches the file on disk until
 * it reaches 19. Most steps go through hasColumn and ensureColumn, or use CREATE ... IF NOT
 * EXISTS, so a step that finds a table or column already in place skips it instead of failing.
 * Versions 1, 2, 3 and 7 all reach 8 through one shared routine, migrateLegacySchemaToV8, which
 * builds the version-8 shape from whatever older layout it meets.
 */
package com.example.tripforfun

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlin.io.use

/**
 * After migrating, Room checks the resulting tables against the schema derived from these
 * entities, so a column or index a migration leaves out shows up as an error at open. Adding an
 * entity here therefore also needs a version bump, a new Migration and its registration in
 * getInstance.
 */
@Database(entities = [Trip::class, TrackPoint::class, POI::class, SavedPublicPlaceEntity::class, MyPlaceEntity::class, BuilderBasketItemEntity::class, BuilderSessionEntity::class, BuilderSessionItemEntity::class, BuilderCandidateCacheEntity::class, TripRouteArtifactEntity::class, SyncQueueItem::class, UserSyncOperationEntity::class, UserSyncEntityStateEntity::class, UserSyncStatusEntity::class], version = 19, exportSchema = true)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Room generates the implementations of these abstract accessors at build time; each call
     * returns a DAO bound to this database instance.
     */
    abstract fun tripDao(): TripDao
    abstract fun trackPointDao(): TrackPointDao
    abstract fun poiDao(): POIDao
    abstract fun savedPublicPlaceDao(): SavedPublicPlaceDao
    abstract fun myPlaceDao(): MyPlaceDao
    abstract fun tripBasketDao(): TripBasketDao
    abstract fun builderSessionDao(): BuilderSessionDao
    abstract fun builderCandidateCacheDao(): BuilderCandidateCacheDao
    abstract fun tripRouteArtifactDao(): TripRouteArtifactDao
    abstract fun syncQueueDao(): SyncQueueDao
    abstract fun userSyncOperationDao(): UserSyncOperationDao
    abstract fun userSyncEntityStateDao(): UserSyncEntityStateDao
    abstract fun userSyncStatusDao(): UserSyncStatusDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        private fun hasColumn(db: SupportSQLiteDatabase, table: String, column: String): Boolean {
            db.query("PRAGMA table_info($table)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                while (cursor.moveToNext()) {
                    if (cursor.getString(nameIndex).equals(column, ignoreCase = true)) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Adds the trip display mode and the per-POI trigger radius. Existing rows take the
         * defaults, so a version-4 trip reads as FULL_TRACK and each POI gets a radius of 50.0.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!hasColumn(db, "trips", "displayMode")) {
                    db.execSQL(
                        "ALTER TABLE trips ADD COLUMN displayMode TEXT NOT NULL DEFAULT 'FULL_TRACK'"
                    )
                }
                if (!hasColumn(db, "poi_points", "triggerRadiusMeters")) {
                    db.execSQL(
                        "ALTER TABLE poi_points ADD COLUMN triggerRadiusMeters REAL NOT NULL DEFAULT 50.0"
                    )
                }
            }
        }

        /**
         * Splits each trip's points into an original copy (isOriginal = 1) and a working copy
         * (isOriginal = 0), first for track points and then for POIs.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!hasColumn(db, "track_points", "isOriginal")) {
                    db.execSQL("ALTER TABLE track_points ADD COLUMN isOriginal INTEGER NOT NULL DEFAULT 0")
                }
                if (!hasColumn(db, "poi_points", "isOriginal")) {
                    db.execSQL("ALTER TABLE poi_points ADD COLUMN isOriginal INTEGER NOT NULL DEFAULT 0")
                }

                // This runs unconditionally, so every pre-existing row becomes an original, and no
                // row is left at 0 afterwards.
                db.execSQL("UPDATE track_points SET isOriginal = 1 WHERE isOriginal = 0")
                db.execSQL("UPDATE poi_points SET isOriginal = 1 WHERE isOriginal = 0")

                // Because of the update above, this count is 0, and the insert copies every
                // original as a working row. Example: a trip with 120 track points ends with 120
                // originals and 120 copies that share their tripId, coordinates and timestamp. An
                // empty table stays empty.
                db.query("SELECT COUNT(*) FROM track_points WHERE isOriginal = 0").use { c ->
                    c.moveToFirst()
                    if (c.getInt(0) == 0) {
                        db.execSQL(
                            """
                            INSERT INTO track_points (tripId, lat, lon, timestamp, isOriginal)
                            SELECT tripId, lat, lon, timestamp, 0 FROM track_points WHERE isOriginal = 1
                        """
                        )
                    }
                }

                // POIs are duplicated the same way. The copy carries every descriptive column,
                // including triggerRadiusMeters, which MIGRATION_4_5 added earlier on this path,
                // so each copy keeps the default or a custom radius.
                db.query("SELECT COUNT(*) FROM poi_points WHERE isOriginal = 0").use { c ->
                    c.moveToFirst()
                    if (c.getInt(0) == 0) {
                        db.execSQL(
                            """
                            INSERT INTO poi_points (tripId, lat, lon, type, note, photoUri, timestamp, orderIndex, triggerRadiusMeters, isOriginal)
                            SELECT tripId, lat, lon, type, note, photoUri, timestamp, orderIndex, triggerRadiusMeters, 0 FROM poi_points WHERE isOriginal = 1
                        """
                        )
                    }
                }
            }
        }

        /**
         * Adds the trip type column; trips from version 6 read as BY_CAR.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!hasColumn(db, "trips", "tripType")) {
                    db.execSQL(
                        "ALTER TABLE trips ADD COLUMN tripType TEXT NOT NULL DEFAULT 'BY_CAR'"
                    )
                }
            }
        }

        /**
         * These are the only migrations that start at versions 1, 2 and 3, so Room takes each in a
         * single step to 8. A database at 4 reaches 8 through 4→5→6→7→8 instead, and that chain
         * ends in the same shared routine.
         */
        val MIGRATION_1_8 = object : Migration(1, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                migrateLegacySchemaToV8(db)
            }
        }

        val MIGRATION_2_8 = object : Migration(2, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                migrateLegacySchemaToV8(db)
            }
        }

        val MIGRATION_3_8 = object : Migration(3, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                migrateLegacySchemaToV8(db)
            }
        }

        /**
         * The chain from 4 also ends here, so the ensureColumn guards skip the columns that steps
         * 4–7 already added. The isOriginal count checks likewise leave the original/working split
         * made by MIGRATION_5_6 untouched.
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                migrateLegacySchemaToV8(db)
            }
        }

        /**
         * Runs sql only when the column is missing. This lets the same add-column statement appear
         * on several migration paths without a duplicate-column error. The caller must pass an
         * ALTER that adds exactly that column, because nothing checks that sql and column agree.
         */
        private fun ensureColumn(
            db: SupportSQLiteDatabase,
            table: String,
            column: String,
            sql: String
        ) {
            if (!hasColumn(db, table, column)) {
                db.execSQL(sql)
            }
        }

        /**
         * Builds the queue of trip sync operations, with retry bookkeeping in attemptCount,
         * availableAt and lastError. The unique index on (tripId, operation) allows one row per
         * trip and operation, so a second insert of the same pair violates it. state and
         * availableAt get separate plain indexes.
         */
        private fun createSyncQueueTable(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS sync_queue (
                    queueId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    tripId TEXT NOT NULL,
                    operation TEXT NOT NULL,
                    state TEXT NOT NULL,
                    attemptCount INTEGER NOT NULL DEFAULT 0,
                    availableAt INTEGER NOT NULL DEFAULT 0,
                    lastError TEXT,
                    createdAt INTEGER NOT NULL DEFAULT 0,
                    updatedAt INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_sync_queue_tripId_operation ON sync_queue(tripId, operation)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_sync_queue_state ON sync_queue(state)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_sync_queue_availableAt ON sync_queue(availableAt)")
        }

        /**
         * Brings a database from version 1–3 or 7 to the version-8 layout. It adds every missing
         * trips and poi_points column up to version 8, backfills update times, creates the
         * original/working split of points where none exists, and creates the sync queue. Each
         * part checks the current state first, so on a database that already has some pieces, only
         * the missing ones change.
         */
        private fun migrateLegacySchemaToV8(db: SupportSQLiteDatabase) {
            ensureColumn(
                db,
                "trips",
                "displayMode",
                "ALTER TABLE trips ADD COLUMN displayMode TEXT NOT NULL DEFAULT 'FULL_TRACK'"
            )
            ensureColumn(
                db,
                "trips",
                "tripType",
                "ALTER TABLE trips ADD COLUMN tripType TEXT NOT NULL DEFAULT 'BY_CAR'"
            )
            ensureColumn(
                db,
                "trips",
                "updatedAt",
                "ALTER TABLE trips ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0"
            )
            // Existing trips start as local_only, with syncError and lastSyncedAt left null, since
            // those two columns have no default.
            ensureColumn(
                db,
                "trips",
                "syncState",
                "ALTER TABLE trips ADD COLUMN syncState TEXT NOT NULL DEFAULT 'local_only'"
            )
            ensureColumn(
                db,
                "trips",
                "syncError",
                "ALTER TABLE trips ADD COLUMN syncError TEXT"
            )
            ensureColumn(
                db,
                "trips",
                "lastSyncedAt",
                "ALTER TABLE trips ADD COLUMN lastSyncedAt INTEGER"
            )
            ensureColumn(
                db,
                "track_points",
                "isOriginal",
                "ALTER TABLE track_points ADD COLUMN isOriginal INTEGER NOT NULL DEFAULT 0"
            )
            ensureColumn(
                db,
                "poi_points",
                "triggerRadiusMeters",
                "ALTER TABLE poi_points ADD COLUMN triggerRadiusMeters REAL NOT NULL DEFAULT 50.0"
            )
            ensureColumn(
                db,
                "poi_points",
                "isOriginal",
                "ALTER TABLE poi_points ADD COLUMN isOriginal INTEGER NOT NULL DEFAULT 0"
            )
            ensureColumn(
                db,
                "poi_points",
                "remoteId",
                "ALTER TABLE poi_points ADD COLUMN remoteId TEXT"
            )
            ensureColumn(
                db,
                "poi_points",
                "updatedAt",
                "ALTER TABLE poi_points ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0"
            )

            // An updatedAt of 0 marks a row whose column was just added or never set; such rows
            // take the trip's startTime or the POI's timestamp, and other rows keep their value.
            // Example: a trip with startTime 1000 and updatedAt 0 ends with updatedAt 1000. This
            // runs before the POI copy below, so the copies inherit the backfilled value.
            db.execSQL("UPDATE trips SET updatedAt = CASE WHEN updatedAt = 0 THEN startTime ELSE updatedAt END")
            db.execSQL("UPDATE poi_points SET updatedAt = CASE WHEN updatedAt = 0 THEN timestamp ELSE updatedAt END")

            // Unlike MIGRATION_5_6, this marks originals only when none exist yet. Example: in a
            // version-1 database with 80 points, the column default sets all 80 to 0; no originals
            // are found, so all 80 become originals. A version-7 database already split 80/80
            // finds originals and is left as it is.
            db.query("SELECT COUNT(*) FROM track_points WHERE isOriginal = 1").use { c ->
                c.moveToFirst()
                if (c.getInt(0) == 0) {
                    db.execSQL("UPDATE track_points SET isOriginal = 1 WHERE isOriginal = 0")
                }
            }
            // Working copies are made only when none exist. In the version-1 example this adds 80
            // rows with isOriginal 0, giving 160 in total. In the version-7 example, the 80
            // existing copies block a second duplication. An empty table passes both checks and
            // stays empty.
            db.query("SELECT COUNT(*) FROM track_points WHERE isOriginal = 0").use { c ->
                c.moveToFirst()
                if (c.getInt(0) == 0) {
                    db.execSQL(
                        """
                        INSERT INTO track_points (tripId, lat, lon, timestamp, isOriginal)
                        SELECT tripId, lat, lon, timestamp, 0 FROM track_points WHERE isOriginal = 1
                        """.trimIndent()
                    )
                }
            }

            // POIs go through the same two checks. Their copy also carries remoteId and updatedAt,
            // columns that the copy in MIGRATION_5_6 predates.
            db.query("SELECT COUNT(*) FROM poi_points WHERE isOriginal = 1").use { c ->
                c.moveToFirst()
                if (c.getInt(0) == 0) {
                    db.execSQL("UPDATE poi_points SET isOriginal = 1 WHERE isOriginal = 0")
                }
            }
            db.query("SELECT COUNT(*) FROM poi_points WHERE isOriginal = 0").use { c ->
                c.moveToFirst()
                if (c.getInt(0) == 0) {
                    db.execSQL(
                        """
                        INSERT INTO poi_points (tripId, lat, lon, type, note, photoUri, timestamp, orderIndex, triggerRadiusMeters, isOriginal, remoteId, updatedAt)
                        SELECT tripId, lat, lon, type, note, photoUri, timestamp, orderIndex, triggerRadiusMeters, 0, remoteId, updatedAt FROM poi_points WHERE isOriginal = 1
                        """.trimIndent()
                    )
                }
            }

            // IF NOT EXISTS makes this harmless on a database that already has the queue.
            createSyncQueueTable(db)
        }

        /**
         * Creates the basket of saved items and the join table that links them to builder
         * sessions. The unique index on dedupe_key means two basket items with the same key cannot
         * coexist. Session items use (session_id, item_id) as their primary key, so an item
         * appears at most once per session, with its place held in position_index. When SQLite
         * enforces foreign keys, deleting a session or a basket item removes its session-item rows
         * through ON DELETE CASCADE.
         */
        private fun createBuilderBasketTables(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS builder_basket_items (
                    item_id TEXT NOT NULL,
                    owner_user_id TEXT,
                    source_type TEXT NOT NULL,
                    source_id TEXT,
                    source_trip_id TEXT,
                    source_segment_id TEXT,
                    source_poi_ids_json TEXT,
                    title TEXT,
                    subtitle TEXT,
                    display_mode TEXT NOT NULL,
                    geometry_summary_json TEXT,
                    metadata_summary_json TEXT,
                    saved_at INTEGER NOT NULL,
                    pinned INTEGER NOT NULL DEFAULT 0,
                    dedupe_key TEXT NOT NULL,
                    PRIMARY KEY(item_id)
                )
                """.trimIndent()
            )
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_builder_basket_items_dedupe_key ON builder_basket_items(dedupe_key)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_builder_basket_items_saved_at ON builder_basket_items(saved_at)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_builder_basket_items_source_trip_id ON builder_basket_items(source_trip_id)")

            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS builder_session_items (
                    session_id TEXT NOT NULL,
                    item_id TEXT NOT NULL,
                    position_index INTEGER NOT NULL,
                    is_locked INTEGER NOT NULL DEFAULT 0,
                    usage_mode TEXT NOT NULL DEFAULT 'TRACK_AND_POI',
                    added_from TEXT NOT NULL,
                    PRIMARY KEY(session_id, item_id),
                    FOREIGN KEY(session_id) REFERENCES builder_sessions(session_id) ON DELETE CASCADE,
                    FOREIGN KEY(item_id) REFERENCES builder_basket_items(item_id) ON DELETE CASCADE
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS index_builder_session_items_session_id ON builder_session_items(session_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_builder_session_items_item_id ON builder_session_items(item_id)")
        }

        /**
         * Holds generated candidates per builder session, keyed by candidate_id, with the payload
         * stored as JSON text. When foreign keys are enforced, deleting a session deletes its
         * candidates through the cascade. session_id, request_fingerprint and updated_at each get
         * a plain index.
         */
        private fun createBuilderCandidateCacheTable(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS builder_candidate_cache (
                    candidate_id TEXT NOT NULL,
                    session_id TEXT NOT NULL,
                    request_fingerprint TEXT NOT NULL,
                    candidate_version INTEGER NOT NULL DEFAULT 1,
                    title TEXT NOT NULL,
                    score REAL NOT NULL,
                    payload_json TEXT NOT NULL,
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL,
                    PRIMARY KEY(candidate_id),
                    FOREIGN KEY(session_id) REFERENCES builder_sessions(session_id) ON DELETE CASCADE
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS index_builder_candidate_cache_session_id ON builder_candidate_cache(session_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_builder_candidate_cache_request_fingerprint ON builder_candidate_cache(request_fingerprint)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_builder_candidate_cache_updated_at ON builder_candidate_cache(updated_at)")
        }

        /**
         * Saved public places are keyed by place_id. The unique index on (source_trip_id,
         * source_poi_id) keeps one saved row per source POI. SQLite treats NULLs as distinct in
         * unique indexes, however, so rows where either id is null are not limited by it.
         */
        private fun createSavedPublicPlacesTable(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS saved_public_places (
                    place_id TEXT NOT NULL,
                    source_trip_id TEXT,
                    source_poi_id TEXT,
                    title TEXT NOT NULL,
                    description TEXT,
                    author_name TEXT,
                    author_user_id TEXT,
                    source_trip_title TEXT,
                    lat REAL NOT NULL,
                    lon REAL NOT NULL,
                    image_url TEXT,
                    primary_category TEXT NOT NULL,
                    tags_text TEXT NOT NULL,
                    created_at_millis INTEGER NOT NULL,
                    saved_at INTEGER NOT NULL,
                    PRIMARY KEY(place_id)
                )
                """.trimIndent()
            )
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_saved_public_places_source_trip_id_source_poi_id ON saved_public_places(source_trip_id, source_poi_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_saved_public_places_saved_at ON saved_public_places(saved_at)")
        }

        /**
         * Stores the user's own places, keyed by place_id. is_favorite is kept as 0 or 1 and
         * defaults to 0. The optional source and published trip ids each get a plain index, as
         * does created_at.
         */
        private fun createMyPlacesTable(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS my_places (
                    place_id TEXT NOT NULL,
                    title TEXT,
                    note TEXT NOT NULL,
                    type TEXT NOT NULL,
                    lat REAL NOT NULL,
                    lon REAL NOT NULL,
                    altitude_meters REAL,
                    photo_uri TEXT,
                    source_trip_id TEXT,
                    source_poi_id TEXT,
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL,
                    is_favorite INTEGER NOT NULL DEFAULT 0,
                    published_trip_id TEXT,
                    PRIMARY KEY(place_id)
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS index_my_places_created_at ON my_places(created_at)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_my_places_source_trip_id ON my_places(source_trip_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_my_places_published_trip_id ON my_places(published_trip_id)")
        }

        /**
         * Adds a nullable title and altitude to POIs; existing POIs keep null in both.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                ensureColumn(
                    db,
                    "poi_points",
                    "title",
                    "ALTER TABLE poi_points ADD COLUMN title TEXT"
                )
                ensureColumn(
                    db,
                    "poi_points",
                    "altitudeMeters",
                    "ALTER TABLE poi_points ADD COLUMN altitudeMeters REAL"
                )
            }
        }

        /**
         * Adds a nullable cover photo URI to trips; existing trips get null.
         */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                ensureColumn(
                    db,
                    "trips",
                    "coverPhotoUri",
                    "ALTER TABLE trips ADD COLUMN coverPhotoUri TEXT"
                )
            }
        }

        /**
         * Creates builder_sessions, which the session-item and candidate-cache tables from the
         * next two steps reference through their session_id foreign keys.
         */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS builder_sessions (
                        session_id TEXT NOT NULL,
                        owner_user_id TEXT,
                        title TEXT NOT NULL,
                        origin_type TEXT NOT NULL,
                        draft_status TEXT NOT NULL,
                        selected_candidate_id TEXT,
                        selected_candidate_version INTEGER,
                        current_request_json TEXT,
                        last_request_fingerprint TEXT,
                        created_at INTEGER NOT NULL,
                        updated_at INTEGER NOT NULL,
                        is_archived INTEGER NOT NULL DEFAULT 0,
                        PRIMARY KEY(session_id)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_builder_sessions_updated_at ON builder_sessions(updated_at)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_builder_sessions_is_archived ON builder_sessions(is_archived)")
            }
        }

        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createBuilderBasketTables(db)
            }
        }

        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createBuilderCandidateCacheTable(db)
            }
        }

        /**
         * Drops the cache and recreates it. createBuilderCandidateCacheTable uses IF NOT EXISTS,
         * so without the drop a version-13 table would keep its old shape. Any cached candidates
         * are discarded in the process.
         */
        val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS builder_candidate_cache")
                createBuilderCandidateCacheTable(db)
            }
        }

        val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createSavedPublicPlacesTable(db)
            }
        }

        val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createMyPlacesTable(db)
            }
        }

        /**
         * Tables created by createBuilderBasketTables at 11→12 already have usage_mode, so the
         * guard skips them. Only a table that lacks the column gets it, with existing rows set to
         * TRACK_AND_POI.
         */
        val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                ensureColumn(
                    db,
                    "builder_session_items",
                    "usage_mode",
                    "ALTER TABLE builder_session_items ADD COLUMN usage_mode TEXT NOT NULL DEFAULT 'TRACK_AND_POI'"
                )
            }
        }

        /**
         * createUserSyncTables also creates the entity-state table, so a database that passes
         * 17→18 already has it, and the IF NOT EXISTS in 18→19 then leaves it as it is.
         */
        val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createUserSyncTables(db)
            }
        }

        val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createUserSyncEntityStateTable(db)
            }
        }

        /**
         * Creates the route artifact, sync operation, entity state and sync status tables.
         * trip_route_artifacts holds one row per trip, since tripId is both its primary key and a
         * foreign key to trips; deleting a trip cascades to its artifact when foreign keys are
         * enforced. Each artifact stores the compressed raw archive with its encoding, byte sizes
         * and SHA-256 digests, next to an effective snapshot in JSON and summary figures such as
         * point counts, distance and duration.
         */
        private fun createUserSyncTables(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS trip_route_artifacts (
                    tripId TEXT NOT NULL,
                    artifactVersion INTEGER NOT NULL,
                    source TEXT NOT NULL,
                    rawArchiveCompressed BLOB NOT NULL,
                    rawArchiveEncoding TEXT NOT NULL,
                    rawArchiveJsonBytes INTEGER NOT NULL,
                    rawArchiveCompressedBytes INTEGER NOT NULL,
                    rawArchiveSha256 TEXT NOT NULL,
                    rawArchiveCompressedSha256 TEXT NOT NULL,
                    effectiveSnapshotJson TEXT NOT NULL,
                    effectiveSnapshotBytes INTEGER NOT NULL,
                    effectiveSnapshotSha256 TEXT NOT NULL,
                    routeActivityJson TEXT,
                    originalPointCount INTEGER NOT NULL,
                    effectivePointCount INTEGER NOT NULL,
                    distanceMeters REAL NOT NULL,
                    durationMillis INTEGER NOT NULL,
                    payloadHash TEXT NOT NULL,
                    syncState TEXT NOT NULL,
                    lastSyncedAt INTEGER,
                    serverRevision INTEGER,
                    lastErrorCode TEXT,
                    lastErrorMessage TEXT,
                    generatedAt INTEGER NOT NULL,
                    updatedAt INTEGER NOT NULL,
                    PRIMARY KEY(tripId),
                    FOREIGN KEY(tripId) REFERENCES trips(tripId) ON UPDATE NO ACTION ON DELETE CASCADE
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS index_trip_route_artifacts_syncState ON trip_route_artifacts(syncState)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_trip_route_artifacts_updatedAt ON trip_route_artifacts(updatedAt)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_trip_route_artifacts_payloadHash ON trip_route_artifacts(payloadHash)")

            // Operations are keyed by operationId. Their (entityType, entityId, operation) index
            // is not unique, unlike the one on sync_queue, so several operations for the same
            // entity and kind can coexist. The composite (state, availableAt) index covers queries
            // that filter on state and then on availableAt.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS user_sync_operations (
                    operationId TEXT NOT NULL,
                    entityType TEXT NOT NULL,
                    entityId TEXT NOT NULL,
                    operation TEXT NOT NULL,
                    state TEXT NOT NULL,
                    attemptCount INTEGER NOT NULL,
                    availableAt INTEGER NOT NULL,
                    payloadHash TEXT,
                    localRevision INTEGER NOT NULL,
                    baseServerRevision INTEGER,
                    lastErrorCode TEXT,
                    lastErrorMessage TEXT,
                    createdAt INTEGER NOT NULL,
                    updatedAt INTEGER NOT NULL,
                    PRIMARY KEY(operationId)
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS index_user_sync_operations_entityType_entityId_operation ON user_sync_operations(entityType, entityId, operation)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_user_sync_operations_state_availableAt ON user_sync_operations(state, availableAt)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_user_sync_operations_payloadHash ON user_sync_operations(payloadHash)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_user_sync_operations_updatedAt ON user_sync_operations(updatedAt)")

            // Shared with MIGRATION_18_19 so that both paths create the same table and indexes.
            createUserSyncEntityStateTable(db)

            // The status table has statusId as its only key and no indexes. It holds per-category
            // counts, pending and failed operation counts, route byte totals and the last error.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS user_sync_status (
                    statusId TEXT NOT NULL,
                    status TEXT NOT NULL,
                    lastLocalScanAt INTEGER NOT NULL,
                    lastManualSyncAt INTEGER,
                    lastSuccessfulSyncAt INTEGER,
                    serverRevision INTEGER,
                    syncableTripCount INTEGER NOT NULL,
                    syncablePoiCount INTEGER NOT NULL,
                    myPlaceCount INTEGER NOT NULL,
                    savedPublicPlaceCount INTEGER NOT NULL,
                    builderSessionCount INTEGER NOT NULL,
                    builderBasketItemCount INTEGER NOT NULL,
                    builderSessionItemCount INTEGER NOT NULL,
                    routeArtifactCount INTEGER NOT NULL,
                    pendingOperationCount INTEGER NOT NULL,
                    failedOperationCount INTEGER NOT NULL,
                    compressedRouteBytes INTEGER NOT NULL,
                    uncompressedRouteBytes INTEGER NOT NULL,
                    lastErrorCode TEXT,
                    lastErrorMessage TEXT,
                    PRIMARY KEY(statusId)
                )
                """.trimIndent()
            )
        }

        /**
         * Holds one row per (entityType, entityId), the composite primary key. Each row records
         * that entity's payload hash, sync state, server revision and last error. syncState,
         * updatedAt and payloadHash each get a plain index.
         */
        private fun createUserSyncEntityStateTable(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS user_sync_entity_states (
                    entityType TEXT NOT NULL,
                    entityId TEXT NOT NULL,
                    payloadHash TEXT,
                    syncState TEXT NOT NULL,
                    lastSyncedAt INTEGER,
                    serverRevision INTEGER,
                    lastErrorCode TEXT,
                    lastErrorMessage TEXT,
                    updatedAt INTEGER NOT NULL,
                    PRIMARY KEY(entityType, entityId)
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS index_user_sync_entity_states_syncState ON user_sync_entity_states(syncState)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_user_sync_entity_states_updatedAt ON user_sync_entity_states(updatedAt)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_user_sync_entity_states_payloadHash ON user_sync_entity_states(payloadHash)")
        }

        /**
         * Uses double-checked locking. The lock-free read returns an already built instance at
         * once. Inside the lock, INSTANCE is read again, because another thread may have built it
         * while this one waited; the return there exits getInstance with that instance. The
         * application context is passed so the database keeps no shorter-lived context. No
         * destructive fallback is set, so opening a file whose version has no migration chain to
         * 19 throws instead of wiping data.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // trip_database is the file name on disk; changing it would open a separate, empty
                // database.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "trip_database"
                )
                    .addMigrations(
                        MIGRATION_1_8,
                        MIGRATION_2_8,
                        MIGRATION_3_8,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                        MIGRATION_8_9,
                        MIGRATION_9_10,
                        MIGRATION_10_11,
                        MIGRATION_11_12,
                        MIGRATION_12_13,
                        MIGRATION_13_14,
                        MIGRATION_14_15,
                        MIGRATION_15_16,
                        MIGRATION_16_17,
                        MIGRATION_17_18,
                        MIGRATION_18_19
                    )
                    .build()
                // Storing the instance before returning it lets every later call take the
                // lock-free path.
                INSTANCE = instance
                instance
            }
        }
    }
}
