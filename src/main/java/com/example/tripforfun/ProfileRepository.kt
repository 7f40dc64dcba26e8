/*
 * Builds and updates the signed-in user's profile from auth metadata held by AuthRepository. Reads
 * return null when no user is signed in, and most of them trim display-name and avatar values and
 * treat blank ones as absent. Each update writes one metadata key, then pushes both current values
 * to the server through syncCurrentProfile. That sync succeeds without calling anything when no
 * data source was supplied.
 */
package com.example.tripforfun

class ProfileRepository(
    private val authRepo: AuthRepository = AuthRepository(),
    private val serverProfileDataSource: ServerProfileRemoteDataSource? = null
) {

    suspend fun getProfile(): UserProfile? {
        // Metadata values pass through untrimmed here, so a blank name can reach the profile,
        // unlike the resolve methods below.
        val userId = authRepo.getCurrentUserId() ?: return null
        return UserProfile(
            id = userId,
            displayName = authRepo.getCurrentMetadataDisplayName(),
            avatarUrl   = authRepo.getCurrentMetadataAvatarUrl()
        )
    }

    suspend fun resolvePreferredDisplayName(): String? {
        val metadataName = authRepo.getCurrentMetadataDisplayName()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        if (metadataName != null) return metadataName

        val email = authRepo.getCurrentUserEmail() ?: return null
        return email.substringBefore('@').trim().takeIf { it.isNotBlank() }
    }

    suspend fun resolvePreferredAvatarUrl(): String? {
        return authRepo.getCurrentMetadataAvatarUrl()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    /** Updates display_name via auth metadata, then syncs the profile to the server. */
    suspend fun updateDisplayName(name: String): Result<Unit> {
        if (authRepo.getCurrentUserId() == null) return Result.failure(Exception("Not authenticated"))
        // A metadata failure is returned as is; on success the result is that of the server sync,
        // so a sync failure reports the update as failed although the metadata already changed.
        return try {
            authRepo.updateUserMetadata(mapOf("display_name" to name)).fold(
                onSuccess = { syncCurrentProfile() },
                onFailure = { Result.failure(it) }
            )
        } catch (e: Exception) { Result.failure(e) }
    }

    /** Updates avatar_url via auth metadata, then syncs the profile to the server. */
    suspend fun updateAvatarUrl(url: String): Result<Unit> {
        if (authRepo.getCurrentUserId() == null) return Result.failure(Exception("Not authenticated"))
        // Same flow as updateDisplayName, writing only the avatar_url key.
        return try {
            authRepo.updateUserMetadata(mapOf("avatar_url" to url)).fold(
                onSuccess = { syncCurrentProfile() },
                onFailure = { Result.failure(it) }
            )
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Push current auth metadata to the server via the profile data source.
     * Reads display_name and avatar_url from the current auth metadata.
     */
    suspend fun syncCurrentProfile(): Result<Unit> {
        // With no data source this returns success before the authentication check runs.
        val dataSource = serverProfileDataSource ?: return Result.success(Unit)
        if (authRepo.getCurrentUserId() == null) return Result.failure(Exception("Not authenticated"))

        val displayName = authRepo.getCurrentMetadataDisplayName()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        val avatarUrl = authRepo.getCurrentMetadataAvatarUrl()
            ?.trim()
            ?.takeIf { it.isNotBlank() }

        // Nothing to send when both values are blank or missing; for example, a name of "  " and
        // no avatar returns success.
        if (displayName == null && avatarUrl == null) return Result.success(Unit)

        // A null request field means that value was blank or missing; API failures are wrapped in
        // TripForFunApiException.
        return when (
            val result = dataSource.syncProfile(
                ServerSyncProfileRequestDto(
                    displayName = displayName,
                    avatarUrl = avatarUrl
                )
            )
        ) {
            is TripForFunApiResult.Success -> Result.success(Unit)
            is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
        }
    }

    suspend fun needsDisplayName(): Boolean {
        val metadata = authRepo.getCurrentUserMetadata()
        // Elvis only skips null keys, so an empty display_name is chosen over a set full_name and
        // the method returns true.
        val metadataName = metadata?.get("display_name")
            ?: metadata?.get("full_name")
            ?: metadata?.get("name")
        return metadataName.isNullOrBlank()
    }
}
