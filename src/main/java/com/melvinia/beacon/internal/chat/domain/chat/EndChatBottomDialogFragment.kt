package com.melvinia.beacon.internal.chat.domain.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import org.koin.core.inject

/**
 * The sheet shown when the user leaves a live chat: end the chat, or keep it and just leave the
 * screen. The host activity is the [Listener].
 */
internal class EndChatBottomDialogFragment : BottomSheetDialogFragment(), BeaconKoinComponent {

    interface Listener {
        /** The chat is kept: the sheet closes, the screen is left and the chat goes on. */
        fun onMinimizeChat()

        /** The user ends the chat. */
        fun onEndChat()
    }

    private val strings: BeaconStrings by inject()

    /**
     * Looked up on each tap, so it follows the current host activity. It is null when that
     * activity is not a Listener or the sheet is detached, and then a tap only closes the sheet.
     */
    private val listener get() = activity as? Listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = strings.getEndChatDialogHeader() })
            addView(Button(context).apply {
                text = strings.getEndChatLabel()
                setOnClickListener {
                    dismiss()
                    listener?.onEndChat()
                }
            })
            addView(Button(context).apply {
                text = strings.getChatMinimizeLabel()
                setOnClickListener {
                    dismiss()
                    listener?.onMinimizeChat()
                }
            })
        }
    }

    companion object {
        /**
         * Takes no arguments, so the sheet needs nothing from a Bundle when the framework
         * recreates it.
         */
        fun newInstance() = EndChatBottomDialogFragment()
    }
}
