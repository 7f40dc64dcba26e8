/*
 * Three basket item usage modes, encoded by constant name, so renaming one breaks decoding of
 * stored values.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
enum class BasketItemUsageMode {
    TRACK_AND_POI,
    TRACK_ONLY,
    POI_ONLY
}
