/*
 * Fixed id of the single row that holds overall sync status.
 */
package com.example.tripforfun

const val USER_SYNC_STATUS_SINGLETON_ID = "user-sync-status"
