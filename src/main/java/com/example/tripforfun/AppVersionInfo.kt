package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Only versionName and downloadUrl are required. Fields missing from JSON take their defaults, so
 * null means the value was not provided, and releaseNotes falls back to empty.
 */
@Serializable
data class AppVersionInfo(
    /** Display version name of the release */
    val versionName: String,
    /** Direct download URL for APK */
    val downloadUrl: String,
    /** Optional file name of the release asset */
    val assetFileName: String? = null,
    /** Optional short release notes */
    val releaseNotes: String = "",
    /** Whether this update is mandatory */
    val isMandatory: Boolean = false,
    /** SHA-256 of the expected signing certificate. */
    val signingCertSha256: String? = null,
    /** Version code of the update. */
    val versionCode: Int? = null,
    /** Android package name expected for this update. */
    val packageName: String? = null,
    /** SHA-256 of the downloadable APK asset. */
    val sha256: String? = null,
    /** Expected downloadable APK asset size in bytes. */
    val sizeBytes: Long? = null
)
