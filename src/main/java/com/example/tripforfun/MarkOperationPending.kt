/*
 * Reports through alreadyPending whether the operation id is already pending, without changing
 * state.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal suspend fun markOperationPending(
    state: FriendsUiState,
    cleanOperationId: String,
    alreadyPending: Ref.BooleanRef,
) {
    alreadyPending.element = cleanOperationId in state.pendingOperationIds
}
