// Stand-in for FlowMVI (pro.respawn.flowmvi), which no registry here serves: a small working store with only the
// members this app calls. Own code, written from the app's calls.
package pro.respawn.flowmvi.plugins

import pro.respawn.flowmvi.api.MVIAction
import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.MVIState
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.StoreBuilder

/** Runs [block] when the store starts, before any intent. */
fun <S : MVIState, I : MVIIntent, A : MVIAction> StoreBuilder<S, I, A>.init(block: suspend PipelineContext<S, I, A>.() -> Unit) {
    initBlocks += block
}

/** Handles each intent, one at a time, in the order sent. */
fun <S : MVIState, I : MVIIntent, A : MVIAction> StoreBuilder<S, I, A>.reduce(block: suspend PipelineContext<S, I, A>.(I) -> Unit) {
    reducers += block
}

/** Gets what the pipeline throws; returning null means handled, an exception is thrown on. */
fun <S : MVIState, I : MVIIntent, A : MVIAction> StoreBuilder<S, I, A>.recover(
    block: suspend PipelineContext<S, I, A>.(Exception) -> Exception?,
) {
    recoverBlocks += block
}
