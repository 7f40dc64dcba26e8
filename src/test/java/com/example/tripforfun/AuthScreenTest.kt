/*
 * Hosts AuthScreen in a bare ComponentActivity with a fresh AuthRepository and runs the sign-up,
 * sign-in and password-reset flows against the accounts and mails recorded in standIn.server.
 * Controls are found by their text together with click or set-text semantics, and onAuthenticated
 * only sets a flag that awaitAuthenticated polls. The last test calls the failure-message mapping
 * directly instead of going through the screen.
 */
package com.example.tripforfun

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.tripforfun.standin.StandInServerRule
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sign-in gate on the real AuthScreen, its view model and AuthRepository, against the stand-in's auth. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class AuthScreenTest {
    @get:Rule(order = 0) val standIn = StandInServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Set only by the screen's onAuthenticated callback.
     */
    private var authenticated = false
    /**
     * lateinit: showAuthScreen must run before any test reads it, or the access throws.
     */
    private lateinit var authRepo: AuthRepository

    private fun showAuthScreen() {
        authRepo = AuthRepository()
        compose.setContent { AuthScreen(authRepo, onAuthenticated = { authenticated = true }) }
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun click(label: String) = compose.onNode(hasClickAction() and hasText(label)).performClick()
    private fun await(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    /**
     * substring = true, so a message can be matched on part of its text.
     */
    private fun awaitText(text: String) = await(hasText(text, substring = true))
    private fun dismissDialog() = click("OK")
    // waitForIdle lets the main looper deliver the view model's action.
    private fun awaitAuthenticated() = compose.waitUntil(10_000) { compose.waitForIdle(); authenticated }

    @Test
    fun signUpChecksThePasswordPolicyThenTheMailedCodeSignsIn() {
        showAuthScreen()
        click("Create account")
        field("Name").performTextInput("Ann")
        field("Email").performTextInput("ann@example.com")
        // A password that breaks the policy must be refused before anything is sent.
        field("Password").performTextInput("lowercase1")
        click("Sign up")
        awaitText("Password must contain: at least 10 characters; at least one lowercase letter; at least one uppercase letter")
        dismissDialog()
        // No account exists for the address, which shows the refused sign-up never reached the
        // server.
        assertNull(standIn.server.state.accountByEmail("ann@example.com"))

        field("Password").performTextReplacement("Valid-Pass-123")
        click("Sign up")
        awaitText("We sent a code to ann@example.com")
        // The code is read from the last mail the server recorded for this address.
        field("Code").performTextInput(standIn.server.lastEmailCode("ann@example.com")!!)
        click("Confirm")

        awaitAuthenticated()
        // The session that was opened must belong to the account the sign-up created.
        assertEquals(standIn.server.state.accountByEmail("ann@example.com")!!.id, authRepo.getCurrentUserId())
    }

    @Test
    fun wrongPasswordFailsAndAResetCodeWithItsCooldownSetsANewPassword() {
        // The account is created already confirmed, so only the password decides the sign-in.
        standIn.server.state.createAccount("bo@example.com", "Old-Pass-123").confirmedAt = Instant.now()
        showAuthScreen()
        field("Email").performTextInput("bo@example.com")
        field("Password").performTextInput("Wrong-Pass-123")
        click("Sign in")
        awaitText("Wrong email or password.")
        dismissDialog()

        click("Forgot password?")
        awaitText("A password reset code was sent to your email.")
        // Resending at once falls within the cooldown, so a wait message is shown instead of a new
        // mail.
        click("Resend code")
        awaitText("before trying again.")
        dismissDialog()
        // Only the first reset mail was sent; the resend sent nothing.
        assertEquals(1, standIn.server.state.emailsSent().size)

        field("Code").performTextInput(standIn.server.lastEmailCode("bo@example.com")!!)
        field("New password").performTextInput("New-Pass-4567")
        click("Change password")
        // After the change the form is back on sign-in, which shows the Forgot password? action.
        await(hasClickAction() and hasText("Forgot password?"))
        awaitText("Password changed. Sign in with your new password.")
        // The Email field still holds the address typed earlier, so only the password is entered.
        field("Password").performTextInput("New-Pass-4567")
        click("Sign in")
        awaitAuthenticated()
        assertNotNull(authRepo.getCurrentUserId())
    }

    @Test
    fun aFailedPasswordChangeTellsTheNetworkFromAWeakPassword() {
        // Wraps a plain exception carrying the message, so only the message text sets which
        // AuthMessage comes back.
        fun failed(message: String) = passwordResetConfirmationFailureMessage(PasswordResetUpdateException(Exception(message)))
        assertEquals(AuthMessage.PasswordUpdateNetworkFailure, failed("network error while sending the new password"))
        assertEquals(AuthMessage.PasswordUpdateWeak, failed("Password is too weak"))
    }
}
