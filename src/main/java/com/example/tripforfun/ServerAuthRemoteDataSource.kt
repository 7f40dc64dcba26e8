/*
 * Declares the two suspend calls that request or resend a signup code; each takes an optional
 * clientRequestId and returns a TripForFunApiResult wrapping ServerAuthSignupResponseDto.
 */
package com.example.tripforfun

interface ServerAuthRemoteDataSource {
    suspend fun requestSignupCode(
        request: ServerAuthSignupRequestDto,
        clientRequestId: String? = null
    ): TripForFunApiResult<ServerAuthSignupResponseDto>

    suspend fun resendSignupCode(
        request: ServerAuthSignupResendRequestDto,
        clientRequestId: String? = null
    ): TripForFunApiResult<ServerAuthSignupResponseDto>
}
