/*
 * Suspending provider of nearby-place text; it always returns null, never a value.
 */
package com.example.tripforfun

internal val ktorPlatformFetchNearbyPlace: suspend () -> String? =
    { null }
