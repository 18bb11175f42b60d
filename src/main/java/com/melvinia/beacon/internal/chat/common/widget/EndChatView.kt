/*
 * Shows the panel that replaces a chat once it has ended, in one of three states. The success
 * state has a tinted tick and a view-conversation button. The two sad-face states differ only in
 * their description and offer just the return-home button. Construction inflates the layout,
 * colours both buttons and sets their labels from the injected resolver and colours. Each public
 * show method goes through showEndState, which makes the view visible and sets the icon, heading
 * and description, and then adjusts the buttons and click handlers; the child views are found by
 * id, so they resolve only after the init block inflates the layout.
 */
package com.melvinia.beacon.internal.chat.common.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.invisible
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.koin.core.inject

internal class EndChatView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes), BeaconKoinComponent {

    private val stringResolver : BeaconStringResolver by inject()
    private val colours : BeaconColours by inject()

    init {
        // Inflation must come first, because the child getters below look views up by id and find
        // nothing until the layout is inside this view.
        View.inflate(context, R.layout.hs_beacon_chat_view_chat_ended, this)
        applyButtonColours()
        setButtonLabels()
    }

    private fun applyButtonColours() {
        chatEndedViewConversationButton.applyBeaconColor(colours)
        chatEndedReturnHomeButton.applyBeaconColor(colours)
    }

    /**
     * Shared by all three states, it handles only visibility, icon, heading and description, so
     * callers set buttons, listeners and any tint after it returns.
     */
    private fun showEndState(@DrawableRes iconRes: Int, heading: String, description: String) {
        show()
        chatEndedIcon.setImageDrawable(ContextCompat.getDrawable(context, iconRes))
        // A tint left by an earlier ended state is cleared; showEnded tints its tick again.
        ImageViewCompat.setImageTintList(chatEndedIcon, null)
        chatEndedHeaderText.text = heading

        // An empty description keeps its space in the layout but is not shown
        if (description.isEmpty()) {
            chatEndedDescriptionText.invisible()
        } else {
            chatEndedDescriptionText.text = description
            chatEndedDescriptionText.show()
        }
    }

    private fun setButtonLabels() {
        chatEndedReturnHomeButton.text = stringResolver.chatEndCalloutLinkLabel
        chatEndedViewConversationButton.text = stringResolver.viewConversationLabel
        // Only the view-conversation button gets the progress text colour here, on top of the
        // Beacon colour both buttons already received.
        chatEndedViewConversationButton.setTextColor(colours.progress)
    }

    fun showSadEndWithDescription(returnHomeClick: () -> Unit) {
        showEndState(
            R.drawable.hs_beacon_ic_emoji_sad,
            stringResolver.chatEndUnassignedHeading,
            stringResolver.chatEndWaitingMessage
        )

        chatEndedViewConversationButton.hide()
        // Each call replaces the listener, so a handler from an earlier state does not stay
        // attached.
        chatEndedReturnHomeButton.setOnClickListener { returnHomeClick() }
    }

    fun showEnded(emailTranscriptEnabled: Boolean, returnHomeClick: () -> Unit, viewConversationClick: () -> Unit) {
        // An empty string makes showEndState keep the description's space but hide it, so the
        // layout height matches the transcript case.
        val defaultText = if (emailTranscriptEnabled) stringResolver.chatEndSuccessDescription else ""

        showEndState(
            R.drawable.hs_beacon_chat_ic_tick,
            stringResolver.chatEndSuccessHeading,
            defaultText
        )
        // The tick is tinted every time; only the description depends on the transcript.
        ImageViewCompat.setImageTintList(
            chatEndedIcon,
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.hs_beacon_chat_tick_success_color))
        )

        // Shown again here because either sad state may have hidden it earlier.
        chatEndedViewConversationButton.show()
        chatEndedReturnHomeButton.setOnClickListener { returnHomeClick() }
        chatEndedViewConversationButton.setOnClickListener { viewConversationClick() }
    }

    /**
     * Same icon and heading as showSadEndWithDescription; only the description string differs.
     */
    fun showSadEndWithAlternate(returnHomeClick: () -> Unit) {
        showEndState(
            R.drawable.hs_beacon_ic_emoji_sad,
            stringResolver.chatEndUnassignedHeading,
            stringResolver.chatEndUnassignedDescription
        )

        chatEndedViewConversationButton.hide()
        chatEndedReturnHomeButton.setOnClickListener { returnHomeClick() }
    }
}

// The views of hs_beacon_chat_view_chat_ended, inflated into this view, looked up by id.
private val EndChatView.chatEndedViewConversationButton: Button get() = findViewById(R.id.chatEndedViewConversationButton)
/**
 * Each access runs findViewById again rather than caching the view.
 */
private val EndChatView.chatEndedReturnHomeButton: Button get() = findViewById(R.id.chatEndedReturnHomeButton)
private val EndChatView.chatEndedIcon: ImageView get() = findViewById(R.id.chatEndedIcon)
private val EndChatView.chatEndedHeaderText: TextView get() = findViewById(R.id.chatEndedHeaderText)
private val EndChatView.chatEndedDescriptionText: TextView get() = findViewById(R.id.chatEndedDescriptionText)
