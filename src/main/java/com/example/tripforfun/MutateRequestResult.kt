/*
 * Runs the given request call once and returns its Result unchanged.
 */
package com.example.tripforfun

import kotlin.Result

internal suspend fun mutateRequestResult(call: suspend () -> Result<Unit>): Result<Unit> {
    return call()
}
