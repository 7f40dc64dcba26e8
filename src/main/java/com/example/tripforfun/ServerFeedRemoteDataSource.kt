/*
 * Declares suspending remote calls for the public trip feed, reactions and comments, each wrapping
 * its response DTO in TripForFunApiResult. Reaction and comment calls address their target by
 * objectType plus objectId, while deletion uses commentId alone.
 */
package com.example.tripforfun

interface ServerFeedRemoteDataSource {
    suspend fun listPublicTrips(
        request: ServerFeedListRequestDto = ServerFeedListRequestDto(),
    ): TripForFunApiResult<ServerFeedPageDto>

    suspend fun setFeedReaction(
        objectType: String,
        objectId: String,
        reactionType: String,
        request: ServerFeedReactionRequestDto,
        clientRequestId: String? = null,
    ): TripForFunApiResult<ServerFeedReactionResponseDto>

    /**
     * Takes a limit, defaulting to 20, but no cursor, unlike listFeedComments.
     */
    suspend fun listFeedReactionUsers(
        objectType: String,
        objectId: String,
        reactionType: String,
        limit: Int = 20,
        clientRequestId: String? = null,
    ): TripForFunApiResult<ServerFeedReactionUsersPageDto>

    suspend fun listFeedComments(
        objectType: String,
        objectId: String,
        limit: Int = 20,
        cursor: String? = null,
        clientRequestId: String? = null,
    ): TripForFunApiResult<ServerFeedCommentsPageDto>

    /**
     * idempotencyKey is the one non-null request key in this interface, while clientRequestId
     * stays optional.
     */
    suspend fun createFeedComment(
        objectType: String,
        objectId: String,
        request: ServerFeedCommentCreateRequestDto,
        idempotencyKey: String,
        clientRequestId: String? = null,
    ): TripForFunApiResult<ServerFeedCommentMutationResponseDto>

    suspend fun deleteFeedComment(
        commentId: String,
        clientRequestId: String? = null,
    ): TripForFunApiResult<ServerFeedCommentMutationResponseDto>
}
