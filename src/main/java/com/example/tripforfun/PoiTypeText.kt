/*
 * Maps raw point-of-interest type strings to localized labels by finding a matching option,
 * resolving its string resource during composition, and showing the raw text when nothing matches.
 */
package com.example.tripforfun

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * A new list is built on every call, and order matters because lookups take the first option that
 * matches.
 */
internal fun defaultPoiTypeOptions(): List<PoiTypeOption> = listOf(
    PoiTypeOption(
        value = "Pramoga",
        labelResId = R.string.trip_poi_type_activity,
        aliases = setOf("Activity"),
    ),
    PoiTypeOption(
        value = "Off-road",
        labelResId = R.string.trip_poi_type_offroad,
    ),
    PoiTypeOption(
        value = "Vaizdas",
        labelResId = R.string.trip_poi_type_view,
        aliases = setOf("View"),
    ),
    PoiTypeOption(
        value = "Maistas",
        labelResId = R.string.trip_poi_type_food,
        aliases = setOf("Food"),
    ),
    PoiTypeOption(
        value = "Kita",
        labelResId = R.string.trip_poi_type_other,
        aliases = setOf("Other"),
    ),
)

/**
 * Returns null when no option matches, which lets callers fall back to the raw value.
 */
internal fun poiTypeLabelResId(rawValue: String): Int? =
    defaultPoiTypeOptions().firstOrNull { it.matches(rawValue) }?.labelResId

@Composable
internal fun localizedPoiTypeLabel(rawValue: String): String =
    poiTypeLabelResId(rawValue)?.let { stringResource(it) } ?: rawValue

@Composable
internal fun PoiPoint.localizedDisplayLabel(): String {
    val typeLabel = localizedPoiTypeLabel(type)
    // A null or blank title gives the type label alone; otherwise the trimmed title follows an
    // underscore, so the title " Pica " becomes "<label>_Pica".
    val normalizedTitle = title?.trim()?.takeIf { it.isNotBlank() }

    return if (normalizedTitle == null) {
        typeLabel
    } else {
        "${typeLabel}_$normalizedTitle"
    }
}
