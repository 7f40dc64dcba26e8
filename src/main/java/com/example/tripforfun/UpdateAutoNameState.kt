/*
 * Returns a copy of the state with only the auto-name flag replaced.
 */
package com.example.tripforfun

internal fun MyTripsUiState.withAutoName(enabled: Boolean): MyTripsUiState =
    copy(autoNameEnabled = enabled)
