/*
 * Internal exception type with no message, cause or fields.
 */
package com.example.tripforfun

internal class UserSyncMutationBuildFailure : Exception()
