/*
 * Serializable geometry whose coordinates are lists of doubles; an absent field decodes as empty.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
internal data class OsrmGeometry(
    val coordinates: List<List<Double>> = emptyList(),
)
