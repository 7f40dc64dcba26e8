/*
 * Counts from one sync run: items processed and retryable failures.
 */
package com.example.tripforfun

data class SyncRunResult(
    val processedItems: Int,
    val retryableFailures: Int,
)
