package com.example.tripforfun

class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long
) {
    // Handlers that apply pulled builder session item and builder plan snapshot changes to local storage.
    suspend fun applyRemoteBuilderSessionItemChange(change: UserSyncChangeDto): Boolean {
        val entityType = syncEntityTypeValue(UserSyncEntityType.BUILDER_SESSION_ITEM)
        // An entity id that does not parse into a session and item key is skipped and still
        // reported as handled.
        val entityKey = change.entityId.toBuilderSessionItemEntityKey() ?: return true

        if (change.isDeleteOperation()) {
            db.tripBasketDao().removeItemFromSession(
                sessionId = entityKey.sessionId,
                itemId = entityKey.itemId
            )
            db.userSyncEntityStateDao().delete(
                entityType = entityType,
                entityId = change.entityId
            )
            return true
        }

        val payload = change.payload?.let {
            tripForFunNetworkJson.decodeFromJsonElement(UserSyncBuilderSessionItemPayloadDto.serializer(), it)
        }
            ?: throw IllegalStateException(
                "Pulled builder_session_item change ${change.entityId} did not include a payload."
            )

        // Returns false with nothing written when the session or basket item is not stored
        // locally.
        db.builderSessionDao().getSessionById(payload.sessionId) ?: return false
        db.tripBasketDao().getBasketItemById(payload.itemId) ?: return false

        // Sync state is keyed by the id built from the payload, not by change.entityId.
        val entityId = userSyncEntityId(payload)
        // The row is written before its sync state is marked, so a failed write leaves the entity
        // unmarked.
        db.tripBasketDao().upsertSessionItem(payload.toRestoredBuilderSessionItem())
        markPulledGenericEntitySynced(
            entityType = entityType,
            entityId = entityId,
            payloadHash = change.payloadHash,
            serverRevision = change.serverRevision,
            updatedAt = nowProvider()
        )
        return true
    }

    suspend fun applyRemoteBuilderPlanSnapshotChange(change: UserSyncChangeDto): Boolean {
        val entityType = syncEntityTypeValue(UserSyncEntityType.BUILDER_PLAN_SNAPSHOT)
        if (change.isDeleteOperation()) {
            db.builderCandidateCacheDao().deleteCandidateById(change.entityId)
            db.userSyncEntityStateDao().delete(
                entityType = entityType,
                entityId = change.entityId
            )
            return true
        }

        val payload = change.payload?.let {
            tripForFunNetworkJson.decodeFromJsonElement(UserSyncBuilderPlanSnapshotPayloadDto.serializer(), it)
        }
            ?: throw IllegalStateException(
                "Pulled builder_plan_snapshot change ${change.entityId} did not include a payload."
            )
        // Returns false with nothing written when the owning session is not stored locally.
        db.builderSessionDao().getSessionById(payload.sessionId) ?: return false

        db.builderCandidateCacheDao().upsert(payload.toRestoredBuilderPlanSnapshot())
        // The sync timestamp comes from payload.updatedAtMs here, whereas session items use
        // nowProvider().
        markPulledGenericEntitySynced(
            entityType = entityType,
            entityId = payload.candidateId,
            payloadHash = change.payloadHash,
            serverRevision = change.serverRevision,
            updatedAt = payload.updatedAtMs
        )
        return true
    }
}
