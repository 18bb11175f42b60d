/*
 * Actions that reset paging or load a given page number.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewAction

internal sealed class PagingCommand : ViewAction {
    object Reset : PagingCommand()
    class LoadPage(val page: Int) : PagingCommand()
}
