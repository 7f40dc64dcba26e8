/*
 * Marker interface grouping FlowMVI actions, one-off side effects, for the trip live map.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIAction

interface TripLiveMapAction : MVIAction
