/*
 * Turns each auth intent into either a direct update of AuthUiState or a call to a suspend method
 * of AuthContainer, which runs with the pipeline context as its receiver so it can change state
 * itself. Field edits, mode switches and cancellations are handled inline by copying the current
 * state. Submit, verification, resend and password-reset intents are delegated to the container.
 * Once the intent is handled, the consume flag decides whether it is swallowed or passed on.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.PipelineContext

class AuthIntentHandler(
    private val consume: Boolean,
    private val container: AuthContainer,
) {
    suspend operator fun invoke(context: PipelineContext<AuthUiState, AuthIntent, AuthAction>, input: MVIIntent): MVIIntent? {
        // The cast is unchecked at compile time, so any input that is not an AuthIntent throws
        // ClassCastException before any state changes.
        val intent = input as AuthIntent
        when (val input = intent) {
 
            is AuthIntent.EmailChanged -> context.updateState { 
                // Editing either field clears the error dialog.
                copy(email = input.value, dialog = null) 
            }
            
            is AuthIntent.NameChanged -> context.updateState { 
                copy(name = input.value, dialog = null) 
            }
            
            AuthIntent.ToggleMode -> context.updateState { 
                // Inside copy, isSignUp still reads the old value. Switching from sign-up to
                // sign-in clears the name, while switching into sign-up keeps it.
                copy(
                    isSignUp = !isSignUp,
                    dialog = null,
                    inlineMessage = null,
                    name = if (isSignUp) "" else name,
                    pendingVerificationEmail = null,
                    pendingPasswordResetEmail = null
                ) 
            }
            
            is AuthIntent.Submit -> with(container) { context.submit(input.password) }
            is AuthIntent.VerifyEmailCode -> with(container) { context.verifyEmailCode(input.code) }
            AuthIntent.ResendVerificationCode -> with(container) { context.resendVerificationCode() }
            
            // Cancelling verification always returns to sign-up mode and ends both pending code
            // flows, but keeps the entered name.
            AuthIntent.CancelVerification -> context.updateState { 
                copy(
                    isLoading = false,
                    dialog = null,
                    inlineMessage = null,
                    pendingVerificationEmail = null,
                    pendingPasswordResetEmail = null,
                    isSignUp = true
                ) 
            }
            
            AuthIntent.RequestPasswordReset -> with(container) { context.requestPasswordReset() }
            is AuthIntent.VerifyPasswordReset -> with(container) { context.verifyPasswordReset(input.code, input.newPassword) }
            AuthIntent.ResendPasswordResetCode -> with(container) { context.resendPasswordResetCode() }
            // Cancelling a reset returns to sign-in mode and ends both pending code flows.
            AuthIntent.CancelPasswordReset -> context.updateState { 
                copy(
                    isLoading = false,
                    dialog = null,
                    inlineMessage = null,
                    pendingVerificationEmail = null,
                    pendingPasswordResetEmail = null,
                    isSignUp = false
                ) 
            }
            
            // Only the dialog is closed; the inline message and any pending verification or reset
            // email stay as they were.
            AuthIntent.DismissDialog -> context.updateState { 
                copy(dialog = null) 
            }
        }

        // Returning null stops the intent here, while returning it lets later stages of the
        // pipeline receive it too.
        if (consume) {
            return null
        } else {
            return intent
        }
    }
}
