package com.melvinia.beacon.internal.chat.common.widget

import android.net.Uri

/** Told when the keyboard commits rich content (an image) into the chat input. */
internal interface MediaListener {
    /**
     * Receives only the content's Uri. Opening and reading the content is left to the listener.
     */
    fun onMediaSelected(uri: Uri)
}
