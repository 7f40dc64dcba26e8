/*
 * Builds every backend client the app talks to from one recipe: read the configured base URL,
 * return null when it is blank, and otherwise wire the shared HTTP client to auth lookups. The URL
 * is fixed into the client when the factory runs, while the token and user id come from lambdas
 * that the client calls whenever it needs them. Each lambda first suspends until the
 * AuthRepository has loaded its session, so a lookup made early at launch waits instead of reading
 * too soon. Callers must be ready for the null result.
 */
package com.example.tripforfun

/*
 * Factories of the app backend data sources; each reads TripForFunRuntimeConfig.apiBaseUrl.
 */

fun createTripForFunServerFeedDataSource(
    authRepository: AuthRepository = AuthRepository(),
): ServerFeedRemoteDataSource? {
    // The value is trimmed before the blank test, so one made only of spaces becomes empty and the
    // factory returns null, while one with spaces around it is passed on trimmed. The config
    // getter already skips a blank system property, so a blank here means the build value itself
    // is blank. The URL is read once, and changing apiBaseUrl later does not affect a client
    // already made.
    val baseUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
    // The feed, places, trip, profile, user sync and diagnostics sources also get a
    // userIdProvider. The other seven take only the token provider.
    return KtorServerFeedRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = baseUrl,
        accessTokenProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentAccessToken()
        },
        userIdProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentUserId()
        },
    )
}

/**
 * When no repository is passed, the default argument builds a new AuthRepository on each call.
 * Pass one in to choose which repository the lookups read.
 */
fun createTripForFunServerPlacesDataSource(
    authRepository: AuthRepository = AuthRepository(),
): ServerPlacesRemoteDataSource? {
    val baseUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
    return KtorServerPlacesRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = baseUrl,
        accessTokenProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentAccessToken()
        },
        userIdProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentUserId()
        },
    )
}

fun createTripForFunServerPlanDraftDataSource(
    authRepository: AuthRepository = AuthRepository(),
): PlanDraftRemoteDataSource? {
    val baseUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
    // Plan drafts are built with a token lookup only, so this source is given no way to ask for
    // the user id.
    return KtorPlanDraftRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = baseUrl,
        accessTokenProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentAccessToken()
        },
    )
}

fun createTripForFunServerRouteExecutionDataSource(
    authRepository: AuthRepository = AuthRepository(),
): RouteExecutionRemoteDataSource? {
    val baseUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
    return KtorRouteExecutionRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = baseUrl,
        accessTokenProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentAccessToken()
        },
    )
}

fun createTripForFunServerRouteCalculationDataSource(
    authRepository: AuthRepository = AuthRepository(),
): RouteCalculationRemoteDataSource? {
    val baseUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
    // All thirteen factories hand over SharedHttpClientProvider.client and the same trimmed base
    // URL. They differ only in the class they build and whether a user id lambda is added.
    return KtorRouteCalculationRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = baseUrl,
        accessTokenProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentAccessToken()
        },
    )
}

fun createTripForFunServerPOIDiscoveryDataSource(
    authRepository: AuthRepository = AuthRepository(),
): POIDiscoveryRemoteDataSource? {
    val baseUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
    return KtorPOIDiscoveryRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = baseUrl,
        accessTokenProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentAccessToken()
        },
    )
}

fun createTripForFunServerWalkChainDiscoveryDataSource(
    authRepository: AuthRepository = AuthRepository(),
): WalkChainDiscoveryRemoteDataSource? {
    val baseUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
    return KtorWalkChainDiscoveryRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = baseUrl,
        accessTokenProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentAccessToken()
        },
    )
}

fun createTripForFunServerDestinationSearchDataSource(
    authRepository: AuthRepository = AuthRepository(),
): DestinationSearchRemoteDataSource? {
    val baseUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
    return KtorDestinationSearchRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = baseUrl,
        accessTokenProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentAccessToken()
        },
    )
}

fun createTripForFunServerRouteCorridorPOIDiscoveryDataSource(
    authRepository: AuthRepository = AuthRepository(),
): RouteCorridorPOIDiscoveryRemoteDataSource? {
    val baseUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
    return KtorRouteCorridorPOIDiscoveryRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = baseUrl,
        accessTokenProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentAccessToken()
        },
    )
}

fun createTripForFunServerTripDataSource(
    authRepository: AuthRepository = AuthRepository(),
): ServerTripRemoteDataSource? {
    val baseUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
    // The user id lambda calls awaitSessionLoaded on its own instead of relying on the token
    // lambda having run first. This keeps it correct when the client asks for the user id alone.
    return KtorServerTripRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = baseUrl,
        accessTokenProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentAccessToken()
        },
        userIdProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentUserId()
        },
    )
}

fun createTripForFunServerProfileDataSource(
    authRepository: AuthRepository = AuthRepository(),
): ServerProfileRemoteDataSource? {
    val baseUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
    return KtorServerProfileRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = baseUrl,
        accessTokenProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentAccessToken()
        },
        userIdProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentUserId()
        },
    )
}

/**
 * Built like the trip source: null for a blank base URL, and the session is awaited before every
 * token or user id read.
 */
fun createTripForFunServerUserSyncDataSource(
    authRepository: AuthRepository = AuthRepository(),
): UserSyncRemoteDataSource? {
    // Like the other factories, this reads apiBaseUrl at call time. A source made before
    // MainActivity sets the URL keeps whatever value was current then, or is null if that value
    // was blank.
    val baseUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
    return KtorUserSyncRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = baseUrl,
        accessTokenProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentAccessToken()
        },
        userIdProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentUserId()
        },
    )
}

fun createTripForFunServerDiagnosticsDataSource(
    authRepository: AuthRepository = AuthRepository(),
): ServerDiagnosticsRemoteDataSource? {
    val baseUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
    // Diagnostics uses the same auth wiring as the other sources, so its token and user id lookups
    // also wait for a loaded session.
    return KtorServerDiagnosticsRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = baseUrl,
        accessTokenProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentAccessToken()
        },
        userIdProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentUserId()
        },
    )
}
