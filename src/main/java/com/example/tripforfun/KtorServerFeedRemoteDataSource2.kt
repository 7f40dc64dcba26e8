package com.example.tripforfun

/**
 * Always yields null here; this platform provides no following-feed trip card payload.
 */
internal actual val ktorPlatformFetchFollowingTripCards: suspend () -> String? =
    { null }
