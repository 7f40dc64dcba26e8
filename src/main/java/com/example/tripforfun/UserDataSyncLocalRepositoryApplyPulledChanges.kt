/*
 * Applies a batch of pulled sync changes to the local repository in two passes and counts each one
 * that succeeds. The first pass applies changes grouped by entity type. Changes whose apply call
 * returns false are held back, and media assets are always held back. After every other change in
 * the batch has been tried, the held-back changes are retried once. Changes that fail again are
 * appended to the caller's deferredChanges list. The shared applied counter rises once for each
 * change that lands.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal suspend fun UserDataSyncLocalRepository.applyPulledChanges(
    changes: List<UserSyncChangeDto>,
    applied: Ref.IntRef,
    deferredChanges: MutableList<UserSyncChangeDto>,
) {
    // Each list collects one entity type's changes for the retry pass: the ones whose first apply
    // returned false, or, for media assets, every change of that type.
    val pendingArtifacts = mutableListOf<UserSyncChangeDto>()
    val pendingTripPois = mutableListOf<UserSyncChangeDto>()
    val pendingBuilderSessionItems = mutableListOf<UserSyncChangeDto>()
    val pendingBuilderPlanSnapshots = mutableListOf<UserSyncChangeDto>()
    val pendingMediaAssets = mutableListOf<UserSyncChangeDto>()

    // sortedBy is a stable sort, so changes run in UserSyncEntityType declaration order and keep
    // their received order within a type; reordering the enum changes the apply order.
    changes.sortedBy { it.entityType.ordinal }.forEach { change ->
        when (change.entityType) {
            UserSyncEntityType.TRIP -> {
                applyRemoteTripChange(change)
                applied.element++
            }

            UserSyncEntityType.TRIP_ROUTE_ARTIFACT -> {
                if (applyRemoteRouteArtifactChange(change)) {
                    applied.element++
                } else {
                    pendingArtifacts += change
                }
            }

            UserSyncEntityType.MY_PLACE -> {
                applyRemoteMyPlaceChange(change)
                applied.element++
            }

            UserSyncEntityType.TRIP_POI -> {
                if (applyRemoteTripPoiChange(change)) {
                    applied.element++
                } else {
                    pendingTripPois += change
                }
            }

            UserSyncEntityType.SAVED_PUBLIC_PLACE -> {
                applyRemoteSavedPublicPlaceChange(change)
                applied.element++
            }

            UserSyncEntityType.BUILDER_SESSION -> {
                applyRemoteBuilderSessionChange(change)
                applied.element++
            }

            UserSyncEntityType.BUILDER_BASKET_ITEM -> {
                applyRemoteBuilderBasketItemChange(change)
                applied.element++
            }

            UserSyncEntityType.BUILDER_SESSION_ITEM -> {
                if (applyRemoteBuilderSessionItemChange(change)) {
                    applied.element++
                } else {
                    pendingBuilderSessionItems += change
                }
            }

            UserSyncEntityType.BUILDER_PLAN_SNAPSHOT -> {
                if (applyRemoteBuilderPlanSnapshotChange(change)) {
                    applied.element++
                } else {
                    pendingBuilderPlanSnapshots += change
                }
            }

            UserSyncEntityType.ROUTE_EXECUTION_STATE -> {
                applyRemoteRouteExecutionStateChange(change)
                applied.element++
            }

            UserSyncEntityType.MEDIA_ASSET -> {
                // Media assets are never tried in the first pass, so they are applied only after
                // all other types in the batch.
                pendingMediaAssets += change
            }
        }
    }

    // Retry changes that could not be applied in the first pass; those still failing are deferred.
    pendingArtifacts.forEach { change ->
        if (applyRemoteRouteArtifactChange(change)) {
            // For example, a route artifact that fails first and then succeeds here adds exactly
            // one to applied and is never deferred.
            applied.element++
        } else {
            deferredChanges += change
        }
    }
    pendingTripPois.forEach { change ->
        if (applyRemoteTripPoiChange(change)) {
            applied.element++
        } else {
            deferredChanges += change
        }
    }
    // The retry order is fixed by these blocks, not by the enum: plan snapshots are retried before
    // session items whatever their ordinals are.
    pendingBuilderPlanSnapshots.forEach { change ->
        if (applyRemoteBuilderPlanSnapshotChange(change)) {
            applied.element++
        } else {
            deferredChanges += change
        }
    }
    pendingBuilderSessionItems.forEach { change ->
        if (applyRemoteBuilderSessionItemChange(change)) {
            applied.element++
        } else {
            deferredChanges += change
        }
    }
    pendingMediaAssets.forEach { change ->
        if (applyRemoteMediaAssetChange(change)) {
            applied.element++
        } else {
            // A change reaches deferredChanges at most once, only after its last attempt returns
            // false; it is appended, so existing entries stay.
            deferredChanges += change
        }
    }
}
