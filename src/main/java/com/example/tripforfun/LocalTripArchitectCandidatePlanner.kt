/*
 * Singleton TripArchitectCandidatePlanner that hands the request and basket items straight to
 * generateLocalCandidatePlans and returns its result unchanged.
 */
package com.example.tripforfun

object LocalTripArchitectCandidatePlanner : TripArchitectCandidatePlanner {
    override suspend fun generate(
        request: PlannerRequest,
        basketItems: List<TripBasketItem>
    ): LocalCandidatePlanResult = generateLocalCandidatePlans(
        request = request,
        basketItems = basketItems
    )
}
