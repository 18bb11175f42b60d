/*
 * Drives the chat screen header: its title and subtitle, up to five agent avatars, the assigned
 * agent's avatar, the exit and back buttons, and the MotionLayout scene on the motion root.
 * Construction wires both buttons to a close callback that stays null until bind supplies it, and
 * in landscape it moves the motion root to its end state. setAgents and setAssignedAgent ignore a
 * value equal to the current one; otherwise they load the collapsing scene or the assigned-agent
 * scene. showEndedState hides the avatar group and loads the ended-chat scene.
 */
package com.melvinia.beacon.internal.chat.domain.chat

import android.app.Activity
import android.content.res.Configuration
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.Group
import com.melvinia.beacon.internal.chat.common.widget.ResizableAvatarView
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.ui.common.BeaconColors
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.invisible
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.tint
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.ui.R
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

internal class ChatHeader(
  private val activity: ChatActivity,
  private val stringResolver: BeaconStrings,
  private val colours: BeaconColors
) {
  /**
   * Null until bind runs, so taps on exit or back before then do nothing.
   */
  private var closeChatScreen: (() -> Unit)? = null

  /**
   * Fill order for setAgents: the first agent goes into the view with id Avatar3, the second into
   * Avatar2, then Avatar4, Avatar1 and Avatar5.
   */
  private val avatarViews = listOf<ResizableAvatarView>(
    activity.findViewById(R.id.beaconChatHeaderAvatar3),
    activity.findViewById(R.id.beaconChatHeaderAvatar2),
    activity.findViewById(R.id.beaconChatHeaderAvatar4),
    activity.findViewById(R.id.beaconChatHeaderAvatar1),
    activity.findViewById(R.id.beaconChatHeaderAvatar5)
  )

  /**
   * Holds the last list shown, already capped at five; it is compared with == so that an equal
   * list skips the redraw.
   */
  private var agents: List<BeaconAgent> = emptyList()

  init {
    activity.findViewById<ImageView>(R.id.beaconChatHeaderExit).setOnClickListener {
      closeChatScreen?.invoke()
    }

    activity.findViewById<ImageView>(R.id.beaconChatHeaderBack).setOnClickListener {
      closeChatScreen?.invoke()
    }

    activity.findViewById<ImageView>(R.id.beaconChatHeaderExit).apply {
      contentDescription = stringResolver.endChatLabel
    }

    val orientation = activity.resources.configuration.orientation
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      jumpToEnd()
    }
  }

  fun setAgents(agents: List<BeaconAgent>) {
    val limitedAgents = limitAgents(agents)
    // The comparison uses the capped list, so a longer list whose first five agents match the
    // current ones counts as unchanged.
    if (isSameAgents(limitedAgents)) {
      return
    }
    this.agents = limitedAgents

    setTitles(stringResolver.chatHeadingTitle, stringResolver.chatHeadingSublabel)

    // The index stays within avatarViews because limitAgents caps the list at five, the number of
    // views. With fewer agents, the leftover views keep whatever avatar they showed before.
    limitedAgents.mapIndexed { index, agent ->
      avatarViews[index].setAvatar(agent.initials, agent.image)
    }

    setExpandedState()
  }

  /**
   * Starts as AuthorUi.emptyAgent(), so a first call with an equal empty agent is ignored.
   */
  private var assignedAgent: AuthorUi = AuthorUi.emptyAgent()

  fun setAssignedAgent(assignedAgent: AuthorUi) {
    if (isAssignedAgent(assignedAgent)) {
      return
    }

    this.assignedAgent = assignedAgent
    setTitles(assignedAgent.displayName.orEmpty(), "")
    activity.findViewById<ResizableAvatarView>(R.id.beaconAssignedAgentAvatar)
      .setAvatar(assignedAgent.initialsForDisplay(), assignedAgent.photo)

    activity.findViewById<ResizableAvatarView>(R.id.beaconAssignedAgentAvatar).show()

    setAssignedAgentState()
  }

  /**
   * The buttons do nothing until this is called, and it also applies the colours. The activity
   * parameter shadows the constructor property, so the lookups and the keyboard listener here use
   * the passed activity.
   */
  fun bind(handleCloseChatScreen: () -> Unit, activity: Activity) {
    closeChatScreen = handleCloseChatScreen
    applyColours()

    activity.findViewById<ImageView>(R.id.beaconChatHeaderExit).apply {
      contentDescription = stringResolver.endChatLabel
    }

    activity.findViewById<ImageView>(R.id.beaconChatHeaderBack).apply {
      contentDescription = stringResolver.endChatLabel
    }

    KeyboardVisibilityEvent.setEventListener(activity, object : KeyboardVisibilityEventListener {
      override fun onVisibilityChanged(isOpen: Boolean) {
        // Opening the keyboard moves the motion scene to its end state; closing it does not
        // reverse the transition.
        if (isOpen) {
          activity.findViewById<MotionLayout>(R.id.beaconChatMotionRoot).transitionToEnd()
        }
      }
    })
  }

  fun showEndedState() {
    setTitles(stringResolver.chatEndedTitle, "")

    activity.findViewById<Group>(R.id.beaconChatHeaderAllAvatars).hide()

    activity.findViewById<MotionLayout>(R.id.beaconChatMotionRoot).loadLayoutDescription(R.xml.hs_beacon_ended_chat_header)
  }

  fun hideExitButton() {
    activity.findViewById<ImageView>(R.id.beaconChatHeaderExit).invisible()
  }

  fun showExitButton() {
    activity.findViewById<ImageView>(R.id.beaconChatHeaderExit).show()
  }

  private fun setTitles(title: String, subtitle: String) {
    activity.findViewById<TextView>(R.id.beaconChatHeaderTitle).text = title
    activity.findViewById<TextView>(R.id.beaconChatHeaderSubtitle1).text = subtitle
  }

  /**
   * caps the list at five agents, one per header avatar view
   */
  private fun limitAgents(agents: List<BeaconAgent>): List<BeaconAgent> {
    return when {
      // For example, seven agents become the first five through subList, which is a view over the
      // caller's list.
      agents.size > 5 -> agents.subList(0, 5)
      else -> agents
    }
  }

  /**
   * only set the assigned agent if it's new
   */
  private fun isAssignedAgent(author: AuthorUi): Boolean {
    return assignedAgent == author
  }

  private fun isSameAgents(agents: List<BeaconAgent>): Boolean {
    return this.agents == agents
  }

  private fun applyColours() {
    val header = activity.findViewById<TextView>(R.id.beaconChatHeaderTitle)
    val subheader = activity.findViewById<TextView>(R.id.beaconChatHeaderSubtitle1)

    header.applyBeaconTextColour(colours)
    subheader.applyBeaconTextColour(colours)
    activity.findViewById<ImageView>(R.id.beaconChatHeaderStaticBackground).setBackgroundColor(colours.iconAndHeader)

    val headerBackgroundDrawable =
      activity.findViewById<ImageView>(R.id.beaconChatHeaderBackground).background
    androidx.core.graphics.drawable.DrawableCompat.setTint(headerBackgroundDrawable, colours.iconAndHeader)

    // Each icon is loaded from resources and tinted with replyAndChatText on every bind. When
    // getDrawable returns null, the button keeps its current image.
    val backIcon = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.hs_beacon_ic_back)
    backIcon?.let {
      it.tint(colours.replyAndChatText)
      activity.findViewById<ImageView>(R.id.beaconChatHeaderBack)
        .setImageDrawable(it)
    }

    val exitIcon = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.hs_beacon_ic_exit)
    exitIcon?.let {
      it.tint(colours.replyAndChatText)
      activity.findViewById<ImageView>(R.id.beaconChatHeaderExit)
        .setImageDrawable(it)
    }
  }

  private fun jumpToEnd() {
    activity.findViewById<MotionLayout>(R.id.beaconChatMotionRoot).transitionToEnd()
  }

  private fun setExpandedState() {
    with(activity.findViewById<MotionLayout>(R.id.beaconChatMotionRoot)) {
      loadLayoutDescription(
        R.xml.hs_beacon_collapsing_chat_header
      )
      // After loading the collapsing scene, this picks the two constraint sets that the transition
      // runs between.
      setTransition(R.id.hs_beacon_chat_cs_header_agents_expanded, R.id.hs_beacon_chat_cs_header_agents_collapsed)
    }
  }

  /**
   * Only the scene is loaded here, with no explicit setTransition call as in setExpandedState.
   */
  private fun setAssignedAgentState() {
    with(activity.findViewById<MotionLayout>(R.id.beaconChatMotionRoot)) {
      loadLayoutDescription(
        R.xml.hs_beacon_collapsing_chat_header_assigned
      )
    }
  }
}
