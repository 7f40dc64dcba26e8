package com.example.tripforfun

// Suspend provider that always yields no value.
private val ktorPlanDraftRemoteDefault = suspend { null as String? }
