/*
 * Lists the polyline encodings that a serialized route shape may declare.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
enum class RouteGeometryEncoding {
    POLYLINE6,
    FLEXIBLE_POLYLINE,
}
