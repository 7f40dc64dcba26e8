// Stand-in for FlowMVI (pro.respawn.flowmvi), which no registry here serves: a small working store with only the
// members this app calls. Own code, written from the app's calls.
package pro.respawn.flowmvi.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Marks a store's state. */
interface MVIState

/** Marks what a store is asked to do. */
interface MVIIntent

/** Marks a one-off event a store hands to its screen. */
interface MVIAction

/** A store that is started in a scope, takes intents and publishes its state and actions. */
interface Store<S : MVIState, I : MVIIntent, A : MVIAction> {
    val name: String?
    val states: StateFlow<S>
    val state: S get() = states.value

    /** Each action reaches one collector, once. */
    val actions: Flow<A>

    /** Starts the store in [scope]: `init` runs, then the intents are handled one at a time in the order sent. */
    fun start(scope: CoroutineScope): Job

    fun intent(intent: I)
}

/** Something that holds a store. */
interface Container<S : MVIState, I : MVIIntent, A : MVIAction> {
    val store: Store<S, I, A>
}

/** What the store's plugins run in: the store's scope, its state and its outputs. */
interface PipelineContext<S : MVIState, I : MVIIntent, A : MVIAction> : CoroutineScope {
    val states: StateFlow<S>

    /** Replaces the state with [transform] of it; never interleaves with another updateState or withState. */
    suspend fun updateState(transform: suspend S.() -> S)

    /** Reads the state while no updateState runs. */
    suspend fun withState(block: suspend S.() -> Unit)

    /** Sets [new] only if the state is still [expect]. */
    fun compareAndSet(expect: S, new: S): Boolean

    suspend fun action(action: A)

    suspend fun emit(action: A) = action(action)

    suspend fun intent(intent: I)
}
