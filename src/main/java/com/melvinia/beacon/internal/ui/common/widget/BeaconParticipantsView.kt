package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.ui.R

/**
 * Row of the avatars of a conversation's participants: each shows the agent's image, or the
 * agent's initials when there is no image.
 */
internal class BeaconParticipantsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    fun renderParticipants(agents: List<BeaconAgent>) {
        // Clears the previous avatars, so a second call replaces the row instead of adding to it.
        removeAllViews()
        val inflater = LayoutInflater.from(context)
        agents.forEach { agent ->
            val avatar = inflater.inflate(R.layout.hs_beacon_view_participant_avatar, this, false) as BeaconAvatarView
            addView(avatar)
            avatar.renderOrInitials(agent.initials, agent.image)
        }
    }
}
