/*
 * Forwards the intent's request id to the repository's reject call and returns its Result
 * unchanged.
 */
package com.example.tripforfun

internal class RejectRequestAction(
    private val container: FriendsContainer,
    private val intent: FriendsIntent,
) : suspend () -> Result<Unit> {
	/**
	 * The cast throws if the intent is any other kind.
	 */
	override suspend fun invoke(): Result<Unit> =
        container.repository.rejectRequest((intent as FriendsIntent.RejectRequest).requestId)
}
