/*
 * Serializable route shape: an encoded polyline string with its point count, 2D and 3D precisions,
 * and third-dimension kind.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class RouteShape3DDto(
    val encoding: RouteGeometryEncoding = RouteGeometryEncoding.FLEXIBLE_POLYLINE,
    val polyline: String,
    val pointCount: Int,
    val precision2D: Int = 6,
    val precision3D: Int = 1,
    val thirdDimension: RouteThirdDimensionKind,
)
