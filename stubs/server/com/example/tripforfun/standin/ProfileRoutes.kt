// Stand-in for the app's backend profile endpoint (PUT /v1/profile), run on this machine for tests and the start
// command: keeps each signed-in user's display name and avatar URL.
package com.example.tripforfun.standin

import com.example.tripforfun.RemoteAuthor
import com.example.tripforfun.ServerSyncProfileRequestDto
import com.example.tripforfun.ServerSyncProfileResponseDto
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun StandInRoutes.profileRoutes() {
    route("PUT", "/v1/profile") { call ->
        val account = call.requireUser()
        val request = call.readJson<ServerSyncProfileRequestDto>()
        // A first profile starts from the names the account was signed up with; fields the request leaves null stay.
        val before = call.state.profile(account.id) ?: RemoteAuthor(
            userId = account.id,
            displayName = (account.userMetadata["display_name"] as? JsonPrimitive)?.contentOrNull,
            avatarUrl = (account.userMetadata["avatar_url"] as? JsonPrimitive)?.contentOrNull,
        )
        val after = before.copy(
            displayName = request.displayName ?: before.displayName,
            avatarUrl = request.avatarUrl ?: before.avatarUrl,
        )
        call.state.putProfile(after)
        call.respondEnvelope(ServerSyncProfileResponseDto(profile = after, feedInvalidated = after != before))
    }
}
