// Stand-in for the app's backend social endpoints (/v1/social/...), run on this machine for tests and the start
// command: friend requests, friendships and presence between the accounts the stand-in holds.
package com.example.tripforfun.standin

import com.example.tripforfun.ServerFriendDto
import com.example.tripforfun.ServerFriendRelationshipDto
import com.example.tripforfun.ServerFriendRequestCreateRequestDto
import com.example.tripforfun.ServerFriendRequestDto
import com.example.tripforfun.ServerFriendRequestsPageDto
import com.example.tripforfun.ServerFriendsPageDto
import com.example.tripforfun.ServerPresenceDto
import com.example.tripforfun.ServerPresenceUpdateRequestDto
import com.example.tripforfun.ServerPresenceUpdateResponseDto
import com.example.tripforfun.ServerSocialProfileDto
import com.example.tripforfun.ServerSocialUserSearchPageDto
import com.example.tripforfun.ServerSocialUserSearchResultDto
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class StandInFriendRequest(val id: String, val fromUserId: String, val toUserId: String, val createdAt: Instant)

class StandInPresence(val status: String, val at: Instant)

/** Pending friend requests, friendships (unordered pairs) and each user's last presence; one lock. */
class StandInSocial {
    private val lock = Any()
    private val requests = mutableListOf<StandInFriendRequest>()
    private val friendships = mutableMapOf<Set<String>, Instant>()
    private val presence = mutableMapOf<String, StandInPresence>()
    private val answeredKeys = mutableMapOf<Pair<String, String>, ServerFriendRelationshipDto>()

    fun <T> locked(block: StandInSocial.() -> T): T = synchronized(lock) { block() }

    fun friendsOf(userId: String): Map<String, Instant> = locked {
        friendships.filterKeys { userId in it }.mapKeys { (pair, _) -> (pair - userId).single() }
    }

    fun pendingRequests(): List<StandInFriendRequest> = locked { requests.toList() }

    fun presenceOf(userId: String): StandInPresence? = locked { presence[userId] }

    fun setPresence(userId: String, status: String): StandInPresence = locked { StandInPresence(status, Instant.now()).also { presence[userId] = it } }

    /** "none", "friends", "pending_outgoing" (me → other) or "pending_incoming" (other → me). */
    fun relationship(me: String, other: String): String = locked {
        when {
            setOf(me, other) in friendships -> "friends"
            requests.any { it.fromUserId == me && it.toUserId == other } -> "pending_outgoing"
            requests.any { it.fromUserId == other && it.toUserId == me } -> "pending_incoming"
            else -> "none"
        }
    }

    /** A request to someone who already asked me makes us friends; a repeat of a pending one changes nothing. */
    fun sendRequest(me: String, target: String): Unit = locked {
        when (relationship(me, target)) {
            "none" -> requests += StandInFriendRequest(UUID.randomUUID().toString(), me, target, Instant.now())
            "pending_incoming" -> accept(requests.first { it.fromUserId == target && it.toUserId == me })
        }
    }

    fun request(requestId: String): StandInFriendRequest? = locked { requests.firstOrNull { it.id == requestId } }

    fun accept(request: StandInFriendRequest): Unit = locked {
        requests.remove(request)
        friendships[setOf(request.fromUserId, request.toUserId)] = Instant.now()
    }

    fun drop(request: StandInFriendRequest): Unit = locked { requests.remove(request) }

    fun unfriend(me: String, other: String): Boolean = locked { friendships.remove(setOf(me, other)) != null }

    /** The answer first given to this user's idempotency key, or [answer]'s, kept for the next repeat. */
    fun answerOnce(userId: String, key: String?, answer: () -> ServerFriendRelationshipDto): ServerFriendRelationshipDto = locked {
        if (key == null) answer() else answeredKeys.getOrPut(userId to key, answer)
    }
}

internal fun StandInRoutes.socialRoutes() {
    route("GET", "/v1/social/friends") { call ->
        val me = call.requireUser()
        val social = call.state.social
        val q = call.query["q"]?.trim()?.lowercase().orEmpty()
        val friends = social.friendsOf(me.id).mapNotNull { (userId, since) ->
            call.socialProfile(userId)?.takeIf { q.isEmpty() || it.displayName.orEmpty().lowercase().contains(q) }
                ?.let { ServerFriendDto(user = it, friendsSince = since.toString()) }
        }.sortedBy { it.user.displayName.orEmpty().lowercase() }
        val (page, nextCursor) = call.offsetPage(friends)
        val pending = social.pendingRequests()
        call.respondEnvelope(
            ServerFriendsPageDto(
                friends = page,
                nextCursor = nextCursor,
                incomingRequestCount = pending.count { it.toUserId == me.id },
                outgoingRequestCount = pending.count { it.fromUserId == me.id },
            ),
        )
    }

    // Confirmed accounts other than the caller whose name contains q, or whose e-mail is q.
    route("GET", "/v1/social/users") { call ->
        val me = call.requireUser()
        val q = call.query["q"]?.trim()?.lowercase().orEmpty()
        if (q.length < 2) throw StandInFailure(400, "INVALID_SOCIAL_USER_SEARCH", "The search needs at least 2 characters.", mapOf("q" to "too_short"))
        val users = call.state.accounts().filter { it.id != me.id && it.confirmedAt != null }.mapNotNull { account ->
            call.socialProfile(account.id)?.takeIf { it.displayName.orEmpty().lowercase().contains(q) || account.email == q }
        }.sortedBy { it.displayName.orEmpty().lowercase() }
            .map { ServerSocialUserSearchResultDto(user = it, relationship = call.state.social.relationship(me.id, it.userId)) }
        val (page, nextCursor) = call.offsetPage(users)
        call.respondEnvelope(ServerSocialUserSearchPageDto(users = page, nextCursor = nextCursor))
    }

    route("GET", "/v1/social/relationships/{userId}") { call ->
        val me = call.requireUser()
        call.respondEnvelope(call.relationshipWith(me.id, call.pathParams.getValue("userId")))
    }

    route("GET", "/v1/social/friend-requests") { call ->
        val me = call.requireUser()
        val incoming = when (call.query["direction"]) {
            "incoming" -> true
            "outgoing" -> false
            else -> throw StandInFailure(400, "VALIDATION_ERROR", "direction must be incoming or outgoing.", mapOf("direction" to "invalid"))
        }
        val requests = call.state.social.pendingRequests()
            .filter { if (incoming) it.toUserId == me.id else it.fromUserId == me.id }
            .sortedByDescending { it.createdAt }
            .mapNotNull { request ->
                val requester = call.socialProfile(request.fromUserId) ?: return@mapNotNull null
                val addressee = call.socialProfile(request.toUserId) ?: return@mapNotNull null
                ServerFriendRequestDto(request.id, requester, addressee, "pending", request.createdAt.toString())
            }
        val (page, nextCursor) = call.offsetPage(requests)
        call.respondEnvelope(ServerFriendRequestsPageDto(requests = page, nextCursor = nextCursor))
    }

    route("POST", "/v1/social/friend-requests") { call ->
        val me = call.requireUser()
        val target = call.readJson<ServerFriendRequestCreateRequestDto>().targetUserId.trim()
        if (target == me.id) throw StandInFailure(400, "VALIDATION_ERROR", "You can't send a friend request to yourself.", mapOf("targetUserId" to "self"))
        val answer = call.state.social.answerOnce(me.id, call.header("X-Idempotency-Key")) {
            call.relationshipWith(me.id, target) // an unknown user answers 404 before anything changes
            call.state.social.sendRequest(me.id, target)
            call.relationshipWith(me.id, target)
        }
        call.respondEnvelope(answer)
    }

    route("DELETE", "/v1/social/friend-requests/{requestId}") { call ->
        call.answerRequest(mine = { it.fromUserId }, other = { it.toUserId }) { call.state.social.drop(it) }
    }

    route("POST", "/v1/social/friend-requests/{requestId}/accept") { call ->
        call.answerRequest(mine = { it.toUserId }, other = { it.fromUserId }) { call.state.social.accept(it) }
    }

    route("POST", "/v1/social/friend-requests/{requestId}/reject") { call ->
        call.answerRequest(mine = { it.toUserId }, other = { it.fromUserId }) { call.state.social.drop(it) }
    }

    route("DELETE", "/v1/social/friends/{friendUserId}") { call ->
        val me = call.requireUser()
        val friendUserId = call.pathParams.getValue("friendUserId")
        if (!call.state.social.unfriend(me.id, friendUserId)) throw StandInFailure(404, "FRIEND_NOT_FOUND", "You are not friends with this user.")
        call.respondEnvelope(call.relationshipWith(me.id, friendUserId))
    }

    route("PUT", "/v1/social/presence") { call ->
        val me = call.requireUser()
        val status = call.readJson<ServerPresenceUpdateRequestDto>().status.trim().lowercase()
        if (status !in setOf("online", "recently_active", "offline")) {
            throw StandInFailure(400, "VALIDATION_ERROR", "Unknown presence status.", mapOf("status" to "invalid"))
        }
        call.respondEnvelope(ServerPresenceUpdateResponseDto(presence = call.state.social.setPresence(me.id, status).toDto()))
    }
}

/** The request named in the path, if the caller is its [mine] side; [change] applies, then the relationship with [other]. */
private fun StandInCall.answerRequest(
    mine: (StandInFriendRequest) -> String,
    other: (StandInFriendRequest) -> String,
    change: (StandInFriendRequest) -> Unit,
) {
    val me = requireUser()
    val request = state.social.request(pathParams.getValue("requestId"))?.takeIf { mine(it) == me.id }
        ?: throw StandInFailure(404, "FRIEND_REQUEST_NOT_FOUND", "No such friend request.")
    change(request)
    respondEnvelope(relationshipWith(me.id, other(request)))
}

private fun StandInCall.relationshipWith(me: String, other: String): ServerFriendRelationshipDto {
    if (state.accountById(other) == null) throw StandInFailure(404, "USER_NOT_FOUND", "No such user.")
    return ServerFriendRelationshipDto(other, state.social.relationship(me, other), state.social.presenceOf(other)?.toDto())
}

/** The account's name from its profile (PUT /v1/profile), else from its sign-up metadata. */
private fun StandInCall.socialProfile(userId: String): ServerSocialProfileDto? {
    val account = state.accountById(userId) ?: return null
    val profile = state.profile(userId)
    return ServerSocialProfileDto(
        userId = userId,
        displayName = profile?.displayName ?: (account.userMetadata["display_name"] as? JsonPrimitive)?.contentOrNull,
        avatarUrl = profile?.avatarUrl ?: (account.userMetadata["avatar_url"] as? JsonPrimitive)?.contentOrNull,
        presence = state.social.presenceOf(userId)?.toDto(),
    )
}

/** `?limit` (1–50, default 30) items from the offset in `?cursor`; the next offset while more remain. */
private fun <T> StandInCall.offsetPage(items: List<T>): Pair<List<T>, String?> {
    val limit = (query["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 50)
    val offset = query["cursor"]?.let { it.toIntOrNull() ?: throw StandInFailure(400, "VALIDATION_ERROR", "Bad cursor.", mapOf("cursor" to "invalid")) } ?: 0
    val page = items.drop(offset).take(limit)
    return page to (offset + limit).takeIf { it < items.size }?.toString()
}

private fun StandInPresence.toDto() = ServerPresenceDto(status = status, isOnline = status == "online", lastSeenAt = at.toString())
