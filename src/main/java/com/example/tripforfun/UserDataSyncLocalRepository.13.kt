package com.example.tripforfun

import kotlinx.serialization.json.decodeFromJsonElement

internal class UserDataSyncLocalRepository(
    private val db: AppDatabase,
) {
    private suspend fun applyRemoteBuilderSessionChange(change: UserSyncChangeDto) {
        val entityType = syncEntityTypeValue(UserSyncEntityType.BUILDER_SESSION)
        if (change.isDeleteOperation()) {
            db.builderSessionDao().deleteById(change.entityId)
            // The sync state row goes with the entity, so no state is left for a row that no
            // longer exists.
            db.userSyncEntityStateDao().delete(entityType, change.entityId)
            return
        }
        // A non-delete change without a payload throws an IllegalStateException here, before
        // anything is written.
        val payload = tripForFunNetworkJson.decodeFromJsonElement<UserSyncBuilderSessionPayloadDto>(
            change.payload ?: error("Pulled builder_session change ${change.entityId} did not include a payload.")
        )
        db.builderSessionDao().upsert(payload.toRestoredBuilderSession())
        // This runs after the upsert, so state is marked synced only once the row is stored. It is
        // keyed by the payload's sessionId, not change.entityId.
        markPulledGenericEntitySynced(
            entityType = entityType,
            entityId = payload.sessionId,
            payloadHash = change.payloadHash,
            serverRevision = change.serverRevision,
            updatedAt = payload.updatedAtMs,
        )
    }

    private suspend fun applyRemoteBuilderBasketItemChange(change: UserSyncChangeDto) {
        val entityType = syncEntityTypeValue(UserSyncEntityType.BUILDER_BASKET_ITEM)
        if (change.isDeleteOperation()) {
            db.tripBasketDao().deleteBasketItemById(change.entityId)
            db.userSyncEntityStateDao().delete(entityType, change.entityId)
            return
        }
        val payload = tripForFunNetworkJson.decodeFromJsonElement<UserSyncBuilderBasketItemPayloadDto>(
            change.payload ?: error("Pulled builder_basket_item change ${change.entityId} did not include a payload.")
        )
        db.tripBasketDao().upsertBasketItem(payload.toRestoredBuilderBasketItem())
        // Recorded under the payload's itemId, with savedAtMs as its update time.
        markPulledGenericEntitySynced(
            entityType = entityType,
            entityId = payload.itemId,
            payloadHash = change.payloadHash,
            serverRevision = change.serverRevision,
            updatedAt = payload.savedAtMs,
        )
    }
}
