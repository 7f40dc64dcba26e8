/*
 * Lists the reasons a trip sync can fail, each paired with a string code that can be stored and
 * later turned back into the failure by fromPersistedCode.
 */
package com.example.tripforfun

enum class TripSyncFailure(val persistedCode: String) {
    AuthRequired("trip_sync:auth_required"),
    PublishReadinessPoiOnlyNeedsValidPoi("trip_sync:publish_readiness_poi_only_needs_valid_poi"),
    PublishReadinessServerRouteCannotPublishPoiOnly("trip_sync:publish_readiness_server_route_poi_only"),
    PublishReadinessRouteNeedsMinimumPoints("trip_sync:publish_readiness_route_needs_minimum_points"),
    MissingServerConfig("trip_sync:missing_server_config"),
    NetworkUnavailable("trip_sync:network_unavailable"),
    RequestTimeout("trip_sync:request_timeout"),
    RemoteRejected("trip_sync:remote_rejected"),
    ServerResponseInvalid("trip_sync:server_response_invalid"),
    EmptyServerResponse("trip_sync:empty_server_response"),
    MediaUploadFailed("trip_sync:media_upload_failed"),
    LocalDataInvalid("trip_sync:local_data_invalid"),
    Unknown("trip_sync:unknown");

    companion object {
        /**
         * Null or blank input returns null. Otherwise the trimmed text is matched against
         * persisted codes first, then against enum names ignoring case, and any other text becomes
         * Unknown. For example, " trip_sync:request_timeout " gives RequestTimeout,
         * "networkunavailable" gives NetworkUnavailable and "foo" gives Unknown.
         */
        fun fromPersistedCode(value: String?): TripSyncFailure? {
            val cleanValue = value?.trim().orEmpty()
            if (cleanValue.isBlank()) return null
            return entries.firstOrNull { it.persistedCode == cleanValue }
                ?: entries.firstOrNull { it.name.equals(cleanValue, ignoreCase = true) }
                ?: Unknown
        }
    }
}
