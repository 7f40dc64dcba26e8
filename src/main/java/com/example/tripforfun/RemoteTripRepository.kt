/*
 * Reads and writes trips, POIs and likes in Supabase Postgres through PostgREST queries, RPCs and
 * Realtime channels. Each public suspend method returns a Result, and most exceptions become
 * failures. The feed summary and trip detail reads fall back to plain table queries when their RPC
 * fails. Feed summaries are then enriched with preview POIs and like counts. The two flows emit
 * one fetch, then refetch after every change to the trips table. Publish, delete and like first
 * require a current user id.
 */
package com.example.tripforfun

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Holds one Supabase client plus auth and profile repositories for its lifetime. Every public
 * method is a suspend call returning Result, except the two flow builders, which return cold
 * flows.
 */
@Deprecated("Use Go API data sources. Supabase Postgres is not an app runtime DB after cutover.")
class RemoteTripRepository {
    private val client = SupabaseConfig.client
    /**
     * Supplies the current user id and email. A null id blocks publish, delete and like, and makes
     * likedByCurrentUser false.
     */
    private val authRepo = AuthRepository()
    /**
     * Consulted only by resolvePreferredUsername, when no usable override is given.
     */
    private val profileRepo = ProfileRepository()

    /**
     * Fails with the shared auth problem when signed out. Otherwise it reorders the POIs, computes
     * statistics and sends one publish RPC. Any exception from those steps becomes a failure
     * Result.
     */
    suspend fun publishTrip(
        tripInfo: TripInfo,
        usernameOverride: String? = null
    ): Result<Unit> {
        return try {
            if (authRepo.getCurrentUserId() == null) {
                return Result.failure(remoteTripAuthRequiredProblem("publish_trip"))
            }

            // Indexed POIs come first in ascending order, and unindexed ones go last in their
            // original order because sortedWith is stable. For example, indexes [2, null, 0]
            // become [0, 2, null].
            val normalizedTrip = tripInfo.copy(
                pois = tripInfo.pois.sortedWith(PublishPoiOrder())
            )
            val username = resolvePreferredUsername(usernameOverride)
            // Statistics are computed on the reordered trip, so they describe exactly the POI list
            // that is sent.
            val stats = TripEditor.recalculateStatistics(normalizedTrip)
            publishTripWithPoisRpc(
                tripInfo = normalizedTrip,
                username = username,
                stats = stats
            )
            Result.success(Unit)
        } catch (e: Exception) {
            // The exception goes to rethrowIfCancellation before being wrapped, so that helper
            // decides whether it escapes instead of becoming a failure.
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * Loads feed summaries via RPC; if the RPC fails, builds them from the trips table instead.
     */
    suspend fun getPublicFeedSummaries(): Result<List<RemoteTripSummary>> {
        return try {
            // The RPC takes no arguments, so an empty JSON object is sent.
            val params = buildJsonObject { }
            // Each decoded summary is enriched one at a time, and that step may issue further
            // queries per summary.
            val rpcResult = client.postgrest.rpc(
                function = "get_public_trip_feed_summaries",
                parameters = params
            ).decodeList<RemoteTripSummary>().map { augmentFeedSummaryPreview(it) }
            Result.success(augmentFeedSummaryLikes(rpcResult))
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            try {
                val tripRows = client.postgrest["trips"]
                    .select(Columns.ALL) {
                        filter { eq("is_public", true) }
                        order("created_at", Order.DESCENDING)
                    }
                    .decodeList<RemoteTripDetailRow>()

                val summaries = tripRows.map { row ->
                    val poiPreview = try {
                        // A null row id queries POIs with an empty string. A failing POI query
                        // leaves only that trip with an empty preview instead of failing the whole
                        // feed.
                        getPoisForTrip(row.id.orEmpty())
                    } catch (poiError: Exception) {
                        rethrowIfCancellation(poiError)
                        emptyList()
                    }
                    row.toFeedSummary(poiPreview)
                }
                Result.success(augmentFeedSummaryLikes(summaries))
            } catch (fallbackError: Exception) {
                rethrowIfCancellation(fallbackError)
                // When the fallback also fails, the original RPC error e is returned, not
                // fallbackError.
                Result.failure(e)
            }
        }
    }

    /**
     * Lists public trips newest first, decoded directly as RemoteTrip, and reorders each trip's
     * POIs with FeedPoiOrder.
     */
    suspend fun getPublicFeed(): Result<List<RemoteTrip>> {
        return try {
            val rows = client.postgrest["trips"]
                .select(Columns.ALL) {
                    filter { eq("is_public", true) }
                    order("created_at", Order.DESCENDING)
                }
                .decodeList<RemoteTrip>()
                .map { trip ->
                    trip.copy(pois = trip.pois.sortedWith(FeedPoiOrder()))
                }
            Result.success(rows)
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    suspend fun getPublicTripDetailNormalized(tripId: String): Result<RemoteTrip> {
        return try {
            val params = buildJsonObject {
                put("p_trip_id", tripId)
            }
            // An empty RPC result makes first() throw, which sends control to the getTripById
            // fallback.
            val trip = client.postgrest.rpc(
                function = "get_public_trip_detail_normalized",
                parameters = params
            ).decodeList<RemoteTrip>().first()
            Result.success(trip.copy(pois = trip.pois.sortedWith(DetailPoiOrder())))
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            try {
                // getTripById catches its own errors and returns a failure Result, so its failure
                // is returned as is. The RPC error is reported only if getTripById throws.
                getTripById(tripId)
            } catch (fallbackError: Exception) {
                rethrowIfCancellation(fallbackError)
                Result.failure(e)
            }
        }
    }

    /**
     * Runs two sequential queries: the trip row, then its POIs. A missing row makes first() throw,
     * and that error, like any other, becomes a failure Result.
     */
    suspend fun getTripById(tripId: String): Result<RemoteTrip> {
        return try {
            val trip = client.postgrest["trips"]
                .select(Columns.ALL) {
                    filter { eq("id", tripId) }
                    limit(1)
                }
                .decodeList<RemoteTripDetailRow>()
                .first()
            val pois = getPoisForTrip(tripId)
            Result.success(trip.toRemoteTrip(pois))
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * Filtering on both id and user_id means another user's trip matches no row. The delete result
     * is not inspected, so a zero-row delete still returns success.
     */
    suspend fun deleteOwnTrip(tripId: String): Result<Unit> {
        val userId = authRepo.getCurrentUserId()
            ?: return Result.failure(remoteTripAuthRequiredProblem("delete_own_trip"))

        return try {
            client.postgrest["trips"].delete {
                filter {
                    eq("id", tripId)
                    eq("user_id", userId)
                }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * Builds the shared error for signed-out mutations, with action naming the refused operation,
     * such as set_trip_liked.
     */
    private fun remoteTripAuthRequiredProblem(action: String): TripForFunProblemException {
        return tripForFunProblemException(
            code = "REMOTE_TRIP_AUTH_REQUIRED",
            source = "remote_trip_repository",
            title = "Authentication is required.",
            detail = "The user must be signed in before mutating a remote trip.",
            false,
            details = mapOf("action" to action)
        )
    }

    /**
     * Sorts on order_index on the server and again with PoiOrderIndex on the client, so null
     * indexes end up last whatever the server's null placement. Errors propagate to the caller.
     */
    private suspend fun getPoisForTrip(tripId: String): List<RemotePoi> {
        return client.postgrest["pois"]
            .select(Columns.ALL) {
                filter { eq("trip_id", tripId) }
                order("order_index", Order.ASCENDING)
            }
            .decodeList<RemotePoi>()
            .sortedWith(PoiOrderIndex())
    }

    /**
     * Completes one summary's preview by comparing up to three sources: the RPC's own preview, the
     * pois table and the detail RPC. The largest nonempty list wins, and the image URL and count
     * are updated to match.
     */
    private suspend fun augmentFeedSummaryPreview(summary: RemoteTripSummary): RemoteTripSummary {
        val currentPreview = summary.previewPois.toFeedPreviewPois()
        // A summary reporting zero POIs is returned untouched, which avoids any extra queries.
        if (summary.poiCount == 0) return summary
        // Returns early only when the preview covers poiCount and an image exists. For example,
        // poiCount 3 with 3 preview POIs and a nonblank URL returns at once, but a blank URL
        // continues.
        if (currentPreview.isNotEmpty() && currentPreview.size >= summary.poiCount && !summary.previewImageUrl.isNullOrBlank()) {
            return summary
        }

        val poisFromTable = try {
            getPoisForTrip(summary.id).toFeedPreviewPois()
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            emptyList()
        }

        // Queries detail only if the table gave fewer POIs than the current preview, or if both
        // are empty while poiCount is positive. For example, preview 2 and table 3 skips it, while
        // preview 2 and table 0 calls it.
        val poisFromDetail = if (
            poisFromTable.size < currentPreview.size ||
            (currentPreview.isEmpty() && poisFromTable.isEmpty() && summary.poiCount > 0)
        ) {
            // Detail lookup may itself fall back to getTripById, and any failure yields an empty
            // list through getOrNull.
            getPublicTripDetailNormalized(summary.id)
                .getOrNull()
                ?.pois
                ?.toFeedPreviewPois()
                .orEmpty()
        } else {
            emptyList()
        }

        // maxWithOrNull keeps the first of equally long lists, so ties favor the current preview.
        // For example, sizes 2, 2 and 0 select the current preview and return the summary
        // unchanged.
        val resolvedPreview = listOf(currentPreview, poisFromTable, poisFromDetail)
            .filter { it.isNotEmpty() }
            .maxWithOrNull(compareBy<List<RemotePoi>> { it.size })
            .orEmpty()

        if (resolvedPreview.isEmpty() || resolvedPreview == currentPreview) return summary

        // A nonblank existing image is kept, otherwise the first POI with a nonblank imageUrl is
        // used. poiCount never shrinks, so 2 with a 4-item preview becomes 4.
        return summary.copy(
            previewImageUrl = summary.previewImageUrl?.takeIf { it.isNotBlank() }
                ?: resolvedPreview.firstNotNullOfOrNull { poi ->
                    poi.imageUrl?.takeIf { it.isNotBlank() }
                },
            previewPois = resolvedPreview,
            poiCount = summary.poiCount.coerceAtLeast(resolvedPreview.size)
        )
    }

    /**
     * Reads every trip_likes row in one query and groups the rows by tripId. It then sets each
     * summary's count and whether the current user's id appears among its likes. Any error returns
     * the summaries unchanged.
     */
    private suspend fun augmentFeedSummaryLikes(
        summaries: List<RemoteTripSummary>
    ): List<RemoteTripSummary> {
        // Skips the likes query entirely when there is nothing to annotate.
        if (summaries.isEmpty()) return summaries
        return try {
            val currentUserId = authRepo.getCurrentUserId()
            val likeRows = client.postgrest["trip_likes"]
                .select(Columns.ALL)
                .decodeList<RemoteTripLikeRow>()
                .groupBy { it.tripId }

            summaries.map { summary ->
                val likes = likeRows[summary.id].orEmpty()
                summary.copy(
                    likeCount = likes.size,
                    likedByCurrentUser = currentUserId?.let { userId ->
                        likes.any { it.userId == userId }
                    } ?: false
                )
            }
        } catch (error: Exception) {
            rethrowIfCancellation(error)
            summaries
        }
    }

    /**
     * Liking upserts one (trip, user) row. Unliking deletes only rows matching both ids, so it
     * touches only the caller's own like.
     */
    suspend fun setTripLiked(tripId: String, liked: Boolean): Result<Unit> {
        val userId = authRepo.getCurrentUserId()
            ?: return Result.failure(remoteTripAuthRequiredProblem("set_trip_liked"))
        return try {
            if (liked) {
                client.postgrest["trip_likes"].upsert(
                    listOf(
                        RemoteTripLikeMutation(
                            tripId = tripId,
                            userId = userId
                        )
                    )
                )
            } else {
                client.postgrest["trip_likes"].delete {
                    filter {
                        eq("trip_id", tripId)
                        eq("user_id", userId)
                    }
                }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * Emits live feed updates. Starts with an initial fetch from get_public_trip_feed_summaries,
     * then subscribes to Realtime changes on the trips table.
     * On Realtime error the flow completes without further emissions.
     */
    fun getPublicFeedSummaryFlow(): Flow<List<RemoteTripSummary>> = flow {
        // A failed initial fetch emits nothing, and the subscription still starts.
        getPublicFeedSummaries().onSuccess { emit(it) }
        try {
            val channel = client.realtime.channel("public-feed-summary")
            // The change flow is declared before subscribe, as Supabase Realtime requires for the
            // listener to be registered.
            val changes = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
                table = "trips"
            }
            try {
                channel.subscribe()
                // Every insert, update or delete on trips refetches the full summary list,
                // including its per-summary queries, instead of applying the change.
                changes.collect {
                    getPublicFeedSummaries().onSuccess { emit(it) }
                }
            } finally {
                // NonCancellable lets channel removal finish even when the collector is cancelled.
                withContext(NonCancellable) { client.realtime.removeChannel(channel) }
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
        }
    }

    /**
     * Follows the same pattern as the summary flow, but with its own channel name, and refetches
     * the full getPublicFeed result on each trips change.
     */
    fun getPublicFeedFlow(): Flow<List<RemoteTrip>> = flow {
        getPublicFeed().onSuccess { emit(it) }
        try {
            val channel = client.realtime.channel("public-feed")
            val changes = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
                table = "trips"
            }
            try {
                channel.subscribe()
                changes.collect {
                    getPublicFeed().onSuccess { emit(it) }
                }
            } finally {
                withContext(NonCancellable) { client.realtime.removeChannel(channel) }
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
        }
    }

    /**
     * Uses the trimmed override if nonblank, then the profile display name, then the email. For
     * example, "  " is skipped, while " trip_user " becomes "trip_user".
     */
    private suspend fun resolvePreferredUsername(usernameOverride: String?): String? {
        return usernameOverride
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: profileRepo.resolvePreferredDisplayName()
            ?: authRepo.getCurrentUserEmail()
    }

    /**
     * Serializes the trip, statistics and username through PublishTripWithPoisParams into one JSON
     * object. The RPC response is not read, so success only means no exception was thrown.
     */
    private suspend fun publishTripWithPoisRpc(
        tripInfo: TripInfo,
        username: String?,
        stats: TripStatistics
    ) {
        val params = Json.encodeToJsonElement(
            PublishTripWithPoisParams.serializer(),
            tripInfo.toPublishTripWithPoisParams(
                stats = stats,
                username = username
            )
        ).jsonObject
        client.postgrest.rpc(
            function = "publish_trip_with_pois",
            parameters = params
        )
    }

}

/**
 * POI comparators ordering by orderIndex; POIs without an index come last.
 */
private class PublishPoiOrder : Comparator<PoiPoint> {
    /**
     * Equal indexes, or two null ones, compare as 0, so sortedWith keeps their incoming order.
     */
    override fun compare(a: PoiPoint, b: PoiPoint): Int = when {
        a.orderIndex != null && b.orderIndex != null -> a.orderIndex.compareTo(b.orderIndex)
        a.orderIndex != null -> -1
        b.orderIndex != null -> 1
        else -> 0
    }
}

/**
 * Same ordering as PublishPoiOrder, applied to RemotePoi in getPublicFeed.
 */
private class FeedPoiOrder : Comparator<RemotePoi> {
    override fun compare(a: RemotePoi, b: RemotePoi): Int = when {
        a.orderIndex != null && b.orderIndex != null -> a.orderIndex.compareTo(b.orderIndex)
        a.orderIndex != null -> -1
        b.orderIndex != null -> 1
        else -> 0
    }
}

/**
 * Same ordering, applied to the POIs returned by the detail RPC.
 */
private class DetailPoiOrder : Comparator<RemotePoi> {
    override fun compare(a: RemotePoi, b: RemotePoi): Int = when {
        a.orderIndex != null && b.orderIndex != null -> a.orderIndex.compareTo(b.orderIndex)
        a.orderIndex != null -> -1
        b.orderIndex != null -> 1
        else -> 0
    }
}

/**
 * Same ordering, applied after the server-side sort in getPoisForTrip.
 */
private class PoiOrderIndex : Comparator<RemotePoi> {
    override fun compare(a: RemotePoi, b: RemotePoi): Int = when {
        a.orderIndex != null && b.orderIndex != null -> a.orderIndex.compareTo(b.orderIndex)
        a.orderIndex != null -> -1
        b.orderIndex != null -> 1
        else -> 0
    }
}

/** Alias for feed/read-model access. */
typealias FeedRepository = RemoteTripRepository
