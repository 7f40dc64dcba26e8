package com.example.tripforfun

class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long
) {
    // Queues an upsert for every builder session item, then deletes for synced items that no longer exist locally.
    private suspend fun refreshBuilderSessionItemsForSync(manual: Boolean) {
        val entityType = UserSyncEntityType.BUILDER_SESSION_ITEM
        val local = db.tripBasketDao().getAllSessionItems()
        // An empty local list yields an empty set, so every previously synced item gets a delete
        // queued.
        val currentIds = local.map { it.userSyncEntityId() }.toSet()

        for (entity in local) {
            val payload = entity.toUserSyncBuilderSessionItemPayloadDto()
            val entityId = entity.userSyncEntityId()
            val payloadHash = payload.payloadHash(UserSyncBuilderSessionItemPayloadDto.serializer())
            // Each session item gets a fresh nowProvider() reading as its revision, so revisions
            // change on every refresh even when the payload hash is unchanged.
            enqueueGenericEntityUpsertInternal(
                entityType = entityType,
                entityId = entityId,
                payloadHash = payloadHash,
                localRevision = nowProvider(),
                reason = if (manual) "manual_sync" else "sync_preflight"
            )
        }

        enqueueMissingGenericDeletes(entityType, currentIds, nowProvider())
    }

    // Queues an upsert for every selected builder plan snapshot, then deletes for snapshots no longer selected.
    private suspend fun refreshBuilderPlanSnapshotsForSync(manual: Boolean) {
        val entityType = UserSyncEntityType.BUILDER_PLAN_SNAPSHOT
        // Snapshots that are no longer selected are left out of currentIds and are queued for
        // deletion.
        val local = db.builderCandidateCacheDao().getSelectedCandidateSnapshots()
        val currentIds = local.map { it.candidateId }.toSet()

        for (entity in local) {
            val payload = entity.toUserSyncBuilderPlanSnapshotPayloadDto()
            val entityId = entity.candidateId
            val payloadHash = payload.payloadHash(UserSyncBuilderPlanSnapshotPayloadDto.serializer())
            // Unlike session items, the revision comes from updatedAt, so it stays the same across
            // refreshes until the snapshot itself changes.
            enqueueGenericEntityUpsertInternal(
                entityType = entityType,
                entityId = entityId,
                payloadHash = payloadHash,
                localRevision = entity.updatedAt,
                reason = if (manual) "manual_sync" else "sync_preflight"
            )
        }

        enqueueMissingGenericDeletes(entityType, currentIds, nowProvider())
    }

}
