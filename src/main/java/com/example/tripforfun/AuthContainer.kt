/*
 * Drives the sign-in, sign-up, email verification and password-reset flow as a FlowMVI store of
 * AuthUiState, emitting AuthAction.Authenticated on success. Each intent is passed to
 * AuthIntentHandler, which is given this container. The suspend operations all follow one path:
 * capture a state snapshot, return early on guards, validate input, set a loading state, call
 * AuthRepository on Dispatchers.IO, then write a success or failure state. Failures go to
 * reportAuthDiagnostic, which uses the shared authDiagnosticAtByKey map to drop repeated reports.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

/**
 * When diagnosticsDataSource is null, failures still update the UI state but reportAuthDiagnostic
 * sends nothing.
 */
class AuthContainer(
    internal val authRepo: AuthRepository,
    private val diagnosticsDataSource: ServerDiagnosticsRemoteDataSource? = createAnonymousAuthDiagnosticsDataSource(),
) : Container<AuthUiState, AuthIntent, AuthAction> {
    /**
     * Maps each diagnostic key built in reportAuthDiagnostic to the System.currentTimeMillis()
     * value of its last accepted report.
     */
    private val authDiagnosticAtByKey = mutableMapOf<String, Long>()
    private val intentHandler = AuthIntentHandler(consume = true, container = this)

    /**
     * The store starts from a default AuthUiState().
     */
    override val store = store(AuthUiState()) {
        configure {
            // Debug features of the store are on only when BuildConfig.DEBUG is true.
            debuggable = BuildConfig.DEBUG
            name = "AuthStore"
        }
        // Any exception escaping the pipeline is turned into the generic failed state and reported
        // with operation "store_recover".
        recover { e ->
            updateState { storeGenericFailedState(this) }
            reportAuthDiagnostic(
                category = "auth_store_recover_failed",
                error = e,
                metadata = mapOf("operation" to "store_recover")
            )
            // Returning null from recover tells FlowMVI the exception is handled, so it is not
            // rethrown.
            null
        }

        // The declared AuthIntent set is handled by AuthIntentHandler.
        reduce { intent -> intentHandler(this, intent) }
    }

    internal suspend fun PipelineContext<AuthUiState, AuthIntent, AuthAction>.submit(password: SensitiveText) {
        // This takes one snapshot of the state. Every later check, the repository call and the
        // failure handling use this pre-request copy, not the state that startSubmitting or other
        // intents produce.
        val snapshot = Ref.ObjectRef<AuthUiState>()
        withState { captureSnapshot(this, snapshot) }
        val state = snapshot.element
        // While loading, or while an email code or password-reset code is pending, a second submit
        // is ignored.
        if (state.isLoading || state.pendingVerificationEmail != null || state.pendingPasswordResetEmail != null) return
        val currentPassword = password.value
        val signupName = state.name

        // Checks run in a fixed order, and only the first failure is shown: a sign-up with a blank
        // name and a blank email gets only the name error.
        if (state.isSignUp && signupName.isBlank()) {
            updateState { enterNameError() }
            return
        }
        if (state.email.isBlank() || currentPassword.isBlank()) {
            updateState { fillAllFieldsError() }
            return
        }
        // Password rules apply only to sign-up; sign-in sends whatever non-blank password was
        // typed.
        if (state.isSignUp && !isAuthPasswordValid(currentPassword)) {
            updateState { passwordRulesError() }
            return
        }
        // Trimming happens after the blank check, so an email of only spaces fails as a blank
        // field rather than being sent empty.
        val email = state.email.trim()

        updateState { startSubmitting() }
        val result = withContext(Dispatchers.IO) {
            // submitResult gets the snapshot and this container, so sign-up and sign-in are chosen
            // from the pre-request state.
            submitResult(
                snapshot = snapshot,
                container = this@AuthContainer,
                email = email,
                rawPassword = currentPassword
            )
        }
        if (result.isFailure) {
            val error = result.exceptionOrNull()
            updateState {
                // The `!!` holds because this branch runs only when result.isFailure, where
                // exceptionOrNull() is non-null.
                submitFailure(
                    error = error!!,
                    snapshot = snapshot
                )
            }
            // The category and operation come from the snapshot's isSignUp, so they name the mode
            // the request was sent in.
            reportAuthDiagnostic(
                category = if (state.isSignUp) "auth_signup_request_failed" else "auth_sign_in_failed",
                error = error,
                metadata = mapOf(
                    "operation" to if (state.isSignUp) "signup_request" else "sign_in"
                )
            )
            return
        }

        // Sign-up moves to the code-entry state for the trimmed email; sign-in clears loading and
        // emits Authenticated.
        if (state.isSignUp) {
            updateState { codeSentState(email) }
        } else {
            updateState { stopSubmitting() }
            action(AuthAction.Authenticated)
        }
    }

    internal suspend fun PipelineContext<AuthUiState, AuthIntent, AuthAction>.verifyEmailCode(code: SensitiveText) {
        val snapshot = Ref.ObjectRef<AuthUiState>()
        withState { captureVerifyState(this, snapshot) }
        val state = snapshot.element
        if (state.isLoading) return
        // Without a pending verification email, this call does nothing and shows no error.
        val email = state.pendingVerificationEmail ?: return
        // The code is trimmed before it is validated and sent, so pasted codes with surrounding
        // spaces are accepted.
        val trimmedCode = code.value.trim()
        if (!trimmedCode.isValidEmailVerificationCode()) {
            updateState { fullCodeError() }
            return
        }

        updateState { verifying() }
        val result = withContext(Dispatchers.IO) { authRepo.verifyEmailCode(email, trimmedCode) }
        if (result.isFailure) {
            val error = result.exceptionOrNull()
            updateState { afterEmailCodeVerificationFailed(error!!) }
            reportAuthDiagnostic(
                category = "auth_signup_verify_failed",
                error = error,
                metadata = mapOf("operation" to "signup_verify")
            )
            return
        }

        updateState { verifyEmailCode() }
        action(AuthAction.Authenticated)
    }

    internal suspend fun PipelineContext<AuthUiState, AuthIntent, AuthAction>.resendVerificationCode() {
        val snapshot = Ref.ObjectRef<AuthUiState>()
        withState { verificationSnapshotState(this, snapshot) }
        val state = snapshot.element
        if (state.isLoading) return
        val email = state.pendingVerificationEmail ?: return

        updateState { verificationSendingState(this) }
        val result = withContext(Dispatchers.IO) { authRepo.resendSignUpCode(email) }
        // A successful resend updates the state and returns; only a failed resend is reported.
        if (result.isSuccess) {
            updateState { verificationSentState(this) }
            return
        }

        val error = result.exceptionOrNull()
        updateState { verificationFailedState(this) }
        reportAuthDiagnostic(
            category = "auth_signup_resend_failed",
            error = error,
            metadata = mapOf("operation" to "signup_resend")
        )
    }

    internal suspend fun PipelineContext<AuthUiState, AuthIntent, AuthAction>.requestPasswordReset() {
        val snapshot = Ref.ObjectRef<AuthUiState>()
        withState { requestPasswordResetCapture(this, snapshot) }
        val state = snapshot.element
        // Password reset from the login form is ignored in sign-up mode, while loading, or while
        // an email verification is pending.
        if (state.isLoading || state.isSignUp || state.pendingVerificationEmail != null) return
        val email = state.email.trim()
        // One timestamp is used for the cooldown check, so the check and any wait message agree.
        val now = System.currentTimeMillis()

        if (email.isBlank()) {
            updateState { requestPasswordResetEmailRequired(this) }
            return
        }

        // With cooldown until 1,000,000 and now 900,000, the wait state is shown and no request is
        // sent.
        if (state.passwordResetCooldownUntilMillis > now) {
            updateState {
                requestPasswordResetWait(
                    state = this,
                    requestSnapshot = snapshot,
                    nowMillis = now
                )
            }
            return
        }

        updateState { requestPasswordResetLoading(this) }
        val result = withContext(Dispatchers.IO) { authRepo.requestPasswordReset(email) }
        if (result.isSuccess) {
            val submittedAt = System.currentTimeMillis()
            updateState { requestPasswordResetSent(this, submittedAt, email) }
            return
        }

        val error = result.exceptionOrNull()
        // A rate-limit failure sets a new cooldown of 5 × 60,000 = 300,000 ms from the moment of
        // failure; other failures keep the cooldown from the snapshot.
        val nextCooldownUntil = if (isPasswordResetRateLimitError(error)) {
            System.currentTimeMillis() + 5 * 60_000L
        } else {
            state.passwordResetCooldownUntilMillis
        }
        updateState { requestPasswordResetFailed(this, nextCooldownUntil, snapshot, error!!) }
        reportAuthDiagnostic(
            category = "auth_password_reset_request_failed",
            error = error,
            metadata = mapOf("operation" to "password_reset_request")
        )
    }

    internal suspend fun PipelineContext<AuthUiState, AuthIntent, AuthAction>.verifyPasswordReset(
        code: SensitiveText,
        newPassword: SensitiveText
    ) {
        // The state is taken through a callback into a local var instead of a Ref; the default
        // AuthUiState() is only a starting value.
        var state = AuthUiState()
        withState { verifyPasswordResetCapture(this) { state = it } }
        if (state.isLoading) return
        val email = state.pendingPasswordResetEmail ?: return
        val trimmedCode = code.value.trim()
        val newPasswordValue = newPassword.value

        // The code is checked before the new password, so a bad code and a weak password show only
        // the code error.
        if (!trimmedCode.isValidEmailVerificationCode()) {
            updateState { verifyPasswordResetCode() }
            return
        }

        if (!isAuthPasswordValid(newPasswordValue)) {
            updateState { resetPassword() }
            return
        }

        updateState { beginPasswordReset() }
        val result = withContext(Dispatchers.IO) {
            authRepo.confirmPasswordReset(email, trimmedCode, newPasswordValue)
        }
        if (result.isFailure) {
            val error = result.exceptionOrNull()
            updateState { afterPasswordResetFailed(error!!) }
            reportAuthDiagnostic(
                category = "auth_password_reset_confirm_failed",
                error = error,
                metadata = mapOf("operation" to "password_reset_confirm")
            )
            return
        }

        // A completed reset only updates the state; unlike sign-in it emits no Authenticated
        // action.
        updateState { afterPasswordResetCompleted() }
    }

    internal suspend fun PipelineContext<AuthUiState, AuthIntent, AuthAction>.resendPasswordResetCode() {
        val snapshot = Ref.ObjectRef<AuthUiState>()
        withState { resendPasswordResetCodeCapture(this, snapshot) }
        val state = snapshot.element
        if (state.isLoading) return
        val email = state.pendingPasswordResetEmail ?: return
        val now = System.currentTimeMillis()

        // Guards run in order: the long cooldown first, then the short resend wait, then the send
        // limit.
        if (state.passwordResetCooldownUntilMillis > now) {
            updateState {
                passwordResetCooldownWait(
                    state = this,
                    snapshot = snapshot,
                    nowMillis = now
                )
            }
            return
        }

        if (state.passwordResetResendAvailableAtMillis > now) {
            updateState {
                passwordResetResendWait(
                    state = this,
                    snapshot = snapshot,
                    nowMillis = now
                )
            }
            return
        }

        // After three sends, a further tap starts a 300,000 ms cooldown and shows a dialog without
        // calling the repository.
        if (state.passwordResetCodeSentCount >= 3) {
            val cooldownUntilMillis = now + 5 * 60_000L
            updateState {
                passwordResetCooldownDialog(
                    state = this,
                    cooldownUntilMillis = cooldownUntilMillis,
                    nowMillis = now
                )
            }
            return
        }

        updateState { passwordResetSendingState(this) }
        val result = withContext(Dispatchers.IO) { authRepo.requestPasswordReset(email) }
        if (result.isSuccess) {
            val submittedAt = System.currentTimeMillis()
            // The count rises by one and is clamped to 1..3. From 1 it becomes 2, with no
            // cooldown, and resend opens 60,000 ms later. From 2 it becomes 3, cooldown is
            // submittedAt + 300,000, and resend opens at that same time.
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
                passwordResetSentState(
                    state = this,
                    cooldownUntilMillis = nextCooldownUntil,
                    sentCount = nextSentCount,
                    nextAvailableAtMillis = resendAvailableAt
                )
            }
            return
        }

        val error = result.exceptionOrNull()
        // As in requestPasswordReset, only a rate-limit error starts a fresh 300,000 ms cooldown.
        val nextCooldownUntil = if (isPasswordResetRateLimitError(error)) {
            System.currentTimeMillis() + 5 * 60_000L
        } else {
            state.passwordResetCooldownUntilMillis
        }
        updateState { passwordResetFailedState(this, nextCooldownUntil, snapshot, error!!) }
        reportAuthDiagnostic(
            category = "auth_password_reset_request_failed",
            error = error,
            metadata = mapOf("operation" to "password_reset_resend")
        )
    }

    /**
     * Builds one report from the error, or from a generic auth problem when there is no usable
     * one, and sends it at most once per key within the window.
     */
    private suspend fun PipelineContext<AuthUiState, AuthIntent, AuthAction>.reportAuthDiagnostic(
        category: String,
        error: Throwable?,
        metadata: Map<String, String> = emptyMap()
    ) {
        val dataSource = diagnosticsDataSource ?: return
        // If the error carries its own diagnostic problem, that problem is used; otherwise a
        // retryable generic problem is built with the category as its code.
        val diagnosticProblem = error?.tripForFunDiagnosticProblemOrNull()
            ?: tripForFunProblem(
                code = category,
                source = "auth",
                title = "Auth operation failed.",
                detail = "The app-owned auth flow reported a nonfatal failure.",
                retryable = true,
                details = mapOf("category" to category)
            )
        val sanitizedErrorClass = error?.javaClass?.name.orEmpty()
        val sanitizedMessage = error?.let { it.safeTripForFunDiagnosticSummary(it.authDiagnosticMessage()) }
            ?: diagnosticProblem.safeSummary()
        // The key joins category, error class, the first 160 characters of the message and the
        // operation with "|". Two failures that differ only after character 160 therefore count as
        // duplicates.
        val diagnosticKey = listOf(
            category,
            sanitizedErrorClass,
            sanitizedMessage.take(160),
            metadata["operation"].orEmpty()
        ).joinToString("|")
        // Skip identical reports sent within the last 30 seconds.
        val now = System.currentTimeMillis()
        val lastReportedAt = authDiagnosticAtByKey[diagnosticKey] ?: 0L
        // A key never seen reads as 0, so it always passes. For the same key at t and t + 10,000
        // ms the second report is dropped; at t + 31,000 ms it is sent.
        if (now - lastReportedAt < 30_000L) return
        // The time is stored before sending, so a report that then fails still blocks repeats for
        // 30 seconds.
        authDiagnosticAtByKey[diagnosticKey] = now

        withContext(Dispatchers.IO) {
            // Exceptions thrown while reporting are caught and discarded, so a failed report does
            // not reach the auth flow or the store's recover handler.
            runCatching {
                dataSource.reportAuthDiagnosticBlock(
                    errorClass = sanitizedErrorClass,
                    errorMessage = sanitizedMessage,
                    category = category,
                    error = error,
                    metadata = metadata,
                    problem = diagnosticProblem
                )
            }
        }
    }
}
