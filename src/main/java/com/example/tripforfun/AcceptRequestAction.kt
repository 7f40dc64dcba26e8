/*
 * Forwards the intent's request id to the repository's accept call and returns its Result
 * unchanged.
 */
package com.example.tripforfun

internal class AcceptRequestAction(
    private val container: FriendsContainer,
    private val intent: FriendsIntent,
) : suspend () -> Result<Unit> {
	/**
	 * The cast throws if the intent is any other kind.
	 */
	override suspend fun invoke(): Result<Unit> =
        container.repository.acceptRequest((intent as FriendsIntent.AcceptRequest).requestId)
}
