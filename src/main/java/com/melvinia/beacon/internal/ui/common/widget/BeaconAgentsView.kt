/*
 * Header view that shows up to five agent avatars, or a tinted placeholder image when no agent has
 * an image. The layout is inflated into this view in onFinishInflate, and the avatar views are
 * looked up lazily after that, so rendering must come after inflation. renderAgentsOrPlaceholder
 * skips the work when it gets a list equal to the last one rendered. Only renderAgents stores the
 * list, so a placeholder render is repeated on every call.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.fadeIn
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.ui.R

internal class BeaconAgentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), BeaconKoinComponent {

    private val avatarsViews: List<BeaconAvatarView> by lazy {
        // Agents fill the slots in this list order, so the first agent goes into the view with id
        // beaconAvatarThree.
        listOf<BeaconAvatarView>(
            findViewById(R.id.beaconAvatarThree),
            findViewById(R.id.beaconAvatarTwo),
            findViewById(R.id.beaconAvatarFour),
            findViewById(R.id.beaconAvatarOne),
            findViewById(R.id.beaconAvatarFive)
        )
    }

    /**
     * The colours are fetched from the Koin container on first use.
     */
    private val colours: BeaconColours by getKoin().let { scope ->
        lazy { scope.get<BeaconColours>(BeaconColours::class, null, null) }
    }

    var agents: List<BeaconAgent> = emptyList()

    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_agents, this)
    }

    fun renderAgentsOrPlaceholder(agents: List<BeaconAgent>) {
        if (!isContentAlreadyRendered(agents)) {
            if (!areAnyAvatarsAvailable(agents)) {
                renderPlaceholder()
            } else {
                renderAgents(agents)
            }
        }
    }

    private fun areAnyAvatarsAvailable(agents: List<BeaconAgent>) =
        agents.any { it.image != null }

    private fun isContentAlreadyRendered(agents: List<BeaconAgent>) =
        this.agents == agents

    private fun renderAgents(agents: List<BeaconAgent>) {
        findViewById<ImageView>(R.id.beaconHeaderPlaceholder).hide()
        this.agents = agents

        agents.forEachIndexed { index, beaconAgent ->
            if (index < avatarsViews.size) {
                val avatarView = avatarsViews[index]
                avatarView.renderOrHide(beaconAgent.image)
                if (beaconAgent.image != null) {
                    avatarView.fadeIn()
                }
            }
        }
    }

    private fun renderPlaceholder() {
        val drawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.hs_beacon_plane)
        drawable?.let {
            // Tints the plane drawable with the primary colour. If the drawable cannot be loaded,
            // no placeholder is shown.
            it.setColorFilter(colours.primaryColor, PorterDuff.Mode.SRC_ATOP)
            findViewById<ImageView>(R.id.beaconHeaderPlaceholder).setImageDrawable(drawable)
            findViewById<ImageView>(R.id.beaconHeaderPlaceholder).fadeIn()
        }
    }
}
