package com.melvinia.beacon.internal.chat.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.loadImage
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import org.koin.core.inject

internal class ResizableAvatarView : RelativeLayout, BeaconKoinComponent {
    /**
     * This constructor skips attribute reading, so the border keeps its field defaults. Made in
     * code, the view is never inflated, so it inflates its children here.
     */
    constructor(context: Context) : super(context, null) {
        onFinishInflate()
    }

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    @SuppressLint("CustomViewStyleable")
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Missing attributes fall back to a white border of width zero, which draws no border.
        val style = context.obtainStyledAttributes(attrs, R.styleable.hs_beacon_AvatarView, defStyleAttr, 0)
        borderColor = style.getColor(
            R.styleable.hs_beacon_AvatarView_hs_beacon_border_color,
            Color.WHITE
        )
        borderWidth = style.getDimensionPixelSize(
            R.styleable.hs_beacon_AvatarView_hs_beacon_border_width,
            0
        )
        style.recycle()
    }

    private var borderColor: Int = Color.WHITE
    private var borderWidth: Int = 0

    private val colours : BeaconColours by inject()

    private fun loadAvatarImage(url: String, onLoadFailure: () -> Unit) {
        // Initials are hidden before loading so they do not flash while the image is fetched.
        avatarInitials.hide()
        avatarImage.loadImage(url, object : DrawableImageViewTarget(avatarImage) {

            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                super.onResourceReady(resource, transition)
                avatarInitials.hide()
            }

            override fun onLoadFailed(drawable: Drawable?) {
                super.onLoadFailed(drawable)
                // On failure the initials are shown even when they are blank; the blank check
                // applies only when no URL is given.
                onLoadFailure.invoke()
            }
        })
    }

    fun showInitials(initials: String) {
        avatarInitials.show()
        avatarInitials.text = initials
        avatarInitials.setTextColor(colours.maxProgress)
        // The image is cleared so an earlier loaded avatar does not show behind the initials.
        avatarImage.setImageResource(android.R.color.transparent)
    }

    private fun hideAvatar() {
        hide()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The children are inflated here (for a view made in code, from its constructor), so they
        // exist only after inflation finishes; setAvatar and showInitials must not run before that.
        View.inflate(context, R.layout.hs_beacon_view_resizable_avatar, this)
        // Border values read from XML attributes are applied only now, because the image view did
        // not exist when the constructor ran.
        avatarImage.borderColor = borderColor
        avatarImage.borderWidth = borderWidth
        gravity = Gravity.CENTER
    }

    /**
     * Shows the image at [url], falling back to the initials if it fails to load,
     * or hides the view when neither is available.
     */
    fun setAvatar(initials: String, url: String?) {
        // A blank URL counts as absent, so whitespace-only values go straight to the initials or
        // hide the view; it is shown again first, since an earlier call may have hidden it.
        show()
        if (url.isNullOrBlank().not()) {
            // The non-null assertion holds because the blank check above already rejected null.
            loadAvatarImage(url!!) {
                showInitials(initials)
            }

        } else if (initials.isNotBlank()) {
            showInitials(initials)
        } else {
            hideAvatar()
        }
    }

    companion object
}

// The views of hs_beacon_view_resizable_avatar, inflated into this view, looked up by id.
private val ResizableAvatarView.avatarInitials: TextView get() = findViewById(R.id.avatarInitials)
private val ResizableAvatarView.avatarImage: CircleImageView get() = findViewById(R.id.avatarImage)
