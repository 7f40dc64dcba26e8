/*
 * Wraps the Supabase auth client for sign-up, email verification, password reset, sign-in,
 * metadata updates and sign-out, and turns its user data into account snapshots. Sign-up and its
 * resend go through the server data source, while the other operations call the Supabase auth
 * client directly. All reads come from the client's in-memory current user and session, so they
 * change after each sign-in, verification or sign-out. Steps that need a loaded session first call
 * awaitSessionLoaded, which waits up to five seconds for the session to settle. The
 * Result-returning operations report failures as Result instead of throwing.
 */
package com.example.tripforfun

import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Blank ids and emails become null after trimming. The display name is the first usable value of
 * display_name, full_name, then name, and isAuthenticated tests the untrimmed id.
 */
internal fun UserInfo.toAuthAccountSnapshot(): AuthAccountSnapshot {
    val metadata = userMetadata
    return AuthAccountSnapshot(
        userId = id.trim().takeIf { it.isNotBlank() },
        email = email?.trim()?.takeIf { it.isNotBlank() },
        metadataDisplayName = metadata.firstMetadataText("display_name", "full_name", "name"),
        avatarUrl = metadata.firstMetadataText("avatar_url"),
        isAuthenticated = id.isNotBlank(),
    )
}

/**
 * Keeps only entries whose values clean to non-blank text. It returns null instead of an empty map
 * when the object is null or no entry is left, so callers can chain ?.get.
 */
internal fun JsonObject?.toStringMap(): Map<String, String>? {
    val result = this
        ?.mapNotNull { (key, value) ->
            value.cleanMetadataText()?.let { key to it }
        }
        ?.toMap()
        .orEmpty()
    return result.takeIf { it.isNotEmpty() }
}

/**
 * Picks the first key with usable text, skipping missing or blank ones: with display_name blank
 * and full_name "Trip", the result is "Trip".
 */
private fun JsonObject?.firstMetadataText(vararg keys: String): String? {
    val metadata = this ?: return null
    return keys.firstNotNullOfOrNull { key ->
        metadata[key].cleanMetadataText()
    }
}

/**
 * A primitive gives its raw content, and an object or array gives its JSON text. The result is
 * trimmed, surrounding quotes are stripped, and blank text or the literal text null is dropped, so
 * a JSON null value ends up as null.
 */
private fun JsonElement?.cleanMetadataText(): String? = this.let { element ->
    when (element) {
        null -> null
        is JsonPrimitive -> element.contentOrNull ?: element.toString()
        else -> element.toString()
    }
}?.trim()?.trim('"')?.takeIf { it.isNotBlank() && it != "null" }

/**
 * Default server data source for AuthRepository, built on the shared HTTP client and the
 * configured API base URL.
 */
internal fun defaultServerAuthRemoteDataSource(): ServerAuthRemoteDataSource =
    KtorServerAuthRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = TripForFunRuntimeConfig.apiBaseUrl,
    )


/**
 * 登录仓库
 * 封装 Supabase Auth 的登录操作
 */
class AuthRepository(
    private val serverAuth: ServerAuthRemoteDataSource = defaultServerAuthRemoteDataSource()
) {
    
    private val auth = SupabaseConfig.client.auth

    val sessionStatus: Flow<SessionStatus> = auth.sessionStatus
    
    fun getCurrentUserId(): String? = auth.currentUserOrNull()?.id
    
    fun getCurrentUserEmail(): String? = auth.currentUserOrNull()?.email

    fun getCurrentAccessToken(): String? = auth.currentAccessTokenOrNull()

    // Returns SignedOut when no user is loaded.
    fun getCurrentAccountSnapshot(): AuthAccountSnapshot =
        auth.currentUserOrNull()
            ?.toAuthAccountSnapshot() ?: AuthAccountSnapshot.SignedOut
    
    // Uses the metadata name when present, else the email, and null only when both are missing.
    fun getCurrentDisplayName(): String? =
        getCurrentMetadataDisplayName() ?: getCurrentUserEmail()

    // Checks the same key order as the snapshot's display name, but on the already cleaned string
    // map.
    fun getCurrentMetadataDisplayName(): String? {
        val metadata = getCurrentUserMetadata()
        return metadata?.get("display_name")
            ?: metadata?.get("full_name")
            ?: metadata?.get("name")
    }

    fun getCurrentMetadataAvatarUrl(): String? =
        getCurrentUserMetadata()?.get("avatar_url")

    fun getCurrentUserMetadata(): Map<String, String>? =
        auth.currentUserOrNull()?.userMetadata.toStringMap()
    
    fun isAuthenticated(): Boolean = auth.currentUserOrNull() != null
    
    // On success the result is the email from the server's reservation response, not necessarily
    // the argument as passed.
    suspend fun signUp(email: String, password: String, name: String): Result<String> {
        return serverAuth.requestSignupCode(
            ServerAuthSignupRequestDto(
                email = email,
                password = password,
                displayName = name
            )
        ).toKotlinResult().map { reservation ->
            reservation.email
        }
    }
    
    suspend fun verifyEmailCode(email: String, token: String): Result<String> {
        return try {
            auth.verifyEmailOtp(
                type = OtpType.Email.SIGNUP,
                email = email,
                token = token
            )
            // A successful OTP call alone does not mean the local user is readable yet, so the
            // session is awaited first; the success value is an empty string if no id is present.
            if (awaitSessionLoaded()) {
                Result.success(getCurrentUserId() ?: "")
            } else {
                Result.failure(
                    tripForFunProblemException(
                        code = "AUTH_SESSION_NOT_ESTABLISHED",
                        source = "auth",
                        title = "Auth session was not established.",
                        detail = "Email verification succeeded but the local auth session was not loaded.",
                        details = mapOf("flow" to "verify_email_code")
                    )
                )
            }
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun resendSignUpCode(email: String): Result<Unit> {
        return serverAuth.resendSignupCode(
            ServerAuthSignupResendRequestDto(email = email)
        ).toKotlinResult().map { Unit }
    }

    // The trimmed address is both sent and returned, so later reset steps use the same form.
    suspend fun requestPasswordReset(email: String): Result<String> {
        val trimmedEmail = email.trim()
        return try {
            auth.resetPasswordForEmail(email = trimmedEmail)
            Result.success(trimmedEmail)
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    // Three steps run in order: verify the recovery code, wait for the session, then set the
    // password. Each failure is wrapped in its own exception type, which
    // passwordResetConfirmationFailureMessage uses to pick the message. Every path after a
    // successful verification tries to sign out, so the recovery session is not left active.
    suspend fun confirmPasswordReset(
        email: String,
        token: String,
        newPassword: String
    ): Result<Unit> {
        try {
            auth.verifyEmailOtp(
                type = OtpType.Email.RECOVERY,
                email = email.trim(),
                token = token.trim()
            )
        } catch (error: Exception) {
            return Result.failure(PasswordResetCodeVerificationException(error))
        }
        return if (awaitSessionLoaded()) {
            try {
                auth.updateUser {
                    password = newPassword
                }
                // Signing out after the change means the next sign-in must use the new password; if the
                // sign-out call fails, the local session is still cleared.
                runCatching { auth.signOut() }.onFailure { runCatching { auth.clearSession() } }
                Result.success(Unit)
            } catch (error: Exception) {
                // The sign-out result is ignored so that the update error is the one reported.
                runCatching { auth.signOut() }
                Result.failure(PasswordResetUpdateException(error))
            }
        } else {
            runCatching { auth.signOut() }
            Result.failure(PasswordResetSessionException())
        }
    }
    
    suspend fun signIn(email: String, password: String): Result<String> {
        return try {
            auth.signInWith(Email) {
                this.email = email
                this.password = password
            }
            // The id is read after sign-in completes; it is an empty string if no user id is
            // present.
            Result.success(getCurrentUserId() ?: "")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun updateUserMetadata(metadata: Map<String, String>): Result<Unit> {
        return try {
            // The existing cleaned metadata is merged with the new map, new keys winning, and the
            // whole merged object is sent: existing name N plus new avatar_url U sends both.
            // Existing values that were blank or null are dropped by the cleaning and not sent
            // again.
            val mergedMetadata = getCurrentUserMetadata().orEmpty()
                .mapNotNull { (key, value) -> value?.let { key to it } }
                .toMap()
                .plus(metadata)
            auth.updateUser {
                data = buildJsonObject {
                    mergedMetadata.forEach { (key, value) ->
                        put(key, value)
                    }
                }
            }
            Result.success(Unit)
        } catch (error: Exception) {
            Result.failure(error)
        }
    }
    
    suspend fun signOut(): Result<Unit> {
        return try {
            auth.signOut()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    // Derived from the snapshot flow, so both always agree on authentication.
    fun isAuthenticatedFlow(): Flow<Boolean> =
        accountSnapshotFlow().map { it.isAuthenticated }

    // Authenticated prefers the user inside the emitted session and falls back to the client's
    // current user. RefreshFailure reports whatever user is still loaded, and repeated equal
    // snapshots are suppressed.
    fun accountSnapshotFlow(): Flow<AuthAccountSnapshot> =
        sessionStatus
            .map { status ->
                when (status) {
                    is SessionStatus.Authenticated ->
                        status.session.user?.toAuthAccountSnapshot()
                            ?: getCurrentAccountSnapshot()

                    SessionStatus.Initializing -> AuthAccountSnapshot.Initializing
                    is SessionStatus.NotAuthenticated -> AuthAccountSnapshot.SignedOut
                    is SessionStatus.RefreshFailure -> getCurrentAccountSnapshot()
                }
            }
            .distinctUntilChanged()

    // Returns at once if a user is already loaded. Otherwise it waits at most 5000 ms for the
    // first status that is not Initializing, and returns true only when that status is
    // Authenticated; a timeout, NotAuthenticated or RefreshFailure all give false.
    suspend fun awaitSessionLoaded(): Boolean {
        if (auth.currentUserOrNull() != null) {
            return true
        }

        val status = withTimeoutOrNull(5_000) {
            auth.sessionStatus.first { status -> status !is SessionStatus.Initializing }
        }

        return status is SessionStatus.Authenticated
    }

    // The wait result is ignored, so if no user loads within the timeout the snapshot is
    // SignedOut.
    suspend fun accountSnapshotAfterSessionLoaded(): AuthAccountSnapshot {
        awaitSessionLoaded()
        return getCurrentAccountSnapshot()
    }
}
