/*
 * Reports through the BooleanRef whether a refresh is already in progress.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun refreshCheckRefreshing(
    state: FriendsUiState,
    alreadyRefreshing: Ref.BooleanRef,
) {
    alreadyRefreshing.element = state.isRefreshing
}
