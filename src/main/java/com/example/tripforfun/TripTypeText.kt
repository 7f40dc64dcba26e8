/*
 * Maps each TripType to a string resource id and, inside Compose, to its localized text,
 * separately from the enum's hard-coded label.
 */
package com.example.tripforfun

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The when is exhaustive, so a new TripType will not compile until it is mapped here.
 */
@StringRes
fun TripType.labelResId(): Int = when (this) {
    TripType.NONE -> R.string.trip_type_none
    TripType.HIKING -> R.string.trip_type_hiking
    TripType.BY_BIKE -> R.string.trip_type_bike
    TripType.OFF_ROAD -> R.string.trip_type_off_road
    TripType.BY_CAR -> R.string.trip_type_car
}

@Composable
fun TripType.localizedLabel(): String = stringResource(labelResId())
