/*
 * Copies the state's syncing flag into a shared boolean ref, which the caller reads afterwards.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

class SyncingReader(
    private val alreadySyncing: Ref.BooleanRef
) : suspend (ProfileUiState) -> Unit {

    override suspend fun invoke(state: ProfileUiState) {
        alreadySyncing.element = state.isSyncingUserData
    }
}
