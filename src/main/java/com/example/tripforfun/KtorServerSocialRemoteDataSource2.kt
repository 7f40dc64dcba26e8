package com.example.tripforfun

/**
 * Always yields null on this platform, so no follow graph payload is fetched.
 */
internal actual val ktorPlatformFetchFollowGraph: suspend () -> String? =
    { null }
