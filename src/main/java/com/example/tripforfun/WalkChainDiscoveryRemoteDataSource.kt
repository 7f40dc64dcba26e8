/*
 * Suspending remote call that turns a walk chain discovery request into a response wrapped in
 * TripForFunApiResult.
 */
package com.example.tripforfun

interface WalkChainDiscoveryRemoteDataSource {
    suspend fun generateWalkChain(request: WalkChainDiscoveryRequestDto): TripForFunApiResult<WalkChainDiscoveryResponseDto>
}
