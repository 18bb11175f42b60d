/*
 * Tells whether the chat view is still loading or ready.
 */
package com.melvinia.beacon.chat.state

import com.melvinia.beacon.data.store.ViewState

internal sealed class ChatStatus : ViewState {
    object Loading : ChatStatus()
    object Ready : ChatStatus()
}
