/*
 * Suspending provider of following-feed trip card text; it always yields null.
 */
package com.example.tripforfun

internal val ktorPlatformFetchFollowingTripCards: suspend () -> String? =
    { null }
