/*
 * Suspending provider of follow-graph text; it always yields null without suspending.
 */
package com.example.tripforfun

internal val ktorPlatformFetchFollowGraph: suspend () -> String? =
    { null }
