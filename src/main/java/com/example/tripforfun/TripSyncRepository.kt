/*
 * Publishing a trip is done through a local sync queue, and the queue is drained by uploading to
 * the server. enqueuePublish marks the trip public and pending, keeps one "publish_trip" queue row
 * per trip, and can drain the queue at once. syncPendingQueue returns stale rows to pending and
 * then hands each ready row to syncQueueItem. That method checks the trip and the session, loads
 * the trip's points and POIs, and runs a chain of named phases that ends with a server publish
 * call and a local save. A failure is mapped to a TripSyncFailure code and rescheduled with
 * backoff, and a sanitized nonfatal diagnostic is reported; the trip and queue rows in the
 * database are the state these steps share.
 */
package com.example.tripforfun

import android.content.Context
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The dependencies default to shared instances. If serverTripDataSource is null, every sync that
 * reaches the ResolveServerDataSource phase fails with MissingBaseUrl, which is recorded as
 * MissingServerConfig.
 */
class TripSyncRepository(
    context: Context,
    private val db: AppDatabase = AppDatabase.getInstance(context.applicationContext),
    private val storageRepository: StorageRepository = StorageRepository(),
    private val authRepository: AuthRepository = AuthRepository(),
    private val serverTripDataSource: ServerTripRemoteDataSource? = createTripForFunServerTripDataSource(authRepository),
    private val requestIdProvider: () -> String = { UUID.randomUUID().toString() }
) {
    // The scheduler request, the diagnostics reporter and photo reading all use this application
    // context rather than the caller's context.
    internal val appContext = context.applicationContext

    // Returns a failure only when the local trip is missing. Once the queue row is written it
    // returns success, even if the immediate sync run fails, because the SyncRunResult is ignored.
    suspend fun enqueuePublish(tripId: String, syncNow: Boolean = true): Result<Unit> = withContext(Dispatchers.IO) {
        val trip = db.tripDao().getTripById(tripId)
            ?: return@withContext Result.failure(
                tripForFunProblemException(
                    code = "TRIP_SYNC_LOCAL_TRIP_NOT_FOUND",
                    source = "trip_sync",
                    title = "Local trip was not found.",
                    detail = "The local trip could not be found before enqueueing publish sync.",
                    retryable = false,
                    details = mapOf("tripId" to tripId)
                )
            )

        val now = System.currentTimeMillis()
        // The trip is marked public and pending_upload before the queue row is written, and any
        // earlier syncError is cleared.
        db.tripDao().updateTrip(
            trip.copy(
                status = "public",
                updatedAt = now,
                syncState = "pending_upload",
                syncError = null
            )
        )
        val operation = "publish_trip"
        // If a row already exists, its queueId is reused so the upsert replaces it and the trip
        // keeps a single publish row. Its attemptCount goes back to 0 and availableAt to now, so
        // it is ready at once, while createdAt keeps its first value.
        val existing = db.syncQueueDao().getByTripAndOperation(tripId, operation)
        db.syncQueueDao().upsert(
            SyncQueueItem(
                queueId = existing?.queueId ?: 0L,
                tripId = tripId,
                operation = operation,
                state = "pending",
                attemptCount = 0,
                availableAt = now,
                lastError = null,
                createdAt = existing?.createdAt ?: now,
                updatedAt = now
            )
        )
        // The scheduler is asked to sync whether or not syncNow is set, so a background run can
        // also pick up the row.
        TripSyncScheduler.requestImmediateSync(appContext)
        if (syncNow) {
            // This runs inline on the IO context and drains up to the default limit of ready rows,
            // which may include rows for other trips.
            syncPendingQueue()
        }
        Result.success(Unit)
    }

    // Only local state changes here. The publish row is removed and the trip goes back to draft
    // and local_only, and nothing is sent to the server.
    suspend fun cancelUpload(tripId: String): Result<Unit> = withContext(Dispatchers.IO) {
        val trip = db.tripDao().getTripById(tripId)
            ?: return@withContext Result.failure(
                tripForFunProblemException(
                    code = "TRIP_SYNC_LOCAL_TRIP_NOT_FOUND",
                    source = "trip_sync",
                    title = "Local trip was not found.",
                    detail = "The local trip could not be found before canceling publish sync.",
                    retryable = false,
                    details = mapOf("tripId" to tripId, "action" to "cancel_upload")
                )
            )
        val now = System.currentTimeMillis()
        db.syncQueueDao().deleteByTripAndOperation(tripId, "publish_trip")
        db.tripDao().updateTrip(
            trip.copy(
                status = "draft",
                syncState = "local_only",
                syncError = null,
                updatedAt = now
            )
        )
        Result.success(Unit)
    }

    // Rows are handled one after another, and each one completes its network calls before the next
    // starts.
    suspend fun syncPendingQueue(limit: Int = 4): SyncRunResult = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Items stuck "in_progress" for more than 10 minutes go back to "pending".
        val staleBefore = now - 600_000L
        // A row that was left in_progress, for example after a run was cancelled, becomes ready
        // again here. With now = 1_000_000, rows last updated before 400_000 are reset.
        db.syncQueueDao().resetStaleInProgress(
            inProgressState = "in_progress",
            pendingState = "pending",
            staleBefore = staleBefore,
            now = now
        )

        // Rows are read with the same now that was used for the reset, so a row reset here can be
        // returned in this same run.
        val processed = db.syncQueueDao().getReadyItems(now, limit)
        var retries = 0
        for (item in processed) {
            val outcome = syncQueueItem(item)
            when (outcome) {
                SyncOutcome.SUCCESS,
                SyncOutcome.SKIPPED,
                SyncOutcome.NON_RETRYABLE_FAILURE -> Unit

                // A row waiting for sign-in is counted as a retry, just like a retryable failure.
                SyncOutcome.RETRYABLE_FAILURE -> retries++
                SyncOutcome.WAITING_FOR_AUTH -> retries++
            }
        }

        // processedItems is the number of rows fetched, which includes rows that were skipped or
        // failed.
        SyncRunResult(processedItems = processed.size, retryableFailures = retries)
    }

    // Returns an outcome after the queue row and the trip's sync state have been updated to match
    // it.
    private suspend fun syncQueueItem(item: SyncQueueItem): SyncOutcome {
        val localTrip = db.tripDao().getTripById(item.tripId)
        // If the trip was deleted after it was queued, its queue row is dropped without calling
        // the server.
        if (localTrip == null) {
            db.syncQueueDao().deleteByTripAndOperation(item.tripId, item.operation)
            return SyncOutcome.SKIPPED
        }

        // The session is awaited before the check; otherwise a session that has not finished
        // loading would be read as signed out. Not being signed in only delays the row and does
        // not count as an attempt.
        authRepository.awaitSessionLoaded()
        if (!authRepository.isAuthenticated()) {
            markQueueWaitingForAuth(item, item.tripId)
            return SyncOutcome.WAITING_FOR_AUTH
        }

        val started = System.currentTimeMillis()
        // The row is marked in_progress without changing attemptCount. Only markQueueFailure
        // increments the count.
        db.syncQueueDao().updateState(
            queueId = item.queueId,
            state = "in_progress",
            attemptCount = item.attemptCount,
            availableAt = started,
            lastError = null,
            updatedAt = started
        )
        // The previous lastSyncedAt is passed back unchanged, so a trip that was synced before
        // keeps that time while it is syncing.
        db.tripDao().updateSyncState(
            tripId = item.tripId,
            syncState = "syncing",
            syncError = null,
            lastSyncedAt = localTrip.lastSyncedAt,
            updatedAt = started
        )

        // The trip is read again together with its points and POIs, because it may have been
        // deleted since the first check.
        val trip = loadTripForSync(item.tripId)
        if (trip == null) {
            db.syncQueueDao().deleteByTripAndOperation(item.tripId, item.operation)
            return SyncOutcome.SKIPPED
        }
        // A trip that is not ready to publish fails as non-retryable before any upload.
        // attemptCount is not incremented and no diagnostic is sent.
        trip.serverRoutePublishReadinessIssue()?.let { readinessIssue ->
            markQueueFailure(
                item = item,
                tripId = item.tripId,
                retryable = false,
                failure = readinessIssue.toTripSyncFailure()
            )
            return SyncOutcome.NON_RETRYABLE_FAILURE
        }
        // This is declared outside the try block so that failures after the request was built,
        // such as in the POST, report the request metadata.
        var requestDiagnostics: Map<String, String> = emptyMap()
        return try {
            val prepared = phase(
                PublishSyncPhase.AssignRemotePoiIds
            ) {
                ensureRemotePoiIds(trip)
            }
            val userId = phase(
                PublishSyncPhase.RequireAuthUser
            ) {
                // A missing user id is thrown as retryable; the phase wrapper lets it through
                // unchanged because it already carries a problem.
                authRepository.getCurrentUserId()
                    ?: throw tripForFunProblemException(
                        code = "TRIP_SYNC_AUTH_USER_MISSING",
                        source = "trip_sync",
                        title = "Auth user is missing.",
                        detail = "Publish sync cannot build a server request without the authenticated user id.",
                        retryable = true,
                        details = mapOf("tripId" to trip.id)
                    )
            }
            val uploaded = phase(
                PublishSyncPhase.UploadTripPhotos
            ) {
                // Photos are uploaded before the request is built, so the request carries remote
                // URLs rather than local ones.
                uploadTripPhotos(prepared, userId)
            }
            val routeStatistics = phase(
                PublishSyncPhase.RecalculateStatistics
            ) {
                TripEditor.recalculateStatistics(uploaded)
            }
            val request = phase(
                PublishSyncPhase.BuildPublishRequest
            ) {
                uploaded.toServerPublishTripRequest(
                    userId = userId,
                    stats = routeStatistics,
                    username = authRepository.getCurrentMetadataDisplayName()
                )
            }
            // The request metadata is captured here and used only if a later phase fails.
            requestDiagnostics = request.toSyncDiagnosticMetadata()
            val dataSource = phase(
                PublishSyncPhase.ResolveServerDataSource
            ) {
                // When the data source is null, the failure is raised inside a phase, but
                // toTripSyncFailure finds the API error in the cause chain and reports it as
                // MissingServerConfig.
                serverTripDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
            }
            when (
                val result = phase(
                    PublishSyncPhase.PostPublishRequest
                ) {
                    // A new client request id is generated for each attempt, so a retry does not
                    // reuse the earlier id.
                    dataSource.publishTrip(
                        tripId = uploaded.id,
                        request = request,
                        clientRequestId = requestIdProvider()
                    )
                }
            ) {
                is TripForFunApiResult.Failure -> throw TripForFunApiException(result.error)
                is TripForFunApiResult.Success -> Unit
            }
            // The local save runs only after the server accepted the publish. The queue row is
            // then deleted, so a failure here leaves the row to be retried.
            phase(
                PublishSyncPhase.PersistSyncedTrip
            ) {
                persistSyncedTrip(uploaded)
            }
            db.syncQueueDao().deleteByTripAndOperation(item.tripId, item.operation)
            SyncOutcome.SUCCESS
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If the coroutine was cancelled while an ordinary exception was in flight, this
            // throws instead of recording a failure.
            coroutineContext.ensureActive()
            val publicMessage = sanitizeSyncError(
                buildString {
                    val problem = e.tripForFunDiagnosticProblemOrNull()
                    if (problem != null) {
                        append(problem.safeSummary())
                        // Metadata entries are sorted by key so that the same failure always
                        // produces the same text.
                        e.toTripForFunDiagnosticMetadata().entries
                            .sortedBy { it.key }
                            .forEach { (key, value) -> append("\n").append(key).append("=").append(value) }
                    } else {
                        append(e::class.simpleName ?: "Error")
                        append(": ")
                        append(e.safeTripForFunDiagnosticSummary(fallback = "Trip sync failed."))
                        e.cause?.let { cause ->
                            append("\nCause: ")
                            append(cause::class.simpleName)
                            append(": ")
                            append(cause.safeTripForFunDiagnosticSummary(fallback = "Sync failure cause."))
                        }
                    }
                    appendAppStackFrames(e)
                }
            )
            // The diagnostic is sent before the row is marked failed. The attemptCount it reports
            // is the value from before this attempt.
            submitPublishSyncFailureDiagnostic(
                item = item,
                trip = trip,
                error = e,
                message = publicMessage,
                requestMetadata = requestDiagnostics
            )
            // Every exception caught here is retryable. Its code comes from the API error or phase
            // found in its cause chain.
            markQueueFailure(item, item.tripId, retryable = true, failure = e.toTripSyncFailure())
            SyncOutcome.RETRYABLE_FAILURE
        }
    }

    // Any error from the reporter is swallowed by runCatching, so the caller still goes on to mark
    // the queue row failed.
    private suspend fun submitPublishSyncFailureDiagnostic(
        item: SyncQueueItem,
        trip: TripInfo,
        error: Throwable,
        message: String,
        requestMetadata: Map<String, String>
    ) {
        runCatching {
            AppNonfatalDiagnosticsReporter.submit(
                context = appContext,
                category = "trip_publish_sync_failed",
                screen = "trip_sync",
                message = message,
                throwable = error,
                severity = "error",
                metadata = buildMap {
                    putAll(error.toTripForFunDiagnosticMetadata())
                    put("operation", item.operation)
                    put("queueId", item.queueId.toString())
                    put("attemptCount", item.attemptCount.toString())
                    put("tripId", item.tripId)
                    put("displayMode", trip.displayMode.name)
                    put("tripType", trip.tripType.name)
                    put("localTrackPointCount", trip.trackPoints.size.toString())
                    // Comparing the total track point count with the valid count shows how many
                    // points have bad coordinates.
                    put("localValidTrackPointCount", trip.trackPoints.count { point -> point.hasValidCoordinates() }.toString())
                    put("localPoiCount", trip.pois.size.toString())
                    put("localCoverPhotoPresent", (!trip.coverPhotoUri.isNullOrBlank()).toString())
                    putAll(requestMetadata)
                }
            )
        }
    }

    // Counts for an absent route geometry or route activity are sent as empty strings, not as
    // zero.
    private fun ServerPublishTripRequestDto.toSyncDiagnosticMetadata(): Map<String, String> =
        mapOf(
            "requestTrackDataCount" to trackData.size.toString(),
            "requestRouteGeometryPresent" to (routeGeometry != null).toString(),
            "requestRouteGeometryValid" to (routeGeometry?.isValidRouteGeometryBundle()?.toString() ?: "false"),
            "requestRouteGeometryExactPointCount" to (routeGeometry?.exact2D?.pointCount?.toString() ?: ""),
            "requestRouteGeometryDecodedPointCount" to (routeGeometry?.exact2D?.decodeRouteShapePoints()?.size?.toString() ?: ""),
            "requestRouteActivityPresent" to (routeActivity != null).toString(),
            "requestRouteActivityPointCount" to (routeActivity?.pc?.toString() ?: ""),
            "requestCoverPhotoPresent" to (!coverPhotoUri.isNullOrBlank()).toString(),
            "requestPoiCount" to pois.size.toString()
        )

    // The Bearer tokens and apikey values are redacted, and the result is cut to 2,000 characters.
    // For example, "Authorization=[Bearer abc.def]" becomes "Authorization=[Bearer <redacted>]".
    // The third pattern then finds no token after "Bearer", because "<" is not in its character
    // class.
    private fun sanitizeSyncError(message: String): String =
        message.replace(Regex("Authorization=\\[Bearer [^\\]]+\\]"), "Authorization=[Bearer <redacted>]")
            .replace(Regex("apikey=\\[[^\\]]+\\]"), "apikey=[<redacted>]")
            .replace(Regex("Bearer\\s+[A-Za-z0-9._~+/=-]+"), "Bearer <redacted>")
            .take(2_000)

    // Runs one step and tags any failure with the phase name, which toTripSyncFailure later maps
    // to a code.
    private suspend fun <T> phase(
        phase: PublishSyncPhase,
        block: suspend () -> T
    ): T {
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception that already carries a diagnostic problem is passed on as it is. Any
            // other exception becomes a retryable TRIP_SYNC_PHASE_FAILED problem that records the
            // phase and the exception's class name.
            val diagnostic = if (e.tripForFunDiagnosticProblemOrNull() != null) {
                e
            } else {
                tripForFunProblemException(
                    code = "TRIP_SYNC_PHASE_FAILED",
                    source = "trip_sync",
                    title = "Trip publish sync phase failed.",
                    detail = "A local publish sync phase failed before the TripForFun API operation could complete.",
                    retryable = true,
                    details = mapOf(
                        "phase" to phase.name,
                        "throwable" to e::class.java.name
                    ),
                    cause = e
                )
            }
            // The wrapper is thrown even when the exception already had a problem, so the phase
            // can always be found in the cause chain.
            throw PublishSyncPhaseException(phase, diagnostic)
        }
    }

    // The whole cause chain is searched, and an API error anywhere in it takes priority over the
    // phase. For example, an IOException in UploadTripPhotos is wrapped by phase and maps to
    // MediaUploadFailed.
    private fun Throwable.toTripSyncFailure(): TripSyncFailure {
        val causes = generateSequence(this) { it.cause }.toList()
        val apiError = causes.filterIsInstance<TripForFunApiException>().firstOrNull()
        if (apiError != null) return apiError.clientError.toTripSyncFailure()

        // Without a phase wrapper, for example when the API Failure is thrown after the POST phase
        // has returned, the result is Unknown. That case is only reached if no API error was
        // found.
        return when (causes.filterIsInstance<PublishSyncPhaseException>().firstOrNull()?.phase) {
            PublishSyncPhase.RequireAuthUser -> TripSyncFailure.AuthRequired
            PublishSyncPhase.UploadTripPhotos -> TripSyncFailure.MediaUploadFailed
            PublishSyncPhase.ResolveServerDataSource -> TripSyncFailure.MissingServerConfig
            PublishSyncPhase.AssignRemotePoiIds,
            PublishSyncPhase.RecalculateStatistics,
            PublishSyncPhase.BuildPublishRequest -> TripSyncFailure.LocalDataInvalid
            PublishSyncPhase.PersistSyncedTrip,
            PublishSyncPhase.PostPublishRequest,
            null -> TripSyncFailure.Unknown
        }
    }

    private fun TripPublishReadinessIssue.toTripSyncFailure(): TripSyncFailure = when (this) {
        TripPublishReadinessIssue.PoiOnlyNeedsValidPoi -> TripSyncFailure.PublishReadinessPoiOnlyNeedsValidPoi
        TripPublishReadinessIssue.ServerRouteCannotPublishPoiOnly -> TripSyncFailure.PublishReadinessServerRouteCannotPublishPoiOnly
        TripPublishReadinessIssue.RouteNeedsMinimumPoints -> TripSyncFailure.PublishReadinessRouteNeedsMinimumPoints
    }

    private fun TripForFunApiClientError.toTripSyncFailure(): TripSyncFailure = when (this) {
        TripForFunApiClientError.MissingBaseUrl -> TripSyncFailure.MissingServerConfig
        is TripForFunApiClientError.NetworkUnavailable -> TripSyncFailure.NetworkUnavailable
        TripForFunApiClientError.RequestTimeout -> TripSyncFailure.RequestTimeout
        is TripForFunApiClientError.HttpStatus,
        is TripForFunApiClientError.RemoteError -> TripSyncFailure.RemoteRejected
        is TripForFunApiClientError.Serialization -> TripSyncFailure.ServerResponseInvalid
        TripForFunApiClientError.EmptyData -> TripSyncFailure.EmptyServerResponse
        is TripForFunApiClientError.Unknown -> TripSyncFailure.Unknown
    }

    // Collects stack frames from the whole cause chain, keeps only frames from the app package,
    // removes duplicates by class, method and line, and keeps at most 8. Each frame is printed
    // with the simple class name.
    private fun StringBuilder.appendAppStackFrames(error: Throwable) {
        val appFrames = generateSequence(error) { it.cause }
            .flatMap { it.stackTrace.asSequence() }
            .filter { it.className.startsWith("com.example.tripforfun") }
            .distinctBy { "${it.className}.${it.methodName}:${it.lineNumber}" }
            .take(8)
            .toList()
        if (appFrames.isEmpty()) return
        append("\n")
        append(
            appFrames.joinToString(separator = "\n") { frame ->
                "at ${frame.className.substringAfterLast('.')}.${frame.methodName}(${frame.fileName}:${frame.lineNumber})"
            }
        )
    }

    // Edited track points are used when any exist. POIs come from the original set only when there
    // are neither edited points nor edited POIs. Unknown displayMode or tripType strings fall back
    // to FULL_TRACK and BY_CAR.
    private suspend fun loadTripForSync(tripId: String): TripInfo? {
        val trip = db.tripDao().getTripById(tripId) ?: return null
        val editedPoints = db.trackPointDao().getEditedPointsForTrip(tripId)
        val originalPoints = db.trackPointDao().getOriginalPointsForTrip(tripId)
        val editedPois = db.poiDao().getEditedPOIsForTrip(tripId)
        val originalPois = db.poiDao().getOriginalPOIsForTrip(tripId)
        val points = if (editedPoints.isNotEmpty()) {
            editedPoints
        } else {
            originalPoints
        }
        // Original POIs are only used when the trip has no edits at all.
        val poisSource = if (editedPois.isEmpty() && editedPoints.isEmpty()) {
            originalPois
        } else {
            editedPois
        }
        // POIs are renumbered from zero in orderIndex order, so the indexes 3, 7 and 10 become 0,
        // 1 and 2.
        val pois = poisSource.sortedBy { it.orderIndex }.mapIndexed { index, poi ->
            PoiPoint(
                lat = poi.lat,
                lon = poi.lon,
                type = poi.type,
                note = poi.note,
                timestamp = poi.timestamp,
                orderIndex = index,
                triggerRadiusMeters = poi.triggerRadiusMeters,
                photoUri = poi.photoUri,
                remoteId = poi.remoteId,
                title = poi.title,
                altitudeMeters = poi.altitudeMeters
            )
        }
        return TripInfo(
            id = trip.tripId,
            title = trip.title,
            coverPhotoUri = trip.coverPhotoUri,
            startTime = trip.startTime,
            endTime = trip.endTime,
            status = "public",
            displayMode = trip.displayMode.runCatching { DisplayMode.valueOf(this) }.getOrDefault(DisplayMode.FULL_TRACK),
            tripType = trip.tripType.runCatching { TripType.valueOf(this) }.getOrDefault(TripType.BY_CAR),
            trackPoints = points.map { GeoPoint(it.lat, it.lon, it.timestamp) },
            pois = pois
        )
    }

    // POIs are sorted and renumbered once more before each receives a stable remote id built from
    // the trip id, with the new index as a fallback.
    private fun ensureRemotePoiIds(trip: TripInfo): TripInfo {
        return trip.copy(
            pois = trip.pois.sortedBy { it.orderIndex }.mapIndexed { index, poi ->
                val queryLine = poi.copy(orderIndex = index)
                queryLine.withStableTripPoiRemoteId(tripId = trip.id, fallbackOrderIndex = index)
            }
        )
    }

    // The cover is stored at the fixed path cover.webp under the user and trip, so a retry
    // overwrites the earlier upload.
    private suspend fun uploadTripPhotos(trip: TripInfo, userId: String): TripInfo {
        val coverUri = uploadPhotoIfNeeded(
            uri = trip.coverPhotoUri,
            storagePath = "$userId/${trip.id}/cover.webp"
        )

        // POI photos are stored by index, so a retry writes to the same path. A local photo that
        // cannot be read is not uploaded (the request sends only http URLs), but the POI keeps it
        // locally rather than failing the upload.
        val uploadedPois = trip.pois.mapIndexed { index, poi ->
            val photoUri = poi.photoUri
            // Any URI that starts with "http" is treated as already uploaded and left as it is.
            if (photoUri == null || photoUri.startsWith("http")) return@mapIndexed poi
            val data = readPhotoUploadData(photoUri) ?: return@mapIndexed poi
            val remotePhoto = storageRepository.uploadPhoto(
                path = "$userId/${trip.id}/poi_$index.webp",
                inputStream = data.stream,
                sizeOverride = data.size
            )
            poi.copy(photoUri = remotePhoto)
        }

        return trip.copy(
            coverPhotoUri = coverUri,
            pois = uploadedPois
        )
    }

    // A blank URI returns null, an http or https URI is returned unchanged, and an unreadable
    // local file returns null. A null cover is later replaced by the stored cover in
    // persistSyncedTrip.
    private suspend fun uploadPhotoIfNeeded(uri: String?, storagePath: String): String? {
        val value = uri?.trim()?.takeIf { it.isNotBlank() } ?: return null
        if (value.startsWith("http://") || value.startsWith("https://")) return value
        val data = readPhotoUploadData(value) ?: return null
        return storageRepository.uploadPhoto(
            path = storagePath,
            inputStream = data.stream,
            sizeOverride = data.size
        )
    }

    // Reading happens on the IO dispatcher and passes this repository to the top-level reader with
    // the same name.
    private suspend fun readPhotoUploadData(path: String): PhotoUploadData? = withContext(Dispatchers.IO) {
        readPhotoUploadData(path, this@TripSyncRepository)
    }

    // Edited POI rows are replaced by the published ones, which carry their remote ids and photo
    // URLs.
    private suspend fun persistSyncedTrip(trip: TripInfo) {
        // The same timestamp is used for the POIs' updatedAt and the trip's lastSyncedAt.
        val now = System.currentTimeMillis()

        // Only edited POIs are replaced, and the new rows are stored as edited. Original POIs stay
        // untouched, and later loads read these rows because edited POIs now exist.
        db.poiDao().deleteEditedPOIsForTrip(trip.id)
        db.poiDao().insertAll(
            trip.pois.mapIndexed { index, poi ->
                POI(
                    tripId = trip.id,
                    lat = poi.lat,
                    lon = poi.lon,
                    type = poi.type,
                    note = poi.note,
                    photoUri = poi.photoUri,
                    timestamp = poi.timestamp,
                    orderIndex = index,
                    triggerRadiusMeters = poi.triggerRadiusMeters,
                    isOriginal = false,
                    remoteId = poi.remoteId,
                    updatedAt = now,
                    title = poi.title,
                    altitudeMeters = poi.altitudeMeters
                )
            }
        )

        // If the trip was deleted while the upload ran, the POI rows are still written but no trip
        // is updated.
        val existing = db.tripDao().getTripById(trip.id) ?: return
        db.tripDao().updateTrip(
            existing.copy(
                coverPhotoUri = trip.coverPhotoUri ?: existing.coverPhotoUri,
                status = "public",
                syncState = "synced",
                syncError = null,
                lastSyncedAt = now,
                updatedAt = now
            )
        )
    }

    // Puts the row into the failed state and copies its persisted code to the trip. Only a
    // retryable failure increments attemptCount and delays the next attempt.
    private suspend fun markQueueFailure(
        item: SyncQueueItem,
        tripId: String,
        retryable: Boolean,
        failure: TripSyncFailure
    ) {
        val now = System.currentTimeMillis()
        val trip = db.tripDao().getTripById(tripId)
        // Only the failure's persisted code is stored; the exception text never reaches the
        // database.
        val safeError = failure.persistedCode
        // Exponential backoff in minutes, capped at 64 minutes.
        val nextAttempt = if (retryable) now + 60_000L * (1L shl item.attemptCount.coerceAtMost(6)) else now

        db.syncQueueDao().updateState(
            queueId = item.queueId,
            state = "failed",
            attemptCount = item.attemptCount + if (retryable) 1 else 0,
            availableAt = nextAttempt,
            lastError = safeError,
            updatedAt = now
        )
        db.tripDao().updateSyncState(
            tripId = tripId,
            syncState = "failed",
            syncError = safeError,
            lastSyncedAt = trip?.lastSyncedAt,
            updatedAt = now
        )
    }

    // The row stays pending with an unchanged attemptCount and becomes ready again 15 seconds
    // later. The queue stores the AuthRequired code, while the trip stays pending_upload with no
    // syncError.
    private suspend fun markQueueWaitingForAuth(item: SyncQueueItem, tripId: String) {
        val now = System.currentTimeMillis()
        val trip = db.tripDao().getTripById(tripId)
        db.syncQueueDao().updateState(
            queueId = item.queueId,
            state = "pending",
            attemptCount = item.attemptCount,
            availableAt = now + 15_000L,
            lastError = TripSyncFailure.AuthRequired.persistedCode,
            updatedAt = now
        )
        db.tripDao().updateSyncState(
            tripId = tripId,
            syncState = "pending_upload",
            syncError = null,
            lastSyncedAt = trip?.lastSyncedAt,
            updatedAt = now
        )
    }
}
