/*
 * Serializable match entry whose confidence and geometry default to null when absent.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
internal data class OsrmMatching(
    val confidence: Double? = null,
    val geometry: OsrmGeometry? = null,
)
