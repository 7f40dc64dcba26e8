/*
 * Suspending provider of social sync state text; it always yields null.
 */
package com.example.tripforfun

internal val ktorPlatformFetchSocialSyncState: suspend () -> String? =
    { null }
