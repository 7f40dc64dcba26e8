/*
 * Sealed set of payload-free failure messages the app shell can emit.
 */
package com.example.tripforfun

internal sealed interface AppShellMessage {
    data object DisplayNameSaveFailed : AppShellMessage
    data object UpdateCheckFailed : AppShellMessage
    data object UpdateStartFailed : AppShellMessage
    data object StateError : AppShellMessage
}
