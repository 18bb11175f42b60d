/*
 * A chat composer bar that inflates its own layout, after which bind wires the message field,
 * attachment icon, send button and progress bar to the caller's callbacks. Text changes in the
 * field drive updateSendState, which switches the send card between its enabled and disabled
 * looks. The send button, an Enter release and the IME Done action all go through sendIfNotEmpty,
 * so a blank field never calls back. Email mode gives a one-line email field with no text watcher
 * and no typing callback. Callers must call bind before the bar is used, and clear the field
 * themselves with clearInput after a send.
 */
package com.melvinia.beacon.internal.chat.common.widget

import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.addTextWatcher
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.ui.extensions.typingListener
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class ChatComposerBottomBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyle, defStyleRes), BeaconKoinComponent {

    private val stringResolver: BeaconStringResolver by inject()
    private val colours: BeaconColours by inject()

    init {
        // In the layout editor preview the layout is not inflated, so every findViewById below
        // finds nothing there.
        if (!isInEditMode) {
            View.inflate(context, R.layout.hs_beacon_view_composer_chat_bottom_bar, this)
        }
    }

    private fun bindSendButton(
        sendClick: () -> Unit,
        isTyping: (Boolean) -> Unit,
        isEmailInput: Boolean
    ) {
        val sendButton = findViewById<ImageView>(R.id.chatComposeSendIcon)
        val sendButtonContainer = findViewById<CardView>(R.id.chatComposeSendContainer)

        sendButton.contentDescription = stringResolver.sendLabel

        // Email mode skips both the watcher and the typing callback, so the send button keeps
        // whatever state it already had and typing is never reported.
        if (isEmailInput.not()) {
            findViewById<ChatMessageEditText>(R.id.chatComposeMessageInput)
                .apply {
                    addTextWatcher(afterTextChanged = { editable ->
                        updateSendState(editable)
                    })

                    // Typing state changes are forwarded to the caller's isTyping, with 2000 ms
                    // passed as the time to finish.
                    typingListener(millisToFinish = 2000L, isTyping = {
                        isTyping(it)
                    })
                }
        }

        // The click is still filtered through sendIfNotEmpty, so a field holding only spaces,
        // which enables the button, sends nothing.
        sendButtonContainer.setOnClickListener {
            sendIfNotEmpty(sendClick)
        }
    }

    private fun bindAttachmentButton(
        attachmentsEnabled: Boolean,
        attachmentClick: () -> Unit
    ) {
        val attachmentButton = findViewById<ImageView>(R.id.chatAttachmentIcon)
        attachmentButton.contentDescription = stringResolver.addAttachmentLabel

        // When attachments are disabled, the icon is hidden and gets no click listener.
        if (attachmentsEnabled) {
            attachmentButton.show()
            attachmentButton.setOnClickListener {
                attachmentClick()
            }
        } else {
            attachmentButton.hide()
        }
    }

    /**
     * This checks isEmpty, not blank: "  " enables the button, but sendIfNotEmpty still refuses to
     * send it.
     */
    private fun updateSendState(editable: Editable) {
        when (editable.isEmpty()) {
            true -> disableSendButton()
            false -> enableSendButton()
        }
    }

    private fun disableSendButton() = with(findViewById<CardView>(R.id.chatComposeSendContainer)) {
        isEnabled = false
        isFocusable = false
        setCardBackgroundColor(ContextCompat.getColor(context, R.color.hs_beacon_transparent))
        // Inside with, the receiver is the card, so the qualifier makes the icon lookup start from
        // the bar.
        this@ChatComposerBottomBar.findViewById<ImageView>(R.id.chatComposeSendIcon).setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.hs_beacon_chat_send_disabled
            )
        )
    }

    private fun enableSendButton() = with(findViewById<CardView>(R.id.chatComposeSendContainer)) {
        isEnabled = true
        isFocusable = true
        // The enabled card takes the theme's progress colour, while the disabled card is
        // transparent.
        setCardBackgroundColor(ColorStateList.valueOf(colours.progress))
        this@ChatComposerBottomBar.findViewById<ImageView>(R.id.chatComposeSendIcon).setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.hs_beacon_chat_send_enabled
            )
        )
    }

    private fun configureInput(isEmailInput: Boolean, send: () -> Unit) {
        findViewById<ChatMessageEditText>(R.id.chatComposeMessageInput).apply {
            val lineNumber: Int

            if (isEmailInput) {
                hint = stringResolver.chatEmailHint
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                lineNumber = 1
            } else {
                hint = stringResolver.messageLabel
                inputType =
                    InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                            InputType
                                .TYPE_TEXT_FLAG_AUTO_CORRECT or
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE
                lineNumber = MESSAGE_LINE_NUMBER
            }

            // Email input is held to 1 line, and message input grows to MESSAGE_LINE_NUMBER (5)
            // lines.
            maxLines = lineNumber

            // Sends the message when the Enter key is released
            setOnKeyListener { _, keyCode, keyEvent ->
                val action = keyEvent.action
                // Only the key-up is consumed; the Enter key-down returns false and is left to the
                // field's normal handling.
                val enterPressed = action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER
                if (enterPressed) {
                    sendIfNotEmpty(send)
                    true
                } else {
                    false
                }
            }

            // This covers keyboards that report the Done action instead of sending a key event.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendIfNotEmpty(send)
                    true
                } else {
                    false
                }
            }
        }
    }

    private fun sendIfNotEmpty(send: () -> Unit) {
        val hasTypedMessage = findViewById<ChatMessageEditText>(R.id.chatComposeMessageInput).let {
            // Null, empty and whitespace-only text all count as no message.
            !it.text.isNullOrBlank()
        }

        if (hasTypedMessage) {
            // The field is not cleared here; the caller does that with clearInput.
            send()
        }
    }

    /**
     * Clearing the text also fires the text watcher, which for message input disables the send
     * button again. Any error shown on the field is removed too.
     */
    fun clearInput() {
        findViewById<ChatMessageEditText>(R.id.chatComposeMessageInput).apply {
            text?.clear()
            error = null
        }
    }

    fun showError(errorMessage: String) {
        findViewById<ChatMessageEditText>(R.id.chatComposeMessageInput).apply {
            error = errorMessage.toSpannableStringBuilder()
        }
    }

    /** The send button follows [enabled] (off while an attachment is being sent). */
    fun setSendEnabled(enabled: Boolean) = if (enabled) enableSendButton() else disableSendButton()

    /** Shows [message] on the input, as for an email that is not valid. */
    fun bindMessage(message: String) = showError(message)

    fun showProgress(visible: Boolean) {
        findViewById<ProgressBar>(R.id.chatComposeProgress).apply { show(visible) }
    }

    /**
     * Sets up the whole bar. sendClick is used by the button, the Enter key and the Done action,
     * and mediaSelected receives images committed from the keyboard.
     */
    fun bind(
        attachmentsEnabled: Boolean,
        attachmentClick: () -> Unit,
        isEmailInput: Boolean,
        isTyping: (Boolean) -> Unit,
        sendClick: () -> Unit,
        mediaSelected: (Uri) -> Unit
    ) {
        configureInput(isEmailInput, sendClick)
        bindAttachmentButton(attachmentsEnabled, attachmentClick)
        bindSendButton(sendClick, isTyping, isEmailInput)

        // Tints the progress bar with the theme colours.
        findViewById<ProgressBar>(R.id.chatComposeProgress).applyBeaconColor(colours)

        // Bridges the field's MediaListener to the caller's lambda, so images committed from the
        // keyboard reach mediaSelected.
        findViewById<ChatMessageEditText>(R.id.chatComposeMessageInput).mediaListener = object : MediaListener {
            override fun onMediaSelected(uri: Uri) {
                mediaSelected(uri)
            }
        }
    }

    /**
     * Reads the raw text, spaces included, from the field on each access.
     */
    val messageInput: String
        get() = findViewById<ChatMessageEditText>(R.id.chatComposeMessageInput).text.toString()

    companion object {
        // The maximum number of visible lines for the multi-line message input.
        private const val MESSAGE_LINE_NUMBER = 5
    }
}
