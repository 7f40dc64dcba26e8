package com.example.tripforfun

import com.example.tripforfun.standin.StandInServerRule
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The network core's error paths and the photo storage, through the app's own clients against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerCoreStandInTest {
    /**
     * Supplies baseUrl and server state for each test.
     */
    @get:Rule val standIn = StandInServerRule()

    /**
     * The base URL is a parameter so one call can use a blank URL to reach the check that runs
     * before any request.
     */
    private fun authRepository(baseUrl: String = standIn.baseUrl) =
        AuthRepository(KtorServerAuthRemoteDataSource(SharedHttpClientProvider.client, baseUrl))

    /**
     * Null when the call succeeded or its exception carries no client error.
     */
    private fun Result<*>.clientError() = exceptionOrNull()?.tripForFunApiClientErrorOrNull()

    @Test
    fun signupFailuresReachTheAppAsTypedErrors() = runBlocking {
        // One repository for the whole sign-up sequence.
        val auth = authRepository()

        // An envelope error with field details.
        val invalid = auth.signUp("ann.example.com", "Valid-Pass-123", "Ann").clientError() as TripForFunApiClientError.RemoteError
        // A malformed email gives a 400 VALIDATION_ERROR whose fields map names the field and
        // reason.
        assertEquals(listOf("VALIDATION_ERROR", 400, mapOf("email" to "invalid")), listOf(invalid.code, invalid.statusCode, invalid.fields))

        // A bare 429 (resend within the minute) keeps its status and endpoint.
        auth.signUp("ann@example.com", "Valid-Pass-123", "Ann").getOrThrow()
        // The sign-up just done sent a code, so an immediate resend gets a bare 429, kept as
        // retryable with its method and path.
        assertEquals(
            TripForFunApiClientError.HttpStatus(429, retryable = true, endpoint = "POST /v1/auth/signup/resend"),
            auth.resendSignUpCode("ann@example.com").clientError(),
        )

        // Problem details: the confirmed address signs up again.
        auth.verifyEmailCode("ann@example.com", standIn.server.lastEmailCode("ann@example.com")!!).getOrThrow()
        // The code read from the last email confirms the address, so this second sign-up collides.
        val taken = auth.signUp("ann@example.com", "Valid-Pass-123", "Ann")
        val problem = taken.clientError() as TripForFunApiClientError.RemoteError
        // The conflict arrives as a 409 with EMAIL_ALREADY_REGISTERED.
        assertEquals(listOf("EMAIL_ALREADY_REGISTERED", 409), listOf(problem.code, problem.statusCode))
        // The same failure maps to the form message AccountAlreadyExists when isSignUp is true.
        assertEquals(AuthMessage.AccountAlreadyExists, authSubmitFailureMessage(taken.exceptionOrNull(), isSignUp = true))

        // A blank base URL fails before any call.
        assertEquals(TripForFunApiClientError.MissingBaseUrl, authRepository(" ").signUp("bo@example.com", "Valid-Pass-123", "Bo").clientError())
        // Only the successful sign-up sent mail; the invalid, rate-limited, duplicate and
        // blank-URL calls sent none.
        assertEquals(1, standIn.server.state.emailsSent().size)
    }

    @Test
    fun uploadedPhotosAreServedAtTheirPublicUrl() = runBlocking {
        // Uploads go to the trip-media bucket, as the public URL asserted below shows.
        val storage = StorageRepository()
        // 3000 bytes whose values wrap past 127, so byte order is checked along with content.
        val bytes = ByteArray(3000) { it.toByte() }

        // The stream upload needs the length up front; the non-null assertion fails the test if
        // the upload returns null.
        val fromStream = storage.uploadPhoto("u1/t1/poi_0.webp", ByteReadChannel(bytes), bytes.size.toLong())!!
        // The byte-array upload stores the reversed bytes, so the two objects differ.
        val fromBytes = storage.uploadPhoto("u1/profile/avatar.webp", bytes.reversedArray())!!

        assertEquals("${standIn.baseUrl}/storage/v1/object/public/trip-media/u1/t1/poi_0.webp", fromStream)
        // Reading through the public URL returns exactly the bytes uploaded.
        assertArrayEquals(bytes, SharedHttpClientProvider.client.get(fromStream).readRawBytes())
        assertArrayEquals(bytes.reversedArray(), SharedHttpClientProvider.client.get(fromBytes).readRawBytes())
        // The stored content type for a .webp path is image/webp.
        assertEquals("image/webp", standIn.server.state.storedObject("trip-media", "u1/profile/avatar.webp")!!.contentType)
    }
}
