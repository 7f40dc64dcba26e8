package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

internal class SharedFeedContainer(
    private val feedRepository: SharedFeedRepository,
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {

    /**
     * Must be assigned before any toggle runs; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var allTrips: List<RemoteTripSummary>

    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.toggleTripRecommend(
        tripId: String
    ) {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return

        // 获取目标行程当前状态
        val currentTrip = allTrips
            .firstOrNull { it.id == cleanTripId }
            ?: return

        // 该行程已有进行中的推荐请求时忽略本次操作
        var alreadyReacting = false
        // Any trip already in tripReactionInFlightIds makes this tap a no-op, so repeated taps
        // cannot send overlapping requests.
        withState {
            alreadyReacting = tripReactionInFlightIds.contains(cleanTripId)
        }
        if (alreadyReacting) return

        // 计算乐观更新后的新状态（UI 立即响应，后台再同步）
        val previousSocial = currentTrip.feedSocialFromCompatibility()
        val nextRecommended = !previousSocial.recommendedByCurrentUser
        // The count moves one step toward the new state and never drops below zero, e.g. 5 becomes
        // 4 when un-recommending and 0 stays 0.
        val optimisticSocial = previousSocial.copy(
            recommendationCount = (previousSocial.recommendationCount + if (nextRecommended) 1 else -1)
                .coerceAtLeast(0),
            recommendedByCurrentUser = nextRecommended,
        )

        // 乐观更新 UI
        updateTripSocialState(cleanTripId, optimisticSocial, isReacting = true)

        // 发送请求到云端
        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripRecommended(cleanTripId, nextRecommended)
        }
        result.onSuccess { dto ->
            // 请求成功，用服务器返回的最终状态更新 UI
            updateTripSocialState(cleanTripId, dto, isReacting = false)
        }.onFailure {
            // 请求失败，回滚到乐观更新前的状态，并弹出失败提示
            updateTripSocialState(cleanTripId, previousSocial, isReacting = false)
            action(SharedFeedAction.ShowToast(FeedMessage.RecommendUpdateFailed))
        }
    }
}
