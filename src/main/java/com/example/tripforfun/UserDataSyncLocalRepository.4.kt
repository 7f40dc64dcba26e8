package com.example.tripforfun

/**
 * Time for queued deletes comes only from nowProvider, so the caller decides which clock is used.
 */
class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long
) {

    /**
     * Each refresh enqueues an upsert per local row, keyed by id with a hash of its sync payload,
     * then queues deletes for ids absent from this snapshot.
     */
    private suspend fun refreshSavedPublicPlacesForSync(manual: Boolean) {
        val entityType = UserSyncEntityType.SAVED_PUBLIC_PLACE
        val places = db.savedPublicPlaceDao().getAll()
        // Ids come from the same snapshot as the upserts, so the delete pass checks against
        // exactly the rows just queued. An empty table gives an empty set, so no id of this type
        // counts as present.
        val currentIds = places.map { it.placeId }.toSet()
        places.forEach { entity ->
            val dto = entity.toUserSyncSavedPublicPlacePayloadDto()
            enqueueGenericEntityUpsertInternal(
                entityType = entityType,
                entityId = entity.placeId,
                payloadHash = payloadHash(dto, UserSyncSavedPublicPlacePayloadDto.serializer()),
                localRevision = entity.savedAt,
                reason = if (manual) "manual_sync" else "sync_preflight"
            )
        }
        // Queue deletes for entries that no longer exist locally
        enqueueMissingGenericDeletes(entityType, currentIds, nowProvider())
    }

    private suspend fun refreshBuilderSessionsForSync(manual: Boolean) {
        val entityType = UserSyncEntityType.BUILDER_SESSION
        val sessions = db.builderSessionDao().getAllSessions()
        val currentIds = sessions.map { it.sessionId }.toSet()
        // Sessions use updatedAt as their revision, while places and basket items use savedAt.
        sessions.forEach { entity ->
            val dto = entity.toUserSyncBuilderSessionPayloadDto()
            enqueueGenericEntityUpsertInternal(
                entityType = entityType,
                entityId = entity.sessionId,
                payloadHash = payloadHash(dto, UserSyncBuilderSessionPayloadDto.serializer()),
                localRevision = entity.updatedAt,
                reason = if (manual) "manual_sync" else "sync_preflight"
            )
        }
        // Queue deletes for entries that no longer exist locally
        enqueueMissingGenericDeletes(entityType, currentIds, nowProvider())
    }

    private suspend fun refreshBuilderBasketItemsForSync(manual: Boolean) {
        val entityType = UserSyncEntityType.BUILDER_BASKET_ITEM
        val items = db.tripBasketDao().getAllBasketItems()
        val currentIds = items.map { it.itemId }.toSet()
        items.forEach { entity ->
            val dto = entity.toUserSyncBuilderBasketItemPayloadDto()
            enqueueGenericEntityUpsertInternal(
                entityType = entityType,
                entityId = entity.itemId,
                payloadHash = payloadHash(dto, UserSyncBuilderBasketItemPayloadDto.serializer()),
                localRevision = entity.savedAt,
                reason = if (manual) "manual_sync" else "sync_preflight"
            )
        }
        // Queue deletes for entries that no longer exist locally
        enqueueMissingGenericDeletes(entityType, currentIds, nowProvider())
    }
}
