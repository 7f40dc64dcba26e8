package com.example.tripforfun

import java.util.Locale

class UserDataSyncLocalRepository(
    private val deviceIdProvider: () -> String,
    private val requestIdProvider: () -> String,
) {
    // Handles one queued user sync operation: picks a mutation builder by entity type,
    // pushes the mutation to the remote data source, and maps the outcome to a sync result.
    private suspend fun syncUserOperation(
        operation: UserSyncOperationEntity,
        dataSource: UserSyncRemoteDataSource,
    ): UserSyncOperationSyncResult {
        // The operation is marked in progress before any builder runs, so every failure recorded
        // below replaces that state.
        markOperationInProgress(operation)
        // Locale.US keeps the lower-cased keys stable in locales such as Turkish, where "TRIP"
        // would otherwise become "trıp" and never match.
        val mutation = try {
            // Entity types are stored as lower-case names.
            when (operation.entityType) {
                "TRIP".lowercase(Locale.US) -> buildTripMutation(operation)
                "TRIP_ROUTE_ARTIFACT".lowercase(Locale.US) -> buildRouteArtifactMutation(operation)
                "MY_PLACE".lowercase(Locale.US) -> buildMyPlaceMutation(operation)
                "TRIP_POI".lowercase(Locale.US) -> buildTripPoiMutation(operation)
                "SAVED_PUBLIC_PLACE".lowercase(Locale.US) -> buildSavedPublicPlaceMutation(operation)
                "MEDIA_ASSET".lowercase(Locale.US) -> buildMediaAssetMutation(operation)
                "BUILDER_SESSION".lowercase(Locale.US) -> buildBuilderSessionMutation(operation)
                "BUILDER_BASKET_ITEM".lowercase(Locale.US) -> buildBuilderBasketItemMutation(operation)
                "BUILDER_SESSION_ITEM".lowercase(Locale.US) -> buildBuilderSessionItemMutation(operation)
                "BUILDER_PLAN_SNAPSHOT".lowercase(Locale.US) -> buildBuilderPlanSnapshotMutation(operation)
                "ROUTE_EXECUTION_STATE".lowercase(Locale.US) -> buildRouteExecutionStateMutation(operation)
                else -> {
                    // An unknown entity type is stored as non-retryable, since a retry would meet
                    // the same type again.
                    markOperationFailure(
                        operation = operation,
                        retryable = false,
                        code = "USER_SYNC_ENTITY_UNSUPPORTED",
                        message = "Unsupported private sync entity type: ${operation.entityType}",
                    )
                    return UserSyncOperationSyncResult(UserSyncOperationOutcome.NON_RETRYABLE_FAILURE)
                }
            }
        } catch (_: UserSyncMutationBuildFailure) {
            // A build failure ends as non-retryable, with no failure recorded at this level.
            return UserSyncOperationSyncResult(UserSyncOperationOutcome.NON_RETRYABLE_FAILURE)
        }
        // A null mutation means nothing is pushed and the result is SKIPPED.
        if (mutation == null) return UserSyncOperationSyncResult(UserSyncOperationOutcome.SKIPPED)
        return when (
            val pushResult = dataSource.push(
                request = UserSyncPushRequestDto(
                    deviceId = deviceIdProvider().takeIf { it.isNotBlank() },
                    mutations = listOf(mutation),
                    clientMetadata = mapOf("platform" to "android"),
                ),
                requestId = requestIdProvider(),
            )
        ) {
            is TripForFunApiResult.Success -> reconcilePushResponse(operation, pushResult.data)
            is TripForFunApiResult.Failure -> {
                // The same retryable flag drives both the stored failure and the returned outcome,
                // so they always agree.
                val retryable = isRetryableUserSyncFailure(pushResult.error)
                markOperationFailure(
                    operation = operation,
                    retryable = retryable,
                    code = pushResult.error.stableDiagnosticCode(),
                    message = pushResult.error.toDisplayMessage(),
                )
                UserSyncOperationSyncResult(
                    if (retryable) UserSyncOperationOutcome.RETRYABLE_FAILURE else UserSyncOperationOutcome.NON_RETRYABLE_FAILURE,
                )
            }
        }
    }

}
