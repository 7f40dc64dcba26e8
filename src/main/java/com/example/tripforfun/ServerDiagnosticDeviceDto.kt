/*
 * Serializable device description in which every field is optional and becomes null when absent.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerDiagnosticDeviceDto(
    val manufacturer: String? = null,
    val model: String? = null,
    val osVersion: String? = null,
)
