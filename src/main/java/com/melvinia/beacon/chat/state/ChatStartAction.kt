/*
 * Defines a sealed ViewAction whose one case is Initialized.
 */
package com.melvinia.beacon.chat.state

import com.melvinia.beacon.data.store.ViewAction

internal sealed class ChatStartAction : ViewAction {
    object Initialized : ChatStartAction()
}
