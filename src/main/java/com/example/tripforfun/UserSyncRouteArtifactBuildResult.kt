/*
 * Route artifact building yields either the built artifacts or a set of validation issues, so an
 * exhaustive when covers both outcomes.
 */
package com.example.tripforfun

sealed interface UserSyncRouteArtifactBuildResult {
    data class Success(
        val artifacts: UserSyncTripRouteArtifactsDto,
    ) : UserSyncRouteArtifactBuildResult

    data class Failure(
        val issues: Set<UserSyncRouteValidationIssue>,
    ) : UserSyncRouteArtifactBuildResult
}
