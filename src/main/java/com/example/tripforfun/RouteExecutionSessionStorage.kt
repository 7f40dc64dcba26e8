/*
 * Turns a RouteExecutionSessionDto into a JSON string and back for storage, using the same
 * tripForFunNetworkJson setup as network traffic.
 */
package com.example.tripforfun

internal fun RouteExecutionSessionDto.encodeForStorage(): String {
    return tripForFunNetworkJson.encodeToString(
        RouteExecutionSessionDto.serializer(),
        this,
    )
}

internal fun decodeRouteExecutionSessionFromStorage(
    payload: String,
): RouteExecutionSessionDto? {
    // Any decoding failure, such as malformed or incompatible JSON, returns null instead of
    // throwing.
    return runCatching {
        tripForFunNetworkJson.decodeFromString(
            RouteExecutionSessionDto.serializer(),
            payload,
        )
    }.getOrNull()
}
