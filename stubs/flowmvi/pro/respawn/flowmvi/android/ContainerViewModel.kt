// Stand-in for FlowMVI (pro.respawn.flowmvi), which no registry here serves: a small working store with only the
// members this app calls. Own code, written from the app's calls.
package pro.respawn.flowmvi.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.MVIAction
import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.MVIState
import pro.respawn.flowmvi.api.Store

/** A ViewModel that starts its container's store in viewModelScope and forwards intents to it. */
open class ContainerViewModel<C : Container<S, I, A>, S : MVIState, I : MVIIntent, A : MVIAction>(
    val container: C,
) : ViewModel(), Store<S, I, A> by container.store {
    init {
        container.store.start(viewModelScope)
    }
}
