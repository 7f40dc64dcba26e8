/*
 * Suspending calls to the remote user sync service, each taking an optional client request id and
 * returning a TripForFunApiResult wrapper.
 */
package com.example.tripforfun

interface UserSyncRemoteDataSource {
    suspend fun manifest(
        clientRequestId: String? = null,
    ): TripForFunApiResult<UserSyncManifestDto>

    /**
     * Takes a revision cursor and a page size, and yields one UserSyncPullPageDto page.
     */
    suspend fun pull(
        sinceRevision: Long,
        limit: Int,
        clientRequestId: String? = null,
    ): TripForFunApiResult<UserSyncPullPageDto>

    suspend fun push(
        request: UserSyncPushRequestDto,
        clientRequestId: String? = null,
    ): TripForFunApiResult<UserSyncPushResponseDto>
}
