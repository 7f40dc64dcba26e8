/*
 * Passes the intent's user id, not a request id, to the repository's remove call and returns its
 * Result.
 */
package com.example.tripforfun

internal class RemoveFriendAction(
    private val container: FriendsContainer,
    private val intent: FriendsIntent,
) : suspend () -> Result<Unit> {
	override suspend fun invoke(): Result<Unit> =
        container.repository.removeFriend((intent as FriendsIntent.RemoveFriend).userId)
}
