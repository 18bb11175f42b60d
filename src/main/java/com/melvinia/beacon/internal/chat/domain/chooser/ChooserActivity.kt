/*
 * Shows a screen that lets the user pick between live chat and a message form, driven by states
 * from a view model found by the chooser-screen qualifier. On first creation it dispatches an
 * initialization action. While loading it shows a spinner. It reveals both choices only when the
 * state says chat is available; otherwise it opens the message form directly. Whether the screen
 * closes after a choice depends on the root flag passed to start.
 */
package com.melvinia.beacon.internal.chat.domain.chooser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.chat.state.ChatStartAction
import com.melvinia.beacon.chat.state.ChatStatus
import com.melvinia.beacon.data.store.BaseViewModel
import com.melvinia.beacon.data.store.ViewEffect
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.chat.inject.modules.CHOOSER_SCREEN
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

internal class ChooserActivity : BeaconBaseActivity() {

    private val qualifier = named(CHOOSER_SCREEN)
    /**
     * Resolved through Koin under the chooser-screen qualifier, and created on first access.
     */
    override val viewModel: BaseViewModel by lazy {
        getViewModel<BaseViewModel>(qualifier = qualifier)
    }
    /**
     * Each view field looks up its view lazily, so none may be read before setContentView in
     * onCreate, or the lookup fails.
     */
    private val loadingView: BeaconLoadingView by lazy {
        findViewById<BeaconLoadingView>(R.id.hs_beacon_chooser_loading)
    }
    private val chooseMessageView: View by lazy {
        findViewById<View>(R.id.beacon_choose_message)
    }
    private val chooseChatView: View by lazy {
        findViewById<View>(R.id.beacon_choose_chat)
    }
    private val chooserContainerView: View by lazy {
        findViewById<View>(R.id.hs_beacon_chooser_container)
    }
    private val chooseMessageImageView: ImageView by lazy {
        findViewById<ImageView>(R.id.beacon_choose_message_image)
    }
    private val chooseChatImageView: ImageView by lazy {
        findViewById<ImageView>(R.id.beacon_choose_chat_image)
    }
    private val chooseChatTitleView: TextView by lazy {
        findViewById<TextView>(R.id.beacon_choose_chat_title)
    }
    private val chooseChatDescriptionView: TextView by lazy {
        findViewById<TextView>(R.id.beacon_choose_chat_description)
    }
    private val chooseMessageTitleView: TextView by lazy {
        findViewById<TextView>(R.id.beacon_choose_message_title)
    }
    private val chooseMessageDescriptionView: TextView by lazy {
        findViewById<TextView>(R.id.beacon_choose_message_description)
    }
    private val touchOutsideView: View by lazy {
        findViewById<View>(R.id.touch_outside)
    }

    private fun openChatFlow() {
        ChatActivity.start(this)
        finishIfNotRoot()
    }

    /**
     * Unlike the chat path, tapping the message card keeps the chooser open; only the automatic
     * redirect from renderState finishes it.
     */
    private fun openMessageFlow() {
        BeaconSendMessageActivity.start(this)
    }

    /**
     * False when the extra is missing, so a chooser launched without start counts as non-root and
     * finishes after a choice.
     */
    private fun isRootChooser(): Boolean {
        return intent.getBooleanExtra(CHOOSER_ACTIVITY_IS_ROOT_KEY, false)
    }

    private fun showChooser() {
        loadingView.hide()
        chooserContainerView.show()
    }

    private fun openMessageAndFinish() {
        openMessageFlow()
        finishIfNotRoot()
    }

    private fun showLoading() {
        loadingView.show()
        chooserContainerView.hide()
    }

    /**
     * Must run after setContentView because it touches the lazy views; it also fills in the card
     * texts through initViews.
     */
    private fun setupListeners() {
        chooseChatView.setOnClickListener {
            startChat(this)
        }
        chooseMessageView.setOnClickListener {
            startMessage(this)
        }
        chooseChatImageView.applyBeaconColor(colours)
        chooseMessageImageView.applyBeaconColor(colours)
        initViews()
        touchOutsideView.setOnClickListener {
            closeChooser(this)
        }
    }

    // A chooser started as the root screen stays open after a choice.
    private fun finishIfNotRoot() {
        if (!isRootChooser()) {
            finish()
        }
    }

    override fun renderEvent(event: ViewEffect) {
    }

    /**
     * ChatStatus.Loading is the state posted when an agent is available, so it reveals the
     * choices. Ready or an error means no chat, so the message form opens instead. For example,
     * with chat disabled in settings the reducer posts Loading and then Ready, and the user lands
     * on the message form without seeing the choices.
     */
    override fun renderState(state: ViewState) {
        when (state) {
            is ViewState.Loading -> {
                showLoading()
            }
            is ChatStatus.Loading -> {
                showChooser()
            }
            is ChatStatus.Ready,
            is ViewState.ErrorState -> {
                openMessageAndFinish()
            }
        }
    }

    override fun initViews() {
        chooseChatTitleView.text = stringResolver.chooserChatTitle()
        chooseChatDescriptionView.text = stringResolver.chooserChatDescription()
        // Image descriptions reuse the titles, so screen readers announce each card by its title.
        chooseChatImageView.contentDescription = stringResolver.chooserChatTitle()

        chooseMessageTitleView.text = stringResolver.chooserMessageTitle()
        chooseMessageDescriptionView.text = stringResolver.chooserMessageDescription()
        chooseMessageImageView.contentDescription = stringResolver.chooserMessageTitle()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_chooser)
        setupListeners()

        // Only on a fresh start; after recreation the availability check is not repeated.
        if (savedInstanceState == null) {
            viewModel.dispatch(ChatStartAction.Initialized)
        }
    }

    companion object {
        private const val CHOOSER_ACTIVITY_IS_ROOT_KEY = "com.melvinia.beacon.uiCHOOSER_ACTIVITY_IS_ROOT_KEY"

        fun start(
            context: Activity,
            isRoot: Boolean
        ) {
            Intent(context, ChooserActivity::class.java)
                .apply {
                    putExtra(CHOOSER_ACTIVITY_IS_ROOT_KEY, isRoot)
                    // If a chooser is already in the task, the activities above it are closed
                    // instead of a second chooser being stacked on top.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                .let {
                    context.startActivity(it)
                    // Passing zero for both animation resources turns off the opening transition.
                    context.overridePendingTransition(0, 0)
                }
        }

        /**
         * These companion helpers forward to the given activity; touching outside the cards closes
         * the chooser only when it is not root.
         */
        private fun closeChooser(activity: ChooserActivity) {
            activity.finishIfNotRoot()
        }

        private fun startChat(activity: ChooserActivity) {
            activity.openChatFlow()
        }

        private fun startMessage(activity: ChooserActivity) {
            activity.openMessageFlow()
        }
    }
}
