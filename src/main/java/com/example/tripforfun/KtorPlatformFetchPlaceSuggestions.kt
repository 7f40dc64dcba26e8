/*
 * Suspending provider of place suggestion text; it always yields null.
 */
package com.example.tripforfun

internal val ktorPlatformFetchPlaceSuggestions: suspend () -> String? =
    { null }
