package com.example.tripforfun

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.LocaleList
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.tripforfun.standin.StandInServerRule
import com.example.tripforfun.standin.publishRelease
import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The profile tab and the settings AppShell holds, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Gives the tests standIn.server.state, where accounts and releases are seeded and where
     * feedback, profiles, stored objects and diagnostic reports are read back.
     */
    @get:Rule val standIn = StandInServerRule()
    /**
     * Hosts setContent in a plain ComponentActivity; compose.activity is also the activity whose
     * started picker is shadowed in the photo test.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Runs before every test, so any code that asks for WorkManager during a test gets the test
     * instance.
     */
    @Before
    fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(context)

    @After
    fun closeDatabase() {
        // Closing alone would leave getInstance returning the closed database in the next test, so
        // the static INSTANCE field is also reset.
        AppDatabase.getInstance(context).close()
        // The field is static, so set takes null as the receiver; making it accessible is needed
        // because it is not public.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Polls the condition on the test thread. Each round idles the main looper so posted
     * main-thread work runs, then sleeps 10 ms to let background work move on. After 10 seconds,
     * check throws IllegalStateException with "condition never met".
     */
    private fun await(condition: () -> Boolean) {
        // The deadline is fixed once: 10_000 ms from the first call, not from each round.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition never met" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Builds the view model straight from its factory, with no ViewModelStore, so nothing clears
     * it when the test ends.
     */
    private fun newShell() = AppShellViewModel.Factory(context).create(AppShellViewModel::class.java)

    @Test
    fun feedbackAndSignOutFromTheProfileTab() {
        // The account's address is marked confirmed before sign-in.
        val account = standIn.server.state.createAccount("pia@example.com", "Valid-Pass-123").apply { confirmedAt = Instant.now() }
        // getOrThrow fails the test at once if sign-in fails, instead of letting a later wait time
        // out.
        runBlocking { AuthRepository().signIn(account.email, "Valid-Pass-123") }.getOrThrow()
        val shell = newShell()
        // The shell learns of the session asynchronously, so the test waits for isAuthenticated
        // before composing.
        await { shell.state.isAuthenticated }
        compose.setContent {
            // collectAsState recomposes ProfileScreen whenever the shell's settings change; every
            // callback below is a method reference to this same shell.
            val settings by shell.states.collectAsState()
            ProfileScreen(
                connectivity = ConnectionState.AVAILABLE,
                appLanguagePreference = settings.appLanguagePreference,
                onAppLanguageSelected = shell::selectAppLanguage,
                updateChannelPreference = settings.updateChannelPreference,
                installedReleaseChannel = settings.installedReleaseChannel,
                autoUpdateCheckOnLaunchEnabled = settings.autoUpdateCheckOnLaunchEnabled,
                saveCameraPhotosToGalleryEnabled = settings.saveCameraPhotosToGalleryEnabled,
                onUpdateChannelSelected = shell::selectUpdateChannel,
                onAutoUpdateCheckOnLaunchChanged = shell::setAutoUpdateCheckOnLaunch,
                onSaveCameraPhotosToGalleryChanged = shell::setSaveCameraPhotosToGallery,
                openProfileDetail = {},
                onSignOut = shell::signOut,
            )
        }
        // waitForIdle inside the condition lets composition settle on each poll; the account email
        // showing means the profile has loaded.
        compose.waitUntil(10_000) { compose.waitForIdle(); compose.onAllNodesWithText("pia@example.com").fetchSemanticsNodes().isNotEmpty() }

        // performScrollTo brings the item into view before the click.
        compose.onNodeWithText("Feedback").performScrollTo().performClick()
        compose.onNodeWithTag("profile_feedback_text").performTextInput("The map is great")
        compose.onNodeWithText("Send").performClick()
        // Sending is asynchronous, so the test polls the server's feedback list rather than the
        // UI.
        compose.waitUntil(10_000) { compose.waitForIdle(); standIn.server.state.feedbackReports().isNotEmpty() }
        val feedback = standIn.server.state.feedbackReports().single()
        // single() above also fails if more than one report arrived; message and user id are
        // compared together so a failure shows both.
        assertEquals(listOf("The map is great", account.id), listOf(feedback.request.message, feedback.userId))

        // Sign-out is driven from the UI, and the test waits for the shell's state to follow.
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.waitForIdle(); !shell.state.isAuthenticated }
        // A new AuthRepository reads the stored session, so null here shows sign-out cleared what
        // persists and not only the shell's state.
        assertNull(AuthRepository().getCurrentUserId())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding: a file that is no image doesn't decode
    fun aPickedPhotoBecomesTheAccountsPhotoAndTheProfileTabStaysOpen() {
        // This account also carries a display name in its user metadata, set on the next line.
        val account = standIn.server.state.createAccount("pia@example.com", "Valid-Pass-123").apply { confirmedAt = Instant.now() }
        account.userMetadata["display_name"] = JsonPrimitive("Pia")
        runBlocking { AuthRepository().signIn(account.email, "Valid-Pass-123") }.getOrThrow()
        // Runs the whole App, so the avatar flow goes through the app's own navigation and session
        // handling.
        compose.setContent { App() }
        // Matching text together with a click action picks the Profile navigation item over other
        // nodes with the same text.
        compose.waitUntil(10_000) { compose.waitForIdle(); compose.onAllNodes(hasText("Profile") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Profile") and hasClickAction()).performClick()
        compose.waitUntil(10_000) { compose.waitForIdle(); compose.onAllNodesWithText("pia@example.com").fetchSemanticsNodes().isNotEmpty() }

        // The photo picker answers with a file that is no image (told of), then with a picture: it is compressed,
        // stored and set as the account's photo.
        fun pick(file: File) {
            // Tapping the avatar starts the picker for a result; Robolectric records the start
            // instead of showing a picker.
            compose.onNodeWithTag("profile_avatar").performClick()
            compose.waitForIdle()
            // nextStartedActivityForResult takes the recorded start off the queue, so each call of
            // pick answers its own tap.
            val picker = shadowOf(compose.activity).nextStartedActivityForResult
            // Answers that start with RESULT_OK and the file's URI as the intent data, as a picker
            // would.
            shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // A text file in the cache directory fails to decode as an image.
        pick(File(context.cacheDir, "notes.txt").apply { writeText("no photo") })
        // The failure is shown to the user as "Could not read the photo.".
        compose.waitUntil(10_000) { compose.waitForIdle(); compose.onAllNodesWithText("Could not read the photo.").fetchSemanticsNodes().isNotEmpty() }
        // A 64 by 48 RGB image written as PNG is the valid photo.
        pick(File(context.cacheDir, "picked.png").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) })
        // Upload and profile update are asynchronous; the profile's avatarUrl appearing marks the
        // end.
        compose.waitUntil(10_000) { compose.waitForIdle(); standIn.server.state.profile(account.id)?.avatarUrl != null }
        // The stored path is the account id, then profile/avatar.webp, in the trip-media bucket.
        val path = "${account.id}/profile/avatar.webp"
        assertNotNull(standIn.server.state.storedObject("trip-media", path))
        assertTrue(standIn.server.state.profile(account.id)!!.avatarUrl!!.endsWith(path))
        // The avatar URL in the auth user's metadata must equal the profile's.
        assertEquals(standIn.server.state.profile(account.id)!!.avatarUrl, runBlocking { AuthRepository().getCurrentMetadataAvatarUrl() })
        // The new photo's account snapshot is the same user's: no profile check again, the Profile tab stays.
        compose.waitForIdle()
        // The email still shows right after idling, so the Profile tab was not replaced.
        compose.onNodeWithText("pia@example.com").assertExists()
    }

    @Test
    fun lithuanianChosenInTheShellIsAppliedAtTheNextStart() {
        // A new shell, made outside any UI.
        val shell = newShell()
        shell.selectAppLanguage(AppLanguagePreference.LITHUANIAN)
        // Selecting the language persists it, and the shell's state reports it once that is done.
        await { shell.state.appLanguagePreference == AppLanguagePreference.LITHUANIAN }

        // The next start: no app locale is set yet when the activity applies the stored choice.
        val localeManager = context.getSystemService(LocaleManager::class.java)!!
        // Clearing the app locales puts the test in the state of a fresh start with no locale
        // applied.
        localeManager.applicationLocales = LocaleList.getEmptyLocaleList()
        // create runs the activity's onCreate; get returns the activity to pass on.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        // applyPersistedAppLanguage returns the stored preference it applied.
        assertEquals(AppLanguagePreference.LITHUANIAN, applyPersistedAppLanguage(activity))
        // The stored choice reaches LocaleManager as the tag "lt".
        assertEquals("lt", localeManager.applicationLocales.toLanguageTags())
        val nextShell = newShell()
        // A second shell reads the stored choice on its own, as after a restart.
        await { nextShell.state.appLanguagePreference == AppLanguagePreference.LITHUANIAN }
    }

    @Test
    fun theUpdateCheckOffersOnlyANewerReleaseOfThisApp() {
        // Releases are published to this server state and it records which channels were asked.
        val server = standIn.server.state
        // packageName defaults to this app's package; a test can pass another to simulate a
        // foreign release.
        fun release(version: String, mandatory: Boolean = false, packageName: String? = "com.example.tripforfun") =
            AppVersionInfo(version, "https://downloads.example/tripforfun-$version.apk", isMandatory = mandatory, packageName = packageName)
        // Robolectric's package has no signing certificate, so this debug build asks the debug channel.
        server.publishRelease("debug", release("0.0.12"))
        // Creating the shell triggers its first update check, with no channel chosen yet.
        val shell = newShell()
        // Exactly one request, on the debug channel, has been seen.
        await { server.releases.askedChannels() == listOf("debug") }
        // There is no state change to wait for, so about 300 ms of fixed idle-and-sleep rounds let
        // any answer land before updateInfo is checked.
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // Release 0.0.12 is not offered as an update.
        assertNull(shell.state.updateInfo)

        server.publishRelease("debug", release("0.0.13", mandatory = true))
        // Selecting a channel runs a check at once, even when it is already the channel in use.
        shell.selectUpdateChannel(UpdateChannelPreference.LEGACY_DEBUG) // choosing a channel checks it now
        await { shell.state.updateInfo != null }
        // Version name and the mandatory flag both come from the published release.
        assertEquals(listOf("0.0.13", true), shell.state.updateInfo!!.let { listOf(it.versionName, it.isMandatory) })

        // A newer version whose package name differs from the app's.
        server.publishRelease("debug", release("0.0.14", packageName = "com.example.other"))
        shell.selectUpdateChannel(UpdateChannelPreference.LEGACY_DEBUG)
        await { shell.state.updateError != null }
        // The package mismatch shows as UpdateCheckFailed, and the offer of 0.0.13 made earlier is
        // dropped.
        assertEquals(AppShellMessage.UpdateCheckFailed, shell.state.updateError)
        assertNull(shell.state.updateInfo)
        // The mismatch is also sent to the server as a diagnostic report with problemCode
        // UPDATE_PACKAGE_MISMATCH, which arrives asynchronously.
        await { server.diagnosticReports().any { it.request.metadata["problemCode"] == "UPDATE_PACKAGE_MISMATCH" } }
    }
}
