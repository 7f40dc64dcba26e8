package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.PipelineContext

class AuthIntentHandler(
    private val consume: Boolean,
    private val container: AuthContainer,
) {
    suspend operator fun invoke(context: PipelineContext<AuthUiState, AuthEvent, AuthIntent>, input: MVIIntent): MVIIntent? {
        // The cast throws ClassCastException for any intent that is not an AuthIntent.
        val intent = input as AuthIntent
        when (val input = intent) {
 
            is AuthIntent.EmailChanged -> context.updateState { 
                // Editing either field clears both field errors.
                copy(email = input.value, emailError = null, nameError = null) 
            }
            
            is AuthIntent.NameChanged -> context.updateState { 
                copy(name = input.value, emailError = null, nameError = null) 
            }
            
            AuthIntent.ToggleMode -> context.updateState { 
                copy(
                    isSignUp = !isSignUp,
                    emailError = null,
                    nameError = null,
                    name = if (isSignUp) "" else name,
                    verificationError = null,
                    passwordResetError = null,
                    resendCooldownSeconds = 0,
                    verificationExpiresAt = 0L,
                    passwordResetExpiresAt = 0L
                ) 
            }
            
            is AuthIntent.Submit -> container.submit(context, input.password)
            is AuthIntent.VerifyEmailCode -> container.verifyEmailCode(context, input.code)
            AuthIntent.ResendVerificationCode -> container.resendVerificationCode(context)
            
            // Cancelling verification always returns to sign-up mode and zeroes the cooldown and
            // both expiry times, but keeps the entered name.
            AuthIntent.CancelVerification -> context.updateState { 
                copy(
                    isLoading = false,
                    verificationError = null,
                    passwordResetError = null,
                    resendCooldownSeconds = 0,
                    verificationExpiresAt = 0L,
                    passwordResetExpiresAt = 0L,
                    isSignUp = true,
                    emailError = null,
                    nameError = null
                ) 
            }
            
            AuthIntent.RequestPasswordReset -> container.requestPasswordReset(context)
            is AuthIntent.VerifyPasswordReset -> container.verifyPasswordReset(context, input.code, input.newPassword)
            AuthIntent.ResendPasswordResetCode -> container.resendPasswordResetCode(context)
            // Cancelling a reset returns to sign-in mode, leaving verificationError untouched.
            AuthIntent.CancelPasswordReset -> context.updateState { 
                copy(
                    isLoading = false,
                    passwordResetError = null,
                    resendCooldownSeconds = 0,
                    verificationExpiresAt = 0L,
                    passwordResetExpiresAt = 0L,
                    isSignUp = false,
                    emailError = null,
                    nameError = null
                ) 
            }
            
            AuthIntent.DismissDialog -> context.updateState { 
                copy(nameError = null) 
            }
        }

        // Returning null consumes the intent; returning it passes the same intent on.
        if (consume) {
            return null
        } else {
            return intent
        }
    }
}
