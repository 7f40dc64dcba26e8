/*
 * Trip kinds with a display label and the speed limits slowBelow and fastAbove. NONE uses 0 and
 * Double.MAX_VALUE, so no non-negative speed counts as slow or fast for it.
 */
package com.example.tripforfun

enum class TripType(val label: String) {
    NONE("Paprastas"),
    HIKING("Pėsčiomis"),
    BY_BIKE("Dviračiu"),
    OFF_ROAD("Off-road"),
    BY_CAR("Automobiliu");

    val slowBelow: Double get() = when (this) {
        NONE -> 0.0
        HIKING -> 3.0
        BY_BIKE -> 12.0
        OFF_ROAD -> 10.0
        BY_CAR -> 30.0
    }
    val fastAbove: Double get() = when (this) {
        NONE -> Double.MAX_VALUE
        HIKING -> 5.0
        BY_BIKE -> 25.0
        OFF_ROAD -> 30.0
        BY_CAR -> 80.0
    }
}
