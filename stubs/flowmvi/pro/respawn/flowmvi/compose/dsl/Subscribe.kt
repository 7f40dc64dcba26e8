// Stand-in for FlowMVI (pro.respawn.flowmvi), which no registry here serves: a small working store with only the
// members this app calls. Own code, written from the app's calls.
package pro.respawn.flowmvi.compose.dsl

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.CoroutineScope
import pro.respawn.flowmvi.api.MVIAction
import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.MVIState
import pro.respawn.flowmvi.api.Store

/** Collects the store's state; with [consume], also hands its actions to the screen. */
@Composable
fun <S : MVIState, I : MVIIntent, A : MVIAction> Store<S, I, A>.subscribe(
    consume: (suspend CoroutineScope.(action: A) -> Unit)? = null,
): State<S> {
    if (consume != null) {
        val current = rememberUpdatedState(consume)
        LaunchedEffect(this) { actions.collect { current.value(this, it) } }
    }
    return states.collectAsState()
}

/** Collects the store's state and hands its actions to [consume]. */
@Composable
fun <S : MVIState, I : MVIIntent, A : MVIAction> Store<S, I, A>.subscribeConsume(
    consume: suspend CoroutineScope.(action: A) -> Unit,
): State<S> = subscribe(consume)
