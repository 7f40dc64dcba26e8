/*
 * Copies the state's current user-data syncing flag into the shared boolean holder that the caller
 * passes in.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

private fun captureSyncing(
  state: MyTripsUiState,
  alreadySyncing: Ref.BooleanRef,
) {
  alreadySyncing.element = state.isSyncingUserData
}
