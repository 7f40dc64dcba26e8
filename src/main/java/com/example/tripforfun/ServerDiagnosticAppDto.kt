/*
 * Holds app version, build type and platform for kotlinx serialization; absent fields decode to
 * their defaults, with platform defaulting to "android".
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerDiagnosticAppDto(
    val versionName: String? = null,
    val versionCode: Int = 0,
    val buildType: String? = null,
    val platform: String = "android",
)
