/*
 * Holds one route's geometry: a required exact 2D shape, with optional preview, elevation and
 * scenic data.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent from the input; only exact2D must be present.
 */
@Serializable
data class RouteGeometryBundleDto(
    val exact2D: RouteShape2DDto,
    val preview2D: RouteShape2DDto? = null,
    val elevation3D: RouteShape3DDto? = null,
    val scenicSummary: ScenicRouteSummaryDto? = null,
    val scenicSegments: List<ScenicSegmentAnnotationDto> = emptyList(),
)
