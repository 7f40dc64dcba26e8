/*
 * Serializable response wrapper whose presence field holds a ServerPresenceDto snapshot.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerPresenceUpdateResponseDto(val presence: ServerPresenceDto)
