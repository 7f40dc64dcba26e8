/*
 * Holds one named breadcrumb with optional time, screen and string metadata for kotlinx
 * serialization; only name is required when decoding.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerDiagnosticBreadcrumbDto(
    val at: String? = null,
    val name: String,
    val screen: String? = null,
    val metadata: Map<String, String> = emptyMap(),
)
