/*
 * Holds a nullable current certificate string alongside a release channel.
 */
package com.example.tripforfun

data class AppSigningLineage(
    val currentCertSha256: String?,
    val releaseChannel: ReleaseChannel
)
