package com.example.tripforfun

import android.content.Context
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import androidx.room.withTransaction
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.io.extension
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.decodeFromJsonElement

// Queues local changes for my places and trips, and refreshes the local sync status after each change.
class UserDataSyncLocalRepository(
    internal val db: AppDatabase,
    private val authRepository: AuthRepository = AuthRepository(),
    private val remoteDataSource: UserSyncRemoteDataSource? = createTripForFunServerUserSyncDataSource(authRepository),
    private val deviceIdProvider: () -> String = { "android-device" },
    private val requestIdProvider: () -> String = { UUID.randomUUID().toString() },
    internal val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val mediaRootProvider: (() -> File)? = null,
    private val executionPersistence: TripArchitectExecutionPersistence? = null,
    private val localUserDataOwnerGuard: LocalUserDataOwnerGuard? = null,
) {

    // Wires the repository for app use: the database singleton, a device id derived from the
    // Android ID, a poi_photos media root under filesDir, and the execution persistence and owner
    // guard, each built from the application context rather than the passed context. The remote
    // source, request ids and clock keep the primary constructor's defaults, so the remote source
    // is created from this new AuthRepository. The media root lambda calls mkdirs each time it is
    // invoked, so the directory is recreated if it was removed.
    constructor(context: Context) : this(
        db = AppDatabase.getInstance(context.applicationContext),
        authRepository = AuthRepository(),
        deviceIdProvider = { context.applicationContext.userSyncDeviceId() },
        // Photos are stored under the app's private files directory.
        mediaRootProvider = { File(context.applicationContext.filesDir, "poi_photos").apply { mkdirs() } },
        executionPersistence = TripArchitectExecutionPersistence(context.applicationContext),
        localUserDataOwnerGuard = LocalUserDataOwnerGuard(context.applicationContext),
    )

    // Queues the place and returns a fresh summary, all on the IO dispatcher. Nothing is queued
    // when the place's payload hash equals the stored synced hash, but the status row is still
    // rewritten, so this can be called after every edit.
    suspend fun queueMyPlaceUpsert(
        place: MyPlaceEntity,
        reason: String = "local_change",
    ): UserSyncLocalSummary = withContext(Dispatchers.IO) {
        enqueueMyPlaceUpsertInternal(place, reason)
        refreshLocalStatus()
    }

    // deletedAt defaults to the injected clock at call time. It feeds the delete hash and thus the
    // operation id, so two deletes of one place at different times make two distinct operations,
    // and queueing the later one asks the DAO to drop the earlier retryable one.
    suspend fun queueMyPlaceDelete(
        placeId: String,
        deletedAt: Long = nowProvider(),
    ): UserSyncLocalSummary = withContext(Dispatchers.IO) {
        enqueueMyPlaceDeleteInternal(placeId, deletedAt)
        refreshLocalStatus()
    }

    // The trip delete work is wrapped in a Room transaction, so its writes land together or not at
    // all; the status refresh runs after commit, outside the transaction, so its counts see the
    // committed result.
    suspend fun deleteTripForPrivateSync(
        tripId: String,
        deletedAt: Long = nowProvider(),
    ): UserSyncLocalSummary = withContext(Dispatchers.IO) {
        db.withTransaction {
            deleteTripForPrivateSyncTransaction(tripId, deletedAt)
        }
        refreshLocalStatus()
    }

    // An unknown trip id only refreshes the status. For a known trip the internal refresh also
    // returns early when the trip is active or in POI_ONLY mode, so for such trips this call is a
    // plain status refresh.
    suspend fun refreshTripPoisForSyncableTrip(
        tripId: String,
        reason: String = "local_change",
    ): UserSyncLocalSummary = withContext(Dispatchers.IO) {
        db.tripDao().getTripById(tripId)?.let { trip ->
            refreshTripPoisForSyncableTripInternal(trip, reason)
        }
        refreshLocalStatus()
    }

    // Returns Result.success(null) when the trip is missing, is POI_ONLY or lacks enough points,
    // Result.success(entity) after storing a rebuilt artifact, and Result.failure when building or
    // storing throws. Cancellation is rethrown rather than returned. The reason is only carried
    // into the error details of a build failure.
    suspend fun refreshTripRouteArtifact(
        tripId: String,
        reason: String
    ): Result<TripRouteArtifactEntity?> = withContext(Dispatchers.IO) {
        runCatching {
            // A missing trip returns null without touching the status row, unlike the other early
            // returns below.
            val trip = db.tripDao().getTripById(tripId) ?: return@runCatching null
            if (trip.displayMode == "POI_ONLY") {
                refreshLocalStatus()
                return@runCatching null
            }

            // Both lists are reduced to latitude, longitude and timestamp before building, so any
            // other point fields play no part in the artifact.
            val originalPoints = db.getOriginalOrEffectiveTrackPointsForTrip(tripId)
                .map { point -> GeoPoint(point.lat, point.lon, point.timestamp) }
            val effectivePoints = db.getEffectiveTrackPointsForTrip(tripId)
                .map { point -> GeoPoint(point.lat, point.lon, point.timestamp) }
            // At least one original point and two effective points are needed, e.g. a trip with 40
            // original points but a single effective point returns null and only refreshes the
            // status.
            if (originalPoints.isEmpty() || effectivePoints.size < 2) {
                refreshLocalStatus()
                return@runCatching null
            }

            // Read once so the builder and persistRouteArtifact get the same value; it becomes the
            // stored artifact's updatedAt, which the preflight pass compares with the trip's
            // updatedAt.
            val generatedAt = nowProvider.invoke()
            when (val build = buildUserSyncTripRouteArtifacts(
                tripId,
                originalPoints,
                effectivePoints,
                generatedAt,
                "edited"
            )) {
                is UserSyncRouteArtifactBuildResult.Failure -> {
                    // Joins the issue enum names with commas, e.g. issues A and B give "A,B"; the
                    // same text goes into the stored status message and into the exception
                    // details.
                    val issueList = build.issues.joinToString(",") { it.name }
                    val message = "Route artifact could not be generated for $tripId: $issueList"
                    // The failure is written to the status row before throwing, so the stored
                    // status shows it even though the caller only sees a failed Result.
                    recordLocalStatusFailure(
                        code = "USER_SYNC_ROUTE_ARTIFACT_INVALID",
                        message = message
                    )
                    // Thrown inside runCatching, so it never leaves this method as an exception;
                    // callers receive it through Result.failure, and
                    // refreshArtifactsForSyncableTrips moves on to its next trip.
                    throw tripForFunProblemException(
                        "USER_SYNC_ROUTE_ARTIFACT_INVALID",
                        "user_sync",
                        "Route artifact is invalid.",
                        "The local route artifact could not be generated before private sync.",
                        false,
                        details = mapOf(
                            "tripId" to tripId,
                            "reason" to reason,
                            "issues" to issueList
                        )
                    )
                }

                is UserSyncRouteArtifactBuildResult.Success -> {
                    // Returns the stored entity as the Result value; persistRouteArtifact also
                    // queues the trip and artifact operations and refreshes POIs and status.
                    persistRouteArtifact(
                        artifacts = build.artifacts,
                        generatedAtMs = generatedAt,
                        trip = trip
                    )
                }
            }
        }.also { result ->
            // Cancellation must propagate instead of being reported as a failed result.
            if (result.isFailure) {
                val error = result.exceptionOrNull()
                if (error is CancellationException) {
                    throw error
                }
                // Also stops here when the coroutine was cancelled but the failure is some other
                // exception type, so a cancelled caller never receives an ordinary failed Result.
                coroutineContext.ensureActive()
            }
        }
    }

    // Preflight pass run at the start of each sync and callable on its own: rebuilds stale route
    // artifacts and re-queues POIs for every finished trip not in POI_ONLY mode, then rescans
    // places, saved places, builder data, execution state and media, and finally rewrites the
    // status row. manual only changes the reason text and whether the start time is stored as
    // lastManualSyncAt.
    suspend fun refreshArtifactsForSyncableTrips(manual: Boolean): UserSyncLocalSummary = withContext(Dispatchers.IO) {
        // Taken before any work, so a manual pass records when it started rather than when it
        // finished.
        val now = nowProvider()
        // Only trips whose status is not "active" and whose display mode is not POI_ONLY are
        // considered, the same filter refreshTripPoisForSyncableTripInternal applies itself.
        val trips = db.tripDao().getAllTrips()
            .filter { it.status != "active" && it.displayMode != "POI_ONLY" }
        trips.forEach { trip ->
            val current = db.tripRouteArtifactDao().getByTripId(trip.tripId)
            // An artifact is rebuilt when none exists or it is strictly older than the trip, e.g.
            // artifact updatedAt 100 against trip updatedAt 150 rebuilds, while 150 against 150
            // keeps the current artifact.
            if (current == null || current.updatedAt < trip.updatedAt) {
                // This goes through the public method, so a successful rebuild already refreshes
                // this trip's POIs and the status row inside persistRouteArtifact; the POI refresh
                // below then runs again, and POIs whose hash is already synced are skipped.
                val result = refreshTripRouteArtifact(
                    tripId = trip.tripId,
                    reason = if (manual) "manual_sync" else "sync_preflight",
                )
                // A failed refresh is tolerated unless the sync itself was cancelled.
                if (result.isFailure) {
                    currentCoroutineContext().ensureActive()
                }
            }
            // Runs for every filtered trip whether or not its artifact was rebuilt, so POI edits
            // are queued even when the route itself is unchanged.
            refreshTripPoisForSyncableTripInternal(
                trip = trip,
                reason = if (manual) "manual_sync" else "sync_preflight",
            )
        }
        // The other families are scanned after the trips, and all of them finish before the final
        // status refresh, so the pending counts it stores include every operation queued in this
        // pass.
        refreshMyPlacesForSync(manual)
        refreshSavedPublicPlacesForSync(manual)
        refreshBuilderSessionsForSync(manual)
        refreshBuilderBasketItemsForSync(manual)
        refreshBuilderSessionItemsForSync(manual)
        refreshBuilderPlanSnapshotsForSync(manual)
        refreshRouteExecutionStateForSync(manual)
        refreshMediaAssetsForSync(manual)
        // Only a manual pass overwrites lastManualSyncAt; null keeps the stored value.
        refreshLocalStatus(if (manual) now else null)
    }

    // Re-queues every local place with the preflight reason. Places whose payload hash is already
    // synced queue nothing, and this pass queues no deletes for places missing locally.
    private suspend fun refreshMyPlacesForSync(manual: Boolean) {
        val places = db.myPlaceDao().getAll()
        places.forEach { place ->
            enqueueMyPlaceUpsertInternal(
                place = place,
                reason = if (manual) "manual_sync" else "sync_preflight",
            )
        }
    }

    // Saved places use savedAt as the local revision. The hash covers the whole payload, with
    // coordinates converted by toUserSyncE7Coordinate, so a change to any field in the DTO queues
    // a new upsert.
    private suspend fun refreshSavedPublicPlacesForSync(manual: Boolean) {
        val entityType = UserSyncEntityType.SAVED_PUBLIC_PLACE
        val places = db.savedPublicPlaceDao().getAll()
        // Collected before queueing so the delete pass below can compare tracked ids against what
        // exists now.
        val currentIds = places.map { it.placeId }.toSet()
        places.forEach { entity ->
            val dto = entity.toUserSyncSavedPublicPlacePayloadDto()
            enqueueGenericEntityUpsertInternal(
                entityType = entityType,
                entityId = entity.placeId,
                payloadHash = dto.payloadHash(UserSyncSavedPublicPlacePayloadDto.serializer()),
                localRevision = entity.savedAt,
                reason = if (manual) "manual_sync" else "sync_preflight"
            )
        }
        // Queue deletes for entries that no longer exist locally
        enqueueMissingGenericDeletes(entityType, currentIds, nowProvider())
    }

    // Builder sessions follow the same scan as saved places, with updatedAt as the local revision;
    // a session removed locally but still tracked in the entity state table gets a delete queued.
    private suspend fun refreshBuilderSessionsForSync(manual: Boolean) {
        val entityType = UserSyncEntityType.BUILDER_SESSION
        val sessions = db.builderSessionDao().getAllSessions()
        val currentIds = sessions.map { it.sessionId }.toSet()
        sessions.forEach { entity ->
            val dto = entity.toUserSyncBuilderSessionPayloadDto()
            enqueueGenericEntityUpsertInternal(
                entityType = entityType,
                entityId = entity.sessionId,
                payloadHash = dto.payloadHash(UserSyncBuilderSessionPayloadDto.serializer()),
                localRevision = entity.updatedAt,
                reason = if (manual) "manual_sync" else "sync_preflight"
            )
        }
        // Queue deletes for entries that no longer exist locally
        enqueueMissingGenericDeletes(entityType, currentIds, nowProvider())
    }

    // Basket items follow the same scan, keyed by itemId with savedAt as the local revision.
    private suspend fun refreshBuilderBasketItemsForSync(manual: Boolean) {
        val entityType = UserSyncEntityType.BUILDER_BASKET_ITEM
        val items = db.tripBasketDao().getAllBasketItems()
        val currentIds = items.map { it.itemId }.toSet()
        items.forEach { entity ->
            val dto = entity.toUserSyncBuilderBasketItemPayloadDto()
            enqueueGenericEntityUpsertInternal(
                entityType = entityType,
                entityId = entity.itemId,
                payloadHash = dto.payloadHash(UserSyncBuilderBasketItemPayloadDto.serializer()),
                localRevision = entity.savedAt,
                reason = if (manual) "manual_sync" else "sync_preflight"
            )
        }
        // Queue deletes for entries that no longer exist locally
        enqueueMissingGenericDeletes(entityType, currentIds, nowProvider())
    }

    // Queues an upsert for every builder session item, then deletes for synced items that no longer exist locally.
    private suspend fun refreshBuilderSessionItemsForSync(manual: Boolean) {
        val entityType = UserSyncEntityType.BUILDER_SESSION_ITEM
        val local = db.tripBasketDao().getAllSessionItems()
        // Ids take the form "sessionId:itemId", e.g. session s1 and item i9 give "s1:i9", the same
        // form the pull side splits at the first colon.
        val currentIds = local.map { it.userSyncEntityId() }.toSet()

        for (entity in local) {
            val payload = entity.toUserSyncBuilderSessionItemPayloadDto()
            val entityId = entity.userSyncEntityId()
            val payloadHash = payload.payloadHash(UserSyncBuilderSessionItemPayloadDto.serializer())
            // The local revision is the scan time rather than a stored timestamp, so it differs on
            // each pass; whether an operation is written still depends only on the payload hash
            // and the stored sync state.
            enqueueGenericEntityUpsertInternal(
                entityType = entityType,
                entityId = entityId,
                payloadHash = payloadHash,
                localRevision = nowProvider(),
                reason = if (manual) "manual_sync" else "sync_preflight"
            )
        }

        enqueueMissingGenericDeletes(entityType, currentIds, nowProvider())
    }

    // Queues an upsert for every selected builder plan snapshot, then deletes for snapshots no longer selected.
    private suspend fun refreshBuilderPlanSnapshotsForSync(manual: Boolean) {
        val entityType = UserSyncEntityType.BUILDER_PLAN_SNAPSHOT
        val local = db.builderCandidateCacheDao().getSelectedCandidateSnapshots()
        // Candidate ids identify snapshots, so a snapshot that stops being selected drops out of
        // this set while its state row remains, and the delete pass below then queues a delete for
        // it.
        val currentIds = local.map { it.candidateId }.toSet()

        for (entity in local) {
            val payload = entity.toUserSyncBuilderPlanSnapshotPayloadDto()
            val entityId = entity.candidateId
            val payloadHash = payload.payloadHash(UserSyncBuilderPlanSnapshotPayloadDto.serializer())
            enqueueGenericEntityUpsertInternal(
                entityType = entityType,
                entityId = entityId,
                payloadHash = payloadHash,
                localRevision = entity.updatedAt,
                reason = if (manual) "manual_sync" else "sync_preflight"
            )
        }

        enqueueMissingGenericDeletes(entityType, currentIds, nowProvider())
    }

    // Route execution state is one entity with the fixed id "route_execution_state". With no
    // persistence injected, as with the primary constructor's default, this pass does nothing.
    private suspend fun refreshRouteExecutionStateForSync(manual: Boolean) {
        val persistence = executionPersistence ?: return
        // Null when neither an active nor a last session is stored.
        val payload = persistence.toUserSyncRouteExecutionStatePayloadDto()
        if (payload == null) {
            // No local execution state: queue a delete only if a synced entity is still recorded.
            if (db.userSyncEntityStateDao().get(
                    UserSyncEntityType.ROUTE_EXECUTION_STATE.syncEntityTypeValue(),
                    "route_execution_state",
                ) != null
            ) {
                enqueueGenericEntityDeleteInternal(
                    entityType = UserSyncEntityType.ROUTE_EXECUTION_STATE,
                    entityId = "route_execution_state",
                    deletedAt = nowProvider(),
                )
            }
            return
        }
        // The local revision is the newest session timestamp, or the current time when no session
        // has a positive one.
        enqueueGenericEntityUpsertInternal(
            entityType = UserSyncEntityType.ROUTE_EXECUTION_STATE,
            entityId = "route_execution_state",
            payloadHash = payload.payloadHash(UserSyncRouteExecutionStatePayloadDto.serializer()),
            localRevision = payload.updatedAtMs,
            reason = if (manual) "manual_sync" else "sync_preflight",
        )
    }

    // Media is only upserted here. canAutoQueueMissingUserSyncEntityDelete is false for
    // MEDIA_ASSET and this pass has no delete step, so removing a photo locally queues no media
    // delete from this scan.
    private suspend fun refreshMediaAssetsForSync(manual: Boolean) {
        if (mediaRootProvider == null) return
        // Each asset's id and hash come from its file bytes and references, so an unchanged file
        // whose state is already synced queues nothing.
        collectCurrentMediaAssets().forEach { asset ->
            enqueueGenericEntityUpsertInternal(
                entityType = UserSyncEntityType.MEDIA_ASSET,
                entityId = asset.mediaId,
                payloadHash = asset.payloadHash,
                localRevision = asset.updatedAtMs,
                reason = if (manual) "manual_sync" else "sync_preflight",
            )
        }
    }

    private companion object {
        /**
         * 10 × 60 × 1000 = 600000 ms. A run passes now minus this as the staleBefore cutoff when
         * resetting in_progress operations to pending, e.g. at now 1000000 the cutoff is 400000.
         */
        const val USER_SYNC_IN_PROGRESS_TIMEOUT_MS = 10L * 60L * 1000L
    }

    /**
     * Runs one sync pass under the shared run lock: pushes ready local operations, then pulls and
     * applies remote changes, and records the resulting local sync status.
     */
    suspend fun syncPendingUserData(
        manual: Boolean,
        limit: Int = 100,
    ): UserSyncRemoteRunResult {
        // The lock is a file-level Mutex shared by every repository instance, so overlapping sync
        // calls run one after another. It is taken before switching to the IO dispatcher, so a
        // waiting call suspends without holding an IO thread.
        return USER_SYNC_RUN_MUTEX.withLock {
        withContext(Dispatchers.IO) {
            val runStartedAt = nowProvider()
            // Waits for the auth repository's session load before the user id is read.
            authRepository.awaitSessionLoaded()
            val currentUserId = authRepository.getCurrentUserId()
            // A null or blank user id ends the run before any local refresh or network call,
            // reporting zero processed operations and one non-retryable failure.
            if (currentUserId.isNullOrBlank()) {
                val code = "USER_SYNC_AUTH_REQUIRED"
                val message = "Private user data sync requires a signed-in account."
                // recordLocalStatusFailure writes a failed row first; refreshLocalStatus then
                // recomputes the row with the same code, which forces the status to failed and
                // keeps the code and message.
                recordLocalStatusFailure(code, message)
                return@withContext UserSyncRemoteRunResult(
                    0,
                    retryableFailures = 0,
                    nonRetryableFailures = 1,
                    summary = refreshLocalStatus(
                        lastManualSyncAt = runStartedAt.takeIf { manual },
                        lastSuccessfulSyncAt = null,
                        serverRevision = null,
                        lastErrorCode = code,
                        lastErrorMessage = message,
                    ),
                )
            }
            // Without a guard the owner check is skipped; with one, only a result that says the
            // data is blocked for this user stops the run.
            val localOwnerAccess = localUserDataOwnerGuard?.evaluate(currentUserId)
            if (localOwnerAccess?.isBlockedForCurrentUser == true) {
                val code = "USER_SYNC_LOCAL_OWNER_MISMATCH"
                val message = "Local private data on this phone belongs to another signed-in account."
                recordLocalStatusFailure(code, message)
                return@withContext UserSyncRemoteRunResult(
                    0,
                    retryableFailures = 0,
                    nonRetryableFailures = 1,
                    summary = refreshLocalStatus(
                        lastManualSyncAt = runStartedAt.takeIf { manual },
                        lastSuccessfulSyncAt = null,
                        serverRevision = null,
                        lastErrorCode = code,
                        lastErrorMessage = message,
                    ),
                )
            }

            // Local repair and the preflight scan run before the remote source is checked, so even
            // a run without a configured server queues local changes and rewrites the status
            // counts.
            repairMissingRouteMaterializationsFromLocalArtifacts()
            refreshArtifactsForSyncableTrips(manual)

            // Copied to a local so the null check smart-casts it for the rest of the run.
            val dataSource = remoteDataSource
            if (dataSource == null) {
                val code = "USER_SYNC_SERVER_CONFIG_MISSING"
                val message = "TripForFun API base URL is missing for private user data sync."
                recordLocalStatusFailure(code, message)
                return@withContext UserSyncRemoteRunResult(
                    0,
                    retryableFailures = 0,
                    nonRetryableFailures = 1,
                    summary = refreshLocalStatus(
                        lastManualSyncAt = runStartedAt.takeIf { manual },
                        lastSuccessfulSyncAt = null,
                        serverRevision = null,
                        lastErrorCode = code,
                        lastErrorMessage = message,
                    ),
                )
            }

            // One timestamp serves the stale reset, the manual retry release and the readiness
            // query, so all three agree on what now is.
            val initialNow = nowProvider()
            db.userSyncOperationDao().resetStaleInProgress(
                inProgressState = "in_progress",
                pendingState = "pending",
                staleBefore = initialNow - USER_SYNC_IN_PROGRESS_TIMEOUT_MS,
                now = initialNow,
            )
            // A manual run asks the DAO to make retryable operations available at initialNow, so
            // they are picked up in this run instead of after their backoff.
            if (manual) {
                db.userSyncOperationDao().makeRetryableOperationsAvailableNow(initialNow)
            }

            // Clamped to 1..100, e.g. 0 becomes 1 and 250 becomes 100.
            val boundedLimit = limit.coerceIn(1, 100)
            val ready = db.userSyncOperationDao().getReadyOperations(
                now = initialNow,
                limit = boundedLimit,
            )
            // With nothing to push, the run only checks the manifest, pulls when the server
            // revision moved, and reports zero processed operations.
            if (ready.isEmpty()) {
                val status = db.userSyncStatusDao().get()
                // A missing status row or revision counts as 0, so any positive manifest revision
                // makes the first run pull everything.
                val previousServerRevision = status?.serverRevision ?: 0L
                val requestId = requestIdProvider()
                // Each remote call gets a fresh request id from the provider.
                val manifestResult = dataSource.manifest(requestId)
                val manifestServerRevision = (manifestResult as? TripForFunApiResult.Success)
                    ?.data
                    ?.serverRevision
                // Pulls only when the manifest succeeded and reports a revision strictly above the
                // stored one, e.g. stored 40 with manifest 42 pulls since 40, while stored 40 with
                // manifest 40 skips the pull.
                val pullResult = if (
                    manifestResult is TripForFunApiResult.Success &&
                    manifestServerRevision != null &&
                    manifestServerRevision > previousServerRevision
                ) {
                    pullAndApplyRemoteChanges(
                        dataSource = dataSource,
                        sinceRevision = previousServerRevision,
                    )
                } else {
                    // Without a pull the result carries only the manifest revision, which is null
                    // when the manifest failed.
                    UserSyncPullApplyResult(
                        serverRevision = manifestServerRevision,
                    )
                }
                // Manual restore reconciliation and the server repair both need a successful
                // manifest; after a manifest failure the pull result passes through unchanged.
                val reconciledPullResult = if (manifestResult is TripForFunApiResult.Success) {
                    reconcileManualRestoreIfSafe(
                        manual = manual,
                        dataSource = dataSource,
                        pullResult = pullResult,
                    )
                } else {
                    pullResult
                }
                // Server repair is skipped once any earlier step failed, so a failed run does not
                // start another full pull.
                val repairedPullResult = if (manifestResult is TripForFunApiResult.Success && !reconciledPullResult.hasFailure) {
                    reconciledPullResult.merge(repairMissingRouteMaterializationsFromServerIfSafe(dataSource))
                } else {
                    reconciledPullResult
                }
                val manifestFailure = manifestResult as? TripForFunApiResult.Failure
                // A retryable manifest error or a retryable pull result counts as one retryable
                // failure, and a manifest error counts as non-retryable only when it is not
                // retryable, e.g. a manifest timeout gives retryable 1 and non-retryable 0.
                val manifestShouldWaitForNetwork = manifestFailure?.error?.isRetryableUserSyncFailure() == true ||
                    repairedPullResult.retryableFailure
                val manifestHasNonRetryableFailure = manifestResult is TripForFunApiResult.Failure &&
                    !manifestShouldWaitForNetwork
                val effectiveRetryableFailure = manifestShouldWaitForNetwork
                val effectiveNonRetryableFailure = manifestHasNonRetryableFailure || repairedPullResult.nonRetryableFailure
                // Counts here are 0 or 1 however many changes failed, and processed is 0 because
                // nothing was pushed.
                return@withContext UserSyncRemoteRunResult(
                    0,
                    retryableFailures = if (effectiveRetryableFailure) 1 else 0,
                    nonRetryableFailures = if (effectiveNonRetryableFailure) 1 else 0,
                    summary = refreshLocalStatus(
                        lastManualSyncAt = runStartedAt.takeIf { manual },
                        lastSuccessfulSyncAt = if (
                            manifestResult is TripForFunApiResult.Success &&
                            !repairedPullResult.retryableFailure &&
                            !repairedPullResult.nonRetryableFailure
                        ) {
                            // Set only when the manifest succeeded and no pull, reconcile or
                            // repair step reported a failure; otherwise the stored success time is
                            // kept.
                            nowProvider()
                        } else {
                            null
                        },
                        serverRevision = repairedPullResult.serverRevision ?: manifestServerRevision,
                        lastErrorCode = repairedPullResult.errorCode ?: manifestFailure?.error?.stableDiagnosticCode(),
                        lastErrorMessage = repairedPullResult.errorMessage ?: manifestFailure?.error?.toDisplayMessage(),
                    ),
                    pulledChanges = repairedPullResult.appliedChanges,
                )
            }

            // Counters for the push phase; each ready operation is pushed in its own request, and
            // one failure does not stop the others.
            var processedOperationCount = 0
            var retryableFailureCount = 0
            var nonRetryableFailureCount = 0
            var latestServerRevision: Long? = null
            ready.forEach { operation ->
                val itemResult = syncUserOperation(operation, dataSource)
                processedOperationCount++
                when (itemResult.outcome) {
                    UserSyncOperationOutcome.SUCCESS,
                    UserSyncOperationOutcome.SKIPPED -> Unit
                    UserSyncOperationOutcome.RETRYABLE_FAILURE -> retryableFailureCount++
                    UserSyncOperationOutcome.NON_RETRYABLE_FAILURE -> nonRetryableFailureCount++
                }
                // Keeps the highest revision returned so far, with none counted as 0, e.g. results
                // 12, null and 15 leave 15.
                itemResult.serverRevision?.let { if (it > (latestServerRevision ?: 0L)) latestServerRevision = it }
            }
            // The pull starts from the revision stored before the run, not from the revisions the
            // pushes returned, so changes made elsewhere in between are still fetched.
            val previousServerRevision = db.userSyncStatusDao().get()?.serverRevision ?: 0L
            // If any push failed, pulling is skipped and the stored revision is kept, so remote
            // changes not yet pulled are fetched by a later pull.
            val pullResult = if (retryableFailureCount != 0 || nonRetryableFailureCount != 0) {
                // Revisions from successful pushes in this run are discarded too, not only the
                // pull's.
                latestServerRevision = null
                UserSyncPullApplyResult(serverRevision = null)
            } else {
                pullAndApplyRemoteChanges(
                    dataSource = dataSource,
                    sinceRevision = previousServerRevision,
                )
            }
            // After a failed push, markOperationFailure has left a row in state failed, so
            // reconcile returns early at its failed-count check.
            val reconciledPullResult = reconcileManualRestoreIfSafe(
                manual = manual,
                dataSource = dataSource,
                pullResult = pullResult,
            )
            // Server repair runs only when every push and the pull succeeded.
            val repairedPullResult = if (
                retryableFailureCount == 0 &&
                nonRetryableFailureCount == 0 &&
                !reconciledPullResult.hasFailure
            ) {
                reconciledPullResult.merge(repairMissingRouteMaterializationsFromServerIfSafe(dataSource))
            } else {
                reconciledPullResult
            }
            // Each failing step adds at most one to its counter, on top of the per-operation
            // failures.
            if (repairedPullResult.retryableFailure) retryableFailureCount++
            if (repairedPullResult.nonRetryableFailure) nonRetryableFailureCount++
            repairedPullResult.serverRevision?.let { if (it > (latestServerRevision ?: 0L)) latestServerRevision = it }

            return@withContext UserSyncRemoteRunResult(
                processedOperationCount,
                retryableFailures = retryableFailureCount,
                nonRetryableFailures = nonRetryableFailureCount,
                summary = refreshLocalStatus(
                    lastManualSyncAt = runStartedAt.takeIf { manual },
                    lastSuccessfulSyncAt = if (
                        processedOperationCount > 0 && retryableFailureCount == 0 && nonRetryableFailureCount == 0
                    ) {
                        // ready was not empty, so processed is at least 1 here; the success time
                        // is set only when no push, pull, reconcile or repair step failed.
                        nowProvider()
                    } else {
                        null
                    },
                    serverRevision = latestServerRevision,
                ),
                pulledChanges = repairedPullResult.appliedChanges,
            )
        }
        }
    }

    // Recounts the tracked tables and writes the single status row, then returns it with pending
    // counts and a storage summary. Null arguments keep the stored manual time, success time and
    // revision, and passing an error code forces the status to failed.
    suspend fun refreshLocalStatus(
        lastManualSyncAt: Long? = null,
        lastSuccessfulSyncAt: Long? = null,
        serverRevision: Long? = null,
        lastErrorCode: String? = null,
        lastErrorMessage: String? = null
    ): UserSyncLocalSummary = withContext(Dispatchers.IO) {
        val now = nowProvider()
        val routesCount = db.tripRouteArtifactDao().countAll()
        val pendingRoutes = db.tripRouteArtifactDao().countPendingOrFailed()
        val pendingEntities = db.userSyncEntityStateDao().countPendingOrFailed()
        val pendingOps = db.userSyncOperationDao().countPendingOrInProgress()
        val failedOps = db.userSyncOperationDao().countFailed()
        val current = db.userSyncStatusDao().get()
        // An explicit error code or any failed operation marks the sync as failed
        val calculatedStatus = when {
            lastErrorCode != null -> "failed"
            failedOps > 0 -> "failed"
            // Pending outranks synced but not failed, e.g. 0 failed operations and 3 pending route
            // artifacts give "pending".
            pendingOps > 0 || pendingRoutes > 0 || pendingEntities > 0 -> "pending"
            else -> "synced"
        }
        // Null means keep, e.g. a null serverRevision with 42 stored writes 42 again.
        val effectiveManualSyncAt = lastManualSyncAt ?: current?.lastManualSyncAt
        val effectiveSuccessAt = lastSuccessfulSyncAt ?: current?.lastSuccessfulSyncAt
        val effectiveRevision = serverRevision ?: current?.serverRevision
        // The counts below only feed the stored row; they do not affect the status value.
        val tripsCount = db.tripDao().countSyncableTrips()
        val poisCount = db.poiDao().countEditedPois()
        val myPlacesCount = db.myPlaceDao().countAll()
        val savedPlacesCount = db.savedPublicPlaceDao().countAll()
        val sessionsCount = db.builderSessionDao().countAll()
        val approvedCount = db.tripBasketDao().countBasketItems()
        val pendingSelectionCount = db.tripBasketDao().countSessionItems()
        val compressedBytes = db.tripRouteArtifactDao().sumCompressedRouteBytes()
        val uncompressedBytes = db.tripRouteArtifactDao().sumUncompressedRouteBytes()

        // Error code and message survive only while the status is failed, falling back to the
        // stored values; any other status clears both. The message is cut to 500 characters.
        // lastLocalScanAt is set to now on every refresh, even when nothing changed.
        val saved = UserSyncStatusEntity(
            status = calculatedStatus,
            lastLocalScanAt = now,
            lastManualSyncAt = effectiveManualSyncAt,
            lastSuccessfulSyncAt = effectiveSuccessAt,
            serverRevision = effectiveRevision,
            syncableTripCount = tripsCount,
            syncablePoiCount = poisCount,
            myPlaceCount = myPlacesCount,
            savedPublicPlaceCount = savedPlacesCount,
            builderSessionCount = sessionsCount,
            builderBasketItemCount = approvedCount,
            builderSessionItemCount = pendingSelectionCount,
            routeArtifactCount = routesCount,
            pendingOperationCount = pendingOps,
            failedOperationCount = failedOps,
            compressedRouteBytes = compressedBytes,
            uncompressedRouteBytes = uncompressedBytes,
            lastErrorCode = if (calculatedStatus == "failed") lastErrorCode ?: current?.lastErrorCode else null,
            lastErrorMessage = if (calculatedStatus == "failed") lastErrorMessage?.take(500) ?: current?.lastErrorMessage else null
        )

        // pendingRoutes and pendingEntities go into the summary but are not stored in the row.
        db.userSyncStatusDao().upsert(saved)
        val storage = calculateStorageSummary(routesCount, saved.compressedRouteBytes)
        UserSyncLocalSummary(saved, pendingRoutes, pendingEntities, storage)
    }

    // Builds approximate backup counts and byte totals for the summary; all figures are read fresh
    // and none are stored.
    private suspend fun calculateStorageSummary(
        routeArtifactCount: Int,
        compressedRouteBytes: Long
    ): UserSyncLocalStorageSummary {
        // Every entity state row counts towards the total, including rows for pending deletes.
        val entityStateCount = db.userSyncEntityStateDao().countAll()
        // Without a media root there are no local media assets to look at
        val mediaAssets = if (mediaRootProvider == null) {
            emptyList()
        } else {
            collectCurrentMediaAssets()
        }
        // The state lookup is done only when there is media, keyed by entity id, which for media
        // is the file's SHA-256.
        val mediaStatesById = if (mediaAssets.isNotEmpty()) {
            db.userSyncEntityStateDao().getByEntityType(UserSyncEntityType.MEDIA_ASSET.syncEntityTypeValue())
                .associateBy { it.entityId }
        } else {
            emptyMap()
        }
        val mediaLocalBytes = mediaAssets.sumOf { it.byteSize }
        val syncedMediaBytes = mediaAssets.sumOf { media ->
            val state = mediaStatesById[media.mediaId]
            // Only media whose state row says synced counts; an edited file gets a new hash and
            // thus has no state row until it is pushed.
            if (state?.syncState == "synced") media.byteSize else 0L
        }
        // Total items are route artifacts plus entity state rows, e.g. 3 artifacts and 20 states
        // give 23.
        val pendingCountApprox = (routeArtifactCount + entityStateCount)
        val syncedCountApprox = db.tripRouteArtifactDao().countSynced() + db.userSyncEntityStateDao().countSynced()
        // Local bytes add all compressed route bytes to the media file sizes, while synced bytes
        // add only synced route bytes to synced media, e.g. routes of 5000 bytes with 3000 synced
        // plus 1000 synced and 2000 unsynced media bytes give local 8000 and synced 4000.
        val syncedBytesApprox = (compressedRouteBytes + mediaLocalBytes)
        val syncedRouteBytes = db.tripRouteArtifactDao().sumSyncedCompressedRouteBytes()
        return UserSyncLocalStorageSummary(
            totalBackupItems = pendingCountApprox,
            syncedBackupItems = syncedCountApprox,
            localDataBytes = syncedBytesApprox,
            syncedDataBytes = syncedRouteBytes + syncedMediaBytes,
            appPrivateMediaBytes = mediaLocalBytes,
            savedPlanCount = db.builderSessionDao().countSavedPlans()
        )
    }

    // Pulls pages of private user data from the remote source, applies them locally,
    // and records a local status when the sync fails.
    private suspend fun pullAndApplyRemoteChanges(
        dataSource: UserSyncRemoteDataSource,
        sinceRevision: Long
    ): UserSyncPullApplyResult {
        // Negative revisions start from 0. latestServerRevision starts at the cursor, so a pull
        // that finds nothing newer still reports the starting revision.
        var cursor = sinceRevision.coerceAtLeast(0L)
        var appliedChanges = 0
        var latestServerRevision = cursor
        // Changes deferred by one page are applied again at the front of the next page's list.
        var deferredChanges = emptyList<UserSyncChangeDto>()
        // At most 20 pages of up to 100 changes each, so one call applies up to about 2000 pulled
        // changes before the page-limit result.
        repeat(20) {
            val page = dataSource.pull(
                sinceRevision = cursor,
                limit = 100,
                clientRequestId = requestIdProvider()
            )
            when (page) {
                is TripForFunApiResult.Success -> {
                    val pullDto = page.data
                    // Any exception from applying, except cancellation, ends the pull as
                    // non-retryable; the Room transaction rolls that batch back, so appliedChanges
                    // counts only earlier pages.
                    val applied = try {
                        applyPulledChanges(deferredChanges + pullDto.changes)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        val message = error.message
                            ?: "Pulled private user data could not be applied locally."
                        recordLocalStatusFailure(
                            code = "USER_SYNC_PULL_APPLY_FAILED",
                            message = message
                        )
                        return UserSyncPullApplyResult(
                            appliedChanges = appliedChanges,
                            serverRevision = latestServerRevision,
                            nonRetryableFailure = true,
                            errorCode = "USER_SYNC_PULL_APPLY_FAILED",
                            errorMessage = message
                        )
                    }
                    // Only applied changes count; deferred ones are carried forward to the next
                    // page.
                    appliedChanges += applied.appliedChanges
                    deferredChanges = applied.deferredChanges
                    // Never moves backwards, e.g. a revision of 50 so far and a page reporting 48
                    // keep 50.
                    latestServerRevision = maxOf(
                        latestServerRevision,
                        pullDto.serverRevision
                    )
                    // Without a next cursor the page's server revision is used instead.
                    val nextCursor = pullDto.nextCursor
                        ?: pullDto.serverRevision
                    // Stops when the server reports no more pages or the cursor would not move
                    // forward, e.g. cursor 50 with next 50 ends rather than request the same page
                    // again.
                    if (!pullDto.hasMore || nextCursor <= cursor) {
                        // Changes still deferred at the end, such as trip upserts blocked by a
                        // queued local delete, make the pull retryable.
                        if (deferredChanges.isNotEmpty()) {
                            val message = "Pulled private user data still has " +
                                "${deferredChanges.size} unresolved dependent change(s)."
                            recordLocalStatusFailure(
                                code = "USER_SYNC_PULL_DEPENDENCY_MISSING",
                                message = message
                            )
                            return UserSyncPullApplyResult(
                                appliedChanges = appliedChanges,
                                serverRevision = latestServerRevision,
                                retryableFailure = true,
                                errorCode = "USER_SYNC_PULL_DEPENDENCY_MISSING",
                                errorMessage = message
                            )
                        }
                        return UserSyncPullApplyResult(
                            appliedChanges = appliedChanges,
                            serverRevision = latestServerRevision
                        )
                    }
                    cursor = nextCursor
                }
                is TripForFunApiResult.Failure -> {
                    // Exactly one of retryableFailure and nonRetryableFailure is set, and no local
                    // status is recorded here.
                    val retryable = page.error.isRetryableUserSyncFailure()
                    return UserSyncPullApplyResult(
                        appliedChanges = appliedChanges,
                        serverRevision = latestServerRevision,
                        retryableFailure = retryable,
                        nonRetryableFailure = !retryable,
                        errorCode = page.error.stableDiagnosticCode(),
                        errorMessage = page.error.toDisplayMessage()
                    )
                }
            }
        }
        // Reached only after 20 pages that each reported more data.
        val pageLimitMessage = "Private user data pull exceeded the local page limit."
        recordLocalStatusFailure(
            code = "USER_SYNC_PULL_PAGE_LIMIT",
            message = pageLimitMessage
        )
        return UserSyncPullApplyResult(
            appliedChanges = appliedChanges,
            serverRevision = latestServerRevision,
            retryableFailure = true,
            errorCode = "USER_SYNC_PULL_PAGE_LIMIT",
            errorMessage = pageLimitMessage
        )
    }

    // Only a manual run with a clean pull result and an empty, failure-free operation queue pulls
    // again from revision 0 and merges that result; any other case returns pullResult as it is.
    private suspend fun reconcileManualRestoreIfSafe(
        manual: Boolean,
        dataSource: UserSyncRemoteDataSource,
        pullResult: UserSyncPullApplyResult,
    ): UserSyncPullApplyResult {
        if (!manual || pullResult.hasFailure) {
            return pullResult
        }

        val pendingOrInProgress =
            db.userSyncOperationDao().countPendingOrInProgress()
        if (pendingOrInProgress > 0) {
            return pullResult
        }

        val failed = db.userSyncOperationDao().countFailed()
        if (failed > 0) {
            return pullResult
        }

        // A pull from 0 re-applies every change the server returns; it only runs when no operation
        // is pending, in progress or failed.
        val refreshedPullResult = pullAndApplyRemoteChanges(
            dataSource = dataSource,
            sinceRevision = 0L,
        )
        // Merging sums the applied changes, keeps the higher revision and prefers the second
        // result's error text.
        return pullResult.merge(refreshedPullResult)
    }

    // Applies one batch of pulled changes in a single Room transaction: trip changes whose trip
    // still has an outstanding local delete are set aside, and the rest go to the three-argument
    // applyPulledChanges with the shared counter and deferred list. Returns the count applied and
    // the changes set aside, which the caller retries with the next page.
    private suspend fun applyPulledChanges(
        changes: List<UserSyncChangeDto>,
    ): UserSyncPulledChangeApplyResult {
        // An empty batch returns at once without opening a transaction.
        if (changes.isEmpty()) {
            return UserSyncPulledChangeApplyResult(appliedChanges = 0)
        }

        // IntRef lets the three-argument overload add to a count that is read after the
        // transaction closes.
        val appliedCount = Ref.IntRef()
        val deferredChanges = mutableListOf<UserSyncChangeDto>()

        db.withTransaction {
            val readyChanges = changes.filter { change ->
                when (change.entityType) {
                    UserSyncEntityType.TRIP -> {
                        // Only TRIP changes are checked; other entity types pass straight through.
                        if (hasInProgressLocalTripDeletion(change.entityId)) {
                            deferredChanges += change
                            return@filter false
                        }
                        true
                    }

                    else -> true
                }
            }
            applyPulledChanges(readyChanges, appliedCount, deferredChanges)
        }

        return UserSyncPulledChangeApplyResult(
            appliedChanges = appliedCount.element,
            deferredChanges = deferredChanges,
        )
    }

    // A trip delete that is still queued or being pushed would be undone by applying a pulled
    // upsert of the same trip.
    private suspend fun hasInProgressLocalTripDeletion(tripId: String): Boolean =
        db.userSyncOperationDao()
            .getOutstandingForEntity(UserSyncEntityType.TRIP.syncEntityTypeValue(), tripId)
            .any { operation -> operation.operation == "delete" }

    // A delete removes only the trip row here. An upsert replaces the trip from the payload while
    // keeping the local syncState, syncError and lastSyncedAt ("local_only" for a new trip), then
    // rebuilds POIs linked from places whose source trip is this one.
    internal suspend fun applyRemoteTripChange(change: UserSyncChangeDto) {
        if (change.isDeleteOperation()) {
            db.tripDao().deleteTrip(change.entityId)
            return
        }

        // A missing payload throws; inside a pull this becomes a USER_SYNC_PULL_APPLY_FAILED
        // result and the batch rolls back.
        val payloadElement = change.payload
            ?: throw IllegalStateException(
                "Pulled trip change ${change.entityId} did not include a payload.",
            )
        val payload = tripForFunNetworkJson.decodeFromJsonElement(
            UserSyncTripPayloadDto.serializer(),
            payloadElement,
        )
        val existingTrip = db.tripDao().getTripById(payload.tripId)
        db.tripDao().insertTrip(payload.toRestoredTrip(existingTrip))
        // Must follow the trip insert, because upsertLinkedTripPoiFromMyPlace skips places whose
        // trip does not exist yet.
        db.restoreLinkedTripPoisForTrip(
            tripId = payload.tripId,
        )
    }

    internal suspend fun applyRemoteMyPlaceChange(change: UserSyncChangeDto) {
        // Evaluates to "my_place", the same entity type the local queueing code writes, so the
        // state row written here is the one the next local scan compares against.
        val entityType = "MY_PLACE".lowercase(Locale.US)
        if (change.isDeleteOperation()) {
            db.myPlaceDao().deleteById(change.entityId)
            db.userSyncEntityStateDao().delete(
                entityType = entityType,
                entityId = change.entityId,
            )
            return
        }

        val payloadElement = change.payload
            ?: throw IllegalStateException(
                "Pulled my_place change ${change.entityId} did not include a payload.",
            )
        val payload = tripForFunNetworkJson.decodeFromJsonElement(
            UserSyncMyPlacePayloadDto.serializer(),
            payloadElement,
        )
        val restoredPlace = payload.toRestoredMyPlace()

        // The place is stored first, then its linked POI, so the POI copies the restored fields.
        db.myPlaceDao().upsert(restoredPlace)
        db.upsertLinkedTripPoiFromMyPlace(
            place = restoredPlace,
        )
        // Recording the server's hash as synced means the next local scan queues nothing if its
        // own hash for this place equals the server's; if the hashes differ, the place is queued
        // again as pending.
        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityType = entityType,
                entityId = payload.placeId,
                payloadHash = change.payloadHash,
                syncState = "synced",
                lastSyncedAt = nowProvider(),
                serverRevision = change.serverRevision,
                lastErrorCode = null,
                lastErrorMessage = null,
                updatedAt = payload.updatedAtMs,
            )
        )
    }

    // Returns false only when the payload's trip is missing locally; a malformed delete id, any
    // delete and a successful upsert all return true.
    suspend fun applyRemoteTripPoiChange(change: UserSyncChangeDto): Boolean {
        val entityType = "TRIP_POI".lowercase(Locale.US)
        if (change.isDeleteOperation()) {
            // A delete id that toTripPoiEntityKey cannot split is treated as applied.
            val parts = change.entityId.toTripPoiEntityKey() ?: return true
            val localPois = db.poiDao().getPOIsByRemoteId(parts.tripId, parts.poiRemoteId)
            // shouldPreserveLocalTripPoiOnRemoteDelete is true whenever any local POI has this
            // remote id, so a remote delete never removes POI rows here; it only drops the state
            // row, and with local rows present re-queues the newest one.
            if (shouldPreserveLocalTripPoiOnRemoteDelete(localPois)) {
                db.userSyncEntityStateDao().delete(
                    entityType = entityType,
                    entityId = change.entityId
                )
                // Push the preserved local POI back so the remote side gets it again.
                localPois.localTripPoiForRemoteDeleteRepair()?.let { poi ->
                    enqueueTripPoiUpsertInternal(
                        poi = poi,
                        reason = "remote_delete_local_preserve"
                    )
                }
                return true
            }
            db.userSyncEntityStateDao().delete(
                entityType = entityType,
                entityId = change.entityId
            )
            return true
        }

        // A missing payload fails through error(), which throws IllegalStateException like the
        // other handlers.
        val payload = tripForFunNetworkJson.decodeFromJsonElement(
            UserSyncTripPoiPayloadDto.serializer(),
            change.payload ?: error("Pulled trip_poi change ${change.entityId} did not include a payload.")
        )
        // The trip must exist locally first; false leaves the change unapplied.
        db.tripDao().getTripById(payload.tripId) ?: return false
        val entityId = tripPoiEntityId(
            tripId = payload.tripId,
            poiRemoteId = payload.poiId
        )
        // Edited rows with this remote id are removed and one restored POI with isOriginal false
        // is inserted, so repeated pulls of the same POI do not pile up rows.
        db.poiDao().deleteEditedPOIsByRemoteId(
            tripId = payload.tripId,
            remoteId = payload.poiId
        )
        db.poiDao().insertPOI(payload.toRestoredEditedPoi())
        // Positional arguments in the same order as the named ones elsewhere: type, id, hash,
        // state, last synced time, revision, error code, error message, updatedAt.
        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityType,
                entityId,
                change.payloadHash,
                "synced",
                nowProvider(),
                change.serverRevision,
                null,
                null,
                payload.updatedAtMs
            )
        )
        return true
    }

    // Same pattern for saved places: a delete removes the row and its state, an upsert restores
    // the row and records the server hash as synced with savedAt as updatedAt.
    suspend fun applyRemoteSavedPublicPlaceChange(change: UserSyncChangeDto) {
        val entityType = UserSyncEntityType.SAVED_PUBLIC_PLACE.syncEntityTypeValue()
        if (change.isDeleteOperation()) {
            db.savedPublicPlaceDao().deleteById(change.entityId)
            db.userSyncEntityStateDao().delete(entityType, change.entityId)
            return
        }

        val payload = tripForFunNetworkJson.decodeFromJsonElement(
            UserSyncSavedPublicPlacePayloadDto.serializer(),
            change.payload ?: error("Pulled saved_public_place change ${change.entityId} did not include a payload.")
        )
        db.savedPublicPlaceDao().upsert(payload.toRestoredSavedPublicPlace())
        markPulledGenericEntitySynced(
            entityType = entityType,
            entityId = payload.placeId,
            payloadHash = change.payloadHash,
            serverRevision = change.serverRevision,
            updatedAt = payload.savedAtMs
        )
    }

    // Sessions follow the same pattern, decoding with the reified decodeFromJsonElement and using
    // updatedAtMs as the state's updatedAt.
    internal suspend fun applyRemoteBuilderSessionChange(change: UserSyncChangeDto) {
        val entityType = UserSyncEntityType.BUILDER_SESSION.syncEntityTypeValue()
        if (change.isDeleteOperation()) {
            db.builderSessionDao().deleteById(change.entityId)
            db.userSyncEntityStateDao().delete(entityType, change.entityId)
            return
        }
        val payload = tripForFunNetworkJson.decodeFromJsonElement<UserSyncBuilderSessionPayloadDto>(
            change.payload ?: error("Pulled builder_session change ${change.entityId} did not include a payload.")
        )
        db.builderSessionDao().upsert(payload.toRestoredBuilderSession())
        markPulledGenericEntitySynced(
            entityType = entityType,
            entityId = payload.sessionId,
            payloadHash = change.payloadHash,
            serverRevision = change.serverRevision,
            updatedAt = payload.updatedAtMs,
        )
    }

    // Basket items follow the same pattern, keyed by itemId with savedAt as the state's updatedAt.
    internal suspend fun applyRemoteBuilderBasketItemChange(change: UserSyncChangeDto) {
        val entityType = UserSyncEntityType.BUILDER_BASKET_ITEM.syncEntityTypeValue()
        if (change.isDeleteOperation()) {
            db.tripBasketDao().deleteBasketItemById(change.entityId)
            db.userSyncEntityStateDao().delete(entityType, change.entityId)
            return
        }
        val payload = tripForFunNetworkJson.decodeFromJsonElement<UserSyncBuilderBasketItemPayloadDto>(
            change.payload ?: error("Pulled builder_basket_item change ${change.entityId} did not include a payload.")
        )
        db.tripBasketDao().upsertBasketItem(payload.toRestoredBuilderBasketItem())
        markPulledGenericEntitySynced(
            entityType = entityType,
            entityId = payload.itemId,
            payloadHash = change.payloadHash,
            serverRevision = change.serverRevision,
            updatedAt = payload.savedAtMs,
        )
    }

    // Handlers that apply pulled builder session item and builder plan snapshot changes to local storage.
    suspend fun applyRemoteBuilderSessionItemChange(change: UserSyncChangeDto): Boolean {
        val entityType = UserSyncEntityType.BUILDER_SESSION_ITEM.syncEntityTypeValue()
        // An id with no usable colon is treated as applied, for deletes and upserts alike.
        val entityKey = change.entityId.toBuilderSessionItemEntityKey() ?: return true

        if (change.isDeleteOperation()) {
            // A delete removes the item from its session, not the basket item itself.
            db.tripBasketDao().removeItemFromSession(
                sessionId = entityKey.sessionId,
                itemId = entityKey.itemId
            )
            db.userSyncEntityStateDao().delete(
                entityType = entityType,
                entityId = change.entityId
            )
            return true
        }

        val payload = change.payload?.let {
            tripForFunNetworkJson.decodeFromJsonElement(UserSyncBuilderSessionItemPayloadDto.serializer(), it)
        }
            ?: throw IllegalStateException(
                "Pulled builder_session_item change ${change.entityId} did not include a payload."
            )

        // Returns false while the session or the basket item is missing locally, so the link is
        // not stored before both ends exist.
        db.builderSessionDao().getSessionById(payload.sessionId) ?: return false
        db.tripBasketDao().getBasketItemById(payload.itemId) ?: return false

        val entityId = payload.userSyncEntityId()
        db.tripBasketDao().upsertSessionItem(payload.toRestoredBuilderSessionItem())
        // updatedAt is the apply time, since the payload mapping carries no timestamp of its own.
        markPulledGenericEntitySynced(
            entityType = entityType,
            entityId = entityId,
            payloadHash = change.payloadHash,
            serverRevision = change.serverRevision,
            updatedAt = nowProvider()
        )
        return true
    }

    // Plan snapshots follow the same pattern and need their session to exist locally; a delete
    // removes the cached candidate row.
    suspend fun applyRemoteBuilderPlanSnapshotChange(change: UserSyncChangeDto): Boolean {
        val entityType = UserSyncEntityType.BUILDER_PLAN_SNAPSHOT.syncEntityTypeValue()
        if (change.isDeleteOperation()) {
            db.builderCandidateCacheDao().deleteCandidateById(change.entityId)
            db.userSyncEntityStateDao().delete(
                entityType = entityType,
                entityId = change.entityId
            )
            return true
        }

        val payload = change.payload?.let {
            tripForFunNetworkJson.decodeFromJsonElement(UserSyncBuilderPlanSnapshotPayloadDto.serializer(), it)
        }
            ?: throw IllegalStateException(
                "Pulled builder_plan_snapshot change ${change.entityId} did not include a payload."
            )
        db.builderSessionDao().getSessionById(payload.sessionId) ?: return false

        db.builderCandidateCacheDao().upsert(payload.toRestoredBuilderPlanSnapshot())
        markPulledGenericEntitySynced(
            entityType = entityType,
            entityId = payload.candidateId,
            payloadHash = change.payloadHash,
            serverRevision = change.serverRevision,
            updatedAt = payload.updatedAtMs
        )
        return true
    }

    internal suspend fun applyRemoteRouteExecutionStateChange(change: UserSyncChangeDto) {
        val entityType = UserSyncEntityType.ROUTE_EXECUTION_STATE.syncEntityTypeValue()
        // Without persistence the change is ignored and no state row is written.
        val persistence = executionPersistence ?: return
        if (change.isDeleteOperation()) {
            // A delete clears both the active and the last session through clearAll.
            persistence.clearAll()
            db.userSyncEntityStateDao().delete(entityType, change.entityId)
            return
        }
        val payload = change.payload
            ?.let { tripForFunNetworkJson.decodeFromJsonElement(UserSyncRouteExecutionStatePayloadDto.serializer(), it) }
            ?: error("Pulled route_execution_state change ${change.entityId} did not include a payload.")
        // Either session may be absent from the payload, in which case replace receives null for
        // it.
        val active = payload.activePayloadJson?.let { decodeRouteExecutionSessionFromStorage(it) }
        val last = payload.lastPayloadJson?.let { decodeRouteExecutionSessionFromStorage(it) }
        persistence.replace(active, last)
        // The state id is the fixed "route_execution_state" regardless of the change's entity id.
        markPulledGenericEntitySynced(
            entityType,
            "route_execution_state",
            change.payloadHash,
            change.serverRevision,
            payload.updatedAtMs,
        )
    }

    /**
     * Restores a pulled media asset to disk and points the local references at it.
     * Returns false when no media root is available or no local reference could be updated.
     */
    internal suspend fun applyRemoteMediaAssetChange(change: UserSyncChangeDto): Boolean {
        val entityType = UserSyncEntityType.MEDIA_ASSET.syncEntityTypeValue()
        // The media root is read before the delete check, so with no root even a delete returns
        // false.
        val mediaRoot = mediaRootProvider?.invoke() ?: return false
        if (change.isDeleteOperation()) {
            // A delete drops only the state row; the file on disk and the references to it stay.
            db.userSyncEntityStateDao().delete(entityType, change.entityId)
            return true
        }
        val payload = change.payload
            ?.let { tripForFunNetworkJson.decodeFromJsonElement(UserSyncMediaAssetPayloadDto.serializer(), it) }
            ?: error("Pulled media_asset change ${change.entityId} did not include a payload.")
        // A blank or missing compressed payload is an error, since the media bytes travel only in
        // this field.
        val compressedPayload = change.compressedPayloadBase64
            ?.takeUnless { it.isBlank() }
            ?.let { Base64.decode(it, Base64.DEFAULT) }
            ?: error("Pulled media_asset change ${change.entityId} did not include compressed bytes.")
        val mediaBytes = compressedPayload.gunzip()
        // Size is checked before the checksum, e.g. a payload byteSize of 1000 with 999
        // decompressed bytes fails here.
        check(mediaBytes.size.toLong() == payload.byteSize) {
            "Pulled media_asset ${change.entityId} byte size did not match."
        }
        check(mediaBytes.sha256Hex() == payload.sha256) {
            "Pulled media_asset ${change.entityId} checksum did not match."
        }
        // The file name comes from the checksum verified above.
        val target = restoredMediaFile(mediaRoot, payload.sha256, payload.fileExtension)
        target.parentFile?.mkdirs()
        // The file is written before any reference changes, so a reference only ever points at a
        // file already on disk.
        target.writeBytes(mediaBytes)
        val referencesApplied = applyRestoredMediaReferences(db, payload, target.absolutePath)
        // When any reference target is missing no state row is written and false is returned;
        // targets that were found already point at the new path.
        if (!referencesApplied) {
            return false
        }
        markPulledGenericEntitySynced(
            entityType,
            payload.mediaId,
            change.payloadHash,
            change.serverRevision,
            payload.updatedAtMs,
        )
        return true
    }

    // Shared by the generic handlers: writes a synced state row with the server's hash and
    // revision, the apply time as lastSyncedAt, no error, and the given updatedAt.
    private suspend fun markPulledGenericEntitySynced(
        entityType: String,
        entityId: String,
        payloadHash: String,
        serverRevision: Long,
        updatedAt: Long,
    ) {
        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityType,
                entityId,
                payloadHash,
                "synced",
                nowProvider(),
                serverRevision,
                null,
                null,
                updatedAt,
            ),
        )
    }

    // The entity id is the trip id. Returns false when the trip is missing locally; a delete
    // removes the artifact and every track point of the trip and returns true.
    internal suspend fun applyRemoteRouteArtifactChange(change: UserSyncChangeDto): Boolean {
        if (change.isDeleteOperation()) {
            db.tripRouteArtifactDao().deleteByTripId(change.entityId)
            db.trackPointDao().deletePointsForTrip(change.entityId)
            return true
        }
        db.tripDao().getTripById(change.entityId) ?: return false
        val payloadJson = change.payload
            ?: error("Pulled route artifact ${change.entityId} did not include a payload.")
        val payload = tripForFunNetworkJson.decodeFromJsonElement<UserSyncTripRouteArtifactPayloadDto>(payloadJson)
        val compressedPayloadBase64 = change.compressedPayloadBase64
            ?.takeIf { it.isNotBlank() }
            ?: error("Pulled route artifact ${change.entityId} did not include compressed raw archive bytes.")
        val compressedRawArchive = Base64.decode(compressedPayloadBase64, Base64.DEFAULT)
        // The compressed bytes are checked before decompressing and the raw archive after, so
        // damaged data throws before anything is written.
        if (compressedRawArchive.sha256Hex() != payload.rawArchiveCompressedSha256) {
            error("Pulled route artifact ${change.entityId} compressed checksum did not match.")
        }
        val rawArchive = compressedRawArchive.gunzip()
        if (rawArchive.sha256Hex() != payload.rawArchiveSha256) {
            error("Pulled route artifact ${change.entityId} raw archive checksum did not match.")
        }
        // The decompressed raw archive is decoded as UTF-8 JSON.
        val rawArchiveDto = tripForFunNetworkJson.decodeFromString<UserSyncRecordedRawArchiveDto>(rawArchive.decodeToString())
        val rawPoints = rawArchiveDto.restoreRawGeoPoints()
        val effectivePoints = payload.effectiveSnapshot.restoreEffectiveGeoPoints()
        // Same minimum as local builds: at least one raw point and two effective points.
        if (rawPoints.isEmpty() || effectivePoints.size < 2) {
            error("Pulled route artifact ${change.entityId} did not restore usable route points.")
        }
        val effectiveSnapshotJson = tripForFunNetworkJson.encodeToString(payload.effectiveSnapshot)
        val routeActivityJson = payload.effectiveSnapshot.routeActivity
            ?.let { tripForFunNetworkJson.encodeToString(it) }
        // updatedAt below is the later of generation and apply time, e.g. generated 1000 and
        // applied 5000 gives 5000, so the preflight comparison with the trip's updatedAt usually
        // sees a fresh artifact.
        val now = nowProvider()
        // The row is stored as synced with the pulled hash, so a later local refresh keeps it
        // synced only if it produces that same hash.
        db.tripRouteArtifactDao().upsert(
            TripRouteArtifactEntity(
                tripId = payload.tripId,
                artifactVersion = payload.ver,
                source = payload.effectiveSnapshot.source,
                rawArchiveCompressed = compressedRawArchive,
                rawArchiveEncoding = payload.rawArchiveEncoding,
                rawArchiveJsonBytes = payload.rawArchiveJsonBytes,
                rawArchiveCompressedBytes = compressedRawArchive.size,
                rawArchiveSha256 = payload.rawArchiveSha256,
                rawArchiveCompressedSha256 = payload.rawArchiveCompressedSha256,
                effectiveSnapshotJson = effectiveSnapshotJson,
                effectiveSnapshotBytes = payload.effectiveSnapshotBytes,
                effectiveSnapshotSha256 = payload.effectiveSnapshotSha256,
                routeActivityJson = routeActivityJson,
                originalPointCount = payload.originalPointCount,
                effectivePointCount = payload.effectivePointCount,
                distanceMeters = payload.distanceMeters,
                durationMillis = payload.durationMillis,
                payloadHash = change.payloadHash,
                syncState = "synced",
                lastSyncedAt = now,
                serverRevision = change.serverRevision,
                lastErrorCode = null,
                lastErrorMessage = null,
                generatedAt = payload.generatedAtMs,
                updatedAt = maxOf(payload.generatedAtMs, now),
            ),
        )
        // Rebuild the trip's track points from the restored raw and effective route points.
        val rebuiltPoints = restoredRouteTrackPoints(payload.tripId, rawPoints, effectivePoints)
        // Existing points are deleted before inserting, so the trip ends up with only the rebuilt
        // set.
        db.trackPointDao().deletePointsForTrip(payload.tripId)
        db.trackPointDao().insertAll(rebuiltPoints)
        return true
    }

    // Looks up at most 50 route-backed trips without effective points and rebuilds their points
    // from stored artifacts in one transaction, returning the count reported by the in-transaction
    // helper.
    private suspend fun repairMissingRouteMaterializationsFromLocalArtifacts(): Int {
        val missingTripIds = db.tripDao().getRouteBackedTripIdsMissingEffectivePoints(
            MAX_LOCAL_ROUTE_MATERIALIZATION_REPAIRS_PER_PASS,
        )
        // No transaction is opened when nothing is missing.
        if (missingTripIds.isEmpty()) return 0
        var repairedTripCount = 0
        db.withTransaction {
            val repaired = Ref.IntRef().apply { element = repairedTripCount }
            repairMissingRouteMaterializationsInTransaction(
                missingTripIds,
                repaired,
            )
            repairedTripCount = repaired.element
        }
        return repairedTripCount
    }

    // Restores missing route point data from the server when it is safe to do so,
    // checking local state before and after pulling remote changes.
    private suspend fun repairMissingRouteMaterializationsFromServerIfSafe(
        dataSource: UserSyncRemoteDataSource
    ): UserSyncPullApplyResult? {
        // Local artifacts are tried first, so the full pull below only runs for trips that still
        // lack points.
        repairMissingRouteMaterializationsFromLocalArtifacts()
        // Checks again with the same limit of 50 trips.
        val missingTripIds = db.tripDao().getRouteBackedTripIdsMissingEffectivePoints(50)
        if (missingTripIds.isEmpty()) {
            return null
        }
        // A full pull is skipped while any operation is pending, in progress or failed.
        if (db.userSyncOperationDao().countPendingOrInProgress() > 0) {
            return null
        }
        if (db.userSyncOperationDao().countFailed() > 0) {
            return null
        }
        // Pulls everything from revision 0, re-applying every change the server returns, including
        // route artifacts that rebuild track points.
        val pullResult = pullAndApplyRemoteChanges(
            dataSource = dataSource,
            sinceRevision = 0L
        )
        if (pullResult.hasFailure) {
            return pullResult
        }
        // Local repair runs again to pick up artifacts the pull just stored.
        repairMissingRouteMaterializationsFromLocalArtifacts()
        val stillMissing = db.tripDao().getRouteBackedTripIdsMissingEffectivePoints(50)
        if (stillMissing.isEmpty()) {
            return pullResult
        }
        val code = "USER_SYNC_ROUTE_MATERIALIZATION_INCOMPLETE"
        val message = "Private sync could not restore route points for ${stillMissing.size} route-backed trip(s)."
        recordLocalStatusFailure(
            code = code,
            message = message
        )
        // Points still missing after a clean full pull turn the result into a non-retryable
        // failure naming the number of affected trips.
        return pullResult.copy(
            nonRetryableFailure = true,
            errorCode = code,
            errorMessage = message
        )
    }

    // Handles one queued user sync operation: picks a mutation builder by entity type,
    // pushes the mutation to the remote data source, and maps the outcome to a sync result.
    private suspend fun syncUserOperation(
        operation: UserSyncOperationEntity,
        dataSource: UserSyncRemoteDataSource,
    ): UserSyncOperationSyncResult {
        // Marked before building, so an interrupted run leaves an in_progress row that a later run
        // resets after the ten-minute timeout.
        markOperationInProgress(operation)
        // The builder is chosen from the stored lower-case entity type; unknown types fail
        // permanently.
        val mutation = try {
            // Entity types are stored as lower-case names.
            when (operation.entityType) {
                "TRIP".lowercase(Locale.US) -> buildTripMutation(operation)
                "TRIP_ROUTE_ARTIFACT".lowercase(Locale.US) -> buildRouteArtifactMutation(operation)
                "MY_PLACE".lowercase(Locale.US) -> buildMyPlaceMutation(operation)
                "TRIP_POI".lowercase(Locale.US) -> buildTripPoiMutation(operation)
                "SAVED_PUBLIC_PLACE".lowercase(Locale.US) -> buildSavedPublicPlaceMutation(operation)
                "MEDIA_ASSET".lowercase(Locale.US) -> buildMediaAssetMutation(operation)
                "BUILDER_SESSION".lowercase(Locale.US) -> buildBuilderSessionMutation(operation)
                "BUILDER_BASKET_ITEM".lowercase(Locale.US) -> buildBuilderBasketItemMutation(operation)
                "BUILDER_SESSION_ITEM".lowercase(Locale.US) -> buildBuilderSessionItemMutation(operation)
                "BUILDER_PLAN_SNAPSHOT".lowercase(Locale.US) -> buildBuilderPlanSnapshotMutation(operation)
                "ROUTE_EXECUTION_STATE".lowercase(Locale.US) -> buildRouteExecutionStateMutation(operation)
                else -> {
                    markOperationFailure(
                        operation = operation,
                        retryable = false,
                        code = "USER_SYNC_ENTITY_UNSUPPORTED",
                        message = "Unsupported private sync entity type: ${operation.entityType}",
                    )
                    return UserSyncOperationSyncResult(UserSyncOperationOutcome.NON_RETRYABLE_FAILURE)
                }
            }
        } catch (_: UserSyncMutationBuildFailure) {
            return UserSyncOperationSyncResult(UserSyncOperationOutcome.NON_RETRYABLE_FAILURE)
        }
        // A null mutation counts as skipped rather than failed.
        if (mutation == null) return UserSyncOperationSyncResult(UserSyncOperationOutcome.SKIPPED)
        // Each push carries exactly one mutation, and a blank device id is sent as null.
        return when (
            val pushResult = dataSource.push(
                request = UserSyncPushRequestDto(
                    deviceId = deviceIdProvider().takeIf { it.isNotBlank() },
                    changes = listOf(mutation),
                    metadata = mapOf("platform" to "android"),
                ),
                clientRequestId = requestIdProvider(),
            )
        ) {
            is TripForFunApiResult.Success -> reconcilePushResponse(operation, pushResult.data)
            is TripForFunApiResult.Failure -> {
                // Retryable errors get a backoff; the rest are stored as permanent failures.
                val retryable = pushResult.error.isRetryableUserSyncFailure()
                markOperationFailure(
                    operation = operation,
                    retryable = retryable,
                    code = pushResult.error.stableDiagnosticCode(),
                    message = pushResult.error.toDisplayMessage(),
                )
                UserSyncOperationSyncResult(
                    if (retryable) UserSyncOperationOutcome.RETRYABLE_FAILURE else UserSyncOperationOutcome.NON_RETRYABLE_FAILURE,
                )
            }
        }
    }

    // Deletes go out as a generic tombstone. Upserts rebuild the payload from the trip and its
    // artifact at push time, so later edits are included; the hash stored on the operation is sent
    // when present, otherwise the hash of the JSON built now.
    private suspend fun buildTripMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return operation.toGenericDeleteMutation(UserSyncEntityType.TRIP)
        }
        // When the trip no longer exists the operation row is deleted and the run counts it as
        // skipped.
        val trip = db.tripDao().getTripById(operation.entityId) ?: run {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        val artifact = db.tripRouteArtifactDao().getByTripId(trip.tripId)
        val payload = trip.toUserSyncTripPayloadDto(artifact)
        val rawBody = tripForFunNetworkJson.encodeToString(UserSyncTripPayloadDto.serializer(), payload)
        // uncompressedBytes is the UTF-8 byte length of the JSON body.
        return UserSyncMutationDto(
            entityType = UserSyncEntityType.TRIP,
            entityId = trip.tripId,
            operation = "upsert",
            clientMutationId = operation.operationId,
            baseServerRevision = operation.baseServerRevision,
            entityRevision = operation.localRevision,
            updatedAtDeviceMs = trip.updatedAt,
            payloadHash = operation.payloadHash ?: rawBody.encodeToByteArray().sha256Hex(),
            payload = tripForFunNetworkJson.encodeToJsonElement(UserSyncTripPayloadDto.serializer(), payload),
            uncompressedBytes = rawBody.encodeToByteArray().size.toLong(),
        )
    }

    // A delete's hash falls back to the same "delete:type:id:revision" formula used when queueing,
    // because the queued localRevision holds deletedAt.
    private suspend fun buildMyPlaceMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return UserSyncMutationDto(
                entityType = UserSyncEntityType.MY_PLACE,
                entityId = operation.entityId,
                operation = "delete",
                clientMutationId = operation.operationId,
                baseServerRevision = operation.baseServerRevision,
                entityRevision = operation.localRevision,
                updatedAtDeviceMs = operation.localRevision,
                payloadHash = operation.payloadHash ?: operation.myPlaceDeletePayloadHash(),
                tombstone = true,
            )
        }
        // A place gone since queueing deletes this operation and is skipped; a pending delete, if
        // any, is a separate operation.
        val place = db.myPlaceDao().getById(operation.entityId) ?: run {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        val payload = place.toUserSyncMyPlacePayloadDto()
        val rawBody = tripForFunNetworkJson.encodeToString(UserSyncMyPlacePayloadDto.serializer(), payload)
        return UserSyncMutationDto(
            entityType = UserSyncEntityType.MY_PLACE,
            entityId = place.placeId,
            operation = "upsert",
            clientMutationId = operation.operationId,
            baseServerRevision = operation.baseServerRevision,
            entityRevision = operation.localRevision,
            updatedAtDeviceMs = place.updatedAt,
            payloadHash = operation.payloadHash ?: rawBody.encodeToByteArray().sha256Hex(),
            payload = tripForFunNetworkJson.encodeToJsonElement(UserSyncMyPlacePayloadDto.serializer(), payload),
            uncompressedBytes = rawBody.encodeToByteArray().size.toLong(),
        )
    }

    // Deletes carry a tombstone; upserts rebuild the POI payload at push time from the trip's
    // current effective POIs.
    private suspend fun buildTripPoiMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return UserSyncMutationDto(
                entityType = UserSyncEntityType.TRIP_POI,
                entityId = operation.entityId,
                operation = "delete",
                clientMutationId = operation.operationId,
                baseServerRevision = operation.baseServerRevision,
                entityRevision = operation.localRevision,
                updatedAtDeviceMs = operation.localRevision,
                payloadHash = operation.payloadHash ?: operation.genericDeletePayloadHash(),
                tombstone = true,
            )
        }
        // An id that cannot be split marks the operation failed permanently and ends the build.
        val entityKey = operation.entityId.toTripPoiEntityKey() ?: run {
            markOperationFailure(
                operation = operation,
                retryable = false,
                code = "USER_SYNC_TRIP_POI_ENTITY_ID_INVALID",
                message = "Invalid private trip POI entity id: ${operation.entityId}",
            )
            throw UserSyncMutationBuildFailure()
        }
        // Looks the POI up among the trip's effective POIs after assigning stable remote ids and
        // order indexes by list position, as the queueing code does.
        val poi = db.getEffectiveTripPoiByRemoteId(
            entityKey.tripId,
            entityKey.poiRemoteId,
        ) ?: run {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        // updatedAt is never older than the trip's, matching the payload hashed when queued.
        val tripUpdatedAt = db.tripDao().getTripById(entityKey.tripId)?.updatedAt ?: 0L
        val payload = poi.copy(
            updatedAt = maxOf(poi.updatedAt, poi.timestamp, tripUpdatedAt)
        ).toUserSyncTripPoiPayloadDto()
        val rawBody = tripForFunNetworkJson.encodeToString(UserSyncTripPoiPayloadDto.serializer(), payload)
        return UserSyncMutationDto(
            entityType = UserSyncEntityType.TRIP_POI,
            entityId = operation.entityId,
            operation = "upsert",
            clientMutationId = operation.operationId,
            baseServerRevision = operation.baseServerRevision,
            entityRevision = operation.localRevision,
            updatedAtDeviceMs = payload.updatedAtMs,
            payloadHash = operation.payloadHash ?: rawBody.encodeToByteArray().sha256Hex(),
            payload = tripForFunNetworkJson.encodeToJsonElement(UserSyncTripPoiPayloadDto.serializer(), payload),
            uncompressedBytes = rawBody.encodeToByteArray().size.toLong(),
        )
    }

    // Saved places go through toJsonPayloadMutation with savedAt as both device time and revision.
    private suspend fun buildSavedPublicPlaceMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return operation.toGenericDeleteMutation(UserSyncEntityType.SAVED_PUBLIC_PLACE)
        }
        val saved = db.savedPublicPlaceDao().getById(operation.entityId) ?: run {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        return operation.toJsonPayloadMutation(
            entityType = UserSyncEntityType.SAVED_PUBLIC_PLACE,
            entityId = saved.placeId,
            updatedAtDeviceMs = saved.savedAt,
            localRevision = saved.savedAt,
            payload = saved.toUserSyncSavedPublicPlacePayloadDto(),
            serializer = UserSyncSavedPublicPlacePayloadDto.serializer(),
        )
    }

    private suspend fun buildBuilderSessionMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return operation.toGenericDeleteMutation(entityType = UserSyncEntityType.BUILDER_SESSION)
        }
        // A missing session deletes its operation and is skipped.
        val session = db.builderSessionDao().getSessionById(operation.entityId)
        if (session == null) {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        return operation.toJsonPayloadMutation(
            entityType = UserSyncEntityType.BUILDER_SESSION,
            entityId = session.sessionId,
            updatedAtDeviceMs = session.updatedAt,
            localRevision = session.updatedAt,
            payload = session.toUserSyncBuilderSessionPayloadDto(),
            serializer = UserSyncBuilderSessionPayloadDto.serializer()
        )
    }

    private suspend fun buildBuilderBasketItemMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return operation.toGenericDeleteMutation(entityType = UserSyncEntityType.BUILDER_BASKET_ITEM)
        }
        val item = db.tripBasketDao().getBasketItemById(operation.entityId)
        if (item == null) {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        return operation.toJsonPayloadMutation(
            entityType = UserSyncEntityType.BUILDER_BASKET_ITEM,
            entityId = item.itemId,
            updatedAtDeviceMs = item.savedAt,
            localRevision = item.savedAt,
            payload = item.toUserSyncBuilderBasketItemPayloadDto(),
            serializer = UserSyncBuilderBasketItemPayloadDto.serializer()
        )
    }

    // Session items use the operation's own localRevision for device time and revision, since the
    // scan set it to the scan time.
    private suspend fun buildBuilderSessionItemMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return operation.toGenericDeleteMutation(entityType = UserSyncEntityType.BUILDER_SESSION_ITEM)
        }
        // The id is split at the first colon into session and item.
        val key = operation.entityId.toBuilderSessionItemEntityKey()
        if (key == null) {
            // An unparsable entity id can never succeed, so mark it as a non-retryable failure.
            markOperationFailure(
                operation = operation,
                retryable = false,
                code = "USER_SYNC_BUILDER_SESSION_ITEM_ID_INVALID",
                message = "Invalid builder session item entity id: ${operation.entityId}"
            )
            throw UserSyncMutationBuildFailure()
        }
        val item = db.tripBasketDao().getSessionItem(key.sessionId, key.itemId)
        if (item == null) {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        return operation.toJsonPayloadMutation(
            entityType = UserSyncEntityType.BUILDER_SESSION_ITEM,
            entityId = item.userSyncEntityId(),
            updatedAtDeviceMs = operation.localRevision,
            localRevision = operation.localRevision,
            payload = item.toUserSyncBuilderSessionItemPayloadDto(),
            serializer = UserSyncBuilderSessionItemPayloadDto.serializer()
        )
    }

    private suspend fun buildBuilderPlanSnapshotMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return operation.toGenericDeleteMutation(entityType = UserSyncEntityType.BUILDER_PLAN_SNAPSHOT)
        }
        val snapshot = db.builderCandidateCacheDao().getCandidateById(operation.entityId)
        if (snapshot == null) {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        return operation.toJsonPayloadMutation(
            entityType = UserSyncEntityType.BUILDER_PLAN_SNAPSHOT,
            entityId = snapshot.candidateId,
            updatedAtDeviceMs = snapshot.updatedAt,
            localRevision = snapshot.updatedAt,
            payload = snapshot.toUserSyncBuilderPlanSnapshotPayloadDto(),
            serializer = UserSyncBuilderPlanSnapshotPayloadDto.serializer()
        )
    }

    private suspend fun buildRouteExecutionStateMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return operation.toGenericDeleteMutation(entityType = UserSyncEntityType.ROUTE_EXECUTION_STATE)
        }
        // Missing persistence and an empty store both drop the operation.
        val payload = executionPersistence?.toUserSyncRouteExecutionStatePayloadDto()
        if (payload == null) {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        return operation.toJsonPayloadMutation(
            entityType = UserSyncEntityType.ROUTE_EXECUTION_STATE,
            entityId = "route_execution_state",
            updatedAtDeviceMs = payload.updatedAtMs,
            localRevision = payload.updatedAtMs,
            payload = payload,
            serializer = UserSyncRouteExecutionStatePayloadDto.serializer()
        )
    }

    private suspend fun buildMediaAssetMutation(
        operation: UserSyncOperationEntity,
    ): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return operation.toGenericDeleteMutation(UserSyncEntityType.MEDIA_ASSET)
        }
        // Finds the asset by rescanning all media and matching the id, which is the file's
        // SHA-256.
        val asset = collectCurrentMediaAssets()
            .firstOrNull { it.mediaId == operation.entityId }
        if (asset == null) {
            markOperationFailure(
                operation = operation,
                retryable = true,
                code = "USER_SYNC_MEDIA_ASSET_LOCAL_FILE_MISSING",
                message = "Private media asset ${operation.entityId} was not found in the current local media scan.",
            )
            return null
        }
        val payload = asset.toUserSyncMediaAssetPayloadDto()
        val payloadJson = tripForFunNetworkJson.encodeToString(UserSyncMediaAssetPayloadDto.serializer(), payload)
        // The whole file is read into memory, gzipped and Base64-encoded; uncompressedBytes
        // carries the uncompressed size, e.g. a 1000-byte file reports 1000.
        val raw = asset.file.readBytes()
        return UserSyncMutationDto(
            entityType = UserSyncEntityType.MEDIA_ASSET,
            entityId = asset.mediaId,
            operation = "upsert",
            clientMutationId = operation.operationId,
            baseServerRevision = operation.baseServerRevision,
            entityRevision = operation.localRevision,
            updatedAtDeviceMs = asset.updatedAtMs,
            payloadHash = operation.payloadHash ?: asset.payloadHash,
            payload = tripForFunNetworkJson.encodeToJsonElement(UserSyncMediaAssetPayloadDto.serializer(), payload),
            payloadCompression = "gzip",
            compressedPayloadBase64 = Base64.encodeToString(raw.gzip(), Base64.NO_WRAP),
            uncompressedBytes = raw.size.toLong(),
        ).also {
            if (payloadJson.isBlank()) {
                markOperationFailure(operation, false, "USER_SYNC_MEDIA_PAYLOAD_EMPTY", "Media asset payload was empty.")
            }
        }
    }

    // Deletes carry a tombstone; upserts send the stored gzipped raw archive as Base64 alongside
    // the decoded effective snapshot as JSON.
    private suspend fun buildRouteArtifactMutation(
        operation: UserSyncOperationEntity,
    ): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return operation.toGenericDeleteMutation(UserSyncEntityType.TRIP_ROUTE_ARTIFACT)
        }
        val artifact = db.tripRouteArtifactDao().getByTripId(operation.entityId)
        if (artifact == null) {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        // A snapshot that does not decode marks the operation failed permanently and ends the
        // build.
        val effectiveSnapshot = runCatching {
            tripForFunNetworkJson.decodeFromString(
                UserSyncEffectiveRouteSnapshotDto.serializer(),
                artifact.effectiveSnapshotJson,
            )
        }.getOrElse { error ->
            markOperationFailure(
                operation = operation,
                retryable = false,
                code = "USER_SYNC_EFFECTIVE_SNAPSHOT_INVALID",
                message = error.message ?: "Effective route snapshot could not be decoded.",
            )
            throw UserSyncMutationBuildFailure()
        }
        val payload = artifact.toUserSyncTripRouteArtifactPayloadDto(effectiveSnapshot)
        val payloadJson = tripForFunNetworkJson.encodeToString(UserSyncTripRouteArtifactPayloadDto.serializer(), payload)
        // The artifact's current payloadHash is sent, not the one stored on the operation, and
        // uncompressedBytes is the raw JSON length.
        return UserSyncMutationDto(
            entityType = UserSyncEntityType.TRIP_ROUTE_ARTIFACT,
            entityId = artifact.tripId,
            operation = "upsert",
            clientMutationId = operation.operationId,
            baseServerRevision = operation.baseServerRevision,
            entityRevision = operation.localRevision,
            updatedAtDeviceMs = artifact.updatedAt,
            payloadHash = artifact.payloadHash,
            payload = tripForFunNetworkJson.encodeToJsonElement(UserSyncTripRouteArtifactPayloadDto.serializer(), payload),
            payloadCompression = artifact.rawArchiveEncoding,
            compressedPayloadBase64 = Base64.encodeToString(artifact.rawArchiveCompressed, Base64.NO_WRAP),
            uncompressedBytes = artifact.rawArchiveJsonBytes.toLong(),
        ).also {
            if (payloadJson.isBlank()) {
                markOperationFailure(operation, false, "USER_SYNC_ROUTE_ARTIFACT_PAYLOAD_EMPTY", "Route artifact payload was empty.")
            }
        }
    }

    // Matches the response to this operation by clientMutationId, accepted list first, then
    // conflicts; an operation in neither counts as a retryable failure. Every outcome carries the
    // response's overall revision, which the run keeps as its maximum.
    private suspend fun reconcilePushResponse(
        operation: UserSyncOperationEntity,
        response: UserSyncPushResponseDto
    ): UserSyncOperationSyncResult {
        // The stored revision comes from the acknowledgement, while the returned one is the
        // response's overall revision.
        response.accepted.firstOrNull { it.clientMutationId == operation.operationId }?.let { acknowledgement ->
            markOperationSuccess(operation, acknowledgement.serverRevision)
            return UserSyncOperationSyncResult(UserSyncOperationOutcome.SUCCESS, response.serverRevision)
        }

        // A conflict is permanent: the operation is not retried, and its message names the entity
        // type and the server's reason.
        response.conflicts.firstOrNull { it.clientMutationId == operation.operationId }?.let { conflict ->
            markOperationFailure(
                operation = operation,
                retryable = false,
                code = "USER_SYNC_CONFLICT",
                message = "Server has a newer ${operation.entityType} revision: ${conflict.reason}."
            )
            return UserSyncOperationSyncResult(UserSyncOperationOutcome.NON_RETRYABLE_FAILURE, response.serverRevision)
        }

        markOperationFailure(
            operation = operation,
            retryable = true,
            code = "USER_SYNC_NOT_ACKNOWLEDGED",
            message = "Server did not acknowledge the private sync mutation."
        )
        return UserSyncOperationSyncResult(UserSyncOperationOutcome.RETRYABLE_FAILURE, response.serverRevision)
    }

    // Sets state in_progress and availableAt to now and clears errors; attemptCount stays
    // unchanged, so only failures raise it.
    private suspend fun markOperationInProgress(operation: UserSyncOperationEntity) {
        val now = nowProvider()
        db.userSyncOperationDao().updateState(
            operationId = operation.operationId,
            state = "in_progress",
            attemptCount = operation.attemptCount,
            availableAt = now,
            lastErrorCode = null,
            lastErrorMessage = null,
            updatedAt = now
        )
    }

    // Updates the artifact row or the generic state row before deleting the operation row.
    private suspend fun markOperationSuccess(
        operation: UserSyncOperationEntity,
        serverRevision: Long
    ) {
        val now = nowProvider()
        // Route artifact operations update the artifact row itself; trip operations have no state
        // row to update.
        if (operation.entityType == "TRIP_ROUTE_ARTIFACT".lowercase(Locale.US)) {
            db.tripRouteArtifactDao().markSynced(
                tripId = operation.entityId,
                syncState = "synced",
                serverRevision = serverRevision,
                lastSyncedAt = now,
                updatedAt = now
            )
        }
        // A successful delete removes the state row, so later scans stop queueing deletes for that
        // id; an upsert stores the operation's hash as synced, so an unchanged payload queues
        // nothing next time.
        if (operation.usesGenericUserSyncEntityState()) {
            if (operation.operation.equals("delete", ignoreCase = true)) {
                db.userSyncEntityStateDao().delete(operation.entityType, operation.entityId)
            } else {
                db.userSyncEntityStateDao().markSynced(
                    entityType = operation.entityType,
                    entityId = operation.entityId,
                    payloadHash = operation.payloadHash,
                    syncState = "synced",
                    lastSyncedAt = now,
                    serverRevision = serverRevision,
                    updatedAt = now
                )
            }
        }
        // Removing the operation row is the last step of a success.
        db.userSyncOperationDao().deleteById(operation.operationId)
    }

    private suspend fun markOperationFailure(
        operation: UserSyncOperationEntity,
        retryable: Boolean,
        code: String,
        message: String
    ) {
        val now = nowProvider()
        // Exponential backoff in minutes, capped at 2^6; non-retryable failures are never retried.
        val nextAttemptAt = if (retryable) {
            // The wait doubles per attempt from one minute, e.g. attemptCount 0 waits 1 minute, 3
            // waits 8 minutes, and 6 or more wait 64 minutes (3840000 ms).
            now + (1L shl operation.attemptCount.coerceAtMost(6)) * 60_000L
        } else {
            // Long.MAX_VALUE puts availableAt past any real time.
            Long.MAX_VALUE
        }
        // State becomes failed for retryable and permanent errors alike; attemptCount grows by one
        // and the message is cut to 500 characters.
        db.userSyncOperationDao().updateState(
            operationId = operation.operationId,
            state = "failed",
            attemptCount = operation.attemptCount + 1,
            availableAt = nextAttemptAt,
            lastErrorCode = code,
            lastErrorMessage = message.take(500),
            updatedAt = now
        )
        // Route artifact failures are mirrored on the artifact row and generic entities on their
        // state row; trip operations only update the operation row.
        if (operation.entityType == "TRIP_ROUTE_ARTIFACT".lowercase(Locale.US)) {
            db.tripRouteArtifactDao().markFailed(
                tripId = operation.entityId,
                syncState = "failed",
                lastErrorCode = code,
                lastErrorMessage = message.take(500),
                updatedAt = now
            )
        }
        if (operation.usesGenericUserSyncEntityState()) {
            db.userSyncEntityStateDao().markFailed(
                entityType = operation.entityType,
                entityId = operation.entityId,
                syncState = "failed",
                lastErrorCode = code,
                lastErrorMessage = message.take(500),
                updatedAt = now
            )
        }
    }

    // Stores the raw archive gzipped and the effective snapshot as JSON, queues the upserts
    // the new sync state calls for, then refreshes the trip's POIs and the local sync status.
    private suspend fun persistRouteArtifact(artifacts: UserSyncTripRouteArtifactsDto, generatedAtMs: Long, trip: Trip): TripRouteArtifactEntity {
        // The raw archive and the snapshot are serialised once each; activity JSON is stored
        // separately only when present.
        val rawJson = tripForFunNetworkJson.encodeToString(artifacts.rawArchive)
        val effectiveJson = tripForFunNetworkJson.encodeToString(artifacts.effectiveSnapshot)
        val activityJson = artifacts.effectiveSnapshot.routeActivity?.let { tripForFunNetworkJson.encodeToString(it) }
        val rawBytes = rawJson.encodeToByteArray()
        val effectiveBytes = effectiveJson.encodeToByteArray()
        val compressedBytes = rawBytes.gzip()
        val rawSha = rawBytes.sha256Hex()
        val compressedSha = compressedBytes.sha256Hex()
        val effectiveSha = effectiveBytes.sha256Hex()
        // The artifact hash is the SHA-256 of the raw and snapshot digests joined by a colon, so
        // it changes when either JSON changes but not with the gzip output alone.
        val payloadHash = "$rawSha:$effectiveSha".encodeToByteArray().sha256Hex()
        val dao = db.tripRouteArtifactDao()
        val existing = dao.getByTripId(artifacts.tripId)
        // Stays synced only when the stored hash matches and was synced; otherwise the artifact
        // becomes pending and loses its sync time and revision.
        val nextSyncState = routeArtifactSyncStateAfterRefresh(existing?.payloadHash, existing?.syncState, payloadHash)
        val entity = TripRouteArtifactEntity(
            tripId = artifacts.tripId,
            artifactVersion = artifacts.ver,
            source = artifacts.effectiveSnapshot.source,
            rawArchiveCompressed = compressedBytes,
            rawArchiveEncoding = "json+gzip",
            rawArchiveJsonBytes = rawBytes.size,
            rawArchiveCompressedBytes = compressedBytes.size,
            rawArchiveSha256 = rawSha,
            rawArchiveCompressedSha256 = compressedSha,
            effectiveSnapshotJson = effectiveJson,
            effectiveSnapshotBytes = effectiveBytes.size,
            effectiveSnapshotSha256 = effectiveSha,
            routeActivityJson = activityJson,
            originalPointCount = artifacts.rawArchive.pointCount,
            effectivePointCount = artifacts.effectiveSnapshot.routeGeometry.exact2D.pointCount,
            distanceMeters = artifacts.effectiveSnapshot.distanceMeters,
            durationMillis = artifacts.effectiveSnapshot.durationMillis,
            payloadHash = payloadHash,
            syncState = nextSyncState,
            lastSyncedAt = if (nextSyncState == "synced") existing?.lastSyncedAt else null,
            serverRevision = if (nextSyncState == "synced") existing?.serverRevision else null,
            lastErrorCode = null,
            lastErrorMessage = null,
            generatedAt = artifacts.generatedAtMs,
            updatedAt = generatedAtMs
        )
        dao.upsert(entity)
        // The trip upsert is queued on every persist, and its payload takes distance and duration
        // from this artifact; the artifact upsert is queued only when the artifact is not already
        // synced.
        enqueueTripUpsert(trip, entity)
        if (nextSyncState != "synced") {
            enqueueRouteArtifactUpsert(entity)
        }
        // POIs are re-queued after the artifact is stored, then the status row is rewritten with
        // the new counts.
        refreshTripPoisForSyncableTripInternal(trip, "route_artifact_refresh")
        refreshLocalStatus()
        return entity
    }

    // Queues a trip upsert without comparing against any stored state, so it is written on every
    // call. The operation id depends on the trip id and hash, so an unchanged payload rewrites the
    // same row with attemptCount 0 and state pending.
    private suspend fun enqueueTripUpsert(trip: Trip, artifact: TripRouteArtifactEntity?) {
        val payload = trip.toUserSyncTripPayloadDto(artifact)
        val payloadHash = tripForFunNetworkJson
            .encodeToString(UserSyncTripPayloadDto.serializer(), payload)
            .let { encoded -> encoded.encodeToByteArray().sha256Hex() }
        val entityType = "TRIP".lowercase(Locale.US)
        // Example: trip id t-1 with a hash starting 0123456789abcdef gives
        // "user-sync:trip:upsert:t-1:0123456789abcdef".
        val operationId = listOf(
                "user-sync",
                entityType,
                "upsert",
                trip.tripId,
                payloadHash.take(16)
            ).joinToString(":").toStableUserSyncOperationId()
        val now = nowProvider()
        db.userSyncOperationDao().upsert(
            UserSyncOperationEntity(
                operationId = operationId,
                entityType = entityType,
                entityId = trip.tripId,
                operation = "upsert",
                state = "pending",
                attemptCount = 0,
                availableAt = now,
                payloadHash = payloadHash,
                localRevision = trip.updatedAt,
                baseServerRevision = null,
                lastErrorCode = null,
                lastErrorMessage = null,
                createdAt = now,
                updatedAt = now
            )
        )
        // This runs after the upsert, so the new row already exists. keepOperationId keeps
        // that row while other retryable upserts for this trip are dropped.
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = trip.tripId,
            operation = "upsert",
            keepOperationId = operationId
        )
    }

    // Route artifact upsert with the same id scheme, keyed by trip id and artifact hash;
    // baseServerRevision is the artifact's stored revision, which is null from
    // persistRouteArtifact because that path only queues an artifact whose revision it cleared.
    private suspend fun enqueueRouteArtifactUpsert(artifact: TripRouteArtifactEntity) {
        val entityType = "TRIP_ROUTE_ARTIFACT".lowercase(Locale.US)
        val operationId = listOf(
                "user-sync",
                entityType,
                "upsert",
                artifact.tripId,
                artifact.payloadHash.take(16)
            ).joinToString(":").toStableUserSyncOperationId()
        val now = nowProvider()
        db.userSyncOperationDao().upsert(
            UserSyncOperationEntity(
                operationId = operationId,
                entityType = entityType,
                entityId = artifact.tripId,
                operation = "upsert",
                state = "pending",
                attemptCount = 0,
                availableAt = now,
                payloadHash = artifact.payloadHash,
                localRevision = artifact.updatedAt,
                baseServerRevision = artifact.serverRevision,
                lastErrorCode = null,
                lastErrorMessage = null,
                createdAt = now,
                updatedAt = now
            )
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = artifact.tripId,
            operation = "upsert",
            keepOperationId = operationId
        )
    }

    // Queues a delete and drops any pending upserts and older deletes for the same trip.
    internal suspend fun enqueueTripDeleteInternal(tripId: String, deletedAt: Long) {
        val entityType = UserSyncEntityType.TRIP.syncEntityTypeValue()
        // The hash covers type, trip id and deletedAt, so each delete time gives a distinct
        // operation id.
        val payloadHash = "delete:$entityType:$tripId:$deletedAt".encodeToByteArray().sha256Hex()
        val operationId = listOf(
                "user-sync",
                entityType,
                "delete",
                tripId,
                payloadHash.take(16)
            ).joinToString(":").toStableUserSyncOperationId()
        val dao = db.userSyncOperationDao()
        // Trips have no entity state row, so only the operation is written; it becomes ready at
        // deletedAt.
        dao.upsert(
            UserSyncOperationEntity(
                operationId = operationId,
                entityType = entityType,
                entityId = tripId,
                operation = "delete",
                state = "pending",
                attemptCount = 0,
                availableAt = deletedAt,
                payloadHash = payloadHash,
                localRevision = deletedAt,
                baseServerRevision = null,
                lastErrorCode = null,
                lastErrorMessage = null,
                createdAt = deletedAt,
                updatedAt = deletedAt
            )
        )
        dao.deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = tripId,
            operation = "upsert",
            keepOperationId = operationId
        )
        dao.deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = tripId,
            operation = "delete",
            keepOperationId = operationId
        )
    }

    // Enqueues the delete of a trip's route artifact as a pending user sync operation and drops
    // older retryable upsert/delete operations for the same trip.
    suspend fun enqueueRouteArtifactDeleteInternal(tripId: String, deletedAt: Long) {
        // Same shape as the trip delete, for the route artifact entity type; no state row is
        // written.
        val entityType = UserSyncEntityType.TRIP_ROUTE_ARTIFACT.syncEntityTypeValue()
        val payloadHash = "delete:$entityType:$tripId:$deletedAt".encodeToByteArray().sha256Hex()
        val operationId = listOf(
            "user-sync",
            entityType,
            "delete",
            tripId,
            payloadHash.take(16),
        ).joinToString(":").toStableUserSyncOperationId()
        val entity = UserSyncOperationEntity(
            operationId = operationId,
            entityType = entityType,
            entityId = tripId,
            operation = "delete",
            state = "pending",
            attemptCount = 0,
            availableAt = deletedAt,
            payloadHash = payloadHash,
            localRevision = deletedAt,
            baseServerRevision = null,
            lastErrorMessage = null,
            lastErrorCode = null,
            createdAt = deletedAt,
            updatedAt = deletedAt,
        )
        db.userSyncOperationDao().upsert(entity)
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = tripId,
            operation = "upsert",
            keepOperationId = operationId,
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = tripId,
            operation = "delete",
            keepOperationId = operationId,
        )
    }

    // Refreshes the stored points of a syncable trip and queues their upserts and stale deletes.
    private suspend fun refreshTripPoisForSyncableTripInternal(trip: Trip, reason: String) {
        // Active and POI_ONLY trips queue no POIs.
        if (trip.status == "active" || trip.displayMode == "POI_ONLY") return

        val entityType = "TRIP_POI".lowercase(Locale.US)
        val now = nowProvider()
        // Each POI's list position is passed to withStableTripPoiRemoteId and stored as
        // orderIndex.
        val effectivePois = db.getEffectivePoisForTrip(trip.tripId)
        val normalizedCurrentPois = effectivePois.mapIndexed { index, poi ->
            val stableRemoteId = poi.withStableTripPoiRemoteId(index)
            // Points without a remote id get the stable one persisted.
            if (poi.remoteId.isNullOrBlank()) {
                // The stored row's updatedAt becomes at least now, e.g. updatedAt 100, timestamp
                // 200 and now 900 give 900.
                db.poiDao().updatePOI(
                    poi.copy(
                        remoteId = stableRemoteId.remoteId,
                        updatedAt = maxOf(poi.updatedAt, poi.timestamp, now)
                    )
                )
            }
            // orderIndex follows list position, and updatedAt is never older than the trip's.
            stableRemoteId.copy(
                orderIndex = index,
                updatedAt = maxOf(stableRemoteId.updatedAt, stableRemoteId.timestamp, trip.updatedAt)
            )
        }

        // Every current POI is offered for queueing; those whose hash is already synced return
        // early.
        normalizedCurrentPois.forEach { poi ->
            enqueueTripPoiUpsertInternal(poi, reason)
        }

        if (!canAutoQueueMissingUserSyncEntityDelete(UserSyncEntityType.TRIP_POI)) return

        val currentTripPoiEntityIds = normalizedCurrentPois
            .mapNotNull { poi ->
                poi.remoteId?.let { remoteId ->
                    tripPoiEntityId(trip.tripId, remoteId)
                }
            }
            .toSet()
        db.userSyncEntityStateDao()
            .getByEntityTypeAndEntityIdPrefix(
                entityType,
                "${trip.tripId}:"
            )
            .filterNot { entity -> currentTripPoiEntityIds.contains(entity.entityId) }
            .forEach { entity ->
                enqueueTripPoiDeleteInternal(entity.entityId, now)
            }
    }

    // Queues an upsert for a trip POI: builds the payload and its hash, updates the entity sync
    // state, queues the operation, and removes superseded retryable operations.
    private suspend fun enqueueTripPoiUpsertInternal(poi: POI, reason: String) {
        // POIs without a non-blank remote id are not queued.
        val remoteId = poi.remoteId?.takeIf { it.isNotBlank() } ?: return
        // updatedAt is never older than the trip's, as in the payload that the push builds.
        val tripUpdatedAt = db.tripDao().getTripById(poi.tripId)?.updatedAt ?: 0L
        val payload = poi.copy(
            updatedAt = maxOf(poi.updatedAt, poi.timestamp, tripUpdatedAt)
        ).toUserSyncTripPoiPayloadDto()
        val payloadJson = tripForFunNetworkJson.encodeToString(
            UserSyncTripPoiPayloadDto.serializer(),
            payload,
        )
        // Hash of the JSON payload, so any field change gives a new hash and a new operation id.
        val payloadHash = payloadJson.encodeToByteArray().sha256Hex()
        val entityType = "TRIP_POI".lowercase(Locale.US)
        val entityId = tripPoiEntityId(
            tripId = poi.tripId,
            poiRemoteId = remoteId,
        )
        val existing = db.userSyncEntityStateDao().get(entityType, entityId)
        val syncState = routeArtifactSyncStateAfterRefresh(
            existing?.payloadHash,
            existing?.syncState,
            payloadHash,
        )
        // Nothing is written when the stored hash matches and its state is synced.
        if (syncState == "synced") {
            return
        }
        val now = nowProvider()
        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityType = entityType,
                entityId = entityId,
                payloadHash = payloadHash,
                syncState = "pending",
                lastSyncedAt = existing?.lastSyncedAt,
                serverRevision = existing?.serverRevision,
                lastErrorCode = null,
                lastErrorMessage = null,
                updatedAt = now,
            ),
        )
        // Same id form as the list-joined ids elsewhere, e.g. "user-sync:trip_poi:upsert:t1:p1:"
        // followed by 16 hex digits.
        val opId = "user-sync:$entityType:upsert:$entityId:${payloadHash.take(16)}"
            .toStableUserSyncOperationId()
        db.userSyncOperationDao().upsert(
            UserSyncOperationEntity(
                operationId = opId,
                entityType = entityType,
                entityId = entityId,
                operation = "upsert",
                state = "pending",
                attemptCount = 0,
                availableAt = now,
                payloadHash = payloadHash,
                localRevision = payload.updatedAtMs,
                baseServerRevision = existing?.serverRevision,
                lastErrorCode = null,
                lastErrorMessage = null,
                createdAt = now,
                updatedAt = now,
            ),
        )
        // Superseded upserts and deletes for this POI are both dropped, so a queued delete is
        // replaced by this upsert.
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = entityId,
            operation = "upsert",
            keepOperationId = opId,
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = entityId,
            operation = "delete",
            keepOperationId = opId,
        )
    }

    // Records a pending delete for a trip POI, queues the matching delete operation,
    // then drops superseded retryable upsert and delete operations for the same entity.
    internal suspend fun enqueueTripPoiDeleteInternal(entityId: String, deletedAt: Long) {
        val entityType = "TRIP_POI".lowercase(Locale.US)
        val existingState = db.userSyncEntityStateDao().get(entityType, entityId)
        // The delete hash covers type, id and time, so repeated deletes of one POI at different
        // times get different operation ids.
        val payloadHash = "delete:$entityType:$entityId:$deletedAt".encodeToByteArray().sha256Hex()
        // Positional state arguments: type, id, hash, pending, previous sync time and revision, no
        // errors, deletedAt as updatedAt.
        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityType,
                entityId,
                payloadHash,
                "pending",
                existingState?.lastSyncedAt,
                existingState?.serverRevision,
                null,
                null,
                deletedAt,
            ),
        )
        val operationId =
            listOf("user-sync", entityType, "delete", entityId, payloadHash.take(16)).joinToString(":")
                .toStableUserSyncOperationId()
        // Positional operation arguments: id, type, entity id, delete, pending, zero attempts,
        // ready at deletedAt, hash, deletedAt as revision, previous server revision, no errors,
        // deletedAt as created and updated time.
        db.userSyncOperationDao().upsert(
            UserSyncOperationEntity(
                operationId,
                entityType,
                entityId,
                "delete",
                "pending",
                0,
                deletedAt,
                payloadHash,
                deletedAt,
                existingState?.serverRevision,
                null,
                null,
                deletedAt,
                deletedAt,
            ),
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType,
            entityId,
            "upsert",
            operationId,
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType,
            entityId,
            "delete",
            operationId,
        )
    }

    private suspend fun enqueueMyPlaceUpsertInternal(place: MyPlaceEntity, reason: String) {
        val payload = place.toUserSyncMyPlacePayloadDto()
        val payloadJson = tripForFunNetworkJson.encodeToString(
            UserSyncMyPlacePayloadDto.serializer(),
            payload,
        )
        // Same hash input as buildMyPlaceMutation's fallback, so queue and push agree on the hash.
        val payloadHash = payloadJson.encodeToByteArray().sha256Hex()
        val entityType = "MY_PLACE".lowercase(Locale.US)
        val entityId = place.placeId
        val entityStateDao = db.userSyncEntityStateDao()
        val existing = entityStateDao.get(entityType, entityId)
        val syncState = routeArtifactSyncStateAfterRefresh(
            existing?.payloadHash,
            existing?.syncState,
            payloadHash,
        )
        // Nothing to queue when the stored payload is already synced.
        if (syncState == "synced") return

        val now = nowProvider()
        // Keeps the last sync time and server revision but clears the previous error.
        entityStateDao.upsert(
            UserSyncEntityStateEntity(
                entityType = entityType,
                entityId = entityId,
                payloadHash = payloadHash,
                syncState = "pending",
                lastSyncedAt = existing?.lastSyncedAt,
                serverRevision = existing?.serverRevision,
                lastErrorCode = null,
                lastErrorMessage = null,
                updatedAt = now,
            ),
        )

        // Example: place p7 with a hash starting 0123456789abcdef gives
        // "user-sync:my_place:upsert:p7:0123456789abcdef".
        val operationId = listOf(
            "user-sync",
            entityType,
            "upsert",
            place.placeId,
            payloadHash.take(16),
        ).joinToString(":").toStableUserSyncOperationId()

        val operationDao = db.userSyncOperationDao()
        operationDao.upsert(
            UserSyncOperationEntity(
                operationId = operationId,
                entityType = entityType,
                entityId = entityId,
                operation = "upsert",
                state = "pending",
                attemptCount = 0,
                availableAt = now,
                payloadHash = payloadHash,
                localRevision = place.updatedAt,
                baseServerRevision = existing?.serverRevision,
                lastErrorCode = null,
                lastErrorMessage = null,
                createdAt = now,
                updatedAt = now,
            ),
        )
        // Other superseded upserts and deletes for this place are dropped, keeping only the new
        // operation.
        operationDao.deleteSupersededRetryableOperations(entityType, entityId, "upsert", operationId)
        operationDao.deleteSupersededRetryableOperations(entityType, entityId, "delete", operationId)
    }

    private suspend fun enqueueMyPlaceDeleteInternal(
        placeId: String,
        deletedAt: Long
    ) {
        val entityType = "MY_PLACE".lowercase(Locale.US)
        val existingState = db.userSyncEntityStateDao().get(entityType, placeId)
        // The input is e.g. "delete:my_place:p7:1700" before hashing, so a later delete time gives
        // a new hash.
        val deletePayloadHash = "delete:$entityType:$placeId:$deletedAt".encodeToByteArray().sha256Hex()
        // Last sync time and server revision carry over from any prior state (null if none); the
        // error is cleared.
        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityType = entityType,
                entityId = placeId,
                payloadHash = deletePayloadHash,
                syncState = "pending",
                lastSyncedAt = existingState?.lastSyncedAt,
                serverRevision = existingState?.serverRevision,
                lastErrorCode = null,
                lastErrorMessage = null,
                updatedAt = deletedAt
            )
        )
        val operationId = listOf(
                "user-sync",
                entityType,
                "delete",
                placeId,
                deletePayloadHash.take(16)
            ).joinToString(":").toStableUserSyncOperationId()
        db.userSyncOperationDao().upsert(
            UserSyncOperationEntity(
                operationId = operationId,
                entityType = entityType,
                entityId = placeId,
                operation = "delete",
                state = "pending",
                attemptCount = 0,
                availableAt = deletedAt,
                payloadHash = deletePayloadHash,
                localRevision = deletedAt,
                baseServerRevision = existingState?.serverRevision,
                lastErrorCode = null,
                lastErrorMessage = null,
                createdAt = deletedAt,
                updatedAt = deletedAt
            )
        )
        // A delete asks the DAO to drop pending upserts for the place, so an edit queued just
        // before the delete is not pushed after it.
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = placeId,
            operation = "upsert",
            keepOperationId = operationId
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = placeId,
            operation = "delete",
            keepOperationId = operationId
        )
    }

    // Shared upsert path for saved places, builder data, execution state and media: compares the
    // given hash with the stored state and, when the entity is new, changed or not synced, writes
    // a pending state and an operation keyed by type, id and hash. E.g. stored hash H in state
    // synced with new hash H writes nothing, while H2 or a failed state writes pending.
    private suspend fun enqueueGenericEntityUpsertInternal(
        entityType: UserSyncEntityType,
        entityId: String,
        payloadHash: String,
        localRevision: Long,
        reason: String
    ) {
        val entityTypeValue = entityType.syncEntityTypeValue()
        val existingState = db.userSyncEntityStateDao().get(entityTypeValue, entityId)
        val artifactSyncState = routeArtifactSyncStateAfterRefresh(
            existingState?.payloadHash,
            existingState?.syncState,
            payloadHash
        )
        if (artifactSyncState == "synced") {
            return
        }
        val now = nowProvider()
        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityType = entityTypeValue,
                entityId = entityId,
                payloadHash = payloadHash,
                syncState = "pending",
                lastSyncedAt = existingState?.lastSyncedAt,
                serverRevision = existingState?.serverRevision,
                lastErrorCode = null,
                lastErrorMessage = null,
                updatedAt = now
            )
        )
        val operationId = listOf(
                "user-sync",
                entityTypeValue,
                "upsert",
                entityId,
                payloadHash.take(16)
            ).joinToString(":").toStableUserSyncOperationId()
        db.userSyncOperationDao().upsert(
            UserSyncOperationEntity(
                operationId = operationId,
                entityType = entityTypeValue,
                entityId = entityId,
                operation = "upsert",
                state = "pending",
                attemptCount = 0,
                availableAt = now,
                payloadHash = payloadHash,
                localRevision = localRevision,
                baseServerRevision = existingState?.serverRevision,
                lastErrorCode = null,
                lastErrorMessage = null,
                createdAt = now,
                updatedAt = now
            )
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityTypeValue,
            entityId = entityId,
            operation = "upsert",
            keepOperationId = operationId
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityTypeValue,
            entityId = entityId,
            operation = "delete",
            keepOperationId = operationId
        )
    }

    // Shared delete path: writes a pending state hashed from type, id and deletedAt, an operation
    // ready at deletedAt with the stored server revision as base, and drops superseded upserts and
    // deletes.
    private suspend fun enqueueGenericEntityDeleteInternal(
        entityType: UserSyncEntityType,
        entityId: String,
        deletedAt: Long
    ) {
        val entityTypeValue = entityType.syncEntityTypeValue()
        val existingState = db.userSyncEntityStateDao().get(
            entityType = entityTypeValue,
            entityId = entityId
        )
        val deleteHash = "delete:$entityTypeValue:$entityId:$deletedAt".encodeToByteArray().sha256Hex()

        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityType = entityTypeValue,
                entityId = entityId,
                payloadHash = deleteHash,
                syncState = "pending",
                lastSyncedAt = existingState?.lastSyncedAt,
                serverRevision = existingState?.serverRevision,
                lastErrorCode = null,
                lastErrorMessage = null,
                updatedAt = deletedAt
            )
        )

        val operationId = listOf(
                "user-sync",
                entityTypeValue,
                "delete",
                entityId,
                deleteHash.take(16)
            ).joinToString(":").toStableUserSyncOperationId()

        db.userSyncOperationDao().upsert(
            UserSyncOperationEntity(
                operationId = operationId,
                entityType = entityTypeValue,
                entityId = entityId,
                operation = "delete",
                state = "pending",
                attemptCount = 0,
                availableAt = deletedAt,
                payloadHash = deleteHash,
                localRevision = deletedAt,
                baseServerRevision = existingState?.serverRevision,
                lastErrorCode = null,
                lastErrorMessage = null,
                createdAt = deletedAt,
                updatedAt = deletedAt
            )
        )

        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityTypeValue,
            entityId = entityId,
            operation = "upsert",
            keepOperationId = operationId
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityTypeValue,
            entityId = entityId,
            operation = "delete",
            keepOperationId = operationId
        )
    }

    private suspend fun enqueueMissingGenericDeletes(
        entityType: UserSyncEntityType,
        currentEntityIds: Set<String>,
        deletedAt: Long
    ) {
        // Returns at once for TRIP_POI and MEDIA_ASSET.
        if (!canAutoQueueMissingUserSyncEntityDelete(entityType)) return

        // An empty prefix matches every tracked entity of this type.
        val trackedIds = db.userSyncEntityStateDao().getByEntityTypeAndEntityIdPrefix(
            entityType = entityType.syncEntityTypeValue(),
            entityIdPrefix = ""
        )
            .map { state -> state.entityId }

        // Each tracked id not present locally gets a delete, including ids already pending
        // deletion; a later deletedAt makes a new operation id, and the older delete is then
        // passed to the DAO as superseded.
        trackedIds
            .filterNot { trackedEntityId -> trackedEntityId in currentEntityIds }
            .forEach { missingEntityId ->
                enqueueGenericEntityDeleteInternal(
                    entityType = entityType,
                    entityId = missingEntityId,
                    deletedAt = deletedAt
                )
            }
    }

    // Collects the current media assets (trip covers, trip POI photos and my-place photos)
    // and groups them by file into sync assets.
    private suspend fun collectCurrentMediaAssets(): List<UserSyncLocalMediaAsset> {
        // The root is made canonical so the containment check in toUserSyncMediaFile compares
        // resolved paths.
        val root = mediaRootProvider?.invoke()?.canonicalFile ?: return emptyList()
        val references = mutableListOf<Pair<File, UserSyncMediaReferenceDto>>()
        val updatedAtByFile = mutableMapOf<String, Long>()

        db.tripDao().getAllTrips().forEach { trip ->
            trip.coverPhotoUri?.toUserSyncMediaFile(root)?.let { file ->
                references += file to UserSyncMediaReferenceDto(
                    entityType = UserSyncEntityType.TRIP,
                    entityId = trip.tripId,
                    field = "coverPhotoUri"
                )
                // Keeps the newest reference time per file, e.g. two trips sharing one cover with
                // updatedAt 100 and 300 give 300.
                updatedAtByFile[file.absolutePath] = max(updatedAtByFile[file.absolutePath] ?: 0L, trip.updatedAt)
            }
            // POIs get stable remote ids and order indexes by position, as the POI sync does, so
            // the reference ids match trip POI entity ids.
            db.getEffectivePoisForTrip(trip.tripId).forEachIndexed { index, rawPoi ->
                val poi = rawPoi.withStableTripPoiRemoteId(index).copy(orderIndex = index)
                poi.photoUri?.toUserSyncMediaFile(root)?.let { file ->
                    references += file to UserSyncMediaReferenceDto(
                        entityType = UserSyncEntityType.TRIP_POI,
                        entityId = tripPoiEntityId(
                            tripId = poi.tripId,
                            poiRemoteId = poi.stableTripPoiRemoteId()
                        ),
                        field = "photoUri"
                    )
                    updatedAtByFile[file.absolutePath] = max(
                        updatedAtByFile[file.absolutePath] ?: 0L,
                        max(poi.updatedAt, poi.timestamp)
                    )
                }
            }
        }

        db.myPlaceDao().getAll().forEach { place ->
            place.photoUri?.toUserSyncMediaFile(root)?.let { file ->
                references += file to UserSyncMediaReferenceDto(
                    entityType = UserSyncEntityType.MY_PLACE,
                    entityId = place.placeId,
                    field = "photoUri"
                )
                updatedAtByFile[file.absolutePath] = max(updatedAtByFile[file.absolutePath] ?: 0L, place.updatedAt)
            }
        }

        // Grouping by canonical path merges references that reach one file through different
        // strings into one asset.
        return references
            .groupBy { pair -> pair.first.canonicalFile.absolutePath }
            .mapNotNull { (path, refs) ->
                val file = File(path)
                // Only non-empty regular files up to 5 MiB are synced.
                if (!file.exists() || !file.isFile || file.length() <= 0L || file.length() > 5242880L) return@mapNotNull null
                // The file's SHA-256 is both media id and checksum, so identical content always
                // yields the same id.
                val sha = file.sha256Hex()
                val mimeType = file.userSyncMimeType()
                val byteSize = file.length()
                // updatedAtMs falls back from the newest reference time to the file's modification
                // time when positive, then to now.
                val payload = UserSyncMediaAssetPayloadDto(
                    mediaId = sha,
                    mimeType = mimeType,
                    byteSize = byteSize,
                    sha256 = sha,
                    fileExtension = file.extension.ifBlank { "webp" },
                    references = refs.map { it.second }.distinct(),
                    updatedAtMs = updatedAtByFile[path]
                        ?: file.lastModified().takeIf { it > 0L }
                        ?: nowProvider()
                )
                // Positional: id, file, mime type, size, checksum, references, updatedAt, and the
                // hash of the payload DTO.
                UserSyncLocalMediaAsset(
                    sha,
                    file,
                    payload.mimeType,
                    payload.byteSize,
                    sha,
                    payload.references,
                    payload.updatedAtMs,
                    payload.payloadHash(UserSyncMediaAssetPayloadDto.serializer())
                )
            }
    }

    // Writes a failed status row directly with the given code and message, recounting the same
    // tables as refreshLocalStatus and keeping the stored times and revision.
    private suspend fun recordLocalStatusFailure(code: String, message: String) {
        val now = nowProvider()
        val existing = db.userSyncStatusDao().get()
        db.userSyncStatusDao().upsert(
            UserSyncStatusEntity(
                status = "failed",
                lastLocalScanAt = now,
                lastManualSyncAt = existing?.lastManualSyncAt,
                lastSuccessfulSyncAt = existing?.lastSuccessfulSyncAt,
                serverRevision = existing?.serverRevision,
                syncableTripCount = db.tripDao().countSyncableTrips(),
                syncablePoiCount = db.poiDao().countEditedPois(),
                myPlaceCount = db.myPlaceDao().countAll(),
                savedPublicPlaceCount = db.savedPublicPlaceDao().countAll(),
                builderSessionCount = db.builderSessionDao().countAll(),
                builderBasketItemCount = db.tripBasketDao().countBasketItems(),
                builderSessionItemCount = db.tripBasketDao().countSessionItems(),
                routeArtifactCount = db.tripRouteArtifactDao().countAll(),
                pendingOperationCount = db.userSyncOperationDao().countPendingOrInProgress(),
                failedOperationCount = db.userSyncOperationDao().countFailed(),
                compressedRouteBytes = db.tripRouteArtifactDao().sumCompressedRouteBytes(),
                uncompressedRouteBytes = db.tripRouteArtifactDao().sumUncompressedRouteBytes(),
                lastErrorCode = code,
                lastErrorMessage = message.take(500)
            )
        )
    }
}



// Storage summary calculation: counts route artifacts, sync entity states and saved plans,
// sums local media bytes and the route and media bytes already synced.
// Declared elsewhere in this class:
//   private suspend fun collectCurrentMediaAssets(): List<UserSyncLocalMediaAsset>

/**
 * Applies pulled remote changes for trip POIs and saved public places to the local database.
 */

/**
 * Applies pulled remote changes for route execution state and media assets to local
 * storage, and records them as synced.
 */

private const val MAX_LOCAL_ROUTE_MATERIALIZATION_REPAIRS_PER_PASS = 50

// Builders that turn a pending user sync operation into a sync mutation for trips, my places,
// trip POIs and saved public places.


// Reconciles server push responses with local sync operations and records each operation
// as in progress, synced, or failed in the local database.

// Suspend routines that record pending entity state and sync operations for place deletes
// and generic entity upserts.

internal val USER_SYNC_RUN_MUTEX = Mutex()
private const val USER_SYNC_PULL_LIMIT = 100
private const val USER_SYNC_MAX_PULL_PAGES = 20

/**
 * Field names carried in media references; collectCurrentMediaAssets writes the same literals and
 * applyRestoredMediaReferences matches on these constants.
 */
private const val USER_SYNC_MEDIA_FIELD_PHOTO_URI = "photoUri"

private const val USER_SYNC_MEDIA_FIELD_TRIP_COVER = "coverPhotoUri"

private const val USER_SYNC_MEDIA_MAX_BYTES = 5L * 1024L * 1024L

private const val USER_SYNC_ROUTE_EXECUTION_ENTITY_ID = "route_execution_state"

private const val USER_SYNC_ROUTE_MATERIALIZATION_REPAIR_LIMIT = 50

/**
 * Distance and duration come from the artifact when one exists; otherwise distance is 0 and
 * duration is end minus start, e.g. start 1000 and end 61000 give 60000, a null end gives 0, and
 * an end before the start is clamped to 0.
 */
internal fun Trip.toUserSyncTripPayloadDto(artifact: TripRouteArtifactEntity?): UserSyncTripPayloadDto =
    UserSyncTripPayloadDto(
        tripId = tripId,
        title = title,
        startTimeMs = startTime,
        endTimeMs = endTime,
        status = status,
        displayMode = displayMode,
        tripType = tripType,
        coverPhotoUri = coverPhotoUri,
        distanceMeters = artifact?.distanceMeters ?: 0.0,
        durationMillis = artifact?.durationMillis ?: ((endTime ?: startTime) - startTime).coerceAtLeast(0L),
        updatedAtMs = updatedAt
    )

/**
 * TRIP_POI and MEDIA_ASSET are left out of the automatic delete pass; every other type allows it.
 */
fun canAutoQueueMissingUserSyncEntityDelete(
    entityType: UserSyncEntityType
): Boolean = when (entityType) {
    UserSyncEntityType.TRIP_POI,
    UserSyncEntityType.MEDIA_ASSET -> false
    else -> true
}

/**
 * True whenever any local POI exists for the id.
 */
fun shouldPreserveLocalTripPoiOnRemoteDelete(
    localPois: List<POI>
): Boolean = localPois.isNotEmpty()

/**
 * Picks the newest POI by updatedAt, then timestamp, then prefers a non-original row, e.g. two
 * rows both at updatedAt 500 and timestamp 500 pick the one with isOriginal false.
 */
internal fun List<POI>.localTripPoiForRemoteDeleteRepair(): POI? =
    maxWithOrNull(
        compareBy<POI> { poi -> poi.updatedAt }
            .thenBy { poi -> poi.timestamp }
            .thenBy { poi -> if (poi.isOriginal) 0 else 1 }
    )

/**
 * Sync bookkeeping comes from the existing trip, or "local_only" with no error or time for a new
 * one.
 */
internal fun UserSyncTripPayloadDto.toRestoredTrip(existing: Trip?): Trip =
    Trip(
        tripId = tripId,
        title = title,
        coverPhotoUri = coverPhotoUri,
        startTime = startTimeMs,
        endTime = endTimeMs,
        status = status,
        displayMode = displayMode,
        tripType = tripType,
        updatedAt = updatedAtMs,
        syncState = existing?.syncState ?: "local_only",
        syncError = existing?.syncError,
        lastSyncedAt = existing?.lastSyncedAt
    )

/**
 * True when either failure flag is set.
 */
internal val UserSyncPullApplyResult.hasFailure: Boolean
    get() = retryableFailure || nonRetryableFailure

/**
 * A null other returns this; otherwise applied counts are summed, the higher non-null revision
 * kept, flags ORed and other's error preferred, e.g. revisions 10 and null give 10, and 10 and 12
 * give 12.
 */
internal fun UserSyncPullApplyResult.merge(other: UserSyncPullApplyResult?): UserSyncPullApplyResult =
    if (other == null) {
        this
    } else {
        copy(
            appliedChanges = appliedChanges + other.appliedChanges,
            serverRevision = listOfNotNull(serverRevision, other.serverRevision).maxOrNull(),
            retryableFailure = retryableFailure || other.retryableFailure,
            nonRetryableFailure = nonRetryableFailure || other.nonRetryableFailure,
            errorCode = other.errorCode ?: errorCode,
            errorMessage = other.errorMessage ?: errorMessage
        )
    }

/**
 * Coordinates become E7 integers via toUserSyncE7Coordinate; other fields copy over, with times
 * under Ms-suffixed names.
 */
internal fun SavedPublicPlaceEntity.toUserSyncSavedPublicPlacePayloadDto(): UserSyncSavedPublicPlacePayloadDto =
    UserSyncSavedPublicPlacePayloadDto(
        placeId = placeId,
        sourceTripId = sourceTripId,
        sourcePoiId = sourcePoiId,
        title = title,
        description = description,
        authorName = authorName,
        authorUserId = authorUserId,
        sourceTripTitle = sourceTripTitle,
        latE7 = lat.toUserSyncE7Coordinate(),
        lonE7 = lon.toUserSyncE7Coordinate(),
        imageUrl = imageUrl,
        primaryCategory = primaryCategory,
        tagsText = tagsText,
        createdAtMs = createdAtMillis,
        savedAtMs = savedAt
    )

/**
 * Reverse of the payload mapping, converting E7 coordinates back with fromUserSyncE7Coordinate.
 */
internal fun UserSyncSavedPublicPlacePayloadDto.toRestoredSavedPublicPlace(): SavedPublicPlaceEntity =
    SavedPublicPlaceEntity(
        placeId = placeId,
        sourceTripId = sourceTripId,
        sourcePoiId = sourcePoiId,
        title = title,
        description = description,
        authorName = authorName,
        authorUserId = authorUserId,
        sourceTripTitle = sourceTripTitle,
        lat = latE7.fromUserSyncE7Coordinate(),
        lon = lonE7.fromUserSyncE7Coordinate(),
        imageUrl = imageUrl,
        primaryCategory = primaryCategory,
        tagsText = tagsText,
        createdAtMillis = createdAtMs,
        savedAt = savedAtMs
    )

/**
 * Field-for-field copy renaming createdAt and updatedAt to their Ms forms; ownerUserId travels
 * with the session.
 */
internal fun BuilderSessionEntity.toUserSyncBuilderSessionPayloadDto(): UserSyncBuilderSessionPayloadDto =
    UserSyncBuilderSessionPayloadDto(
        sessionId = sessionId,
        ownerUserId = ownerUserId,
        title = title,
        originType = originType,
        draftStatus = draftStatus,
        selectedCandidateId = selectedCandidateId,
        selectedCandidateVersion = selectedCandidateVersion,
        currentRequestJson = currentRequestJson,
        lastRequestFingerprint = lastRequestFingerprint,
        createdAtMs = createdAt,
        updatedAtMs = updatedAt,
        isArchived = isArchived
    )

/**
 * Reverse copy used when a session is pulled.
 */
internal fun UserSyncBuilderSessionPayloadDto.toRestoredBuilderSession(): BuilderSessionEntity =
    BuilderSessionEntity(
        sessionId = sessionId,
        ownerUserId = ownerUserId,
        title = title,
        originType = originType,
        draftStatus = draftStatus,
        selectedCandidateId = selectedCandidateId,
        selectedCandidateVersion = selectedCandidateVersion,
        currentRequestJson = currentRequestJson,
        lastRequestFingerprint = lastRequestFingerprint,
        createdAt = createdAtMs,
        updatedAt = updatedAtMs,
        isArchived = isArchived
    )

/**
 * Field-for-field copy with savedAt sent as savedAtMs.
 */
internal fun BuilderBasketItemEntity.toUserSyncBuilderBasketItemPayloadDto(): UserSyncBuilderBasketItemPayloadDto =
    UserSyncBuilderBasketItemPayloadDto(
        itemId = itemId,
        ownerUserId = ownerUserId,
        sourceType = sourceType,
        sourceId = sourceId,
        sourceTripId = sourceTripId,
        sourceSegmentId = sourceSegmentId,
        sourcePoiIdsJson = sourcePoiIdsJson,
        title = title,
        subtitle = subtitle,
        displayMode = displayMode,
        geometrySummaryJson = geometrySummaryJson,
        metadataSummaryJson = metadataSummaryJson,
        savedAtMs = savedAt,
        pinned = pinned,
        dedupeKey = dedupeKey
    )

/**
 * Reverse copy used when a basket item is pulled.
 */
internal fun UserSyncBuilderBasketItemPayloadDto.toRestoredBuilderBasketItem(): BuilderBasketItemEntity =
    BuilderBasketItemEntity(
        itemId = itemId,
        ownerUserId = ownerUserId,
        sourceType = sourceType,
        sourceId = sourceId,
        sourceTripId = sourceTripId,
        sourceSegmentId = sourceSegmentId,
        sourcePoiIdsJson = sourcePoiIdsJson,
        title = title,
        subtitle = subtitle,
        displayMode = displayMode,
        geometrySummaryJson = geometrySummaryJson,
        metadataSummaryJson = metadataSummaryJson,
        savedAt = savedAtMs,
        pinned = pinned,
        dedupeKey = dedupeKey
    )

/**
 * The payload has no timestamp field; the scan and pull paths use the current time instead.
 */
internal fun BuilderSessionItemEntity.toUserSyncBuilderSessionItemPayloadDto(): UserSyncBuilderSessionItemPayloadDto =
    UserSyncBuilderSessionItemPayloadDto(
        sessionId = sessionId,
        itemId = itemId,
        positionIndex = positionIndex,
        isLocked = isLocked,
        usageMode = usageMode,
        addedFrom = addedFrom
    )

/**
 * Reverse copy used when a session item is pulled.
 */
internal fun UserSyncBuilderSessionItemPayloadDto.toRestoredBuilderSessionItem(): BuilderSessionItemEntity =
    BuilderSessionItemEntity(
        sessionId = sessionId,
        itemId = itemId,
        positionIndex = positionIndex,
        isLocked = isLocked,
        usageMode = usageMode,
        addedFrom = addedFrom
    )

/**
 * Field-for-field copy with createdAt and updatedAt renamed to their Ms forms.
 */
internal fun BuilderCandidateCacheEntity.toUserSyncBuilderPlanSnapshotPayloadDto(): UserSyncBuilderPlanSnapshotPayloadDto =
    UserSyncBuilderPlanSnapshotPayloadDto(
        candidateId = candidateId,
        sessionId = sessionId,
        requestFingerprint = requestFingerprint,
        candidateVersion = candidateVersion,
        title = title,
        score = score,
        payloadJson = payloadJson,
        createdAtMs = createdAt,
        updatedAtMs = updatedAt
    )

/**
 * Reverse copy used when a plan snapshot is pulled.
 */
internal fun UserSyncBuilderPlanSnapshotPayloadDto.toRestoredBuilderPlanSnapshot(): BuilderCandidateCacheEntity =
    BuilderCandidateCacheEntity(
        candidateId = candidateId,
        sessionId = sessionId,
        requestFingerprint = requestFingerprint,
        candidateVersion = candidateVersion,
        title = title,
        score = score,
        payloadJson = payloadJson,
        createdAt = createdAtMs,
        updatedAt = updatedAtMs
    )

/**
 * The file extension falls back to webp when the file has none.
 */
internal fun UserSyncLocalMediaAsset.toUserSyncMediaAssetPayloadDto(): UserSyncMediaAssetPayloadDto =
    UserSyncMediaAssetPayloadDto(
        mediaId = mediaId,
        mimeType = mimeType,
        byteSize = byteSize,
        sha256 = sha256,
        fileExtension = file.extension.ifBlank { "webp" },
        references = references,
        updatedAtMs = updatedAtMs
    )

internal fun TripArchitectExecutionPersistence.toUserSyncRouteExecutionStatePayloadDto(): UserSyncRouteExecutionStatePayloadDto? {
    // Reads both the active and the last session; either may be null.
    val activeSession = load()
    val lastSession = loadLast()
    if (activeSession == null && lastSession == null) return null
    return UserSyncRouteExecutionStatePayloadDto(
        activeExecutionId = activeSession?.executionId,
        lastExecutionId = lastSession?.executionId,
        activePayloadJson = activeSession?.encodeForStorage(),
        lastPayloadJson = lastSession?.encodeForStorage(),
        // Newest positive session timestamp, otherwise the current time.
        updatedAtMs = listOfNotNull(activeSession?.updatedAt, lastSession?.updatedAt)
            .maxOrNull()
            ?.takeIf { it > 0L }
            ?: System.currentTimeMillis()
    )
}

/**
 * Copies the stored metadata and pairs it with the decoded snapshot; the raw archive bytes travel
 * separately in the mutation.
 */
internal fun TripRouteArtifactEntity.toUserSyncTripRouteArtifactPayloadDto(
    effectiveSnapshot: UserSyncEffectiveRouteSnapshotDto
): UserSyncTripRouteArtifactPayloadDto =
    UserSyncTripRouteArtifactPayloadDto(
        ver = artifactVersion,
        tripId = tripId,
        generatedAtMs = generatedAt,
        rawArchiveEncoding = rawArchiveEncoding,
        rawArchiveSha256 = rawArchiveSha256,
        rawArchiveCompressedSha256 = rawArchiveCompressedSha256,
        rawArchiveJsonBytes = rawArchiveJsonBytes,
        rawArchiveCompressedBytes = rawArchiveCompressedBytes,
        effectiveSnapshot = effectiveSnapshot,
        effectiveSnapshotSha256 = effectiveSnapshotSha256,
        effectiveSnapshotBytes = effectiveSnapshotBytes,
        originalPointCount = originalPointCount,
        effectivePointCount = effectivePointCount,
        distanceMeters = distanceMeters,
        durationMillis = durationMillis
    )

/**
 * Only a matching hash with state synced stays synced, e.g. the same hash in state failed gives
 * pending, and no stored state, with both values null, gives pending.
 */
fun routeArtifactSyncStateAfterRefresh(
    existingPayloadHash: String?,
    existingSyncState: String?,
    refreshedPayloadHash: String
): String =
    if (existingPayloadHash == refreshedPayloadHash && existingSyncState == "synced") {
        "synced"
    } else {
        "pending"
    }

/**
 * Altitude goes to whole centimetres by rounding, e.g. 12.3456 m gives 1234.56 and then 1235.
 */
internal fun MyPlaceEntity.toUserSyncMyPlacePayloadDto(): UserSyncMyPlacePayloadDto =
    UserSyncMyPlacePayloadDto(
        placeId = placeId,
        title = title,
        note = note,
        type = type,
        latE7 = lat.toUserSyncE7Coordinate(),
        lonE7 = lon.toUserSyncE7Coordinate(),
        altitudeCm = altitudeMeters?.let { altitude -> (altitude * 100.0).roundToInt() },
        photoUri = photoUri,
        sourceTripId = sourceTripId,
        sourcePoiId = sourcePoiId,
        createdAtMs = createdAt,
        updatedAtMs = updatedAt,
        isFavorite = isFavorite,
        publishedRefId = publishedTripId
    )

/**
 * Centimetres back to metres, e.g. 1235 gives 12.35.
 */
internal fun UserSyncMyPlacePayloadDto.toRestoredMyPlace(): MyPlaceEntity =
    MyPlaceEntity(
        placeId = placeId,
        title = title,
        note = note,
        type = type,
        lat = latE7.fromUserSyncE7Coordinate(),
        lon = lonE7.fromUserSyncE7Coordinate(),
        altitudeMeters = altitudeCm?.let { altitude -> altitude / 100.0 },
        photoUri = photoUri,
        sourceTripId = sourceTripId,
        sourcePoiId = sourcePoiId,
        createdAt = createdAtMs,
        updatedAt = updatedAtMs,
        isFavorite = isFavorite,
        publishedTripId = publishedRefId
    )

/**
 * Null without a non-blank source trip; otherwise the trimmed source POI id, or, when that is
 * blank, an id from stableTripPoiRemoteId over the trip id, coordinates, creation time and 0.
 */
fun MyPlaceEntity.linkedTripPoiRemoteId(): String? {
    val tripId = sourceTripId?.trim()?.takeIf { it.isNotBlank() } ?: return null
    return sourcePoiId?.trim()?.takeIf { it.isNotBlank() }
        ?: stableTripPoiRemoteId(tripId, lat, lon, createdAt, 0)
}

/**
 * Builds a non-original POI at order 0 for the place's source trip, with updatedAt at least
 * createdAt; null without a source trip.
 */
fun MyPlaceEntity.toLinkedTripPoi(remoteId: String): POI? {
    val tripId = sourceTripId?.trim()?.takeIf { it.isNotBlank() } ?: return null
    return POI(
        tripId = tripId,
        lat = lat,
        lon = lon,
        type = type,
        note = note,
        photoUri = photoUri,
        timestamp = createdAt,
        orderIndex = 0,
        isOriginal = false,
        remoteId = remoteId,
        updatedAt = maxOf(updatedAt, createdAt),
        title = title,
        altitudeMeters = altitudeMeters
    )
}

/**
 * Trigger radius goes to whole centimetres clamped at 0, e.g. 25.5 m gives 2550 and -1 m gives 0;
 * updatedAtMs is the later of updatedAt and timestamp.
 */
internal fun POI.toUserSyncTripPoiPayloadDto(): UserSyncTripPoiPayloadDto {
    val remoteId = stableTripPoiRemoteId()
    return UserSyncTripPoiPayloadDto(
        tripId = tripId,
        poiId = remoteId,
        title = title,
        note = note,
        type = type,
        latE7 = lat.toUserSyncE7Coordinate(),
        lonE7 = lon.toUserSyncE7Coordinate(),
        altitudeCm = altitudeMeters?.let { altitude -> (altitude * 100.0).roundToInt() },
        photoUri = photoUri,
        timestampMs = timestamp,
        orderIndex = orderIndex,
        triggerRadiusCm = (triggerRadiusMeters * 100.0).roundToInt().coerceAtLeast(0),
        updatedAtMs = maxOf(updatedAt, timestamp)
    )
}

/**
 * Always restores an edited row with isOriginal false and the payload's id as remoteId, e.g.
 * triggerRadiusCm 2550 gives 25.5 m.
 */
internal fun UserSyncTripPoiPayloadDto.toRestoredEditedPoi(): POI =
    POI(
        tripId = tripId,
        lat = latE7.fromUserSyncE7Coordinate(),
        lon = lonE7.fromUserSyncE7Coordinate(),
        type = type,
        note = note,
        photoUri = photoUri,
        timestamp = timestampMs,
        orderIndex = orderIndex,
        triggerRadiusMeters = triggerRadiusCm / 100.0,
        isOriginal = false,
        remoteId = poiId,
        updatedAt = updatedAtMs,
        title = title,
        altitudeMeters = altitudeCm?.let { altitude -> altitude / 100.0 }
    )

/**
 * Applies the same positional id assignment as the POI scan, so an entity key built there resolves
 * here.
 */
internal suspend fun AppDatabase.getEffectiveTripPoiByRemoteId(
    tripId: String,
    poiRemoteId: String
): POI? = getEffectivePoisForTrip(tripId)
    .mapIndexed { idx, poi -> poi.withStableTripPoiRemoteId(idx).copy(orderIndex = idx) }
    .firstOrNull { poi -> poi.remoteId == poiRemoteId }

/**
 * Example: trip t1 and POI p1 give "t1:p1".
 */
internal fun tripPoiEntityId(
    tripId: String,
    poiRemoteId: String
): String = "$tripId:$poiRemoteId"

/**
 * Splits at the first colon, e.g. "t1:p1" gives t1 and p1, "t1:p:2" gives t1 and "p:2", and ":p1"
 * or "t1:" give null.
 */
internal fun String.toTripPoiEntityKey(): TripPoiEntityKey? {
    val separatorIndex = indexOf(':')
    if (separatorIndex <= 0 || separatorIndex == lastIndex) return null
    return TripPoiEntityKey(
        tripId = substring(0, separatorIndex),
        poiRemoteId = substring(separatorIndex + 1)
    )
}

/**
 * Example: session s1 and item i9 give "s1:i9"; the payload form below yields the same id.
 */
private fun BuilderSessionItemEntity.userSyncEntityId(): String = "$sessionId:$itemId"

private fun UserSyncBuilderSessionItemPayloadDto.userSyncEntityId(): String = "$sessionId:$itemId"

/**
 * Same split rule as toTripPoiEntityKey, giving session and item.
 */
internal fun String.toBuilderSessionItemEntityKey(): BuilderSessionItemEntityKey? {
    val separatorIndex = indexOf(':')
    if (separatorIndex <= 0 || separatorIndex == lastIndex) return null
    return BuilderSessionItemEntityKey(
        sessionId = substring(0, separatorIndex),
        itemId = substring(separatorIndex + 1)
    )
}

/**
 * Matches the delete hash queued for places, since the queued localRevision is deletedAt.
 */
internal fun UserSyncOperationEntity.myPlaceDeletePayloadHash(): String =
    "delete:${entityType}:$entityId:$localRevision".encodeToByteArray().sha256Hex()

/**
 * Same formula for the other entity types' deletes.
 */
internal fun UserSyncOperationEntity.genericDeletePayloadHash(): String =
    "delete:${entityType}:$entityId:$localRevision".encodeToByteArray().sha256Hex()

/**
 * TRIP and TRIP_ROUTE_ARTIFACT are not in this set, so their operations leave the entity state
 * table untouched.
 */
internal fun UserSyncOperationEntity.usesGenericUserSyncEntityState(): Boolean =
    entityType in setOf(
        UserSyncEntityType.MY_PLACE.syncEntityTypeValue(),
        UserSyncEntityType.TRIP_POI.syncEntityTypeValue(),
        UserSyncEntityType.SAVED_PUBLIC_PLACE.syncEntityTypeValue(),
        UserSyncEntityType.MEDIA_ASSET.syncEntityTypeValue(),
        UserSyncEntityType.BUILDER_SESSION.syncEntityTypeValue(),
        UserSyncEntityType.BUILDER_BASKET_ITEM.syncEntityTypeValue(),
        UserSyncEntityType.BUILDER_SESSION_ITEM.syncEntityTypeValue(),
        UserSyncEntityType.BUILDER_PLAN_SNAPSHOT.syncEntityTypeValue(),
        UserSyncEntityType.ROUTE_EXECUTION_STATE.syncEntityTypeValue()
    )

/**
 * Lower-case enum name, e.g. SAVED_PUBLIC_PLACE gives "saved_public_place".
 */
internal fun UserSyncEntityType.syncEntityTypeValue(): String =
    name.lowercase(Locale.US)

/**
 * SHA-256 hex of the network JSON, so the hash depends on that Json configuration as well as on
 * the values.
 */
internal fun <T> T.payloadHash(serializer: KSerializer<T>): String =
    tripForFunNetworkJson.encodeToString(serializer, this).encodeToByteArray().sha256Hex()

/**
 * Tombstone mutation carrying the stored hash, or the delete formula when none is stored.
 */
internal fun UserSyncOperationEntity.toGenericDeleteMutation(
    entityType: UserSyncEntityType
): UserSyncMutationDto =
    UserSyncMutationDto(
        entityType = entityType,
        entityId = entityId,
        operation = "delete",
        clientMutationId = operationId,
        baseServerRevision = baseServerRevision,
        entityRevision = localRevision,
        updatedAtDeviceMs = localRevision,
        payloadHash = payloadHash ?: genericDeletePayloadHash(),
        tombstone = true
    )

/**
 * Generic upsert body: the hash falls back to the JSON's SHA-256 when the operation stores none,
 * and uncompressedBytes is the JSON's UTF-8 length. Callers pass localRevision and
 * updatedAtDeviceMs by name.
 */
internal fun <T> UserSyncOperationEntity.toJsonPayloadMutation(
    entityType: UserSyncEntityType,
    entityId: String,
    localRevision: Long,
    updatedAtDeviceMs: Long,
    payload: T,
    serializer: KSerializer<T>
): UserSyncMutationDto {
    val payloadJson = tripForFunNetworkJson.encodeToString(serializer, payload)
    return UserSyncMutationDto(
        entityType = entityType,
        entityId = entityId,
        operation = "upsert",
        clientMutationId = operationId,
        baseServerRevision = baseServerRevision,
        entityRevision = localRevision,
        updatedAtDeviceMs = updatedAtDeviceMs,
        payloadHash = payloadHash ?: payloadJson.encodeToByteArray().sha256Hex(),
        payload = tripForFunNetworkJson.encodeToJsonElement(serializer, payload),
        uncompressedBytes = payloadJson.encodeToByteArray().size.toLong()
    )
}

/**
 * Re-links every place whose source trip is this trip.
 */
internal suspend fun AppDatabase.restoreLinkedTripPoisForTrip(tripId: String) {
    myPlaceDao().getBySourceTripId(tripId).forEach { place ->
        upsertLinkedTripPoiFromMyPlace(place)
    }
}

// Returns false only when the linked trip does not exist locally.
internal suspend fun AppDatabase.upsertLinkedTripPoiFromMyPlace(place: MyPlaceEntity): Boolean {
    // A place without a source trip returns true with nothing written.
    val remoteId = place.linkedTripPoiRemoteId() ?: return true
    val restored = place.toLinkedTripPoi(remoteId) ?: return true
    if (tripDao().getTripById(restored.tripId) == null) return false
    val dao = poiDao()
    // Looked up by remote id, so a second restore updates the existing rows rather than adding
    // another.
    val existing = dao.getPOIsByRemoteId(restored.tripId, remoteId)
    if (existing.isEmpty()) {
        dao.insertPOI(restored)
    } else {
        // Every POI sharing this remote id is updated. A null photoUri, title or altitude keeps the
        // old value. orderIndex and isOriginal keep their existing values.
        existing.forEach { poi ->
            dao.updatePOI(
                poi.copy(
                    lat = restored.lat,
                    lon = restored.lon,
                    type = restored.type,
                    note = restored.note,
                    photoUri = restored.photoUri ?: poi.photoUri,
                    timestamp = restored.timestamp,
                    remoteId = remoteId,
                    updatedAt = maxOf(poi.updatedAt, restored.updatedAt),
                    title = restored.title ?: poi.title,
                    altitudeMeters = restored.altitudeMeters ?: poi.altitudeMeters
                )
            )
        }
    }
    return true
}

// Returns false when any referenced entity could not be found locally.
suspend fun applyRestoredMediaReferences(
    db: AppDatabase,
    payload: UserSyncMediaAssetPayloadDto,
    restoredPath: String
): Boolean {
    // Starts true and only ever flips to false; one missing target does not stop the others from
    // being updated.
    var allReferencesApplied = true
    payload.references.forEach { reference ->
        when (reference.entityType) {
            UserSyncEntityType.TRIP_POI -> {
                if (reference.field == USER_SYNC_MEDIA_FIELD_PHOTO_URI) {
                    val key = reference.entityId.toTripPoiEntityKey()
                    // An id that cannot be split is skipped without counting as a failure.
                    if (key == null) return@forEach
                    val pois = db.poiDao().getPOIsByRemoteId(key.tripId, key.poiRemoteId)
                    if (pois.isEmpty()) {
                        allReferencesApplied = false
                    } else {
                        pois.forEach { poi ->
                            db.poiDao().updatePOI(poi.copy(photoUri = restoredPath))
                        }
                    }
                }
            }

            UserSyncEntityType.TRIP -> {
                if (reference.field == USER_SYNC_MEDIA_FIELD_TRIP_COVER) {
                    val trip = db.tripDao().getTripById(reference.entityId)
                    if (trip == null) {
                        allReferencesApplied = false
                    } else {
                        db.tripDao().updateTrip(trip.copy(coverPhotoUri = restoredPath))
                    }
                }
            }

            UserSyncEntityType.MY_PLACE -> {
                if (reference.field == USER_SYNC_MEDIA_FIELD_PHOTO_URI) {
                    db.myPlaceDao().getById(reference.entityId)?.let { place ->
                        val nextPlace = place.copy(photoUri = restoredPath)
                        db.myPlaceDao().update(nextPlace)
                        // The linked trip POI is refreshed so it picks up the new photo path.
                        db.upsertLinkedTripPoiFromMyPlace(nextPlace)
                    } ?: run {
                        allReferencesApplied = false
                    }
                }
            }

            else -> Unit
        }
    }
    return allReferencesApplied
}

// Resolves a local media reference to an existing, non-empty file inside mediaRoot.
internal fun String.toUserSyncMediaFile(mediaRoot: File): File? {
    val rawPath = when {
        startsWith("file://", ignoreCase = true) -> runCatching { Uri.parse(this).path }.getOrNull()
        startsWith("content://", ignoreCase = true) -> null
        startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true) -> null
        else -> this
    }?.takeIf { it.isNotBlank() } ?: return null
    val root = mediaRoot.canonicalFile
    val file = runCatching { File(rawPath).canonicalFile }.getOrNull() ?: return null
    val rootPath = root.path
    val filePath = file.path
    // The file must be the root or lie under it, e.g. with root /r, /r/a.jpg passes while
    // /r2/a.jpg fails because the prefix must end in the separator.
    if (filePath != rootPath && !filePath.startsWith(rootPath + File.separator)) return null
    return file.takeIf { it.exists() && it.isFile && it.length() > 0L }
}

/**
 * Names the restored file after at most 64 characters of the id; the extension is lower-cased, cut
 * down to letters and digits and to 8 characters, e.g. "JPG" gives "jpg", "tar.gz" gives "targz",
 * and an empty one gives "webp".
 */
internal fun restoredMediaFile(
    mediaRoot: File,
    mediaId: String,
    extension: String
): File {
    val safeExtension = extension.lowercase(Locale.US)
        .filter { char -> char.isLetterOrDigit() }
        .take(8)
        .ifBlank { "webp" }
    return File(mediaRoot, "user_sync_${mediaId.take(64)}.$safeExtension")
}

/**
 * Unknown extensions map to application/octet-stream.
 */
internal fun File.userSyncMimeType(): String =
    when (extension.lowercase(Locale.US)) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "application/octet-stream"
    }

/**
 * Streams the file through the digest in buffer-sized chunks rather than loading it whole.
 */
private fun File.sha256Hex(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            // read returns -1 at end of stream; 0 is also treated as the end.
            if (read <= 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
}

/**
 * Missing base URL, empty data and serialization errors are permanent; timeouts, network loss and
 * unknown errors are retryable; HTTP and remote errors use their own flag, and remote errors also
 * retry on the status codes listed below.
 */
internal fun TripForFunApiClientError.isRetryableUserSyncFailure(): Boolean =
    when (this) {
        TripForFunApiClientError.MissingBaseUrl -> false
        TripForFunApiClientError.RequestTimeout -> true
        is TripForFunApiClientError.NetworkUnavailable -> true
        is TripForFunApiClientError.HttpStatus -> retryable
        is TripForFunApiClientError.RemoteError -> retryable || statusCode?.let(::isRetryableUserSyncStatus) == true
        TripForFunApiClientError.EmptyData -> false
        is TripForFunApiClientError.Serialization -> false
        is TripForFunApiClientError.Unknown -> true
    }

/**
 * 408, 429 and every 5xx status count as retryable.
 */
private fun isRetryableUserSyncStatus(status: Int): Boolean =
    status == 408 || status == 429 || status in 500..599

/**
 * Either the tombstone flag or a delete operation name marks a delete.
 */
internal fun UserSyncChangeDto.isDeleteOperation(): Boolean =
    tombstone || operation.equals("delete", ignoreCase = true)

/**
 * Hashes the Android ID and keeps 24 hex characters after an "android-" prefix; a failed read is
 * treated as an empty ID.
 */
internal fun Context.userSyncDeviceId(): String {
    val androidId = runCatching {
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull().orEmpty()
    return "android-${androidId.encodeToByteArray().sha256Hex().take(24)}"
}

fun ByteArray.gzip(): ByteArray {
    val output = ByteArrayOutputStream()
    // use closes the gzip stream before the bytes are read, which writes the gzip trailer.
    GZIPOutputStream(output).use { gzip -> gzip.write(this) }
    return output.toByteArray()
}

/**
 * Reads the whole decompressed stream into memory.
 */
fun ByteArray.gunzip(): ByteArray =
    GZIPInputStream(ByteArrayInputStream(this)).use { input -> input.readBytes() }

/**
 * Lower-case hex, two characters per byte, so 64 characters for SHA-256.
 */
fun ByteArray.sha256Hex(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(this)
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

/**
 * Lower-cases, replaces anything but letters, digits, '-', '_' and ':' with '-', and keeps 180
 * characters, e.g. "User Sync:A.b" gives "user-sync:a-b".
 */
internal fun String.toStableUserSyncOperationId(): String =
    lowercase(Locale.US)
        .map { char ->
            when {
                char.isLetterOrDigit() || char == '-' || char == '_' || char == ':' -> char
                else -> '-'
            }
        }
        .joinToString(separator = "")
        .take(180)
