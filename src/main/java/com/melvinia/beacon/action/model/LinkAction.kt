/*
 * Link actions from a view: open a URL, or dismiss without opening.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewAction

internal sealed class LinkAction : ViewAction {
    data class OpenUrl(val url: String) : LinkAction()
    object Dismissed : LinkAction()
}
