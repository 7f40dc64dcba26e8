/*
 * Reports the user's social presence to FriendsRepository from the host lifecycle. It sends ONLINE
 * on resume and RECENTLY_ACTIVE on stop. An initial effect sends ONLINE once if the owner is
 * already resumed. A lifecycle observer handles later changes. Every repository call runs on
 * Dispatchers.IO.
 */
package com.example.tripforfun

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SocialPresenceEffect(
    repository: FriendsRepository = remember { FriendsRepository() },
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Reruns whenever the lifecycle owner or repository changes, reading the state only at that
    // moment.
    LaunchedEffect(lifecycleOwner, repository) {
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            withContext(Dispatchers.IO) {
                repository.updatePresence(FriendPresenceStatus.ONLINE)
            }
        }
    }

    DisposableEffect(lifecycleOwner, repository) {
        val observer = LifecycleEventObserver { _, event ->
            val status = when (event) {
                Lifecycle.Event.ON_RESUME -> FriendPresenceStatus.ONLINE
                Lifecycle.Event.ON_STOP -> FriendPresenceStatus.RECENTLY_ACTIVE
                else -> null
            }
            // ON_PAUSE, ON_DESTROY and every other event map to null and send nothing.
            if (status != null) {
                // Uses the composition-bound scope, so pending updates are cancelled when this
                // composable leaves composition.
                scope.launch {
                    withContext(Dispatchers.IO) {
                        repository.updatePresence(status)
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Runs on dispose or key change, so an old owner never keeps an observer updating the old
        // repository.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}
