/*
 * Bottom bar for a message composer, holding an attachment icon and a send button. The compose
 * type read from XML attributes at construction picks the send label. onFinishInflate inflates the
 * child layout, styles send as disabled and applies that label. The child views are looked up
 * lazily, so they are usable only after that inflation, and render is then called to set
 * visibility, enabled states and click handlers.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.setEnabledAndApplyBackgroundColor
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import org.koin.core.get

class BeaconComposerBottomBar : LinearLayout, BeaconKoinComponent {
	enum class ComposeType {
		NEW_MESSAGE,
		REPLY
	}

	private val colours: BeaconColours by lazy {
		get<BeaconColours>()
	}

	private val stringResolver: BeaconStringResolver by lazy {
		get<BeaconStringResolver>()
	}

	private val attachment: ImageView by lazy {
		this.findViewById<ImageView>(R.id.beacon_message_attachment)
	}

	private val send: Button by lazy {
		this.findViewById<Button>(R.id.beacon_message_send)
	}

	private var composeType: ComposeType = ComposeType.NEW_MESSAGE

	/**
	 * Reads no attributes, so composeType stays NEW_MESSAGE.
	 */
	constructor(context: Context) : super(context, null)

	constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

	@SuppressLint("CustomViewStyleable")
	constructor(
		context: Context,
		attrs: AttributeSet,
		defStyleAttr: Int
	) : super(context, attrs, defStyleAttr) {
		context.obtainStyledAttributes(
			attrs,
			R.styleable.hs_beacon_BeaconComposerBottomBar,
			defStyleAttr,
			0
		).apply {
			val typeIndex =
				getInt(
					R.styleable.hs_beacon_BeaconComposerBottomBar_hs_beacon_compose_type,
					ComposeType.NEW_MESSAGE.ordinal
				)

			// The stored int is used as the enum ordinal, so 0 gives NEW_MESSAGE and 1 gives
			// REPLY.
			composeType = ComposeType.values()[typeIndex]

			recycle()
		}
	}

	private fun applyStrings() {
		when (composeType) {
			ComposeType.NEW_MESSAGE -> {
				send.text = stringResolver.getSendLabel()
			}
			ComposeType.REPLY -> {
				send.text = stringResolver.getSendMessageLabel()
			}
		}
	}

	private fun setListener(attachmentClick: () -> Unit, sendClick: () -> Unit) {
		attachment.show()

		attachment.setOnClickListener {
			attachmentClick()
		}

		send.setOnClickListener { sendClick() }
	}

	override fun onFinishInflate() {
		super.onFinishInflate()
		// Must run before send or attachment is first touched, because their lazy lookups resolve
		// on first access.
		inflate(context, R.layout.hs_beacon_view_composer_bottom_bar, this)

		send.applyBeaconTextColour(colours)
		// Send starts disabled until render passes sendEnabled.
		send.setEnabledAndApplyBackgroundColor(false, colours)

		applyStrings()
	}

	fun render(
		showAttachment: Boolean,
		attachmentDisabled: Boolean,
		sendEnabled: Boolean,
		attachmentClick: () -> Unit,
		sendClick: () -> Unit
	) {
		if (showAttachment) {
			attachment.show()
			setListener(attachmentClick, sendClick)
		} else {
			attachment.hide()
		}

		// Applied in both branches, so a hidden icon still keeps the given enabled state.
		attachment.isEnabled = !attachmentDisabled

		// Set outside the branch so send stays clickable when the attachment is hidden.
		send.setOnClickListener { sendClick() }
		send.setEnabledAndApplyBackgroundColor(sendEnabled, colours)
	}
}
