/*
 * Suspending provider of user trip text; it always yields null.
 */
package com.example.tripforfun

internal val ktorPlatformFetchUserTrips: suspend () -> String? = { null }
