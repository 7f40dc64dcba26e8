/*
 * Serializable tag saying which kind of value the third polyline coordinate holds in
 * RouteShape3DDto.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
enum class RouteThirdDimensionKind {
    ALTITUDE_METERS,
    ELEVATION_METERS,
}
