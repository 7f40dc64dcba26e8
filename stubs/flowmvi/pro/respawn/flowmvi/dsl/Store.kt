// Stand-in for FlowMVI (pro.respawn.flowmvi), which no registry here serves: a small working store with only the
// members this app calls. Own code, written from the app's calls.
package pro.respawn.flowmvi.dsl

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.MVIAction
import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.MVIState
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store

class StoreConfiguration {
    /**
     * Stored but never read in this stub, whereas in FlowMVI setting it turns on the store's extra
     * checks and logging.
     */
    var debuggable: Boolean = false
    var name: String? = null
}

/** Collects a store's configuration and plugins (pro.respawn.flowmvi.plugins); see [store]. */
class StoreBuilder<S : MVIState, I : MVIIntent, A : MVIAction> internal constructor(internal val initial: S) {
    internal val config = StoreConfiguration()
    internal val initBlocks = mutableListOf<suspend PipelineContext<S, I, A>.() -> Unit>()
    internal val reducers = mutableListOf<suspend PipelineContext<S, I, A>.(I) -> Unit>()
    internal val recoverBlocks = mutableListOf<suspend PipelineContext<S, I, A>.(Exception) -> Exception?>()

    fun configure(block: StoreConfiguration.() -> Unit) = config.block()
}

fun <S : MVIState, I : MVIIntent, A : MVIAction> store(
    initial: S,
    build: StoreBuilder<S, I, A>.() -> Unit,
): Store<S, I, A> = PipelineStore(StoreBuilder<S, I, A>(initial).apply(build))

private class PipelineStore<S : MVIState, I : MVIIntent, A : MVIAction>(
    private val builder: StoreBuilder<S, I, A>,
) : Store<S, I, A> {
    private val stateFlow = MutableStateFlow(builder.initial)
    private val intents = Channel<I>(Channel.UNLIMITED)
    private val actionChannel = Channel<A>(Channel.UNLIMITED)
    private val stateLock = Mutex()
    private var job: Job? = null

    override val name: String? get() = builder.config.name
    override val states: StateFlow<S> = stateFlow.asStateFlow()
    override val actions: Flow<A> = actionChannel.receiveAsFlow()

    override fun intent(intent: I) {
        intents.trySend(intent)
    }

    override fun start(scope: CoroutineScope): Job {
        check(job?.isActive != true) { "store ${name ?: ""} is already started" }
        lateinit var pipeline: Pipeline
        val handler = CoroutineExceptionHandler { _, e -> if (e is Exception) pipeline.launch { pipeline.recover(e) } else throw e }
        pipeline = Pipeline(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]) + handler)
        pipeline.launch {
            for (init in builder.initBlocks) pipeline.guarded { init() }
            // Every reduce block runs for each intent here, whereas FlowMVI's reduce consumes the
            // intent by default, so later reduce plugins don't get it.
            for (intent in intents) pipeline.guarded { builder.reducers.forEach { it(intent) } }
        }
        return pipeline.coroutineContext[Job]!!.also { job = it }
    }

    private inner class Pipeline(override val coroutineContext: CoroutineContext) : PipelineContext<S, I, A> {
        override val states: StateFlow<S> get() = this@PipelineStore.states

        private suspend fun <R> locked(block: suspend () -> R): R =
            if (currentCoroutineContext()[LockHolder]?.store === this@PipelineStore) block()
            else stateLock.withLock { withContext(LockHolder(this@PipelineStore)) { block() } }

        override suspend fun updateState(transform: suspend S.() -> S) = locked { stateFlow.value = stateFlow.value.transform() }

        override suspend fun withState(block: suspend S.() -> Unit) = locked { stateFlow.value.block() }

        override fun compareAndSet(expect: S, new: S): Boolean = stateFlow.compareAndSet(expect, new)

        override suspend fun action(action: A) {
            actionChannel.send(action)
        }

        override suspend fun intent(intent: I) {
            intents.send(intent)
        }

        suspend fun guarded(block: suspend PipelineContext<S, I, A>.() -> Unit) {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                recover(e)
            }
        }

        suspend fun recover(e: Exception) {
            var error: Exception? = e
            for (handler in builder.recoverBlocks) error = error?.let { handler(it) }
            if (error != null) throw error
        }
    }
}

/** Marks a coroutine that holds a store's state lock, so nested state calls in it don't wait for themselves. */
private class LockHolder(val store: Store<*, *, *>) : AbstractCoroutineContextElement(LockHolder) {
    companion object Key : CoroutineContext.Key<LockHolder>
}
