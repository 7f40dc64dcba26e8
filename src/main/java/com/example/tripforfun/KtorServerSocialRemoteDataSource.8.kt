package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.http.encodeURLPathPart

class KtorServerSocialRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String,
    private val userIdProvider: suspend () -> String,
) : ServerSocialRemoteDataSource {
    // Base URL without surrounding whitespace or trailing slashes.
    private val normalizedBaseUrl: String = baseUrl.trim().trimEnd('/')

    override suspend fun removeFriend(
        friendUserId: String,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerFriendRelationshipDto> {
        // These checks return Failure before any network call; a whitespace-only id counts as
        // blank.
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        val cleanFriendUserId = friendUserId.trim()
        if (cleanFriendUserId.isBlank()) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    "INVALID_FRIEND_USER",
                    "Draugo user id tuscias.",
                    false,
                ),
            )
        }
        return safeApiEnvelopeCall<ServerFriendRelationshipDto> {
            // Providers run only after the input checks pass, once per request, inside the wrapped
            // call.
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            // Path-encoding keeps the friend id one path segment, so a slash or space in it cannot
            // change the route.
            client.delete("$normalizedBaseUrl/v1/social/friends/${cleanFriendUserId.encodeURLPathPart()}") {
                applyTripForFunServerHeaders(
                    clientRequestId = clientRequestId,
                    bearerToken = accessToken,
                    userId = userId,
                )
                applyJsonRequestHeaders()
            }
        }
    }

}
