/*
 * Turns an auto-trim suggestion into user-facing text from a string resource.
 */
package com.example.tripforfun

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kotlin.math.roundToInt

@Composable
fun AutoTrimSuggestion.localizedReason(): String =
    when (reason) {
        // The distance is passed in kilometres and the speed as a rounded integer, so 2500 m at
        // 47.6 km/h becomes 2.5 and 48.
        AutoTrimReason.HighwayReturnNoPoi -> stringResource(
            R.string.trip_auto_trim_reason_highway_return,
            distanceMeters / 1000.0,
            avgSpeedKmh.roundToInt()
        )
    }
