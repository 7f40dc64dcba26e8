/*
 * Reports through the BooleanRef whether an operation for cleanUserId is already pending.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun sendRequestCheckPending(
    state: FriendsUiState,
    alreadyPending: Ref.BooleanRef,
    cleanUserId: String,
) {
    alreadyPending.element = state.pendingOperationIds.contains(cleanUserId)
}
