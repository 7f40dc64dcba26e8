package com.example.tripforfun

import android.content.Context
import android.net.Uri
import android.provider.Settings
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.KSerializer

internal val USER_SYNC_RUN_MUTEX = Mutex()
private const val USER_SYNC_PULL_LIMIT = 100
private const val USER_SYNC_MAX_PULL_PAGES = 20

/**
 * Media references must use exactly this field name, or they are ignored on restore.
 */
private const val USER_SYNC_MEDIA_FIELD_PHOTO_URI = "photoUri"

/**
 * A trip cover reference must use exactly this field name, or it is ignored on restore.
 */
private const val USER_SYNC_MEDIA_FIELD_TRIP_COVER = "coverPhotoUri"

/**
 * 5 × 1024 × 1024 = 5,242,880 bytes (5 MiB).
 */
private const val USER_SYNC_MEDIA_MAX_BYTES = 5L * 1024L * 1024L

private const val USER_SYNC_ROUTE_EXECUTION_ENTITY_ID = "route_execution_state"

private const val USER_SYNC_ROUTE_MATERIALIZATION_REPAIR_LIMIT = 50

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
 * Only TRIP_POI and MEDIA_ASSET are excluded. Every other type, including any added later, is
 * allowed.
 */
fun canAutoQueueMissingUserSyncEntityDelete(
    entityType: UserSyncEntityType
): Boolean = when (entityType) {
    UserSyncEntityType.TRIP_POI,
    UserSyncEntityType.MEDIA_ASSET -> false
    else -> true
}

/**
 * Any local POI for the trip keeps it in place when the remote side deletes it.
 */
fun shouldPreserveLocalTripPoiOnRemoteDelete(
    localPois: List<POI>
): Boolean = localPois.isNotEmpty()

/**
 * Picks the newest updatedAt, then the newest timestamp. On a full tie a non-original POI wins,
 * since it ranks 1 against 0. An empty list gives null.
 */
internal fun List<POI>.localTripPoiForRemoteDeleteRepair(): POI? =
    maxWithOrNull(
        compareBy<POI> { poi -> poi.updatedAt }
            .thenBy { poi -> poi.timestamp }
            .thenBy { poi -> if (poi.isOriginal) 0 else 1 }
    )

/**
 * Sync bookkeeping comes from the existing row. A trip not yet stored starts as "local_only" with
 * no error and no last-sync time.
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

internal val UserSyncPullApplyResult.hasFailure: Boolean
    get() = retryableFailure || nonRetryableFailure

/**
 * Change counts add up, and the revision is the larger non-null one. Failure flags are ORed, and
 * the other result's error code and message win when present.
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

internal fun BuilderSessionItemEntity.toUserSyncBuilderSessionItemPayloadDto(): UserSyncBuilderSessionItemPayloadDto =
    UserSyncBuilderSessionItemPayloadDto(
        sessionId = sessionId,
        itemId = itemId,
        positionIndex = positionIndex,
        isLocked = isLocked,
        usageMode = usageMode,
        addedFrom = addedFrom
    )

internal fun UserSyncBuilderSessionItemPayloadDto.toRestoredBuilderSessionItem(): BuilderSessionItemEntity =
    BuilderSessionItemEntity(
        sessionId = sessionId,
        itemId = itemId,
        positionIndex = positionIndex,
        isLocked = isLocked,
        usageMode = usageMode,
        addedFrom = addedFrom
    )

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
 * A file with no extension is reported as "webp".
 */
internal fun UserSyncLocalMediaAsset.toUserSyncMediaAssetPayloadDto(): UserSyncMediaAssetPayloadDto =
    UserSyncMediaAssetPayloadDto(
        mediaId = mediaId,
        mimeType = mimeType,
        byteSize = byteSize,
        sha256 = sha256,
        extension = file.extension.ifBlank { "webp" },
        references = references,
        updatedAtMs = updatedAtMs
    )

/**
 * Returns null when neither an active nor a last session is stored.
 */
internal fun TripArchitectExecutionPersistence.toUserSyncRouteExecutionStatePayloadDto(): UserSyncRouteExecutionStatePayloadDto? {
    val activeSession = load()
    val lastSession = loadLast()
    if (activeSession == null && lastSession == null) return null
    return UserSyncRouteExecutionStatePayloadDto(
        activeExecutionId = activeSession?.executionId,
        lastExecutionId = lastSession?.executionId,
        activeSessionJson = activeSession?.encodeForStorage(),
        lastSessionJson = lastSession?.encodeForStorage(),
        // Newest positive session timestamp, otherwise the current time.
        updatedAt = listOfNotNull(activeSession?.updatedAt, lastSession?.updatedAt)
            .maxOrNull()
            ?.takeIf { it > 0L }
            ?: System.currentTimeMillis()
    )
}

internal fun TripRouteArtifactEntity.toUserSyncTripRouteArtifactPayloadDto(
    effectiveSnapshot: UserSyncEffectiveRouteSnapshotDto?
): UserSyncTripRouteArtifactPayloadDto =
    UserSyncTripRouteArtifactPayloadDto(
        artifactVersion = artifactVersion,
        tripId = tripId,
        generatedAt = generatedAt,
        rawArchiveEncoding = rawArchiveEncoding,
        rawArchiveSha256 = rawArchiveSha256,
        rawArchiveCompressedSha256 = rawArchiveCompressedSha256,
        rawArchiveJsonBytes = rawArchiveJsonBytes,
        rawArchiveCompressedBytes = rawArchiveCompressedBytes,
        effectiveRouteSnapshot = effectiveSnapshot,
        effectiveRouteSnapshotSha256 = effectiveSnapshotSha256,
        effectiveRouteSnapshotBytes = effectiveSnapshotBytes,
        originalPointCount = originalPointCount,
        effectivePointCount = effectivePointCount,
        distanceMeters = distanceMeters,
        durationMillis = durationMillis
    )

/**
 * A route artifact stays "synced" only when the hash is unchanged and it was already synced. A
 * null previous hash or state always gives "pending".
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
 * Returns null unless sourceTripId is non-blank. A trimmed sourcePoiId wins; otherwise the id is
 * derived from position, creation time and index 0.
 */
fun MyPlaceEntity.linkedTripPoiRemoteId(): String? {
    val tripId = sourceTripId?.trim()?.takeIf { it.isNotBlank() } ?: return null
    return sourcePoiId?.trim()?.takeIf { it.isNotBlank() }
        ?: stableTripPoiRemoteId(tripId, lat, lon, createdAt, 0)
}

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
 * The stable id and the rewritten orderIndex both take the POI's position in the effective list.
 * It returns null when no effective POI has this remote id.
 */
internal suspend fun AppDatabase.getEffectiveTripPoiByRemoteId(
    tripId: String,
    poiRemoteId: String
): POI? = getEffectivePoisForTrip(tripId)
    .mapIndexed { idx, poi -> poi.withStableTripPoiRemoteId(idx).copy(orderIndex = idx) }
    .firstOrNull { poi -> poi.remoteId == poiRemoteId }

internal fun tripPoiEntityId(
    tripId: String,
    poiRemoteId: String
): String = "$tripId:$poiRemoteId"

/**
 * The string is split at the first ':', so the tripId cannot contain ':' but the poiRemoteId can.
 * For example, "t1:p:2" gives tripId "t1" and poiRemoteId "p:2". It returns null when ':' is
 * missing, first or last.
 */
internal fun String.toTripPoiEntityKey(): TripPoiEntityKey? {
    val separatorIndex = indexOf(':')
    if (separatorIndex <= 0 || separatorIndex == lastIndex) return null
    return TripPoiEntityKey(
        tripId = substring(0, separatorIndex),
        poiRemoteId = substring(separatorIndex + 1)
    )
}

private fun BuilderSessionItemEntity.userSyncEntityId(): String = "$sessionId:$itemId"

private fun UserSyncBuilderSessionItemPayloadDto.userSyncEntityId(): String = "$sessionId:$itemId"

/**
 * The split rule is the same as for trip POI keys: the first ':' separates the parts, and neither
 * part may be empty.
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
 * The local revision is part of the hashed text, so each delete of the same entity at a new
 * revision hashes differently.
 */
internal fun UserSyncOperationEntity.myPlaceDeletePayloadHash(): String =
    "delete:${entityType}:$entityId:$localRevision".encodeToByteArray().sha256Hex()

internal fun UserSyncOperationEntity.genericDeletePayloadHash(): String =
    "delete:${entityType}:$entityId:$localRevision".encodeToByteArray().sha256Hex()

/**
 * TRIP is not in this set.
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
 * Locale.US keeps case mapping stable on every device locale. For example, TRIP_POI becomes
 * "trip_poi".
 */
internal fun UserSyncEntityType.syncEntityTypeValue(): String =
    name.lowercase(Locale.US)

/**
 * The hash covers the network JSON encoding, so any change to that encoder's settings changes
 * every hash.
 */
internal fun <T> T.payloadHash(serializer: KSerializer<T>): String =
    tripForFunNetworkJson.encodeToString(serializer, this).encodeToByteArray().sha256Hex()

/**
 * The device timestamp is the local revision, and a stored payload hash takes priority over a
 * recomputed one.
 */
internal fun UserSyncOperationEntity.toGenericDeleteMutation(
    entityType: UserSyncEntityType
): UserSyncMutationDto =
    UserSyncMutationDto(
        entityType = entityType,
        entityId = entityId,
        operation = "delete",
        operationId = operationId,
        baseServerRevision = baseServerRevision,
        localRevision = localRevision,
        updatedAtDeviceMs = localRevision,
        payloadHash = payloadHash ?: genericDeletePayloadHash(),
        tombstone = true
    )

internal fun <T> UserSyncOperationEntity.toJsonPayloadMutation(
    entityType: UserSyncEntityType,
    entityId: String,
    localRevision: Long,
    updatedAtDeviceMs: Long,
    payload: T,
    serializer: KSerializer<T>
): UserSyncMutationDto {
    // The JSON is encoded once for both the hash and the size. The size counts UTF-8 bytes, not
    // characters, so "é" counts as 2.
    val payloadJson = tripForFunNetworkJson.encodeToString(serializer, payload)
    return UserSyncMutationDto(
        entityType = entityType,
        entityId = entityId,
        operation = "upsert",
        operationId = operationId,
        baseServerRevision = baseServerRevision,
        localRevision = localRevision,
        updatedAtDeviceMs = updatedAtDeviceMs,
        payloadHash = payloadHash ?: payloadJson.encodeToByteArray().sha256Hex(),
        payloadElement = tripForFunNetworkJson.encodeToJsonElement(serializer, payload),
        payloadSizeBytes = payloadJson.encodeToByteArray().size
    )
}

internal suspend fun AppDatabase.restoreLinkedTripPoisForTrip(tripId: String) {
    myPlaceDao().getBySourceTripId(tripId).forEach { place ->
        upsertLinkedTripPoiFromMyPlace(place)
    }
}

// Returns false only when the linked trip does not exist locally.
internal suspend fun AppDatabase.upsertLinkedTripPoiFromMyPlace(place: MyPlaceEntity): Boolean {
    // A place without a linked trip has nothing to restore, and that counts as success.
    val remoteId = place.linkedTripPoiRemoteId() ?: return true
    val restored = place.toLinkedTripPoi(remoteId) ?: return true
    if (tripDao().getTripById(restored.tripId) == null) return false
    val dao = poiDao()
    val existing = dao.getPOIsByRemoteId(restored.tripId, remoteId)
    if (existing.isEmpty()) {
        dao.insertPOI(restored)
    } else {
        // Every POI sharing this remote id is updated. A null photoUri or title keeps the old
        // value, but altitude is overwritten even with null. orderIndex and isOriginal keep their
        // existing values.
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
                    altitudeMeters = restored.altitudeMeters
                )
            )
        }
    }
    // Also reached after inserting or updating, so only a missing trip returns false.
    return true
}

// Returns false when any referenced entity could not be found locally.
suspend fun applyRestoredMediaReferences(
    db: AppDatabase,
    payload: UserSyncMediaAssetPayloadDto,
    restoredPath: String
): Boolean {
    var allReferencesApplied = true
    // A reference whose entity id does not parse, an unknown field or an unhandled entity type is
    // skipped without marking failure.
    payload.references.forEach { reference ->
        when (reference.entityType) {
            UserSyncEntityType.TRIP_POI -> {
                if (reference.field == USER_SYNC_MEDIA_FIELD_PHOTO_URI) {
                    val key = reference.entityId.toTripPoiEntityKey()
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
                        // Refreshes the linked trip POI so it picks up the new photo. A missing
                        // linked trip is not counted as a failure here.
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
    // Both sides are canonicalized, so "..", "." and symlinks are resolved before the containment
    // check.
    val root = mediaRoot.canonicalFile
    val file = runCatching { File(rawPath).canonicalFile }.getOrNull() ?: return null
    val rootPath = root.path
    val filePath = file.path
    // The separator is appended so a sibling such as "/data/media2" does not pass as being under
    // "/data/media".
    if (filePath != rootPath && !filePath.startsWith(rootPath + File.separator)) return null
    // An empty file counts as unusable and gives null, the same as a missing one.
    return file.takeIf { it.exists() && it.isFile && it.length() > 0L }
}

internal fun restoredMediaFile(
    mediaRoot: File,
    mediaId: String,
    extension: String
): File {
    // The extension is lowercased, limited to letters and digits, and cut to 8 characters, falling
    // back to "webp". For example, "J.P-G" becomes "jpg".
    val safeExtension = extension.lowercase(Locale.US)
        .filter { char -> char.isLetterOrDigit() }
        .take(8)
        .ifBlank { "webp" }
    // Media ids longer than 64 characters are cut, so ids that share their first 64 characters map
    // to the same file.
    return File(mediaRoot, "user_sync_${mediaId.take(64)}.$safeExtension")
}

internal fun File.userSyncMimeType(): String =
    when (extension.lowercase(Locale.US)) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "application/octet-stream"
    }

private fun File.sha256Hex(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            // read returns -1 at end of stream, which ends the loop.
            if (read <= 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Two lowercase hex digits per byte gives 64 characters for SHA-256.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
}

/**
 * Unknown errors are retried. A RemoteError is retried when it is flagged retryable or its status
 * is 408, 429 or any 5xx.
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
 * For example, 408, 429, 500 and 503 are retryable, while 400, 404 and 409 are not.
 */
private fun isRetryableUserSyncStatus(status: Int): Boolean =
    status == 408 || status == 429 || status in 500..599

/**
 * Either the tombstone flag or a "delete" operation in any letter case marks a deletion.
 */
internal fun UserSyncChangeDto.isDeleteOperation(): Boolean =
    tombstone || operation.equals("delete", ignoreCase = true)

/**
 * A failed or null ANDROID_ID lookup becomes an empty string, so all such devices hash to one
 * shared id.
 */
internal fun Context.userSyncDeviceId(): String {
    val androidId = runCatching {
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull().orEmpty()
    // The result is "android-" plus 24 lowercase hex characters, 32 characters in all.
    return "android-${androidId.encodeToByteArray().sha256Hex().take(24)}"
}

/**
 * The stream is closed by use before toByteArray runs, so the gzip trailer is already written;
 * reading output inside the block would give a truncated archive.
 */
fun ByteArray.gzip(): ByteArray {
    val output = ByteArrayOutputStream()
    GZIPOutputStream(output).use { gzip -> gzip.write(this) }
    return output.toByteArray()
}

fun ByteArray.gunzip(): ByteArray =
    GZIPInputStream(ByteArrayInputStream(this)).use { input -> input.readBytes() }

fun ByteArray.sha256Hex(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(this)
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

/**
 * The id is lowercased, and every character other than letters, digits, '-', '_' and ':' becomes
 * '-'. It is capped at 180 characters. For example, "Trip POI/7" becomes "trip-poi-7".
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
