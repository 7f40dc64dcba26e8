/*
 * FlowMVI state for the auth screen. It holds form input, the email awaiting verification or
 * reset, reset-code counters and millisecond time limits that default to 0, the loading flag, and
 * the inline message or dialog.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIState

data class AuthUiState(
    val email: String = "",
    val name: String = "",
    val isSignUp: Boolean = false,
    val pendingVerificationEmail: String? = null,
    val pendingPasswordResetEmail: String? = null,
    val passwordResetCodeSentCount: Int = 0,
    val passwordResetResendAvailableAtMillis: Long = 0L,
    val passwordResetCooldownUntilMillis: Long = 0L,
    val isLoading: Boolean = false,
    val inlineMessage: AuthMessage? = null,
    val dialog: AuthDialog? = null,
) : MVIState
