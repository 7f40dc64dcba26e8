package com.example.tripforfun

/**
 * Turns queued sync operations into outgoing mutations by reading the current local row for each
 * one. A queued upsert whose row no longer exists is removed from the queue instead of being sent.
 */
class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val executionPersistence: TripArchitectExecutionPersistence? = null
) {
    private suspend fun buildBuilderSessionMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        // A delete needs no local row, so it is built before any lookup, because the row may
        // already be gone.
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return toGenericDeleteMutation(operation = operation, entityType = UserSyncEntityType.BUILDER_SESSION)
        }
        val session = db.builderSessionDao().getSessionById(operation.entityId)
        if (session == null) {
            // The row was removed after this upsert was queued. Deleting the operation stops it
            // from coming back, and null tells the caller there is nothing to send.
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        return toJsonPayloadMutation(
            operation = operation,
            entityType = UserSyncEntityType.BUILDER_SESSION,
            remoteEntityId = session.sessionId,
            updatedAtMs = session.updatedAt,
            payloadVersion = session.updatedAt,
            payload = session.toUserSyncBuilderSessionPayloadDto(),
            serializer = UserSyncBuilderSessionPayloadDto.serializer()
        )
    }

    private suspend fun buildBuilderBasketItemMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return toGenericDeleteMutation(operation = operation, entityType = UserSyncEntityType.BUILDER_BASKET_ITEM)
        }
        val item = db.tripBasketDao().getBasketItemById(operation.entityId)
        if (item == null) {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        return toJsonPayloadMutation(
            operation = operation,
            entityType = UserSyncEntityType.BUILDER_BASKET_ITEM,
            remoteEntityId = item.itemId,
            updatedAtMs = item.savedAt,
            payloadVersion = item.savedAt,
            payload = item.toUserSyncBuilderBasketItemPayloadDto(),
            serializer = UserSyncBuilderBasketItemPayloadDto.serializer()
        )
    }

    private suspend fun buildBuilderSessionItemMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return toGenericDeleteMutation(operation = operation, entityType = UserSyncEntityType.BUILDER_SESSION_ITEM)
        }
        val key = operation.entityId.toBuilderSessionItemEntityKey()
        if (key == null) {
            // An unparsable entity id can never succeed, so mark it as a non-retryable failure.
            markOperationFailure(
                operation = operation,
                retryable = false,
                code = "USER_SYNC_BUILDER_SESSION_ITEM_ID_INVALID",
                message = "Invalid builder session item entity id: ${operation.entityId}"
            )
            // Thrown after the failure is recorded so that no mutation is built for this
            // operation.
            throw UserSyncMutationBuildFailure()
        }
        val item = db.tripBasketDao().getSessionItem(key.sessionId, key.itemId)
        if (item == null) {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        // Unlike the other builders, the timestamp and version here come from the operation's
        // localRevision rather than from a field of the row.
        return toJsonPayloadMutation(
            operation = operation,
            entityType = UserSyncEntityType.BUILDER_SESSION_ITEM,
            remoteEntityId = item.userSyncEntityId(),
            updatedAtMs = operation.localRevision,
            payloadVersion = operation.localRevision,
            payload = item.toUserSyncBuilderSessionItemPayloadDto(),
            serializer = UserSyncBuilderSessionItemPayloadDto.serializer()
        )
    }

    private suspend fun buildBuilderPlanSnapshotMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return toGenericDeleteMutation(operation = operation, entityType = UserSyncEntityType.BUILDER_PLAN_SNAPSHOT)
        }
        val snapshot = db.builderCandidateCacheDao().getCandidateById(operation.entityId)
        if (snapshot == null) {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        return toJsonPayloadMutation(
            operation = operation,
            entityType = UserSyncEntityType.BUILDER_PLAN_SNAPSHOT,
            remoteEntityId = snapshot.candidateId,
            updatedAtMs = snapshot.updatedAt,
            payloadVersion = snapshot.updatedAt,
            payload = snapshot.toUserSyncBuilderPlanSnapshotPayloadDto(),
            serializer = UserSyncBuilderPlanSnapshotPayloadDto.serializer()
        )
    }

    private suspend fun buildRouteExecutionStateMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return toGenericDeleteMutation(operation = operation, entityType = UserSyncEntityType.ROUTE_EXECUTION_STATE)
        }
        // With no executionPersistence the payload is null, so the operation is dropped just as it
        // is for a missing row.
        val payload = executionPersistence?.toUserSyncRouteExecutionStatePayloadDto()
        if (payload == null) {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        // The fixed remote id makes every operation of this type target the same single remote
        // record.
        return toJsonPayloadMutation(
            operation = operation,
            entityType = UserSyncEntityType.ROUTE_EXECUTION_STATE,
            remoteEntityId = "route_execution_state",
            updatedAtMs = payload.updatedAtMs,
            payloadVersion = payload.updatedAtMs,
            payload = payload,
            serializer = UserSyncRouteExecutionStatePayloadDto.serializer()
        )
    }

}
