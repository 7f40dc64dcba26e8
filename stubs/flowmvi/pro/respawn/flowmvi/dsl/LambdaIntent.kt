// Stand-in for FlowMVI (pro.respawn.flowmvi), which no registry here serves: a small working store with only the
// members this app calls. Own code, written from the app's calls.
package pro.respawn.flowmvi.dsl

import pro.respawn.flowmvi.android.ContainerViewModel
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.MVIAction
import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.MVIState
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.plugins.reduce

/** An intent that carries its own handling. */
class LambdaIntent<S : MVIState, A : MVIAction>(
    val block: suspend PipelineContext<S, LambdaIntent<S, A>, A>.() -> Unit,
) : MVIIntent

/** Sends a [LambdaIntent] that runs [block]. */
fun <C : Container<S, LambdaIntent<S, A>, A>, S : MVIState, A : MVIAction> ContainerViewModel<C, S, LambdaIntent<S, A>, A>.intent(
    block: suspend PipelineContext<S, LambdaIntent<S, A>, A>.() -> Unit,
) = intent(LambdaIntent(block))

/** Handles each [LambdaIntent] by running its block. */
fun <S : MVIState, A : MVIAction> StoreBuilder<S, LambdaIntent<S, A>, A>.reduceLambdas() = reduce { it.block(this) }
