package com.example.tripforfun

/** Whether an operation on this request or user id is in flight; the friends screen disables its button then. */
internal fun FriendsUiState.isPending(operationId: String): Boolean = operationId in pendingOperationIds
