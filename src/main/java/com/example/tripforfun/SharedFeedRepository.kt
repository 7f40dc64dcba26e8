/*
 * Wraps the feed, places and trip data sources and the local database in calls that return Result.
 * Each remote call first checks that its data source exists, failing with MissingBaseUrl when it
 * is null. It then draws a fresh request id from requestIdProvider and turns a TripForFunApiResult
 * Success or Failure into a Result. Social calls wait for the auth session to load first, and
 * writes also need a signed-in user. Pending uploads are read from unsynced public trips and
 * shaped into previews by buildPendingFeedTrip. The top-level helpers trim server strings, turn
 * blank values into null and drop items that lack ids.
 */
package com.example.tripforfun

import android.content.Context
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * A null data source means that server is not configured: every method that needs it returns a
 * MissingBaseUrl failure rather than throwing. requestIdProvider is called once per request and by
 * default returns a new random UUID string each time.
 */
class SharedFeedRepository(
    context: Context,
    private val db: AppDatabase = AppDatabase.getInstance(context.applicationContext),
    private val authRepository: AuthRepository = AuthRepository(),
    private val serverFeedDataSource: ServerFeedRemoteDataSource? = createTripForFunServerFeedDataSource(authRepository),
    private val serverPlacesDataSource: ServerPlacesRemoteDataSource? = createTripForFunServerPlacesDataSource(authRepository),
    private val serverTripDataSource: ServerTripRemoteDataSource? = createTripForFunServerTripDataSource(authRepository),
    private val requestIdProvider: () -> String = { UUID.randomUUID().toString() }
) {
    // The application context is kept rather than the passed one, so the repository never holds an
    // Activity; it is only used to build a TripSyncRepository.
    private val appContext = context.applicationContext

    // Emits at most one list and then completes. On failure it emits nothing, so collectors never
    // see the error and get an empty, completed flow. flowOn moves the fetch onto the IO
    // dispatcher.
    fun observeRemoteFeed(
        audienceScope: FeedAudienceScope = FeedAudienceScope.ALL,
        sort: PublicPlaceSort = PublicPlaceSort.NEWEST
    ): Flow<List<RemoteTripSummary>> = flow<List<RemoteTripSummary>> {
        // onSuccess ignores the failure branch entirely, so an error is dropped here.
        getRemoteFeedSummaries(audienceScope, sort).onSuccess { emit(it) }
    }.flowOn(Dispatchers.IO)

    // Fetches a single page of at most 50 trips; no cursor is sent, so later pages are never
    // requested through this method.
    suspend fun getRemoteFeedSummaries(
        audienceScope: FeedAudienceScope = FeedAudienceScope.ALL,
        sort: PublicPlaceSort = PublicPlaceSort.NEWEST
    ): Result<List<RemoteTripSummary>> {
        val dataSource = serverFeedDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))

        val requestId = requestIdProvider()
        // The scope is sent as null when it equals ALL's server value, so the server applies no
        // audience filter. The sort goes through serverFeedSortValue, so the default NEWEST is
        // sent as null as well.
        val page = dataSource.listPublicTrips(
            ServerFeedListRequestDto(
                clientRequestId = requestId,
                limit = 50,
                scope = audienceScope.serverValue.takeIf { it != FeedAudienceScope.ALL.serverValue },
                sort = sort.serverFeedSortValue()
            )
        )
        return when (page) {
            is TripForFunApiResult.Success -> Result.success(page.data.toRemoteTripSummaries())
            is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(page.error))
        }
    }

    // Uses the places data source, not the feed one, and asks for one page of at most 100 items.
    suspend fun getRemotePlaces(): Result<List<PublicPlaceFeedItem>> {
        val dataSource = serverPlacesDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))

        val result = dataSource.listFeedPlaces(
            ServerFeedPlacesRequestDto(
                clientRequestId = requestIdProvider(),
                limit = 100
            )
        )
        return when (result) {
            is TripForFunApiResult.Success -> Result.success(result.data.items.toServerPublicPlaceFeedItems())
            is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
        }
    }

    suspend fun getRemotePlaceDetail(placeId: String): Result<PublicPlaceFeedItem> {
        val dataSource = serverPlacesDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))

        val result = dataSource.getFeedPlaceDetail(
            placeId = placeId,
            clientRequestId = requestIdProvider()
        )
        // A successful response can still fail here: if toPublicPlaceFeedItem returns null, the
        // caller gets a retryable PUBLIC_PLACE_LOCATION_MISSING problem that carries the placeId.
        return when (result) {
            is TripForFunApiResult.Success ->
                result.data.toPublicPlaceFeedItem()?.let { Result.success(it) }
                    ?: Result.failure(
                        feedProblemException(
                            code = "PUBLIC_PLACE_LOCATION_MISSING",
                            source = "feed_places",
                            title = "Public place location is missing.",
                            detail = "The server returned a public place detail without a renderable location.",
                            retryable = true,
                            details = mapOf("placeId" to placeId)
                        )
                    )
            is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
        }
    }

    // The id is trimmed before use, so "  t1 " is sent as "t1". An id that is blank after trimming
    // fails with FEED_OBJECT_ID_EMPTY, tagged with this action, and no request is made.
    suspend fun setRemoteTripLiked(tripId: String, liked: Boolean): Result<FeedSocialDto> {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return Result.failure(blankFeedObjectIdProblem("set_remote_trip_liked"))
        return setFeedReaction(
            objectId = cleanTripId,
            reactionType = "like",
            active = liked
        )
    }

    // Same flow as setRemoteTripLiked, with the "save" reaction type.
    suspend fun setRemoteTripSaved(tripId: String, saved: Boolean): Result<FeedSocialDto> {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return Result.failure(blankFeedObjectIdProblem("set_remote_trip_saved"))
        return setFeedReaction(
            objectId = cleanTripId,
            reactionType = "save",
            active = saved
        )
    }

    suspend fun setRemoteTripRecommended(
        tripId: String,
        recommended: Boolean
    ): Result<FeedSocialDto> {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return Result.failure(blankFeedObjectIdProblem("set_remote_trip_recommended"))
        // Evidence is attached only when turning the recommendation on; turning it off sends a
        // null evidenceType.
        return setFeedReaction(
            objectId = cleanTripId,
            reactionType = "recommend",
            active = recommended,
            evidenceType = "self_attested_recommendation_v1".takeIf { recommended }
        )
    }

    suspend fun setRemoteTripVerifiedVisit(
        tripId: String,
        verified: Boolean
    ): Result<FeedSocialDto> {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return Result.failure(blankFeedObjectIdProblem("set_remote_trip_verified_visit"))
        // Same pattern as the recommendation: "self_attested_visit_v1" is sent only when verified
        // is true.
        return setFeedReaction(
            objectId = cleanTripId,
            reactionType = "verified_visit",
            active = verified,
            evidenceType = "self_attested_visit_v1".takeIf { verified }
        )
    }

    // Waits for the session to load but does not require a signed-in user, unlike the write calls.
    // The limit is passed through unchanged.
    suspend fun getRemoteTripLikeUsers(tripId: String, limit: Int = 20): Result<FeedReactionUsersPage> {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return Result.failure(blankFeedObjectIdProblem("get_remote_trip_like_users"))

        val dataSource = serverFeedDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))

        return try {
            authRepository.awaitSessionLoaded()
            val result = dataSource.listFeedReactionUsers(
                objectType = "trip",
                objectId = cleanTripId,
                reactionType = "like",
                limit = limit,
                clientRequestId = requestIdProvider()
            )
            when (result) {
                is TripForFunApiResult.Success -> Result.success(result.data.toFeedReactionUsersPage())
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Result.failure(cause)
        }
    }

    // A null cursor asks for the first page. For later pages, pass the nextCursor of the previous
    // FeedCommentsPage.
    suspend fun getRemoteTripComments(
        tripId: String,
        limit: Int = 20,
        cursor: String? = null
    ): Result<FeedCommentsPage> {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return Result.failure(blankFeedObjectIdProblem("get_remote_trip_comments"))

        val dataSource = serverFeedDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))

        return try {
            authRepository.awaitSessionLoaded()
            val result = dataSource.listFeedComments(
                objectType = "trip",
                objectId = cleanTripId,
                limit = limit,
                cursor = cursor,
                clientRequestId = requestIdProvider()
            )
            when (result) {
                is TripForFunApiResult.Success -> Result.success(result.data.toFeedCommentsPage())
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Result.failure(cause)
        }
    }

    // The body is sent exactly as given, without trimming. Only the trip id is checked for
    // blankness.
    suspend fun createRemoteTripComment(
        tripId: String,
        body: String
    ): Result<FeedCommentMutationResult> {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return Result.failure(blankFeedObjectIdProblem("create_remote_trip_comment"))

        val dataSource = serverFeedDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))

        return try {
            authRepository.awaitSessionLoaded()
            // This check runs only after the session has loaded, so a user still being restored is
            // not reported as signed out. A null or blank id fails with FEED_AUTH_REQUIRED.
            if (authRepository.getCurrentUserId().isNullOrBlank()) {
                return Result.failure(feedAuthRequiredProblem("create_comment"))
            }

            // One id serves as both the client request id and the idempotency key. Each call draws
            // a new one, so calling this method again sends a different key.
            val requestId = requestIdProvider()
            val result = dataSource.createFeedComment(
                objectType = "trip",
                objectId = cleanTripId,
                request = ServerFeedCommentCreateRequestDto(body = body),
                clientRequestId = requestId,
                idempotencyKey = requestId
            )
            when (result) {
                is TripForFunApiResult.Success -> Result.success(result.data.toFeedCommentMutationResult())
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Result.failure(cause)
        }
    }

    // A blank comment id fails with COMMENT_ID_EMPTY from the feed_comments source, not the feed
    // object id problem.
    suspend fun deleteRemoteTripComment(commentId: String): Result<FeedCommentMutationResult> {
        val cleanCommentId = commentId.trim()
        if (cleanCommentId.isBlank()) return Result.failure(blankFeedCommentIdProblem("delete_remote_trip_comment"))

        val dataSource = serverFeedDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))

        return try {
            authRepository.awaitSessionLoaded()
            if (authRepository.getCurrentUserId().isNullOrBlank()) {
                return Result.failure(feedAuthRequiredProblem("delete_comment"))
            }

            val result = dataSource.deleteFeedComment(
                commentId = cleanCommentId,
                clientRequestId = requestIdProvider()
            )
            when (result) {
                is TripForFunApiResult.Success -> Result.success(result.data.toFeedCommentMutationResult())
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Result.failure(cause)
        }
    }

    // The shared path for all four reaction setters, which have already trimmed and checked
    // objectId. The object type is always "trip", and none of the callers here pass evidenceRef,
    // so it is always null.
    private suspend fun setFeedReaction(
        objectId: String,
        reactionType: String,
        active: Boolean,
        evidenceType: String? = null,
        evidenceRef: String? = null
    ): Result<FeedSocialDto> {
        val dataSource = serverFeedDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))

        return try {
            authRepository.awaitSessionLoaded()
            if (authRepository.getCurrentUserId().isNullOrBlank()) {
                return Result.failure(feedAuthRequiredProblem("set_reaction"))
            }

            val result = dataSource.setFeedReaction(
                objectType = "trip",
                objectId = objectId,
                reactionType = reactionType,
                request = ServerFeedReactionRequestDto(
                    active = active,
                    evidenceType = evidenceType,
                    evidenceRef = evidenceRef
                ),
                clientRequestId = requestIdProvider()
            )
            // Only the social block of the response is returned to the caller.
            when (result) {
                is TripForFunApiResult.Success -> Result.success(result.data.social)
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Result.failure(cause)
        }
    }

    // Reads unsynced public trips from the trip DAO and hands that upstream, together with this
    // repository, to PendingTripsFlow. flowOn runs everything before it on the IO dispatcher.
    fun observePendingTrips(): Flow<List<PendingFeedTrip>> = db.tripDao()
        .observeUnsyncedPublicTrips()
        .let { upstream -> PendingTripsFlow(upstream, this) }
        .flowOn(Dispatchers.IO)

    // Builds a new TripSyncRepository on every call and does not trim tripId, unlike the remote
    // calls.
    suspend fun retryTrip(tripId: String): Result<Unit> =
        TripSyncRepository(appContext, db).enqueuePublish(tripId)

    suspend fun cancelTripUpload(tripId: String): Result<Unit> =
        TripSyncRepository(appContext, db).cancelUpload(tripId)

    // Steps run in a fixed order: check the id, load the session, require a user id, then check
    // the data source. It then fetches the public detail to confirm ownership and sends the
    // unpublish request. Finally it resets the local trip.
    suspend fun unpublishRemoteTrip(tripId: String): Result<Unit> {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return Result.failure(blankFeedObjectIdProblem("unpublish_remote_trip"))

        return try {
            authRepository.awaitSessionLoaded()
            val userId = authRepository.getCurrentUserId()
                ?: return Result.failure(feedAuthRequiredProblem("unpublish_trip"))
            val dataSource = serverTripDataSource
                ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))

            val detailResult = dataSource.getPublicTripDetail(
                tripId = cleanTripId,
                clientRequestId = requestIdProvider()
            )
            val detail = when (detailResult) {
                is TripForFunApiResult.Success -> detailResult.data
                is TripForFunApiResult.Failure -> return Result.failure(TripForFunApiException(detailResult.error))
            }

            // Ownership is compared against the server's copy of the trip. On a mismatch nothing
            // is sent; the call fails with a non-retryable FEED_DELETE_FORBIDDEN problem carrying
            // status 403.
            if (detail.userId != userId) {
                return Result.failure(
                    feedProblemException(
                        code = "FEED_DELETE_FORBIDDEN",
                        source = "feed",
                        title = "Feed post delete is forbidden.",
                        detail = "The current user is not allowed to delete the selected feed post.",
                        retryable = false,
                        httpStatus = 403,
                        details = mapOf("tripId" to cleanTripId)
                    )
                )
            }

            // The trip is unpublished by publishing it again with an unpublish request.
            val publishResult = dataSource.publishTrip(
                tripId = cleanTripId,
                request = detail.toServerUnpublishTripRequest(userId),
                clientRequestId = requestIdProvider()
            )
            // The Result of cancelTripUpload is discarded, so a successful server call always
            // reports success, whatever happens locally.
            when (publishResult) {
                // The local trip goes back to a draft, as Cancel upload leaves it, so a later edit doesn't
                // publish it again; a trip that isn't on this device has nothing to change.
                is TripForFunApiResult.Success -> cancelTripUpload(cleanTripId).let { Result.success(Unit) }
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(publishResult.error))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Result.failure(cause)
        }
    }

    // Builds the upload preview entirely from the database and the current auth state; no network
    // call is made.
    internal suspend fun buildPendingFeedTrip(trip: Trip): PendingFeedTrip {
        // Edited points win whenever any exist. Only when the edited list is empty does the
        // preview fall back to the originally recorded points.
        val editedPoints = db.trackPointDao().getEditedPointsForTrip(trip.tripId).ifEmpty {
            db.trackPointDao().getOriginalPointsForTrip(trip.tripId)
        }
        // POIs use the same edited-then-original fallback and are sorted by timestamp, so the
        // orderIndex below follows time.
        val editedPois = db.poiDao().getEditedPOIsForTrip(trip.tripId).ifEmpty {
            db.poiDao().getOriginalPOIsForTrip(trip.tripId)
        }.sortedBy { it.timestamp }
        val domainTrip = TripInfo(
            id = trip.tripId,
            title = trip.title,
            coverPhotoUri = trip.coverPhotoUri,
            startTime = trip.startTime,
            endTime = trip.endTime,
            status = "public",
            displayMode = try {
                // valueOf throws on a stored name that matches no constant, so an unknown or
                // renamed value falls back to FULL_TRACK instead of failing the whole preview.
                DisplayMode.valueOf(trip.displayMode)
            } catch (e: Exception) {
                DisplayMode.FULL_TRACK
            },
            tripType = try {
                // Likewise, an unrecognised trip type falls back to BY_CAR.
                TripType.valueOf(trip.tripType)
            } catch (e: Exception) {
                TripType.BY_CAR
            },
            trackPoints = editedPoints.map { point -> GeoPoint(lat = point.lat, lon = point.lon, timestamp = point.timestamp) },
            pois = editedPois.mapIndexed { index, point ->
                PoiPoint(
                    lat = point.lat,
                    lon = point.lon,
                    type = point.type,
                    note = point.note,
                    timestamp = point.timestamp,
                    orderIndex = index,
                    triggerRadiusMeters = point.triggerRadiusMeters,
                    photoUri = point.photoUri,
                    remoteId = point.remoteId,
                    title = point.title,
                    altitudeMeters = point.altitudeMeters
                )
            }
        )
        // Statistics are computed from the full track, before any simplification, so distance and
        // duration do not depend on the preview.
        val stats = TripEditor.recalculateStatistics(domainTrip)
        // Only tracks with more than 180 points are simplified: 181 points go through
        // simplifyTrack, while 180 are kept as they are. Only the preview track changes.
        val previewTrip = domainTrip.copy(
            trackPoints = if (domainTrip.trackPoints.size > 180) MapProcessing.simplifyTrack(domainTrip.trackPoints) else domainTrip.trackPoints
        )

        // Each group stays in time order because partition keeps order, and photo POIs come first.
        // Example: POIs at t=1 (no photo), t=2 (photo) and t=3 (photo) get orderIndex 0 for t=2, 1
        // for t=3 and 2 for t=1.
        val orderedPois = domainTrip.pois
            .sortedBy { it.timestamp }
            .partition { !it.photoUri.isNullOrBlank() }
            .let { (withPhoto, withoutPhoto) -> withPhoto + withoutPhoto }
            .mapIndexed { index, point ->
                RemotePoi(
                    id = point.remoteId,
                    title = point.title?.takeIf { it.isNotBlank() } ?: point.note.lineSequence().firstOrNull()?.takeIf { it.isNotBlank() },
                    note = point.note,
                    type = point.type,
                    lat = point.lat,
                    lon = point.lon,
                    imageUrl = point.photoUri,
                    orderIndex = index,
                    triggerRadiusMeters = point.triggerRadiusMeters,
                    altitudeMeters = point.altitudeMeters,
                    timestamp = point.timestamp
                )
            }

        // The username falls back to "Tu" when there is no display name. The preview image is the
        // cover photo, or else the first POI with an image in the photo-first order. poiCount
        // counts every POI. A POI with a blank title takes the first line of its note, but only if
        // that line is non-blank: "\nCafe" yields null.
        return PendingFeedTrip(
            tripId = trip.tripId,
            preview = RemoteTripSummary(
                id = trip.tripId,
                title = trip.title,
                startTime = trip.startTime,
                tripType = trip.tripType,
                distanceMeters = stats.totalDistanceMeters,
                durationMillis = stats.durationMillis,
                avgSpeedKmh = stats.averageSpeedKmh,
                username = authRepository.getCurrentDisplayName() ?: "Tu",
                previewImageUrl = trip.coverPhotoUri ?: orderedPois.firstOrNull { !it.imageUrl.isNullOrBlank() }?.imageUrl,
                previewPois = orderedPois,
                poiCount = domainTrip.pois.size,
                trackPreview = previewTrip.trackPoints.map { point ->
                    RemoteTrackPoint(
                        lat = point.lat,
                        lon = point.lon,
                        timestamp = point.timestamp
                    )
                }
            ),
            syncState = trip.syncState,
            syncError = TripSyncFailure.fromPersistedCode(trip.syncError)
                ?: if (trip.syncState == "failed") TripSyncFailure.Unknown else null
        )
    }

    // Non-retryable, and tagged with the calling action so the failing operation can be told
    // apart.
    private fun blankFeedObjectIdProblem(action: String): TripForFunProblemException = feedProblemException(
        code = "FEED_OBJECT_ID_EMPTY",
        source = "feed",
        title = "Feed object id is empty.",
        detail = "A feed operation was requested without a non-empty object id.",
        retryable = false,
        details = mapOf("action" to action)
    )

    // Same shape as the object id problem, but with the feed_comments source and its own code.
    private fun blankFeedCommentIdProblem(action: String): TripForFunProblemException = feedProblemException(
        code = "COMMENT_ID_EMPTY",
        source = "feed_comments",
        title = "Comment id is empty.",
        detail = "A comment operation was requested without a non-empty comment id.",
        retryable = false,
        details = mapOf("action" to action)
    )

    // Returned when the loaded session has no user id. The action, for example "set_reaction",
    // identifies the call.
    private fun feedAuthRequiredProblem(action: String): TripForFunProblemException = feedProblemException(
        code = "FEED_AUTH_REQUIRED",
        source = "feed",
        title = "Authentication is required.",
        detail = "The user must be signed in before performing this feed operation.",
        retryable = false,
        details = mapOf("action" to action)
    )

    // httpStatus is passed on as status. Only the unpublish ownership check sets it; every other
    // problem leaves it null.
    private fun feedProblemException(
        code: String,
        source: String,
        title: String,
        detail: String,
        retryable: Boolean,
        httpStatus: Int? = null,
        details: Map<String, String> = emptyMap()
    ): TripForFunProblemException = tripForFunProblemException(
        code = code,
        source = source,
        title = title,
        detail = detail,
        retryable = retryable,
        status = httpStatus,
        details = details
    )
}

/**
 * A single AuthRepository is shared by the ProfileRepository and its server data source. With the
 * default argument, each call creates a new one.
 */
fun createTripForFunProfileRepository(
    authRepository: AuthRepository = AuthRepository(),
): ProfileRepository =
    ProfileRepository(
        authRepo = authRepository,
        serverProfileDataSource = createTripForFunServerProfileDataSource(authRepository),
    )

private const val FEED_COMMENTS_PAGE_SIZE = 20

private const val FEED_REACTION_USERS_PAGE_SIZE = 20

private const val SERVER_FEED_PAGE_SIZE = 50

private const val SERVER_FEED_PLACES_PAGE_SIZE = 100

private const val FEED_VERIFIED_VISIT_EVIDENCE_TYPE = "self_attested_visit_v1"

private const val FEED_RECOMMEND_EVIDENCE_TYPE = "self_attested_recommendation_v1"

/**
 * A negative totalCount is clamped to 0. A user whose id is blank after trimming is dropped from
 * the list. Optional strings are trimmed, and blank ones become null, so a displayName of "  "
 * becomes null.
 */
internal fun ServerFeedReactionUsersPageDto.toFeedReactionUsersPage(): FeedReactionUsersPage =
    FeedReactionUsersPage(
        objectType = objectType,
        objectId = objectId,
        reactionType = reactionType,
        totalCount = totalCount.coerceAtLeast(0),
        users = users.mapNotNull { user ->
            val userId = user.userId.trim().ifBlank { return@mapNotNull null }
            FeedReactionUserItem(
                userId = userId,
                displayName = user.displayName?.trim()?.takeIf { it.isNotBlank() },
                avatarUrl = user.avatarUrl?.trim()?.takeIf { it.isNotBlank() },
                reactedAt = user.reactedAt?.trim()?.takeIf { it.isNotBlank() },
                evidenceType = user.evidenceType?.trim()?.takeIf { it.isNotBlank() },
            )
        },
    )

/**
 * Comments that fail validation are silently dropped. A blank cursor becomes null, so callers
 * never receive an empty-string cursor.
 */
internal fun ServerFeedCommentsPageDto.toFeedCommentsPage(): FeedCommentsPage =
    FeedCommentsPage(
        objectType = objectType,
        objectId = objectId,
        comments = items.mapNotNull { it.toFeedCommentItem() },
        nextCursor = nextCursor?.trim()?.takeIf { it.isNotBlank() },
        social = social,
    )

/**
 * The nested comment becomes null when it is missing or when it fails the id checks in
 * toFeedCommentItem.
 */
internal fun ServerFeedCommentMutationResponseDto.toFeedCommentMutationResult(): FeedCommentMutationResult =
    FeedCommentMutationResult(
        objectType = objectType,
        objectId = objectId,
        commentId = commentId?.trim()?.takeIf { it.isNotBlank() },
        status = status?.trim()?.takeIf { it.isNotBlank() },
        comment = comment?.toFeedCommentItem(),
        social = social,
    )

/**
 * Returns null, dropping the comment, when the comment id, object type, object id or author user
 * id is blank after trimming.
 */
private fun ServerFeedCommentDto.toFeedCommentItem(): FeedCommentItem? {
    val normalizedCommentId = commentId.trim().takeIf { it.isNotBlank() } ?: return null
    val normalizedObjectType = objectType.trim().takeIf { it.isNotBlank() } ?: return null
    val normalizedObjectId = objectId.trim().takeIf { it.isNotBlank() } ?: return null
    // The author id is nullable, so orEmpty turns null into "", which then fails the blank check
    // like any other empty id.
    val normalizedAuthorId = author.userId?.trim().orEmpty().takeIf { it.isNotBlank() } ?: return null
    // The body may be blank; only the identifiers are required.
    val normalizedBody = body.trim()
    // A blank status defaults to "visible". Timestamps are trimmed, and blank ones become null.
    return FeedCommentItem(
        commentId = normalizedCommentId,
        objectType = normalizedObjectType,
        objectId = normalizedObjectId,
        authorUserId = normalizedAuthorId,
        authorDisplayName = author.displayName?.trim()?.takeIf { it.isNotBlank() },
        authorAvatarUrl = author.avatarUrl?.trim()?.takeIf { it.isNotBlank() },
        body = normalizedBody,
        status = status.trim().takeIf { it.isNotBlank() } ?: "visible",
        createdAt = createdAt?.trim()?.takeIf { it.isNotBlank() },
        updatedAt = updatedAt?.trim()?.takeIf { it.isNotBlank() },
        deletedAt = deletedAt?.trim()?.takeIf { it.isNotBlank() },
    )
}

/**
 * Only three sorts have a server value; every other sort, such as the NEWEST default, yields null
 * and is sent as no sort.
 */
internal fun PublicPlaceSort.serverFeedSortValue(): String? =
    when (this) {
        PublicPlaceSort.RECOMMENDED -> "recommended"
        PublicPlaceSort.POPULAR -> "popular"
        PublicPlaceSort.VERIFIED -> "verified"
        else -> null
    }
