/*
 * Defines the trip status values as plain string constants: draft, active, public and pending
 * review.
 */
package com.example.tripforfun

object TripStatus {
    const val DRAFT = "draft"
    const val ACTIVE = "active"
    const val PUBLIC = "public"
    const val PENDING_REVIEW = "pending_review"
}
