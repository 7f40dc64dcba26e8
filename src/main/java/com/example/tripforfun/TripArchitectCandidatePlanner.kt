/*
 * Suspending contract that turns a planner request plus basket items into a local candidate plan
 * result.
 */
package com.example.tripforfun

internal interface TripArchitectCandidatePlanner {
    suspend fun generate(
        request: PlannerRequest,
        basketItems: List<TripBasketItem>,
    ): LocalCandidatePlanResult
}
