/*
 * Defines two fixed release channels, LEGACY_DEBUG and RELEASE, with no attached data.
 */
package com.example.tripforfun

enum class ReleaseChannel {
    LEGACY_DEBUG,
    RELEASE
}
