/*
 * Turns conversation commands into posted view states. handleAction either launches a coroutine
 * that fetches a whole conversation or a further page of its threads, or forwards attachment
 * actions to the attachment handler. Fetching and mapping run on ioContext, and the coroutine is
 * launched on uiContext, which posts a progress state first. toThreadUIs is shared by both fetch
 * paths: it sorts threads newest first and flattens each transcript into one entry per event. Each
 * showConversation call overwrites the conversationId field.
 */
package com.melvinia.beacon.internal.ui.domain.conversation

import com.melvinia.beacon.action.model.AttachmentAction
import com.melvinia.beacon.action.model.ConversationCommand
import com.melvinia.beacon.action.model.ConversationEvent
import com.melvinia.beacon.attachment.AttachmentActionHandler
import com.melvinia.beacon.data.repository.BeaconApi
import com.melvinia.beacon.data.repository.DraftStore
import com.melvinia.beacon.data.store.ViewAction
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.data.store.ViewStateHolder
import com.melvinia.beacon.internal.ui.extensions.formatForConversationTitle
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconConversationThread
import com.melvinia.beacon.internal.ui.model.BeaconConversationType
import com.melvinia.beacon.internal.ui.model.BeaconConversationUI
import com.melvinia.beacon.internal.ui.model.BeaconThreadAuthor
import com.melvinia.beacon.internal.ui.model.BeaconThreadInfo
import com.melvinia.beacon.internal.ui.model.BeaconThreadUI
import com.melvinia.beacon.internal.ui.model.BeaconTranscriptEvent

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

internal class BeaconConversationReducer(
    private val repository: BeaconApi,
    private val attachmentReducer: AttachmentActionHandler,
    private val draftsProvider: DraftStore,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : ViewStateHolder() {
    /**
     * Set only inside showConversation, so reading it before the first fetch throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var conversationId: String

    private fun toThreadUIs(threads: List<BeaconConversationThread>): List<BeaconThreadUI> {
        val threadUIs = mutableListOf<BeaconThreadUI>()

        // Message threads map one-to-one, and every other type adds one entry per transcript event
        // in transcript order. A non-message thread with a null transcript adds nothing, so the
        // result can be shorter than the input.
        threads.sortedWith(ThreadCreatedAtComparator()).forEach { thread ->
            if (thread.type == BeaconConversationType.message) {
                threadUIs.add(threadUI(thread))
            } else {
                thread.transcript?.let { transcript ->
                    val agents = transcript.agents
                    transcript.events.forEach {
                        threadUIs.add(
                            eventUI(
                                transcriptEvent = it,
                                agents = agents
                            )
                        )
                    }
                }
            }
        }

        return threadUIs
    }

    private fun eventUI(
        transcriptEvent: BeaconTranscriptEvent,
        agents: List<BeaconAgent>
    ): BeaconThreadUI {
        val authorId = transcriptEvent.author.id
        // A non-self author must match an agent by id, because the !! throws NullPointerException
        // when none matches. In showConversation that is caught and posted as ConversationFailure.
        val author = if (!transcriptEvent.author.isSelf) {
            val agent =
                agents.firstOrNull { it.id == authorId }!!
            BeaconThreadAuthor.Customer(
                agent.initials,
                agent.name,
                agent.image
            )
        } else {
            BeaconThreadAuthor.Self
        }
        return BeaconThreadUI(
            body = transcriptEvent.body,
            author = author,
            timestamp = transcriptEvent.createdAt,
            attachments = transcriptEvent.attachments
        )
    }

    private fun threadUI(thread: BeaconConversationThread): BeaconThreadUI {
        // A null creator maps to Unknown. Otherwise the self flag picks Self, or a Customer built
        // from the creator's own initials, name and image.
        val author = if (thread.createdBy == null) {
            BeaconThreadAuthor.Unknown
        } else {
            if (thread.createdBy.isSelf) {
                BeaconThreadAuthor.Self
            } else {
                BeaconThreadAuthor.Customer(
                    thread.createdBy.initials,
                    thread.createdBy.name,
                    thread.createdBy.image
                )
            }
        }
        return BeaconThreadUI(
            body = thread.body,
            author = author,
            timestamp = thread.createdAt,
            attachments = thread.attachments
        )
    }

    //region Actions
    private fun showConversation(conversationId: String) {
        GlobalScope.launch(uiContext) {
            try {
                // Loading is posted on uiContext before the IO work starts, so the screen shows
                // progress even when the fetch fails at once.
                postState(ViewState.Loading)
                val uiModel = withContext(ioContext) {
                    // Stored before fetching, so any later reader of this field sees the id of the
                    // most recent request even if the fetch fails; this request reads its own id.
                    this@BeaconConversationReducer.conversationId = conversationId
                    val response = repository.fetchConversation(conversationId)

                    response.let {
                        val threadInfo = BeaconThreadInfo(
                            id = it.id,
                            subject = formatForConversationTitle(it.firstThread.createdAt)
                        )

                        val uiThreads = toThreadUIs(it.threads)
                        // The draft check uses the same id that was fetched, so the flag belongs
                        // to this conversation.
                        val hasDraft = draftsProvider.hasDraft(conversationId = conversationId)

                        // The response may carry only part of the threads. For example,
                        // threadCount 25 with 10 threads gives hasMore true, and 10 with 10 gives
                        // false.
                        val hasMore = it.threadCount > it.threads.size
                        // A null or blank subject falls back to the formatted creation time of the
                        // first thread, the same text used for the thread info subject.
                        val title = if (it.subject.isNullOrBlank())
                            formatForConversationTitle(it.firstThread.createdAt)
                        else
                            it.subject

                        BeaconConversationUI(
                            toolbarTitle = title,
                            threadInfo = threadInfo,
                            threads = uiThreads,
                            draft = hasDraft,
                            hasMore = hasMore
                        )
                    }
                }

                postState(
                    ConversationEvent.ShowConversation(
                        uiModel
                    )
                )

            } catch (exception: Throwable) {
                // This catch covers the fetch, the mapping and the agent lookup, so any of them
                // ends in ConversationFailure instead of a crash of the coroutine.
                postState(ConversationEvent.ConversationFailure(error = exception))
            }
        }
    }

    private fun loadMoreConversationThreads(conversationId: String, page: Int) {
        GlobalScope.launch(uiContext) {
            try {
                // Unlike showConversation, this path posts Loaded rather than Loading, so the
                // conversation already on screen is not replaced by a progress state.
                postState(ViewState.Loaded)
                withContext(ioContext) {
                    val response = repository.fetchConversationThreads(conversationId, page)

                    response.apply {
                        // Page items go through the same sorting and flattening as the first load,
                        // so each page is ordered newest first on its own.
                        val uiModels = toThreadUIs(items)

                        postState(
                            ConversationEvent.MoreThreads(
                                threads = uiModels,
                                hasMoreThreads = paging.hasMore()
                            )
                        )
                    }
                }

            } catch (t: Throwable) {
                // Paging failures post GenericError rather than ConversationFailure, so the UI can
                // tell a failed page load from a failed first load.
                postState(ViewState.GenericError(t))
            }
        }
    }

    /**
     * previousState is not consulted. Unknown actions post Empty.
     */
    override fun handleAction(action: ViewAction, previousState: ViewState) {
        when (action) {
            is ConversationCommand.GetConversation -> {
                showConversation(action.conversationId)
            }
            is ConversationCommand.GetMoreConversationThreads -> {
                loadMoreConversationThreads(action.conversationId, action.page)
            }
            is AttachmentAction -> attachmentReducer.dispatch(
                action = action,
                reducer = { state, _ ->
                    this.postState(state)
                })
            else -> this.postState(ViewState.Empty)
        }
    }

    /**
     * Arguments are swapped in compareValues, so sorting is by descending createdAt. For example,
     * threads created at 5 and 3 come out as 5, then 3.
     */
    private class ThreadCreatedAtComparator : Comparator<BeaconConversationThread> {
        override fun compare(o1: BeaconConversationThread, o2: BeaconConversationThread) =
            compareValues(o2.createdAt, o1.createdAt)
    }

    //endregion
}
