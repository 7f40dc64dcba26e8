/*
 * Writes each state it receives into the shared holder, replacing the previous one, so the
 * holder's owner can read it afterwards.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

private class SnapshotUpdate(
    private val value: Ref.ObjectRef<FriendsUiState>,
) : suspend (FriendsUiState) -> Unit {
    override suspend fun invoke(state: FriendsUiState) {
        value.element = state
    }
}
