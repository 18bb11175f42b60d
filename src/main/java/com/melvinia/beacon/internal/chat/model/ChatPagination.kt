package com.melvinia.beacon.internal.chat.model

/** Paging of the chat events list: this page and the number of pages. */
internal data class ChatPagination(val page: Int, val pages: Int) {
    /**
     * False on the last page and when page exceeds pages. For example, page 2 of 3 has more, and
     * page 3 of 3 does not.
     */
    fun hasMore() = page < pages
}
