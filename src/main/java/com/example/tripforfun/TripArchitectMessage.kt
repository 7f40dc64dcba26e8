/*
 * Defines a closed set of message values, each either a singleton data object or a data class
 * carrying a single field. Because the interface is sealed, all its implementations must sit in
 * this package and module. A `when` over a TripArchitectMessage can therefore be exhaustive
 * without an else branch, and adding a case makes every such `when` fail to compile until it
 * handles it. Data objects are equal only to themselves and print their bare name, while data
 * classes compare and print by their one field.
 */
package com.example.tripforfun

/**
 * No members are declared, so the interface only marks its cases, and consumers tell them apart by
 * type, for example with `is` checks or a `when`.
 */
sealed interface TripArchitectMessage {
    /**
     * Every count field is a plain Int with no range check here, so zero or negative values can be
     * built and must be handled by whoever shows the message.
     */
    data class CachedServerCandidatesRestored(val count: Int) : TripArchitectMessage
    /**
     * query keeps the searched text exactly as passed in, empty text included, and it takes part
     * in equality, so two lookups of different text are distinct messages.
     */
    data class DestinationNotFoundForQuery(val query: String) : TripArchitectMessage
    /**
     * displayName is an arbitrary String with no checks, so an empty name still produces a valid
     * message.
     */
    data class DestinationSelected(val displayName: String) : TripArchitectMessage
    data object DestinationSearchTooShort : TripArchitectMessage
    data object DestinationSearchFailed : TripArchitectMessage
    data object DestinationNotFound : TripArchitectMessage
    data object MultipleDestinationsFound : TripArchitectMessage
    /**
     * radiusKm holds whole numbers only, so a fractional radius such as 2.7 has to be rounded or
     * truncated by the caller before this case is built.
     */
    data class ZoneReady(val radiusKm: Int) : TripArchitectMessage
    /**
     * This case and the WithCount variant below exist side by side, so a consumer must handle both
     * and use the count form only when a number was supplied.
     */
    data object LocalCandidateCacheFound : TripArchitectMessage
    data class LocalCandidateCacheFoundWithCount(val count: Int) : TripArchitectMessage
    data object WalkZoneGenerateFailed : TripArchitectMessage
    /**
     * Same pairing as above: the WithCount form differs only by the added number.
     */
    data object FastCandidatesStillCalculating : TripArchitectMessage
    data class FastCandidatesStillCalculatingWithCount(val count: Int) : TripArchitectMessage
    data object WalkZoneGenerated : TripArchitectMessage
    data object CurrentLocationUnavailable : TripArchitectMessage
    data object VisibleMapZoneReady : TripArchitectMessage
    data object CurrentLocationForReplanUnavailable : TripArchitectMessage
    data object CheckPlanningCriteria : TripArchitectMessage
    data class ServerCandidatesGenerated(val count: Int) : TripArchitectMessage
    data class LocalCandidatesRestored(val count: Int) : TripArchitectMessage
    data class LocalCandidatesGenerated(val count: Int) : TripArchitectMessage
    data object CandidateGenerationFailed : TripArchitectMessage
    data object InvalidStartCoordinates : TripArchitectMessage
    data object InvalidDestinationCoordinates : TripArchitectMessage
    data object InvalidOvernightCount : TripArchitectMessage
    data object InvalidTimeBudget : TripArchitectMessage
    data object InvalidWalkRadius : TripArchitectMessage
    data object InvalidWalkBaseCoordinates : TripArchitectMessage
    data object InvalidTotalWalkLimit : TripArchitectMessage
    data object InvalidWalkLimit : TripArchitectMessage
    data object RequiredOvernightCount : TripArchitectMessage
    data object MissingStartLocation : TripArchitectMessage
    data object MissingDestinationOrDirection : TripArchitectMessage
    data object MissingWalkBase : TripArchitectMessage
    data object RequestDraftSaved : TripArchitectMessage
    data object RequestDraftSaveFailed : TripArchitectMessage
    data object PlanRestored : TripArchitectMessage
    data object RestoringSessionFailed : TripArchitectMessage
    data object RoutePreviewMissingStartDestination : TripArchitectMessage
    data object RoutePreviewCalculationFailed : TripArchitectMessage
    data object ReroutingSelectedLeg : TripArchitectMessage
    data object SelectedLegUpdated : TripArchitectMessage
    data object SelectedLegRerouteFailed : TripArchitectMessage
    data object DayProgressUpdateFailed : TripArchitectMessage
    data object ScheduleRepairApplied : TripArchitectMessage
    data object ScheduleRepairFailed : TripArchitectMessage
    data object TripGuideStopped : TripArchitectMessage
    data object TripGuideStopFailed : TripArchitectMessage
    data object TripGuideStarted : TripArchitectMessage
    data object TripGuideStartFailed : TripArchitectMessage
    data object TripStarted : TripArchitectMessage
    data object DayStageCompleted : TripArchitectMessage
    data object RouteVariantMissingGeometry : TripArchitectMessage
    data object RouteVariantRequired : TripArchitectMessage
    data object NoVariantGenerated : TripArchitectMessage
    data object ActiveVariantSaveFailed : TripArchitectMessage
    data object RouteVariantAddFailed : TripArchitectMessage
    data object ActiveVariantChanged : TripArchitectMessage
    data object GenerateAndSelectRouteVariantFirst : TripArchitectMessage
    data object ActiveDayRecalculated : TripArchitectMessage
    data object CannotMoveStopToCompletedDay : TripArchitectMessage
    data object MissingMapTargetOrPlanPoint : TripArchitectMessage
    data object PlanPreparedLocally : TripArchitectMessage
    data object PlanSavedStartNew : TripArchitectMessage
    data object PlanSaveFailed : TripArchitectMessage
    data object NoActivePlanToSave : TripArchitectMessage
    data object SavedPlanOpenFailed : TripArchitectMessage
    data object SavedPlanMissingRoute : TripArchitectMessage
    data object SavedPlanMissingRenderableRoute : TripArchitectMessage
    data object SavedPlanStartFailed : TripArchitectMessage
    data object SavedPlanStartLocationUnavailable : TripArchitectMessage
    data object HomeSuggestionsLoadFailed : TripArchitectMessage
    /**
     * The count here follows the same rule as the other count fields: unchecked, so zero is a
     * possible value.
     */
    data class RouteCorridorPoisFound(val count: Int) : TripArchitectMessage
    data object RouteCorridorPoisLoadFailed : TripArchitectMessage
    data object PoiNeedsCorridorData : TripArchitectMessage
    /**
     * title is an arbitrary String taken from the caller, with the same lack of checks as
     * displayName.
     */
    data class SuggestionAddedToPlan(val title: String) : TripArchitectMessage
    data object SuggestionAddFailed : TripArchitectMessage
    data object SuggestionNeedsZoneOrProviderData : TripArchitectMessage
    data object SourceUsageModeSaved : TripArchitectMessage
    data object SourceUsageModeSaveFailed : TripArchitectMessage
    data object SourceUsageModeChanged : TripArchitectMessage
    data object SourceRemovedFromPlan : TripArchitectMessage
    data object SourceRemoveFailed : TripArchitectMessage
    data object NoActiveDraft : TripArchitectMessage
    data object DraftDeleted : TripArchitectMessage
    data object DraftDeleteFailed : TripArchitectMessage
    data object ReplanFromCurrentLocationFailed : TripArchitectMessage
    /**
     * day is an Int with no bounds enforced here, so whether it counts from zero or one is decided
     * by the code that builds this message.
     */
    data class StopMovedToDay(val day: Int) : TripArchitectMessage
    data object MoveStopFailed : TripArchitectMessage
}
