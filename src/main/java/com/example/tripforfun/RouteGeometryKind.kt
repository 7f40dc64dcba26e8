/*
 * Serializable flag telling whether route geometry is exact or a preview.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
enum class RouteGeometryKind {
    EXACT,
    PREVIEW,
}
