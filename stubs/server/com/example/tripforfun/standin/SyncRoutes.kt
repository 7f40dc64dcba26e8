// Stand-in for the app's backend private-sync endpoints (/v1/me/sync/manifest, /push, /pull), run on this machine for
// tests and the start command: keeps each signed-in user's pushed mutations, the latest one per entity, under that
// user's increasing revisions, and pages them back from a revision on.
package com.example.tripforfun.standin

import com.example.tripforfun.UserSyncAcceptedChangeDto
import com.example.tripforfun.UserSyncChangeDto
import com.example.tripforfun.UserSyncConflictDto
import com.example.tripforfun.UserSyncCountsDto
import com.example.tripforfun.UserSyncEntityType
import com.example.tripforfun.UserSyncManifestDto
import com.example.tripforfun.UserSyncPullPageDto
import com.example.tripforfun.UserSyncPushRequestDto
import com.example.tripforfun.UserSyncPushResponseDto
import com.example.tripforfun.UserSyncQuotaStateDto
import java.time.Instant
import java.util.Base64

/** One user's sync store: the revision counter and the latest change of each (entity type, entity id). */
class StandInSyncStore {
    var revision = 0L
    val latest = mutableMapOf<Pair<UserSyncEntityType, String>, UserSyncChangeDto>()
}

/** Every user's sync store; one lock. */
class StandInSync {
    private val lock = Any()
    private val stores = mutableMapOf<String, StandInSyncStore>()

    fun <T> locked(userId: String, block: StandInSyncStore.() -> T): T =
        synchronized(lock) { stores.getOrPut(userId) { StandInSyncStore() }.block() }
}

private const val SYNC_QUOTA_BYTES = 512L * 1024L * 1024L
private const val SYNC_MAX_MUTATION_BYTES = 16L * 1024L * 1024L

/** Bytes a change holds on the server: its compressed archive, else its payload as JSON. */
private fun UserSyncChangeDto.storedBytes(): Long =
    if (compressedBytes > 0) compressedBytes else payload?.toString()?.encodeToByteArray()?.size?.toLong() ?: 0L

private fun StandInSyncStore.quota(): UserSyncQuotaStateDto {
    val used = latest.values.filterNot { it.tombstone }.sumOf { it.storedBytes() }
    val percent = (used * 100 / SYNC_QUOTA_BYTES).toInt()
    return UserSyncQuotaStateDto(
        usedBytes = used,
        limitBytes = SYNC_QUOTA_BYTES,
        remainingBytes = (SYNC_QUOTA_BYTES - used).coerceAtLeast(0L),
        usagePercent = percent,
        exceeded = used > SYNC_QUOTA_BYTES,
        warning = percent >= 80,
        maxMutationBytes = SYNC_MAX_MUTATION_BYTES,
    )
}

private fun StandInSyncStore.manifest(): UserSyncManifestDto {
    val live = latest.values.filterNot { it.tombstone }
    fun count(type: UserSyncEntityType) = live.count { it.entityType == type }
    return UserSyncManifestDto(
        serverRevision = revision,
        counts = UserSyncCountsDto(
            entityCount = live.size,
            tripCount = count(UserSyncEntityType.TRIP),
            tripRouteArtifactCount = count(UserSyncEntityType.TRIP_ROUTE_ARTIFACT),
            myPlaceCount = count(UserSyncEntityType.MY_PLACE),
            builderSessionCount = count(UserSyncEntityType.BUILDER_SESSION),
            mediaAssetCount = count(UserSyncEntityType.MEDIA_ASSET),
            compressedBytes = live.sumOf { it.compressedBytes },
            uncompressedBytes = live.sumOf { it.uncompressedBytes },
        ),
        quota = quota(),
        generatedAt = Instant.now().toString(),
    )
}

internal fun StandInRoutes.syncRoutes() {
    val sync = StandInSync()

    route("GET", "/v1/me/sync/manifest") { call ->
        val user = call.requireUser()
        call.respondEnvelope(sync.locked(user.id) { manifest() })
    }

    // A mutation whose base revision is older than the entity's latest one is a conflict; the others are kept in
    // order, each under the next revision. A mutation without a base revision overwrites.
    route("POST", "/v1/me/sync/push") { call ->
        val user = call.requireUser()
        val request = call.readJson<UserSyncPushRequestDto>()
        val response = sync.locked(user.id) {
            val accepted = mutableListOf<UserSyncAcceptedChangeDto>()
            val conflicts = mutableListOf<UserSyncConflictDto>()
            request.changes.forEach { mutation ->
                val key = mutation.entityType to mutation.entityId
                val current = latest[key]
                val base = mutation.baseServerRevision
                if (current != null && base != null && base < current.serverRevision) {
                    conflicts += UserSyncConflictDto(
                        mutation.clientMutationId, mutation.entityType, mutation.entityId,
                        current.serverRevision, "base revision $base is older than ${current.serverRevision}",
                    )
                    return@forEach
                }
                val compressed = mutation.compressedPayloadBase64?.takeIf { it.isNotBlank() }?.let {
                    runCatching { Base64.getMimeDecoder().decode(it) }.getOrNull()
                        ?: throw StandInFailure(400, "VALIDATION_ERROR", "compressedPayloadBase64 is not Base64.")
                }
                revision += 1
                val delete = mutation.tombstone || mutation.operation.equals("delete", ignoreCase = true)
                latest[key] = UserSyncChangeDto(
                    serverRevision = revision,
                    entityType = mutation.entityType,
                    entityId = mutation.entityId,
                    operation = if (delete) "delete" else mutation.operation,
                    payloadHash = mutation.payloadHash,
                    payload = mutation.payload.takeUnless { delete },
                    payloadCompression = mutation.payloadCompression.takeUnless { delete },
                    compressedPayloadBase64 = mutation.compressedPayloadBase64.takeUnless { delete },
                    uncompressedBytes = if (delete) 0L else mutation.uncompressedBytes,
                    compressedBytes = if (delete) 0L else compressed?.size?.toLong() ?: 0L,
                    tombstone = delete,
                    updatedAt = Instant.now().toString(),
                )
                accepted += UserSyncAcceptedChangeDto(
                    mutation.clientMutationId, mutation.entityType, mutation.entityId, revision, mutation.payloadHash,
                )
            }
            UserSyncPushResponseDto(revision, accepted, conflicts, quota())
        }
        call.respondEnvelope(response)
    }

    // The changes after sinceRevision, oldest first; nextCursor is the last revision of the page.
    route("GET", "/v1/me/sync/pull") { call ->
        val user = call.requireUser()
        val since = call.query["sinceRevision"]?.let {
            it.toLongOrNull()?.takeIf { value -> value >= 0 }
                ?: throw StandInFailure(400, "VALIDATION_ERROR", "sinceRevision must be a revision.", mapOf("sinceRevision" to "invalid"))
        } ?: 0L
        val limit = call.query["limit"]?.let {
            it.toIntOrNull()?.takeIf { value -> value in 1..200 }
                ?: throw StandInFailure(400, "VALIDATION_ERROR", "limit must be 1 to 200.", mapOf("limit" to "out_of_range"))
        } ?: 100
        val page = sync.locked(user.id) {
            val after = latest.values.filter { it.serverRevision > since }.sortedBy { it.serverRevision }
            val changes = after.take(limit)
            UserSyncPullPageDto(revision, changes, changes.lastOrNull()?.serverRevision, after.size > changes.size)
        }
        call.respondEnvelope(page)
    }
}
