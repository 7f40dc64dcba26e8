/*
 * Copies the state's isRefreshing flag into a shared boolean reference, so the caller can read it
 * after the call.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal class RefreshAlreadyCapture(
    private val alreadyRefreshing: Ref.BooleanRef
) : suspend (SharedFeedUiState) -> Unit {
    override suspend fun invoke(current: SharedFeedUiState) {
        alreadyRefreshing.element = current.isRefreshing
    }
}
