/*
 * Drives AppShellViewModel, built by its own Factory, through the session check, sign-in, the
 * display-name gate and sign-out, and checks each step against the account data held by
 * standIn.server. Every state change is awaited by polling, and the main looper is idled between
 * checks so that posted work can move the state on. Sign-in goes through a separate
 * AuthRepository, and the test then calls onAuthenticatedFromAuthScreen, so the shell is expected
 * to see that session as its own.
 */
package com.example.tripforfun

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.tripforfun.standin.StandInServerRule
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The shell's account gates through the real AppShellViewModel, its container and repositories, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppShellViewModelTest {
    @get:Rule val standIn = StandInServerRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Puts WorkManager in test mode before each test, so code that calls WorkManager.getInstance
     * finds an instance.
     */
    @Before
    fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(context)

    /**
     * Polls state for up to 10 seconds, running pending main-looper tasks and sleeping 10 ms on
     * each pass; on timeout it throws IllegalStateException showing the last state. The parameter
     * named check takes a state, so the call below that passes a Boolean resolves to Kotlin's
     * standard check.
     */
    private fun AppShellViewModel.awaitState(check: (AppShellUiState) -> Boolean): AppShellUiState {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check(state)) {
            check(System.currentTimeMillis() < deadline) { "state never matched: $state" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return state
    }

    @Test
    fun aNewAccountMustSetItsDisplayNameAndSignOutEndsTheSession() {
        val account = standIn.server.state.createAccount("cy@example.com", "Valid-Pass-123")
        account.confirmedAt = Instant.now()
        val shell = AppShellViewModel.Factory(context).create(AppShellViewModel::class.java)
        // Waits for the first session check to settle with nobody signed in, so the sign-in below
        // is the only one the shell sees.
        shell.awaitState { !it.isCheckingSession && !it.isAuthenticated }

        // getOrThrow fails the test at once if the sign-in returns a failure.
        runBlocking { AuthRepository().signIn("cy@example.com", "Valid-Pass-123") }.getOrThrow()
        shell.onAuthenticatedFromAuthScreen()
        // The account has no display name yet, so once its profile has loaded the shell must raise
        // the needsDisplayName gate.
        shell.awaitState { it.isAuthenticated && it.needsDisplayName && !it.isCheckingProfile }

        shell.updateDisplayNameInput("Cy")
        shell.saveDisplayName()
        shell.awaitState { !it.needsDisplayName && !it.isSavingDisplayName }
        // The saved name is checked on the server's profile, not only in the UI state.
        assertEquals("Cy", standIn.server.state.profile(account.id)?.displayName)

        shell.signOut()
        shell.awaitState { !it.isAuthenticated && it.currentUserId == null }
        assertNull(AuthRepository().getCurrentUserId())
        // Sign-out must end the session in both places: the repository has no user and the server
        // has no live session left.
        assertTrue(standIn.server.state.liveSessions().isEmpty())
    }
}
