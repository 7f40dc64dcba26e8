/*
 * Suspending provider of trending trip card text; it always yields null.
 */
package com.example.tripforfun

internal val ktorPlatformFetchTrendingTripCards: suspend () -> String? =
    { null }
