package com.example.tripforfun

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

class AuthContainer(
    private val authRepo: AuthRepository,
    private val diagnosticsDataSource: ServerDiagnosticsRemoteDataSource? = createAnonymousAuthDiagnosticsDataSource(),
) : Container<AuthUiState, AuthIntent, AuthAction> {
    private val authDiagnosticAtByKey = mutableMapOf<String, Long>()

    override val store = store(AuthUiState()) {
        configure {
            debuggable = BuildConfig.DEBUG
            name = "AuthStore"
        }
        // The state is reset before reporting, so the UI recovers even if reporting suspends.
        // Returning null consumes the exception instead of rethrowing it.
        recover { e ->
            updateState { recoverStoreState() }
            reportAuthDiagnostic(
                category = "auth_store_recover_failed",
                error = e,
                metadata = mapOf("operation" to "store_recover")
            )
            null
        }

        reduce { intent ->
            when (intent) {
                is AuthIntent.StartAuth -> updateState { resetAuthFlow() }
                is AuthIntent.UpdateEmail -> updateState { updateEmail(intent.value) }
                is AuthIntent.UpdatePassword -> updateState { updatePassword(intent.value) }
                is AuthIntent.UpdateConfirmPassword -> updateState { updateConfirmPassword(intent.value) }
                is AuthIntent.UpdateName -> updateState { updateName(intent.value) }
                is AuthIntent.Submit -> submit(intent.password)
                is AuthIntent.ToggleMode -> updateState { toggleAuthMode() }
                is AuthIntent.UpdateVerificationCode -> updateState { updateVerificationCode(intent.value) }
                is AuthIntent.VerifyEmailCode -> verifyEmailCode(intent.code)
                is AuthIntent.ResendVerificationCode -> resendVerificationCode()
                is AuthIntent.OpenPasswordReset -> updateState { openPasswordReset() }
                is AuthIntent.UpdatePasswordResetCode -> updateState { updatePasswordResetCode(intent.value) }
                is AuthIntent.UpdatePasswordResetNewPassword -> updateState { updatePasswordResetNewPassword(intent.value) }
                is AuthIntent.RequestPasswordReset -> requestPasswordReset()
                is AuthIntent.VerifyPasswordReset -> verifyPasswordReset(intent.code, intent.newPassword)
                is AuthIntent.ResendPasswordResetCode -> resendPasswordResetCode()
                is AuthIntent.ClearPasswordReset -> updateState { clearPasswordReset() }
                is AuthIntent.ReturnToSignIn -> updateState { returnToSignIn() }
                is AuthIntent.ClearError -> updateState { clearAuthError() }
            }
        }
    }

    private suspend fun PipelineContext<AuthUiState, AuthIntent, AuthAction>.submit(password: SensitiveText) {
        // This takes one snapshot of the state. Every later check, the repository call and the
        // failure handling use this pre-request copy, not the state that submitStarted or other
        // intents produce.
        var state = AuthUiState()
        withState { state = this }
        // Submit is ignored while a request is running or while an email verification or password
        // reset is pending.
        if (state.isLoading || state.pendingVerificationEmail != null || state.pendingPasswordResetEmail != null) return
        val currentPassword = password.value
        val signupName = state.name

        // The name is checked before the email and password. A sign-up with everything blank
        // reports the missing name first.
        if (state.isSignUp && signupName.isBlank()) {
            updateState { submitNameRequired() }
            return
        }
        if (state.email.isBlank() || currentPassword.isBlank()) {
            updateState { submitFieldsRequired() }
            return
        }
        // The password policy applies only to sign-up. Sign-in accepts any non-blank password.
        if (state.isSignUp && !isAuthPasswordValid(currentPassword)) {
            updateState { submitPasswordPolicyError() }
            return
        }
        // Only the email is trimmed; the password is sent exactly as entered.
        val email = state.email.trim()

        updateState { submitStarted() }
        val result = withContext(Dispatchers.IO) {
            authRepo.submitAuthRequest(
                state = state,
                email = email,
                password = currentPassword
            )
        }
        if (result.isFailure) {
            val error = result.exceptionOrNull()
            updateState {
                submitFailed(
                    error = error,
                    state = state
                )
            }
            reportAuthDiagnostic(
                category = if (state.isSignUp) "auth_signup_request_failed" else "auth_sign_in_failed",
                error = error,
                metadata = mapOf(
                    "operation" to if (state.isSignUp) "signup_request" else "sign_in"
                )
            )
            return
        }

        // A successful sign-up does not authenticate; it moves to code verification for the
        // trimmed email. Only sign-in emits Authenticated, and only after the state update.
        if (state.isSignUp) {
            updateState { submitSignUpFinished(email) }
        } else {
            updateState { submitSignInFinished() }
            action(AuthAction.Authenticated)
        }
    }

    private suspend fun PipelineContext<AuthUiState, AuthIntent, AuthAction>.verifyEmailCode(code: SensitiveText) {
        var state = AuthUiState()
        withState { state = this }
        if (state.isLoading) return
        // With no pending verification email this intent does nothing and shows no error.
        val email = state.pendingVerificationEmail ?: return
        // The code is trimmed before validation, and this trimmed code is what gets sent.
        val trimmedCode = code.value.trim()
        if (!isValidEmailVerificationCode(trimmedCode)) {
            updateState { verifyCodeInvalid() }
            return
        }

        updateState { verifyCodeStarted() }
        val result = withContext(Dispatchers.IO) { authRepo.verifyEmailCode(email, trimmedCode) }
        if (result.isFailure) {
            val error = result.exceptionOrNull()
            updateState { verifyCodeFailed(error) }
            reportAuthDiagnostic(
                category = "auth_signup_verify_failed",
                error = error,
                metadata = mapOf("operation" to "signup_verify")
            )
            return
        }

        updateState { verifyCodeSucceeded() }
        action(AuthAction.Authenticated)
    }

    private suspend fun PipelineContext<AuthUiState, AuthIntent, AuthAction>.resendVerificationCode() {
        var state = AuthUiState()
        withState { state = this }
        if (state.isLoading) return
        val email = state.pendingVerificationEmail ?: return

        updateState { resendVerificationStarted() }
        val result = withContext(Dispatchers.IO) { authRepo.resendSignUpCode(email) }
        if (result.isSuccess) {
            updateState { resendVerificationSucceeded() }
            return
        }

        val error = result.exceptionOrNull()
        updateState { resendVerificationFailed() }
        reportAuthDiagnostic(
            category = "auth_signup_resend_failed",
            error = error,
            metadata = mapOf("operation" to "signup_resend")
        )
    }

    private suspend fun PipelineContext<AuthUiState, AuthIntent, AuthAction>.requestPasswordReset() {
        var state = AuthUiState()
        withState { state = this }
        // A reset cannot start from sign-up mode or while an email verification is pending.
        if (state.isLoading || state.isSignUp || state.pendingVerificationEmail != null) return
        val email = state.email.trim()
        val now = System.currentTimeMillis()

        if (email.isBlank()) {
            updateState { passwordResetBlankEmail() }
            return
        }

        // The check is strict, so a request made exactly at the cooldown end goes ahead.
        if (state.passwordResetCooldownUntilMillis > now) {
            updateState {
                passwordResetCooldown(
                    state = state,
                    now = now
                )
            }
            return
        }

        updateState { passwordResetStarted() }
        val result = withContext(Dispatchers.IO) { authRepo.requestPasswordReset(email) }
        if (result.isSuccess) {
            val submittedAt = System.currentTimeMillis()
            updateState { passwordResetSucceeded(submittedAt, email) }
            return
        }

        val error = result.exceptionOrNull()
        // Only a rate-limit error starts a new cooldown of 300,000 ms (5 minutes) from now. Other
        // errors keep whatever cooldown was already set.
        val nextCooldownUntil = if (error.isPasswordResetRateLimitError()) {
            System.currentTimeMillis() + 5 * 60_000L
        } else {
            state.passwordResetCooldownUntilMillis
        }
        updateState { passwordResetFailed(nextCooldownUntil, state, error) }
        reportAuthDiagnostic(
            category = "auth_password_reset_request_failed",
            error = error,
            metadata = mapOf("operation" to "password_reset_request")
        )
    }

    private suspend fun PipelineContext<AuthUiState, AuthIntent, AuthAction>.verifyPasswordReset(
        code: SensitiveText,
        newPassword: SensitiveText
    ) {
        var state = AuthUiState()
        withState { state = this }
        if (state.isLoading) return
        val email = state.pendingPasswordResetEmail ?: return
        val trimmedCode = code.value.trim()
        val newPasswordValue = newPassword.value

        if (!isValidEmailVerificationCode(trimmedCode)) {
            updateState { verifyPasswordResetInvalidCode() }
            return
        }

        if (!isAuthPasswordValid(newPasswordValue)) {
            updateState { verifyPasswordResetInvalidPassword() }
            return
        }

        updateState { verifyPasswordResetStarted() }
        val result = withContext(Dispatchers.IO) {
            authRepo.confirmPasswordReset(email, trimmedCode, newPasswordValue)
        }
        if (result.isFailure) {
            val error = result.exceptionOrNull()
            updateState { verifyPasswordResetFailed(error) }
            reportAuthDiagnostic(
                category = "auth_password_reset_confirm_failed",
                error = error,
                metadata = mapOf("operation" to "password_reset_confirm")
            )
            return
        }

        updateState { verifyPasswordResetSucceeded() }
    }

    private suspend fun PipelineContext<AuthUiState, AuthIntent, AuthAction>.resendPasswordResetCode() {
        var state = AuthUiState()
        withState { state = this }
        if (state.isLoading) return
        val email = state.pendingPasswordResetEmail ?: return
        val now = System.currentTimeMillis()

        // The order matters: an active cooldown wins, then the per-send wait, then the send limit.
        // The limit is reached without a network call.
        if (state.passwordResetCooldownUntilMillis > now) {
            updateState {
                resendPasswordResetCooldown(
                    state = state,
                    now = now
                )
            }
            return
        }

        if (state.passwordResetResendAvailableAtMillis > now) {
            updateState {
                resendPasswordResetAvailable(
                    state = state,
                    now = now
                )
            }
            return
        }

        // After three sends no request is made; a fresh 5-minute cooldown starts from now.
        if (state.passwordResetCodeSentCount >= 3) {
            val cooldownUntilMillis = now + 5 * 60_000L
            updateState {
                resendPasswordResetLimited(
                    cooldownUntilMillis = cooldownUntilMillis,
                    now = now
                )
            }
            return
        }

        updateState { resendPasswordResetStarted() }
        val result = withContext(Dispatchers.IO) { authRepo.requestPasswordReset(email) }
        if (result.isSuccess) {
            val submittedAt = System.currentTimeMillis()
            // Example: with count 0, the next count is 1, there is no cooldown, and a resend is
            // allowed at submittedAt + 60,000. With count 2, the next count is 3, the cooldown
            // lasts until submittedAt + 300,000, and the next resend is allowed at that same time.
            val nextSentCount = (state.passwordResetCodeSentCount + 1).coerceIn(1, 3)
            val nextCooldownUntil = if (nextSentCount >= 3) {
                submittedAt + 5 * 60_000L
            } else {
                0L
            }
            val resendAvailableAt = if (nextCooldownUntil > 0L) {
                nextCooldownUntil
            } else {
                submittedAt + 1 * 60_000L
            }
            updateState {
                resendPasswordResetSucceeded(
                    cooldownUntilMillis = nextCooldownUntil,
                    sentCount = nextSentCount,
                    resendAvailableAtMillis = resendAvailableAt
                )
            }
            return
        }

        val error = result.exceptionOrNull()
        // This matches requestPasswordReset: only a rate-limit error restarts the 5-minute
        // cooldown.
        val nextCooldownUntil = if (error.isPasswordResetRateLimitError()) {
            System.currentTimeMillis() + 5 * 60_000L
        } else {
            state.passwordResetCooldownUntilMillis
        }
        updateState { resendPasswordResetFailed(nextCooldownUntil, state, error) }
        reportAuthDiagnostic(
            category = "auth_password_reset_request_failed",
            error = error,
            metadata = mapOf("operation" to "password_reset_resend")
        )
    }

    private suspend fun PipelineContext<AuthUiState, AuthIntent, AuthAction>.reportAuthDiagnostic(
        category: String,
        error: Throwable?,
        metadata: Map<String, String> = emptyMap()
    ) {
        // With no data source nothing is reported, and the dedup map stays untouched.
        val dataSource = diagnosticsDataSource ?: return
        // Uses the problem carried by the error when there is one. Otherwise it builds a generic
        // recoverable auth problem tagged with the category.
        val diagnosticProblem = error?.tripForFunDiagnosticProblemOrNull()
            ?: tripForFunProblem(
                category = category,
                subsystem = "auth",
                userMessage = "Auth operation failed.",
                recoveryHint = "The app-owned auth flow reported a nonfatal failure.",
                isRecoverable = true,
                metadata = mapOf("category" to category)
            )
        val sanitizedErrorClass = error?.javaClass?.name.orEmpty()
        val sanitizedMessage = error?.let { safeTripForFunDiagnosticSummary(it, it.authDiagnosticMessage()) }
            ?: diagnosticProblem.safeSummary()
        // The key is "category|errorClass|message|operation" with the message cut to 160
        // characters. Two errors that differ only after character 160 therefore count as one
        // report.
        val diagnosticKey = listOf(
            category,
            sanitizedErrorClass,
            sanitizedMessage.take(160),
            metadata["operation"].orEmpty()
        ).joinToString("|")
        // Skip identical reports sent within the last 30 seconds.
        val now = System.currentTimeMillis()
        val lastReportedAt = authDiagnosticAtByKey[diagnosticKey] ?: 0L
        if (now - lastReportedAt < 30_000L) return
        authDiagnosticAtByKey[diagnosticKey] = now

        withContext(Dispatchers.IO) {
            // Any failure to send is swallowed here, so a diagnostics failure never changes the
            // auth state or escapes to recover.
            runCatching {
                dataSource.sendClientDiagnostic(
                    eventId = UUID.randomUUID().toString(),
                    category = category,
                    severity = "error",
                    sourceOperation = error?.let { safeSourceOperation(it) }
                        ?: metadata["operation"].orEmpty(),
                    errorClass = sanitizedErrorClass,
                    safeMessage = sanitizedMessage,
                    platform = ANDROID_DIAGNOSTIC_PLATFORM,
                    appVersion = ANDROID_APP_VERSION,
                    androidRelease = ANDROID_RELEASE.withAndroidSdk(),
                    userMessage = diagnosticProblem.userMessage,
                    recoveryHint = diagnosticProblem.recoveryHint,
                    isRecoverable = diagnosticProblem.isRecoverable,
                    correlationId = error?.let { safeDiagnosticCorrelationId(it) }.orEmpty(),
                    metadata = diagnosticProblem.metadata + metadata
                )
            }
        }
    }
}
