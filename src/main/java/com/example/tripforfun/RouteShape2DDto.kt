/*
 * Carries one encoded route polyline with its kind, point count and simplified flag; when encoding
 * and precision are omitted they default to POLYLINE6 and 6.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class RouteShape2DDto(
    val kind: RouteGeometryKind,
    val encoding: RouteGeometryEncoding = RouteGeometryEncoding.POLYLINE6,
    val polyline: String,
    val pointCount: Int,
    val precision: Int = 6,
    val simplified: Boolean,
)
