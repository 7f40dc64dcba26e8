/*
 * Declares the suspend calls the app uses to reach the server's social features: friends, user
 * search, relationships, friend requests and presence. Each call returns a TripForFunApiResult
 * wrapping a response DTO rather than the bare DTO. The three list calls are cursor-paged with a
 * default limit of 30. Every call accepts an optional clientRequestId.
 */
package com.example.tripforfun

interface ServerSocialRemoteDataSource {
    /**
     * Cursor and query default to null, so a bare call asks for a first page of up to 30 friends.
     */
    suspend fun listFriends(
        limit: Int = 30,
        cursor: String? = null,
        query: String? = null,
        clientRequestId: String? = null
    ): TripForFunApiResult<ServerFriendsPageDto>

    suspend fun removeFriend(
        friendUserId: String,
        clientRequestId: String? = null
    ): TripForFunApiResult<ServerFriendRelationshipDto>

    suspend fun searchUsers(
        query: String,
        limit: Int = 30,
        cursor: String? = null,
        clientRequestId: String? = null
    ): TripForFunApiResult<ServerSocialUserSearchPageDto>

    suspend fun getRelationship(
        targetUserId: String,
        clientRequestId: String? = null
    ): TripForFunApiResult<ServerFriendRelationshipDto>

    /**
     * Direction is a free string here, so any allowed values are set by the implementation or
     * server.
     */
    suspend fun listFriendRequests(
        direction: String,
        limit: Int = 30,
        cursor: String? = null,
        clientRequestId: String? = null
    ): TripForFunApiResult<ServerFriendRequestsPageDto>

    /**
     * Only this call requires an idempotency key, separate from the optional clientRequestId.
     */
    suspend fun sendFriendRequest(
        request: ServerFriendRequestCreateRequestDto,
        idempotencyKey: String,
        clientRequestId: String? = null
    ): TripForFunApiResult<ServerFriendRelationshipDto>

    /**
     * Cancel, reject and accept all identify the request by requestId and return the resulting
     * relationship.
     */
    suspend fun cancelFriendRequest(
        requestId: String,
        clientRequestId: String? = null
    ): TripForFunApiResult<ServerFriendRelationshipDto>

    suspend fun rejectFriendRequest(
        requestId: String,
        clientRequestId: String? = null
    ): TripForFunApiResult<ServerFriendRelationshipDto>

    suspend fun acceptFriendRequest(
        requestId: String,
        clientRequestId: String? = null
    ): TripForFunApiResult<ServerFriendRelationshipDto>

    suspend fun updatePresence(
        request: ServerPresenceUpdateRequestDto,
        clientRequestId: String? = null
    ): TripForFunApiResult<ServerPresenceUpdateResponseDto>
}
