/*
 * Fixed set of serializable tags that can describe a scenic segment.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
enum class ScenicSegmentLabel {
    WATERFRONT,
    FOREST_EDGE,
    OPEN_VIEW,
    RIDGE,
    VALLEY,
    HERITAGE,
    COMMUNITY_FAVORITE,
}
