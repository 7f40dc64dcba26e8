/*
 * Outcome of an import: a saved photo URI string or a failure reason.
 */
package com.example.tripforfun

sealed interface MediaImportResult {
    data class Success(val photoUri: String) : MediaImportResult
    data class Failure(val reason: MediaImportFailure) : MediaImportResult
}
