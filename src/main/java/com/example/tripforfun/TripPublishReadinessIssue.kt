/*
 * Lists reasons a trip cannot be published, each with a snake_case diagnostic code.
 */
package com.example.tripforfun

enum class TripPublishReadinessIssue(val diagnosticCode: String) {
    PoiOnlyNeedsValidPoi("poi_only_needs_valid_poi"),
    ServerRouteCannotPublishPoiOnly("server_route_cannot_publish_poi_only"),
    RouteNeedsMinimumPoints("route_needs_minimum_points")
}
