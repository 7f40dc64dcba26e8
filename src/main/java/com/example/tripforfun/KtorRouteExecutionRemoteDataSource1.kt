package com.example.tripforfun

/**
 * This platform's actual always returns null, so no route execution snapshot is fetched.
 */
internal actual val ktorPlatformFetchRouteExecutionSnapshot: suspend () -> String? = { null }
