/*
 * Suspending provider of account-switching state text; it always yields null.
 */
package com.example.tripforfun

internal val ktorPlatformFetchAccountSwitchingState: suspend () -> String? =
    { null }
