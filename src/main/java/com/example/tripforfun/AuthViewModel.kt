/*
 * Creates the auth view model around an AuthContainer and holds the rules that turn auth failures
 * into user messages. Each mapper tests error text for substrings in a fixed order and takes the
 * first match, so the order decides the message when several match. Reset-confirmation errors are
 * first sorted by the wrapper type thrown in AuthRepository.confirmPasswordReset, then by the
 * wrapped cause. Constants fix the six-digit code format, reset timing limits and the caps on
 * diagnostic text.
 */
package com.example.tripforfun

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import pro.respawn.flowmvi.android.ContainerViewModel

class AuthViewModel(
    container: AuthContainer,
) : ContainerViewModel<AuthContainer, AuthUiState, AuthIntent, AuthAction>(container) {
    /**
     * Each create builds a fresh container over the same repository; the unchecked cast returns an
     * AuthViewModel whatever class is requested.
     */
    class Factory(private val authRepo: AuthRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AuthViewModel(AuthContainer(authRepo)) as T
    }
}

internal const val EMAIL_VERIFICATION_CODE_LENGTH = 6
/**
 * 5 × 60 × 1000 = 300000 ms, five minutes.
 */
private const val PASSWORD_RESET_COOLDOWN_MS = 5 * 60 * 1000L
/**
 * 60000 ms, one minute.
 */
private const val PASSWORD_RESET_RESEND_INTERVAL_MS = 60 * 1000L
private const val PASSWORD_RESET_MAX_CODES_PER_WINDOW = 3
internal const val EMAIL_VERIFICATION_CODE_MAX_LENGTH = EMAIL_VERIFICATION_CODE_LENGTH
private const val AUTH_DIAGNOSTIC_MAX_MESSAGE_CHARS = 1_000
private const val AUTH_DIAGNOSTIC_MAX_STACK_CHARS = 32_000
/**
 * 30000 ms, thirty seconds.
 */
private const val AUTH_DIAGNOSTIC_THROTTLE_MS = 30_000L
/**
 * The range 6..6, so six is the only accepted length.
 */
internal val EMAIL_VERIFICATION_CODE_LENGTH_RANGE =
    EMAIL_VERIFICATION_CODE_LENGTH..EMAIL_VERIFICATION_CODE_LENGTH

internal fun authError(message: AuthMessage): AuthDialog =
    AuthDialog(title = AuthDialogTitle.ERROR, message = message)

internal fun authWait(message: AuthMessage): AuthDialog =
    AuthDialog(title = AuthDialogTitle.WAIT, message = message)

/**
 * "012345" passes, while "12345" and "12a456" fail; Char.isDigit also accepts non-ASCII digits.
 */
internal fun String.isValidEmailVerificationCode(): Boolean =
    length == EMAIL_VERIFICATION_CODE_LENGTH && all { it.isDigit() }

/**
 * Reads the whole cause chain, so a network error wrapped inside another exception is still
 * recognised. The network check runs first, so a sign-up timeout whose text mentions a password
 * gives SignUpNetworkFailure, not PasswordRules. A null error yields empty text and falls through
 * to SignUpFailed or SignInFailed.
 */
fun authSubmitFailureMessage(
    error: Throwable?,
    isSignUp: Boolean
): AuthMessage {
    val rawMessage = error.authDiagnosticMessage()
    return when {
        rawMessage.isNetworkLikeAuthError() ->
            if (isSignUp) AuthMessage.SignUpNetworkFailure else AuthMessage.SignInNetworkFailure

        isSignUp && rawMessage.contains("already", ignoreCase = true) ->
            AuthMessage.AccountAlreadyExists

        isSignUp && rawMessage.contains("password", ignoreCase = true) ->
            AuthMessage.PasswordRules

        !isSignUp && (
            rawMessage.contains("invalid_credentials", ignoreCase = true) ||
                rawMessage.contains("Invalid login credentials", ignoreCase = true)
            ) ->
            AuthMessage.InvalidCredentials

        !isSignUp && rawMessage.contains("Email not confirmed", ignoreCase = true) ->
            AuthMessage.EmailNotConfirmed

        isSignUp ->
            AuthMessage.SignUpFailed

        else ->
            AuthMessage.SignInFailed
    }
}

/**
 * Reads only the top-level message, unlike authSubmitFailureMessage. The first phrase is matched
 * as a literal; anything not matching it or a network phrase, including a null error, is reported
 * as an invalid or expired code.
 */
internal fun verificationFailureMessage(error: Throwable?): AuthMessage {
    val rawMessage = error?.message.orEmpty()
    return when {
        rawMessage.contains("uzbaigti prisijungimo", ignoreCase = true) ->
            AuthMessage.SignInCompletionFailed
        rawMessage.contains("network", ignoreCase = true) ||
            rawMessage.contains("timeout", ignoreCase = true) ||
            rawMessage.contains("Unable to resolve host", ignoreCase = true) ->
            AuthMessage.VerificationNetworkFailure
        else ->
            AuthMessage.VerificationInvalidOrExpired
    }
}

/**
 * The rate-limit test scans the whole cause chain, but the network test reads only the top
 * message.
 */
internal fun passwordResetFailureMessage(error: Throwable?): AuthMessage {
    val rawMessage = error?.message.orEmpty()
    return when {
        isPasswordResetRateLimitError(error) ->
            AuthMessage.PasswordResetRateLimited
        rawMessage.contains("network", ignoreCase = true) ||
            rawMessage.contains("timeout", ignoreCase = true) ||
            rawMessage.contains("Unable to resolve host", ignoreCase = true) ->
            AuthMessage.PasswordResetCodeNetworkFailure
        else ->
            AuthMessage.PasswordResetCodeFailed
    }
}

/**
 * Typed wrappers are unwrapped and their cause is mapped; any other error goes through the
 * verification mapping.
 */
internal fun passwordResetConfirmationFailureMessage(error: Throwable?): AuthMessage =
    when (error) {
        is PasswordResetCodeVerificationException ->
            verificationFailureMessage(error.cause)

        is PasswordResetSessionException ->
            AuthMessage.PasswordResetSessionFailed

        is PasswordResetUpdateException ->
            passwordUpdateFailureMessage(error.cause)

        else ->
            verificationFailureMessage(error)
    }

private fun passwordUpdateFailureMessage(error: Throwable?): AuthMessage {
    val rawMessage = error?.message.orEmpty()
    return when {
        // The network is checked first, as in the sign-in mapping, so a network error that
        // mentions "password" is not reported as weak.
        rawMessage.contains("network", ignoreCase = true) ||
            rawMessage.contains("timeout", ignoreCase = true) ||
            rawMessage.contains("Unable to resolve host", ignoreCase = true) ->
            AuthMessage.PasswordUpdateNetworkFailure
        // Any password-related text that is not network-like counts as a weak password.
        rawMessage.contains("weak", ignoreCase = true) ||
            rawMessage.contains("password", ignoreCase = true) ->
            AuthMessage.PasswordUpdateWeak
        else ->
            AuthMessage.PasswordUpdateFailed
    }
}

// Joins the messages of the whole cause chain.
internal fun Throwable?.authDiagnosticMessage(): String =
    generateSequence(this) { it.cause }
        .mapNotNull { it.message }
        .joinToString(" | ")
        .sanitizeDiagnosticText()

/**
 * One listed phrase anywhere in the chain, in any letter case, is enough.
 */
internal fun isPasswordResetRateLimitError(error: Throwable?): Boolean {
    val rawMessage = error.authDiagnosticMessage()
    return rawMessage.contains("rate limit", ignoreCase = true) ||
        rawMessage.contains("too many", ignoreCase = true) ||
        rawMessage.contains("frequency", ignoreCase = true) ||
        rawMessage.contains("security purposes", ignoreCase = true) ||
        rawMessage.contains("over_email_send_rate_limit", ignoreCase = true)
}

internal fun passwordResetWaitMessage(
    untilMillis: Long,
    nowMillis: Long = System.currentTimeMillis()
): AuthMessage {
    // Negative time is clamped to 0, then rounded up: until 10500 and now 9000 gives 1500 ms, so 2
    // s; exactly 1000 ms gives 1 s; a passed deadline gives 0.
    val waitMillis = (untilMillis - nowMillis).coerceAtLeast(0L)
    // Round up to whole seconds.
    val waitSeconds = (waitMillis + 999L) / 1000L
    return AuthMessage.PasswordResetWait(waitSeconds)
}

/**
 * Adds connection-failure text and two literal server messages, matched exactly as written, to the
 * network test.
 */
private fun String.isNetworkLikeAuthError(): Boolean =
    contains("network", ignoreCase = true) ||
        contains("timeout", ignoreCase = true) ||
        contains("Unable to resolve host", ignoreCase = true) ||
        contains("Failed to connect", ignoreCase = true) ||
        contains("ConnectException", ignoreCase = true) ||
        contains("TripForFun serveris neatsake laiku", ignoreCase = true) ||
        contains("Nepavyko prisijungti prie TripForFun serverio", ignoreCase = true)

/**
 * Returns null when the API base URL is blank, so callers must handle a missing source; otherwise
 * the trimmed URL is used.
 */
internal fun createAnonymousAuthDiagnosticsDataSource(): ServerDiagnosticsRemoteDataSource? {
    val serverUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf(String::isNotBlank) ?: return null
    return KtorServerDiagnosticsRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = serverUrl
    )
}
