/*
 * Defines a closed set of authentication status and error messages. Every case except one is a
 * stateless singleton, and PasswordResetWait also carries a countdown. Because the interface is
 * sealed, a `when` over it can cover every case without an else branch.
 */
package com.example.tripforfun

/**
 * Status and error messages produced by the authentication flow.
 */
sealed interface AuthMessage {
    /**
     * Data objects are singletons, so matching compares by identity, and toString prints the bare
     * case name.
     */
    data object EnterEmail : AuthMessage
    data object EnterSixDigitCode : AuthMessage
    data object FillAllFields : AuthMessage
    data object PasswordRules : AuthMessage

    data object ResendCodeSuccess : AuthMessage
    data object ResendCodeSuccessCooldown : AuthMessage
    data object ResendCodeFailed : AuthMessage

    data object SignInFailed : AuthMessage
    data object GenericAuthFailed : AuthMessage
    data object InvalidCredentials : AuthMessage
    data object EmailNotConfirmed : AuthMessage
    data object SignUpFailed : AuthMessage
    data object SignUpNetworkFailure : AuthMessage
    data object AccountAlreadyExists : AuthMessage
    data object VerificationInvalidOrExpired : AuthMessage
    data object VerificationNetworkFailure : AuthMessage
    data object EnterName : AuthMessage
    data object PasswordUpdateWeak : AuthMessage
    data object PasswordUpdateNetworkFailure : AuthMessage
    data object PasswordUpdateFailed : AuthMessage
    data object PasswordChangedLogin : AuthMessage

    data object PasswordResetCodeSent : AuthMessage
    data object PasswordResetCodeFailed : AuthMessage
    data object PasswordResetCodeNetworkFailure : AuthMessage
    data object PasswordResetRateLimited : AuthMessage
    data object PasswordResetSessionFailed : AuthMessage
    data object EnterFullVerificationCode : AuthMessage
    /**
     * The only case that carries data: equality compares remainingSeconds, so
     * PasswordResetWait(30) equals another PasswordResetWait(30) but not PasswordResetWait(29),
     * and a `when` must match it with `is`.
     */
    data class PasswordResetWait(val remainingSeconds: Long) : AuthMessage
    data object SignInCompletionFailed : AuthMessage
    data object SignInNetworkFailure : AuthMessage
    /**
     * A case added here breaks every exhaustive `when` over AuthMessage until that `when` handles
     * the new case.
     */
    data object VerificationCodeSent : AuthMessage
}
