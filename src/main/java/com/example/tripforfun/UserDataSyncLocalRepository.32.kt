package com.example.tripforfun

import java.io.File
import kotlin.io.extension
import kotlin.math.max

internal class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val mediaRootProvider: (() -> File)? = null
) {
    // Collects the current media assets (trip covers, trip POI photos and my-place photos)
    // and groups them by file into sync assets.
    private suspend fun collectCurrentMediaAssets(): List<UserSyncLocalMediaAsset> {
        // Without a media root no media is collected. The root is canonicalised so files under it
        // can be matched by canonical path.
        val root = mediaRootProvider?.invoke()?.canonicalFile ?: return emptyList()
        val references = mutableListOf<Pair<File, UserSyncMediaReferenceDto>>()
        // Tracks, per file path, the newest timestamp among all entities that reference that file.
        val updatedAtByFile = mutableMapOf<String, Long>()

        db.tripDao().getAllTrips().forEach { trip ->
            trip.coverPhotoUri?.toUserSyncMediaFile(root)?.let { file ->
                references += file to UserSyncMediaReferenceDto(
                    entityType = UserSyncEntityType.TRIP,
                    entityId = trip.tripId,
                    field = "coverPhotoUri"
                )
                updatedAtByFile[file.absolutePath] = max(updatedAtByFile[file.absolutePath] ?: 0L, trip.updatedAt)
            }
            db.getEffectivePoisForTrip(trip.tripId).forEachIndexed { index, rawPoi ->
                val poi = rawPoi.withStableTripPoiRemoteId(index).copy(orderIndex = index)
                poi.photoUri?.toUserSyncMediaFile(root)?.let { file ->
                    references += file to UserSyncMediaReferenceDto(
                        entityType = UserSyncEntityType.TRIP_POI,
                        entityId = tripPoiEntityId(
                            tripId = poi.tripId,
                            remoteId = poi.stableTripPoiRemoteId()
                        ),
                        field = "photoUri"
                    )
                    // A POI photo counts as changed at the later of its updatedAt and timestamp.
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

        // Grouping by canonical path yields one asset per file even when several entities
        // reference it. Repeated references are dropped with distinct().
        return references
            .groupBy { pair -> pair.first.canonicalFile.absolutePath }
            .mapNotNull { (path, refs) ->
                val file = File(path)
                // Only non-empty regular files up to 5 MiB are synced.
                if (!file.exists() || !file.isFile || file.length() <= 0L || file.length() > 5242880L) return@mapNotNull null
                // The content hash is both remoteId and checksum, so the id changes whenever the
                // bytes do.
                val sha = file.sha256Hex()
                val mimeType = userSyncMimeType(file)
                val byteSize = file.length()
                // updatedAtMs falls back to the file's positive mtime, then to the current time,
                // when no entity timestamp was recorded for this path.
                val payload = UserSyncMediaAssetPayloadDto(
                    remoteId = sha,
                    mimeType = mimeType,
                    byteSize = byteSize,
                    contentSha256 = sha,
                    originalFormat = file.extension.ifBlank { "webp" },
                    references = refs.map { it.second }.distinct(),
                    updatedAtMs = updatedAtByFile[path]
                        ?: file.lastModified().takeIf { it > 0L }
                        ?: nowProvider()
                )
                UserSyncLocalMediaAsset(
                    sha,
                    file,
                    payload.mimeType,
                    payload.byteSize,
                    sha,
                    payload.references,
                    payload.updatedAtMs,
                    payloadHash(payload, UserSyncMediaAssetPayloadDto.serializer())
                )
            }
    }

}
