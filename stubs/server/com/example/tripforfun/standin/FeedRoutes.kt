// Stand-in for the app's backend feed endpoints (/v1/feed/..., /v1/trips/{id}/publish), run on this machine for tests
// and the start command: trips the clients publish, the reactions and comments they leave, and the feed pages and
// social counts computed from them for the asking user.
package com.example.tripforfun.standin

import com.example.tripforfun.FeedSocialDto
import com.example.tripforfun.GeoPoint
import com.example.tripforfun.RemoteAuthor
import com.example.tripforfun.RemoteTrip
import com.example.tripforfun.ServerFeedCommentCreateRequestDto
import com.example.tripforfun.ServerFeedCommentDto
import com.example.tripforfun.ServerFeedCommentMutationResponseDto
import com.example.tripforfun.ServerFeedCommentsPageDto
import com.example.tripforfun.ServerFeedPageDto
import com.example.tripforfun.ServerFeedReactionRequestDto
import com.example.tripforfun.ServerFeedReactionResponseDto
import com.example.tripforfun.ServerFeedReactionUserDto
import com.example.tripforfun.ServerFeedReactionUsersPageDto
import com.example.tripforfun.ServerFeedTripItemDto
import com.example.tripforfun.ServerPublishTripRequestDto
import com.example.tripforfun.ServerPublishTripResponseDto
import com.example.tripforfun.encodePolyline6
import com.example.tripforfun.previewRoutePoints
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** A trip as its owner last published it; it shows in the feed while `status` is public and `isPublic` is set. */
class StandInPublishedTrip(val request: ServerPublishTripRequestDto, val version: Long, val firstPublishedAt: Instant, val updatedAt: Instant) {
    val isListed: Boolean get() = request.isPublic && request.status.equals("public", ignoreCase = true)
}

class StandInReaction(val userId: String, val at: Instant, val evidenceType: String?)

class StandInComment(val id: String, val objectType: String, val objectId: String, val authorId: String, val body: String, val createdAt: Instant) {
    @Volatile var deletedAt: Instant? = null
}

/** Published trips, reactions (object, type → user → reaction) and comments; one lock. */
class StandInFeed {
    private val lock = Any()
    private val trips = LinkedHashMap<String, StandInPublishedTrip>()
    private val reactions = mutableMapOf<Triple<String, String, String>, LinkedHashMap<String, StandInReaction>>()
    private val comments = mutableListOf<StandInComment>()
    private val answeredKeys = mutableMapOf<Pair<String, String>, ServerFeedCommentMutationResponseDto>()

    fun <T> locked(block: StandInFeed.() -> T): T = synchronized(lock) { block() }

    fun trip(tripId: String): StandInPublishedTrip? = locked { trips[tripId] }

    fun trips(): List<StandInPublishedTrip> = locked { trips.values.toList() }

    fun publish(request: ServerPublishTripRequestDto): StandInPublishedTrip = locked {
        val now = Instant.now()
        val previous = trips[request.id]
        StandInPublishedTrip(request, (previous?.version ?: 0L) + 1, previous?.firstPublishedAt ?: now, now)
            .also { trips[request.id] = it }
    }

    fun setReaction(objectType: String, objectId: String, reactionType: String, userId: String, active: Boolean, evidenceType: String?) = locked {
        val users = reactions.getOrPut(Triple(objectType, objectId, reactionType)) { LinkedHashMap() }
        if (active) users.getOrPut(userId) { StandInReaction(userId, Instant.now(), evidenceType) } else users.remove(userId)
    }

    fun reactions(objectType: String, objectId: String, reactionType: String): List<StandInReaction> =
        locked { reactions[Triple(objectType, objectId, reactionType)]?.values?.toList().orEmpty() }

    fun addComment(objectType: String, objectId: String, authorId: String, body: String): StandInComment = locked {
        StandInComment(UUID.randomUUID().toString(), objectType, objectId, authorId, body, Instant.now()).also { comments += it }
    }

    fun comment(commentId: String): StandInComment? = locked { comments.firstOrNull { it.id == commentId } }

    /** Live comments of an object, newest first. */
    fun comments(objectType: String, objectId: String): List<StandInComment> = locked {
        comments.filter { it.objectType == objectType && it.objectId == objectId && it.deletedAt == null }.sortedByDescending { it.createdAt }
    }

    /** The answer first given to this user's idempotency key, or [answer]'s, kept for the next repeat. */
    fun answerOnce(userId: String, key: String?, answer: () -> ServerFeedCommentMutationResponseDto): ServerFeedCommentMutationResponseDto = locked {
        if (key == null) answer() else answeredKeys.getOrPut(userId to key, answer)
    }

    /** Counts of an object's reactions and live comments, with the flags of [viewerId]. */
    fun social(objectType: String, objectId: String, viewerId: String?): FeedSocialDto = locked {
        fun of(type: String) = reactions[Triple(objectType, objectId, type)].orEmpty()
        FeedSocialDto(
            commentCount = comments(objectType, objectId).size,
            likeCount = of("like").size,
            saveCount = of("save").size,
            recommendationCount = of("recommend").size,
            verifiedVisitCount = of("verified_visit").size,
            likedByCurrentUser = viewerId != null && viewerId in of("like"),
            savedByCurrentUser = viewerId != null && viewerId in of("save"),
            recommendedByCurrentUser = viewerId != null && viewerId in of("recommend"),
            verifiedByCurrentUser = viewerId != null && viewerId in of("verified_visit"),
        )
    }
}

private val FEED_REACTION_TYPES = setOf("like", "save", "recommend", "verified_visit")
private val FEED_SORTS = setOf("newest", "popular", "recommended", "verified")

internal fun StandInRoutes.feedRoutes() {
    route("POST", "/v1/trips/{tripId}/publish") { call ->
        val me = call.requireUser()
        val tripId = call.pathParams.getValue("tripId")
        val request = call.readJson<ServerPublishTripRequestDto>()
        if (request.id != tripId) throw StandInFailure(400, "VALIDATION_ERROR", "The body's id must match the path.", mapOf("id" to "mismatch"))
        if (request.userId != me.id) throw StandInFailure(403, "FORBIDDEN", "Trips are published by their owner only.", mapOf("user_id" to "not_caller"))
        if (request.title.isBlank()) throw StandInFailure(400, "VALIDATION_ERROR", "A trip needs a title.", mapOf("title" to "required"))
        val existing = call.state.feed.trip(tripId)
        if (existing != null && existing.request.userId != me.id) throw StandInFailure(403, "FORBIDDEN", "This trip belongs to another user.")
        val published = call.state.feed.publish(request)
        call.respondEnvelope(ServerPublishTripResponseDto(tripId, published.routeHash(), published.version, feedInvalidated = true))
    }

    // Listed trips, newest first unless sorted by social counts; scope "friends" keeps the caller's friends' trips.
    route("GET", "/v1/feed/trips") { call ->
        val viewer = call.signedInUser()
        val limit = call.query["limit"]?.let { it.toIntOrNull()?.takeIf { value -> value in 1..50 } ?: throw StandInFailure(400, "VALIDATION_ERROR", "limit must be 1-50.", mapOf("limit" to "out_of_range")) } ?: 20
        val sort = call.query["sort"]?.lowercase() ?: "newest"
        if (sort !in FEED_SORTS) throw StandInFailure(400, "VALIDATION_ERROR", "Unknown sort.", mapOf("sort" to "invalid"))
        val friends = when (call.query["scope"]?.lowercase()) {
            null, "", "all" -> null
            "friends" -> call.state.social.friendsOf((viewer ?: throw StandInFailure(401, "UNAUTHORIZED", "Sign-in required.")).id).keys
            else -> throw StandInFailure(400, "VALIDATION_ERROR", "Unknown scope.", mapOf("scope" to "invalid"))
        }
        val terms = call.query["q"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        val tags = call.queryAll("tag").map { it.lowercase() }.filter { it.isNotBlank() }
        val minScenic = call.query["minScenicScore"]?.let { it.toDoubleOrNull() ?: throw StandInFailure(400, "VALIDATION_ERROR", "Bad minScenicScore.", mapOf("minScenicScore" to "invalid")) }
        val bbox = call.query["bbox"]?.let { value ->
            value.split(',').mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 4 }
                ?: throw StandInFailure(400, "VALIDATION_ERROR", "bbox must be minLon,minLat,maxLon,maxLat.", mapOf("bbox" to "invalid"))
        }
        val items = call.state.feed.trips().filter { it.isListed }
            .filter { friends == null || it.request.userId in friends }
            .map { it to call.feedItem(it, viewer?.id) }
            .filter { (trip, item) -> terms.all { term -> trip.searchText(item).contains(term) } }
            .filter { (_, item) -> tags.all { it in item.tags } }
            .filter { (_, item) -> minScenic == null || (item.scenicScore ?: 0.0) >= minScenic }
            .filter { (_, item) -> bbox == null || (item.center.lon in bbox[0]..bbox[2] && item.center.lat in bbox[1]..bbox[3]) }
            .sortedWith(
                when (sort) {
                    "popular" -> compareByDescending<Pair<StandInPublishedTrip, ServerFeedTripItemDto>> { (_, item) -> item.social.likeCount + item.social.commentCount + item.social.saveCount }
                    "recommended" -> compareByDescending { (_, item) -> item.social.recommendationCount }
                    "verified" -> compareByDescending { (_, item) -> item.social.verifiedVisitCount }
                    else -> compareByDescending { (trip, _) -> trip.firstPublishedAt }
                }.thenByDescending { (trip, _) -> trip.firstPublishedAt },
            )
            .map { it.second }
        val offset = call.query["cursor"]?.let { it.toIntOrNull() ?: throw StandInFailure(400, "VALIDATION_ERROR", "Bad cursor.", mapOf("cursor" to "invalid")) } ?: 0
        call.respondEnvelope(
            ServerFeedPageDto(
                items = items.drop(offset).take(limit),
                nextCursor = (offset + limit).takeIf { it < items.size }?.toString(),
                feedVersion = call.state.feed.trips().sumOf { it.version }.toString(),
            ),
        )
    }

    route("GET", "/v1/feed/trips/{tripId}") { call ->
        val trip = call.listedTrip(call.pathParams.getValue("tripId"))
        val request = trip.request
        val social = call.state.feed.social("trip", request.id, call.signedInUser()?.id)
        call.respondEnvelope(
            RemoteTrip(
                id = request.id,
                userId = request.userId,
                title = request.title,
                startTime = request.startTime,
                endTime = request.endTime,
                status = request.status,
                displayMode = request.displayMode,
                tripType = request.tripType,
                trackData = request.trackData,
                routeGeometry = request.routeGeometry,
                routeActivity = request.routeActivity,
                pois = request.pois,
                isPublic = request.isPublic,
                distanceMeters = request.distanceMeters,
                durationMillis = request.durationMillis,
                avgSpeedKmh = request.avgSpeedKmh,
                username = call.displayNameOf(request.userId) ?: request.username,
                coverPhotoUri = request.coverPhotoUri,
                author = call.authorOf(request.userId),
                createdAt = trip.firstPublishedAt.toString(),
                likeCount = social.likeCount,
                likedByCurrentUser = social.likedByCurrentUser,
                social = social,
            ),
        )
    }

    route("PUT", "/v1/feed/reactions/{objectType}/{objectId}/{reactionType}") { call ->
        val me = call.requireUser()
        val (objectType, objectId, reactionType) = call.reactionTarget()
        val request = call.readJson<ServerFeedReactionRequestDto>()
        call.state.feed.setReaction(objectType, objectId, reactionType, me.id, request.active, request.evidenceType?.trim()?.takeIf { it.isNotEmpty() })
        call.respondEnvelope(
            ServerFeedReactionResponseDto(objectType, objectId, reactionType, request.active, call.state.feed.social(objectType, objectId, me.id)),
        )
    }

    route("GET", "/v1/feed/reactions/{objectType}/{objectId}/{reactionType}/users") { call ->
        val (objectType, objectId, reactionType) = call.reactionTarget()
        val limit = (call.query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 50)
        val reactions = call.state.feed.reactions(objectType, objectId, reactionType).sortedByDescending { it.at }
        call.respondEnvelope(
            ServerFeedReactionUsersPageDto(
                objectType = objectType,
                objectId = objectId,
                reactionType = reactionType,
                totalCount = reactions.size,
                users = reactions.take(limit).map { reaction ->
                    ServerFeedReactionUserDto(
                        userId = reaction.userId,
                        displayName = call.displayNameOf(reaction.userId),
                        avatarUrl = call.authorOf(reaction.userId).avatarUrl,
                        reactedAt = reaction.at.toString(),
                        evidenceType = reaction.evidenceType,
                    )
                },
            ),
        )
    }

    route("GET", "/v1/feed/comments/{objectType}/{objectId}") { call ->
        val (objectType, objectId) = call.commentTarget()
        val limit = (call.query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 50)
        val offset = call.query["cursor"]?.let { it.toIntOrNull() ?: throw StandInFailure(400, "VALIDATION_ERROR", "Bad cursor.", mapOf("cursor" to "invalid")) } ?: 0
        val comments = call.state.feed.comments(objectType, objectId)
        call.respondEnvelope(
            ServerFeedCommentsPageDto(
                objectType = objectType,
                objectId = objectId,
                items = comments.drop(offset).take(limit).map { call.commentDto(it) },
                nextCursor = (offset + limit).takeIf { it < comments.size }?.toString(),
                social = call.state.feed.social(objectType, objectId, call.signedInUser()?.id),
            ),
        )
    }

    route("POST", "/v1/feed/comments/{objectType}/{objectId}") { call ->
        val me = call.requireUser()
        val (objectType, objectId) = call.commentTarget()
        val body = call.readJson<ServerFeedCommentCreateRequestDto>().body.trim()
        if (body.isEmpty()) throw StandInFailure(400, "VALIDATION_ERROR", "A comment needs text.", mapOf("body" to "required"))
        if (body.length > 2000) throw StandInFailure(400, "VALIDATION_ERROR", "A comment is at most 2000 characters.", mapOf("body" to "too_long"))
        val answer = call.state.feed.answerOnce(me.id, call.header("X-Idempotency-Key")) {
            val comment = call.state.feed.addComment(objectType, objectId, me.id, body)
            ServerFeedCommentMutationResponseDto(objectType, objectId, comment.id, "published", call.commentDto(comment), call.state.feed.social(objectType, objectId, me.id))
        }
        call.respondEnvelope(answer, status = 201)
    }

    // The comment's author or the owner of the commented trip may delete it.
    route("DELETE", "/v1/feed/comments/{commentId}") { call ->
        val me = call.requireUser()
        val comment = call.state.feed.comment(call.pathParams.getValue("commentId"))?.takeIf { it.deletedAt == null }
            ?: throw StandInFailure(404, "COMMENT_NOT_FOUND", "No such comment.")
        val objectOwner = if (comment.objectType == "trip") call.state.feed.trip(comment.objectId)?.request?.userId else null
        if (comment.authorId != me.id && objectOwner != me.id) throw StandInFailure(403, "FORBIDDEN", "Only the author can delete this comment.")
        comment.deletedAt = Instant.now()
        call.respondEnvelope(
            ServerFeedCommentMutationResponseDto(
                comment.objectType, comment.objectId, comment.id, "deleted", call.commentDto(comment),
                call.state.feed.social(comment.objectType, comment.objectId, me.id),
            ),
        )
    }
}

private fun StandInCall.listedTrip(tripId: String): StandInPublishedTrip =
    state.feed.trip(tripId)?.takeIf { it.isListed } ?: throw StandInFailure(404, "TRIP_NOT_FOUND", "No such public trip.")

/** Reactions and comments go to listed trips. */
private fun StandInCall.requireObject(objectType: String, objectId: String) {
    if (objectType != "trip") throw StandInFailure(400, "VALIDATION_ERROR", "Unknown object type.", mapOf("objectType" to "invalid"))
    listedTrip(objectId)
}

private fun StandInCall.reactionTarget(): Triple<String, String, String> {
    val reactionType = pathParams.getValue("reactionType")
    if (reactionType !in FEED_REACTION_TYPES) throw StandInFailure(400, "VALIDATION_ERROR", "Unknown reaction type.", mapOf("reactionType" to "invalid"))
    val (objectType, objectId) = commentTarget()
    return Triple(objectType, objectId, reactionType)
}

private fun StandInCall.commentTarget(): Pair<String, String> {
    val objectType = pathParams.getValue("objectType")
    val objectId = pathParams.getValue("objectId")
    requireObject(objectType, objectId)
    return objectType to objectId
}

private fun StandInCall.commentDto(comment: StandInComment) = ServerFeedCommentDto(
    commentId = comment.id,
    objectType = comment.objectType,
    objectId = comment.objectId,
    author = authorOf(comment.authorId),
    body = comment.body,
    status = if (comment.deletedAt == null) "published" else "deleted",
    createdAt = comment.createdAt.toString(),
    updatedAt = comment.createdAt.toString(),
    deletedAt = comment.deletedAt?.toString(),
)

/** The name a user goes by: their profile's (PUT /v1/profile), else their sign-up metadata's. */
internal fun StandInCall.displayNameOf(userId: String): String? =
    state.profile(userId)?.displayName?.takeIf { it.isNotBlank() }
        ?: (state.accountById(userId)?.userMetadata?.get("display_name") as? JsonPrimitive)?.contentOrNull

internal fun StandInCall.authorOf(userId: String): RemoteAuthor = RemoteAuthor(
    userId = userId,
    displayName = displayNameOf(userId),
    avatarUrl = state.profile(userId)?.avatarUrl ?: (state.accountById(userId)?.userMetadata?.get("avatar_url") as? JsonPrimitive)?.contentOrNull,
)

/** The route points a trip was published with: its geometry's preview (else exact) shape, else its raw track. */
private fun StandInPublishedTrip.routePoints(): List<GeoPoint> =
    request.routeGeometry?.previewRoutePoints()?.takeIf { it.isNotEmpty() }
        ?: request.trackData.map { GeoPoint(it.lat, it.lon, it.timestamp) }

private fun StandInPublishedTrip.routeHash(): String {
    val shape = request.routeGeometry?.exact2D?.polyline ?: encodePolyline6(request.trackData.map { GeoPoint(it.lat, it.lon) })
    return MessageDigest.getInstance("SHA-256").digest(shape.toByteArray()).joinToString("") { "%02x".format(it) }
}

private fun StandInCall.feedItem(trip: StandInPublishedTrip, viewerId: String?): ServerFeedTripItemDto {
    val request = trip.request
    val points = trip.routePoints()
    return ServerFeedTripItemDto(
        tripId = request.id,
        ownerUserId = request.userId,
        title = request.title,
        username = displayNameOf(request.userId) ?: request.username,
        author = authorOf(request.userId),
        coverPhotoUri = request.coverPhotoUri ?: request.pois.sortedBy { it.orderIndex }.firstNotNullOfOrNull { it.imageUrl?.takeIf(String::isNotBlank) },
        routeHash = trip.routeHash(),
        tripType = request.tripType,
        previewPolyline6 = encodePolyline6(points),
        previewPointCount = points.size,
        center = points.getOrNull(points.size / 2)
            ?: request.pois.firstOrNull()?.let { GeoPoint(it.lat, it.lon) }
            ?: GeoPoint(0.0, 0.0),
        distanceMeters = request.distanceMeters,
        durationSeconds = (request.durationMillis / 1000).toInt(),
        scenicScore = request.routeGeometry?.scenicSummary?.scenicScore,
        tags = (listOf(request.tripType) + request.pois.map { it.type }).map { it.lowercase() }.filter { it.isNotBlank() }.distinct(),
        social = state.feed.social("trip", request.id, viewerId),
        publishedAt = trip.firstPublishedAt.toString(),
        createdAt = trip.firstPublishedAt.toString(),
    )
}

private fun StandInPublishedTrip.searchText(item: ServerFeedTripItemDto): String = buildString {
    append(request.title).append(' ').append(request.tripType).append(' ')
    item.username?.let { append(it).append(' ') }
    request.pois.forEach { poi -> append(poi.title.orEmpty()).append(' ').append(poi.note.orEmpty()).append(' ') }
}.lowercase()
