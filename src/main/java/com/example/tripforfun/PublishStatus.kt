/*
 * Two-valued publish state: any value is either DRAFT or PUBLIC.
 */
package com.example.tripforfun

enum class PublishStatus {
    DRAFT,
    PUBLIC
}
