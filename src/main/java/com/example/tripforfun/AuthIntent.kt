/*
 * Defines the actions an auth screen sends to a FlowMVI store: editing fields, switching mode,
 * submitting, verifying an email code, resetting a password and dismissing dialogs.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent

sealed interface AuthIntent : MVIIntent {
    data class EmailChanged(val value: String) : AuthIntent
    data class NameChanged(val value: String) : AuthIntent
    data object ToggleMode : AuthIntent
    /**
     * The password arrives only with Submit, since no intent reports password edits; passwords and
     * codes use SensitiveText, while email and name are plain strings.
     */
    data class Submit(val password: SensitiveText) : AuthIntent
    data object ResendVerificationCode : AuthIntent
    data class VerifyEmailCode(val code: SensitiveText) : AuthIntent
    data object CancelVerification : AuthIntent
    data object RequestPasswordReset : AuthIntent
    data object ResendPasswordResetCode : AuthIntent
    data class VerifyPasswordReset(val code: SensitiveText, val newPassword: SensitiveText) : AuthIntent
    data object CancelPasswordReset : AuthIntent
    data object DismissDialog : AuthIntent
}
