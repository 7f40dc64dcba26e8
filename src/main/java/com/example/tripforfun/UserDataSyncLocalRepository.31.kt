package com.example.tripforfun

class UserDataSyncLocalRepository(
    private val db: AppDatabase
) {

    private suspend fun enqueueGenericEntityDeleteInternal(
        entityType: UserSyncEntityType,
        entityId: String,
        deletedAt: Long
    ) {
        val entityTypeValue = syncEntityTypeValue(entityType)
        val existingState = db.userSyncEntityStateDao().get(
            entityTypeValue = entityTypeValue,
            entityId = entityId
        )
        // Including deletedAt in the hash makes each delete time distinct: the same entity deleted
        // at 1000 and at 2000 gives two different hashes, and so two different operation IDs.
        val deleteHash = sha256Hex(
            "delete:$entityTypeValue:$entityId:$deletedAt".encodeToByteArray()
        )

        // lastSyncedAt and serverRevision carry over from any existing state and are null when
        // there is none; old error fields are cleared.
        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityTypeValue = entityTypeValue,
                entityId = entityId,
                lastLocalContentHash = deleteHash,
                syncStatus = "pending",
                lastSyncedAt = existingState?.lastSyncedAt,
                serverRevision = existingState?.serverRevision,
                lastErrorCode = null,
                lastErrorMessage = null,
                deletedAt = deletedAt
            )
        )

        // The ID is built from type, "delete", entity ID and the first 16 hex characters of the
        // hash, so repeating the same delete at the same time reuses the ID.
        val operationId = toStableUserSyncOperationId(
            listOf(
                "user-sync",
                entityTypeValue,
                "delete",
                entityId,
                deleteHash.take(16)
            ).joinToString(":")
        )

        db.userSyncOperationDao().upsert(
            UserSyncOperationEntity(
                operationId = operationId,
                entityTypeValue = entityTypeValue,
                entityId = entityId,
                operationType = "delete",
                status = "pending",
                attemptCount = 0,
                nextRetryAt = deletedAt,
                payloadHash = deleteHash,
                queuedAt = deletedAt,
                serverRevision = existingState?.serverRevision,
                errorCode = null,
                errorMessage = null,
                createdAt = deletedAt,
                updatedAt = deletedAt
            )
        )

        // Both calls run after the upsert and pass this operation's ID as the one to keep.
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityTypeValue = entityTypeValue,
            entityId = entityId,
            keepOperationType = "upsert",
            keepOperationId = operationId
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityTypeValue = entityTypeValue,
            entityId = entityId,
            keepOperationType = "delete",
            keepOperationId = operationId
        )
    }

    private suspend fun enqueueMissingGenericDeletes(
        entityType: UserSyncEntityType,
        currentEntityIds: Set<String>,
        deletedAt: Long
    ) {
        if (!canAutoQueueMissingUserSyncEntityDelete(entityType)) return

        // An empty prefix matches every tracked entity of this type.
        val trackedIds = db.userSyncEntityStateDao().getByEntityTypeAndEntityIdPrefix(
            entityTypeValue = syncEntityTypeValue(entityType),
            entityIdPrefix = ""
        )
            .map { state -> state.entityId }

        // An empty currentEntityIds queues a delete for every tracked entity of this type, all
        // stamped with the same deletedAt.
        trackedIds
            .filterNot { trackedEntityId -> trackedEntityId in currentEntityIds }
            .forEach { missingEntityId ->
                enqueueGenericEntityDeleteInternal(
                    entityType = entityType,
                    entityId = missingEntityId,
                    deletedAt = deletedAt
                )
            }
    }

}
