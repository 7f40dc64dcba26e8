package com.example.tripforfun

import androidx.room.withTransaction
import java.util.Locale

internal class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long = {
        System.currentTimeMillis()
    }
) {
    private suspend fun reconcileManualRestoreIfSafe(
        manual: Boolean,
        dataSource: UserSyncRemoteDataSource,
        pullResult: UserSyncPullApplyResult,
    ): UserSyncPullApplyResult {
        if (!manual || pullResult.hasFailure) {
            return pullResult
        }

        // A manual full re-pull runs only when no local operation is pending, in progress or
        // failed, and the first pull had no failure.
        val pendingOrInProgress =
            db.userSyncOperationDao().countPendingOrInProgress()
        if (pendingOrInProgress > 0) {
            return pullResult
        }

        val failed = db.userSyncOperationDao().countFailed()
        if (failed > 0) {
            return pullResult
        }

        // sinceRevision 0 pulls from the start, and the result is merged with the first pull.
        val refreshedPullResult = pullAndApplyRemoteChanges(
            dataSource = dataSource,
            sinceRevision = 0L,
        )
        return pullResult merge refreshedPullResult
    }

    private suspend fun applyPulledChanges(
        changes: List<UserSyncChangeDto>,
    ): UserSyncPulledChangeApplyResult {
        // An empty list returns zero without opening a transaction.
        if (changes.isEmpty()) {
            return UserSyncPulledChangeApplyResult(appliedCount = 0)
        }

        var appliedCount = 0
        val deferredChanges = mutableListOf<UserSyncChangeDto>()

        // Every change is applied in one transaction, so an exception on any change, such as a
        // missing payload, rolls back the whole batch.
        db.withTransaction {
            changes.forEach { change ->
                when (change.entityType.trim().lowercase()) {
                    UserSyncEntityType.FAVORITE.wireValue -> {
                        applyRemoteFavoriteChange(change)
                        appliedCount += 1
                    }

                    UserSyncEntityType.RECENT.wireValue -> {
                        applyRemoteRecentChange(change)
                        appliedCount += 1
                    }

                    UserSyncEntityType.LIST.wireValue -> {
                        applyRemoteListChange(change)
                        appliedCount += 1
                    }

                    UserSyncEntityType.TRIP.wireValue -> {
                        // A trip whose local deletion is still in progress is held back rather
                        // than applied. It is not counted in appliedCount and is returned in
                        // deferredChanges for the caller.
                        if (hasInProgressLocalTripDeletion(change.entityId)) {
                            deferredChanges += change
                            return@forEach
                        }
                        applyRemoteTripChange(change)
                        appliedCount += 1
                    }

                    UserSyncEntityType.MY_PLACE.wireValue -> {
                        applyRemoteMyPlaceChange(change)
                        appliedCount += 1
                    }

                    UserSyncEntityType.SETTINGS.wireValue,
                    UserSyncEntityType.PROFILE.wireValue -> {
                        applyRemoteSettingsChange(change)
                        appliedCount += 1
                    }

                    else -> Unit
                }
            }
        }

        return UserSyncPulledChangeApplyResult(
            appliedCount = appliedCount,
            deferredChanges = deferredChanges,
        )
    }

    private suspend fun applyRemoteTripChange(change: UserSyncChangeDto) {
        if (change.isDeleteOperation()) {
            db.tripDao().deleteTrip(change.entityId)
            return
        }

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
        // Linked trip POIs are restored only after the trip row is written.
        restoreLinkedTripPoisForTrip(
            db = db,
            tripId = payload.tripId,
        )
    }

    private suspend fun applyRemoteMyPlaceChange(change: UserSyncChangeDto) {
        // Locale.US keeps this key the same whatever the device locale is.
        val entityType = "MY_PLACE".lowercase(Locale.US)
        if (change.isDeleteOperation()) {
            db.myPlaceDao().deleteById(change.entityId)
            // The sync state row is removed along with the place, so no stale hash or revision
            // remains.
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

        db.myPlaceDao().upsert(restoredPlace)
        upsertLinkedTripPoiFromMyPlace(
            db = db,
            place = restoredPlace,
        )
        // This records the applied payload hash and server revision for the place.
        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityType = entityType,
                entityId = payload.placeId,
                lastAppliedPayloadHash = change.payloadHash,
                status = "synced",
                updatedAtMs = nowProvider(),
                lastAppliedRevision = change.serverRevision,
                tombstoneAtMs = null,
                sourceClientId = null,
                semanticUpdatedAtMs = payload.updatedAtMs,
            )
        )
    }

}
