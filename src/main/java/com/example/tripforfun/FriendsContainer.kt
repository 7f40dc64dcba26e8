/*
 * Holds the friends screen state in a FlowMVI store and runs the work behind each intent. The
 * reduce plugin passes every intent, with this container, to reduceFriendsIntent, which calls back
 * into the PipelineContext extensions here. refresh loads friends, incoming and outgoing requests
 * in parallel on the IO dispatcher and applies all three at once. loadMore pages whichever tab is
 * selected by its cursor, and the two search updates store the typed text before querying. Request
 * mutations guard an id against a second pending call, then show a toast and refresh without a
 * spinner.
 */
package com.example.tripforfun

import android.content.Context
import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

class FriendsContainer(
    context: Context,
    internal val repository: FriendsRepository = FriendsRepository()
) : Container<FriendsUiState, FriendsIntent, FriendsAction> {
    private val appContext = context.applicationContext
    /**
     * A field outside the UI state. It is set at the start of refresh and cleared in its finally
     * block, so a refresh that arrives while another is awaiting returns at once.
     */
    private var refreshInFlight = false
    override val store: Store<FriendsUiState, FriendsIntent, FriendsAction> = store(FriendsUiState()) {
        configure {
            debuggable = BuildConfig.DEBUG
            name = "FriendsStore"
        }
        // Resets every loading flag and all pending ids so the screen is not left spinning, then
        // emits a failure toast; returning null means the error is handled rather than rethrown.
        recover { throwable -> updateState { copy(isLoading = false, isRefreshing = false, pendingOperationIds = emptySet(), errorMessage = null) }; action(FriendsAction.ShowToast(FriendsMessage.ActionFailed)); if (BuildConfig.DEBUG) Log.w("FriendsStore", "Recovered friends MVI pipeline", throwable); null }
        // The first load runs without the pull-to-refresh spinner.
        init { refresh(showSpinner = false) }
        reduce { intent -> reduceFriendsIntent(intent, consume = true, container = this@FriendsContainer) }
    }
    /**
     * Has two guards, the refreshInFlight field and the isRefreshing flag in state, and both must
     * be clear. A query of "  ann " trims to "ann", while "   " becomes null and gives the
     * unfiltered list. Inside coroutineScope, a failure in one call cancels the other two and goes
     * on to recover; finally still clears the flag.
     */
    internal suspend fun PipelineContext<FriendsUiState, FriendsIntent, FriendsAction>.refresh(showSpinner:Boolean){ if(refreshInFlight) return; refreshInFlight=true; var alreadyRefreshing=false; withState { alreadyRefreshing=isRefreshing }; if(alreadyRefreshing){ refreshInFlight=false; return }; try { updateState { refreshSetSpinner(this, showSpinner) }; val query=snapshot()?.friendsSearchQuery?.trim()?.takeIf{it.isNotBlank()}; val results=withContext(Dispatchers.IO){ coroutineScope { val friends=async{repository.listFriends(query=query)}; val incoming=async{repository.listIncomingRequests(null)}; val outgoing=async{repository.listOutgoingRequests(null)}; Triple(friends.await(), incoming.await(), outgoing.await()) } }; updateState { refreshApplyResults(this, results.first, results.second, results.third) } } finally { refreshInFlight=false } }
    /**
     * The cursor comes from the selected tab, and a null or blank cursor returns before any state
     * change. On FIND, a query such as "a" is shorter than 2 characters, so paging is reset
     * instead of fetched.
     */
    internal suspend fun PipelineContext<FriendsUiState, FriendsIntent, FriendsAction>.loadMore(){ val s=snapshot()?:return; val c=when(s.selectedTab){FriendsTab.FRIENDS->s.friendsNextCursor; FriendsTab.FIND->s.userSearchNextCursor; FriendsTab.INCOMING->s.incomingNextCursor; FriendsTab.OUTGOING->s.outgoingNextCursor}?.trim()?.takeIf{it.isNotBlank()}?:return; updateState{loadMoreStart(s, this)}; when(s.selectedTab){FriendsTab.FRIENDS->{val r=withContext(Dispatchers.IO){repository.listFriends(c,s.friendsSearchQuery.trim().takeIf{it.isNotBlank()})}; updateState{loadMoreFriends(r, this)}}; FriendsTab.FIND->{val q=s.userSearchQuery.trim(); if(q.length<2){updateState{resetUserSearchPaging(this)};return}; val r=withContext(Dispatchers.IO){repository.searchUsers(q,c)}; updateState{loadMoreUserSearch(r, this)}}; FriendsTab.INCOMING->{val r=withContext(Dispatchers.IO){repository.listIncomingRequests(c)}; updateState{loadMoreIncoming(r, this)}}; FriendsTab.OUTGOING->{val r=withContext(Dispatchers.IO){repository.listOutgoingRequests(c)}; updateState{loadMoreOutgoing(r, this)}}} }
    /**
     * The field keeps up to 80 raw characters, but only the trimmed text is searched. For example,
     * " a " trims to "a", which has length 1, so the results are cleared and hasSearchedUsers goes
     * false.
     */
    internal suspend fun PipelineContext<FriendsUiState, FriendsIntent, FriendsAction>.updateUserSearchQuery(value:String){val safe=value.take(80); val q=safe.trim(); updateState{userSearchQueryUpdate(this, q, safe)}; if(q.length<2){updateState{userSearchClearUpdate(this).copy(hasSearchedUsers=false)};return}; val r=withContext(Dispatchers.IO){repository.searchUsers(q)}; updateState{userSearchResultsUpdate(this, r).copy(hasSearchedUsers=true)}}
    /**
     * Has no minimum length, so a blank query lists every friend.
     */
    internal suspend fun PipelineContext<FriendsUiState, FriendsIntent, FriendsAction>.updateFriendsSearchQuery(value:String){val safe=value.take(80); updateState{friendsSearchQueryUpdate(this, safe)}; val r=withContext(Dispatchers.IO){repository.listFriends(query=safe.trim().takeIf{it.isNotBlank()})}; updateState{friendsSearchResultsUpdate(this, r)}}
    /**
     * Same pending guard as mutateRequest. ApplyRequestResult gets the result as well as the id.
     */
    internal suspend fun PipelineContext<FriendsUiState, FriendsIntent, FriendsAction>.sendFriendRequestFromSearch(userId:String){val id=userId.trim(); if(id.isBlank())return; val alreadyPending=Ref.BooleanRef(); withState{sendRequestCheckPending(this, alreadyPending, id)}; if(alreadyPending.element)return; updateState(MarkRequestPending(id)); val r=withContext(Dispatchers.IO){repository.sendFriendRequest(id)}; updateState(ApplyRequestResult(r, id)); if(r.isFailure){action(FriendsAction.ShowToast(FriendsMessage.ActionFailed)); return}; action(FriendsAction.ShowToast(FriendsMessage.RequestSent)); refresh(false)}
    /**
     * The id is trimmed, and a blank id returns. markOperationPending reports a duplicate through
     * the BooleanRef. The id is removed from the pending set after the call whether it succeeded
     * or failed; only success shows msg and refreshes.
     */
    internal suspend fun PipelineContext<FriendsUiState, FriendsIntent, FriendsAction>.mutateRequest(op:String,msg:FriendsMessage,call:suspend()->Result<Unit>){val id=op.trim(); if(id.isBlank())return; val alreadyPending=Ref.BooleanRef(); withState{markOperationPending(this, id, alreadyPending)}; if(alreadyPending.element)return; updateState{addPendingOperation(this, id)}; val r=withContext(Dispatchers.IO){mutateRequestResult(call)}; updateState{removePendingOperation(this, id)}; if(r.isFailure){action(FriendsAction.ShowToast(FriendsMessage.ActionFailed)); return}; action(FriendsAction.ShowToast(msg)); refresh(false)}
    // Reads the current state through withState; null if the block did not run.
    private suspend fun PipelineContext<FriendsUiState, FriendsIntent, FriendsAction>.snapshot(): FriendsUiState? {var value: FriendsUiState? = null; withState{value=this}; return value}
}
