/*
 * Exercises the network core's error mapping. decodeProblemDetailsOrNull parses problem-document
 * bodies and returns null for envelope errors and for empty, empty-object or non-JSON text.
 * toClientError turns a problem document into a RemoteError, taking code and retryable from the
 * HTTP status when the body has no code. Envelope errors are mapped with the envelope's requestId
 * and a status passed in by the caller, bare statuses become HttpStatus with stable diagnostic
 * codes, and tripForFunDiagnosticProblemOrNull finds a problem code by walking an exception's
 * cause chain.
 */
package com.example.tripforfun

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How the network core turns server error bodies into the app's TripForFunApiClientError. */
@RunWith(RobolectricTestRunner::class)
class TripForFunApiErrorMappingTest {

    @Test
    fun problemDocumentWithoutCodeTakesTheHttpStatusDefaults() {
        val body = """{"type":"https://x/problems/missing","title":"Missing","detail":"Trip is gone.",
            "requestId":"req-7","details":{"fields":{"tripId":"unknown"},"reason":"deleted"}}"""
        // The body's requestId req-7 wins over the fallback env-1; only the status comes from the
        // fallback, and 404 gives the code NOT_FOUND.
        val error = body.decodeProblemDetailsOrNull()!!.toClientError(fallbackStatusCode = 404, fallbackRequestId = "env-1")

        // details is taken from the result itself, so the comparison does not depend on how the
        // raw details object is represented.
        assertEquals(
            TripForFunApiClientError.RemoteError(
                code = "NOT_FOUND", message = "Trip is gone.", retryable = false,
                fields = mapOf("tripId" to "unknown"), reason = "deleted", type = "https://x/problems/missing",
                requestId = "req-7", details = error.details, statusCode = 404,
            ),
            error,
        )
        // A body with only a title, under status 503, comes out retryable.
        assertEquals(true, """{"title":"Busy"}""".decodeProblemDetailsOrNull()!!.toClientError(503).retryable)
    }

    @Test
    fun envelopeErrorIsNoProblemDocumentAndKeepsItsRequestId() {
        val body = """{"requestId":"r1","error":{"code":"FEED_LIMIT","message":"Too many.","retryable":true,
            "details":{"fields":{"limit":"max 50"}}}}"""
        // A body with an error envelope is not a problem document, so this returns null.
        assertNull(body.decodeProblemDetailsOrNull())

        // ServerFeedPageDto only fills the envelope's type parameter; the body carries no data.
        val envelope = tripForFunNetworkJson.decodeFromString(
            TripForFunApiEnvelope.serializer(ServerFeedPageDto.serializer()), body,
        )
        // The status 422 comes from the caller, because the envelope holds none.
        assertEquals(
            TripForFunApiClientError.RemoteError(
                code = "FEED_LIMIT", message = "Too many.", retryable = true,
                fields = mapOf("limit" to "max 50"), requestId = "r1", statusCode = 422,
            ),
            envelope.error!!.toClientError(requestId = envelope.requestId, statusCode = 422),
        )
    }

    @Test
    fun emptyOrForeignErrorBodiesFallBackToTheBareStatus() {
        // Empty, empty-object and HTML bodies all give null, leaving only the bare status to
        // report.
        listOf("", "{}", "<html>Bad gateway</html>").forEach { assertNull(it.decodeProblemDetailsOrNull()) }
        val status = TripForFunApiClientError.HttpStatus(statusCode = 503, retryable = 503.isRetryableHttpStatus())

        assertEquals(true, status.retryable)
        // 503 has a named code, while 418 has none and falls back to HTTP_ plus the number.
        assertEquals("SERVICE_UNAVAILABLE", status.stableDiagnosticCode())
        assertEquals("HTTP_418", TripForFunApiClientError.HttpStatus(418, 418.isRetryableHttpStatus()).stableDiagnosticCode())
    }

    @Test
    fun problemCodesAreNormalizedAndFoundThroughTheCauseChain() {
        val wrapped = IllegalStateException(
            "outer",
            tripForFunProblemException(code = " feed trip-missing ", source = "feed", title = "t", detail = "d"),
        )

        // " feed trip-missing " is trimmed, upper-cased and has its space and hyphen turned into
        // underscores, giving FEED_TRIP_MISSING; it is found one cause below the outer exception.
        assertEquals("FEED_TRIP_MISSING", wrapped.tripForFunDiagnosticProblemOrNull()?.code)
        // A bare HttpStatus wrapped one level down yields the same SERVICE_UNAVAILABLE code as the
        // direct mapping above.
        assertEquals("SERVICE_UNAVAILABLE", RuntimeException(TripForFunApiException(
            TripForFunApiClientError.HttpStatus(503, true))).tripForFunDiagnosticProblemOrNull()?.code)
    }
}
