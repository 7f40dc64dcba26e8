package com.example.tripforfun

/**
 * Always returns null here, so no route execution snapshot is fetched.
 */
internal val ktorPlatformFetchRouteExecutionSnapshot: suspend () -> String? = { null }
