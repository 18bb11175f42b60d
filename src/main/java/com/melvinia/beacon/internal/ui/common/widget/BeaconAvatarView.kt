/*
 * Custom layout that shows a circular avatar as either a remote image or initials on a coloured
 * fill, or hides itself when it has neither. The XML constructor reads the border and text-size
 * attributes, and onFinishInflate inflates the child layout and applies them. Callers then use
 * renderOrHide or renderOrInitials. A non-blank URL goes through render, which loads it with an
 * AvatarImageTarget carrying a fallback. Initials colours come from the Koin-resolved
 * ProgressState.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import android.widget.RelativeLayout
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.ui.common.ProgressState
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.loadImage
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import de.hdodenhof.circleimageview.CircleImageView

internal class BeaconAvatarView : RelativeLayout, BeaconKoinComponent {

    companion object {

        private const val DEFAULT_INITIALS_TEXT_SIZE = 15
        private const val DEFAULT_BORDER_WIDTH = 0
        private const val DEFAULT_BORDER_COLOR = Color.WHITE
    }

    // Resolved lazily from the root Koin scope
    private val colours: ProgressState by getKoin().let { scope ->
        lazy { scope.get<ProgressState>(ProgressState::class, null, null) }
    }

    /**
     * Both child lookups are cached on first read and need the layout inflated in onFinishInflate
     * first.
     */
    internal val avatarImage: CircleImageView by lazy { findViewById<CircleImageView>(R.id.avatarImage) }
    internal val avatarInitials: TextView by lazy { findViewById<TextView>(R.id.avatarInitials) }

    private var borderColor: Int = DEFAULT_BORDER_COLOR
    private var initialsTextSize: Int = DEFAULT_INITIALS_TEXT_SIZE
    private var borderWidth: Int = DEFAULT_BORDER_WIDTH

    /**
     * This constructor passes null attributes and reads no styleable values, so the white colour,
     * zero border width and 15 text size defaults remain.
     */
    constructor(context: Context) : super(context, null)
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    @SuppressLint("CustomViewStyleable")
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.hs_beacon_AvatarView,
            defStyleAttr,
            0
        )

        borderColor = typedArray.getColor(
            R.styleable.hs_beacon_AvatarView_hs_beacon_border_color,
            DEFAULT_BORDER_COLOR
        )

        // The default is used as raw pixels without conversion, so the fallback width is 0 px.
        borderWidth = typedArray.getDimensionPixelSize(
            R.styleable.hs_beacon_AvatarView_hs_beacon_border_width,
            DEFAULT_BORDER_WIDTH
        )

        initialsTextSize = typedArray.getDimensionPixelSize(
            R.styleable.hs_beacon_AvatarView_hs_beacon_initials_text_size,
            DEFAULT_INITIALS_TEXT_SIZE
        )

        // The typed array is released after all three values are read, so it must not be used
        // after this point.
        typedArray.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        View.inflate(context, R.layout.hs_beacon_view_avatar, this)
        avatarImage.borderColor = borderColor
        avatarImage.borderWidth = borderWidth
        // The size is already in pixels from getDimensionPixelSize, so PX units avoid a second
        // scaling. The default 15 gives 15 px.
        avatarInitials.setTextSize(TypedValue.COMPLEX_UNIT_PX, initialsTextSize.toFloat())
    }

    fun renderInitials(initials: String) {
        avatarInitials.show()
        avatarInitials.text = initials
        // Text colour comes from getMaxProgress and the circle's fill from getProgress.
        avatarInitials.setTextColor(colours.getMaxProgress())
        avatarImage.setImageDrawable(ColorDrawable(colours.getProgress()))
    }

    fun renderOrHide(imageUrl: String?) {

        // A null or whitespace-only URL such as "  " never starts a load and goes straight to
        // hiding.
        if (imageUrl === null || imageUrl.isBlank()) {
            renderNoImageOrInitials()
        } else {
            render(
                imageUrl = imageUrl,
                fallback = { renderNoImageOrInitials() }
            )
        }
    }

    /**
     * Given a blank URL and "AB", the initials are drawn. A blank URL with blank initials hides
     * the view. Any other URL loads, and on failure it falls back to the initials.
     */
    fun renderOrInitials(initials: String, imageUrl: String?) {
        if (imageUrl === null || imageUrl.isBlank()) {
            if (initials.isNotBlank()) {
                renderInitials(initials)
            } else {
                renderNoImageOrInitials()
            }
        } else {
            render(
                imageUrl = imageUrl,
                fallback = { renderInitials(initials) }
            )
        }
    }

    private fun render(imageUrl: String, fallback: () -> Unit) {
        // Initials are hidden before loading, so a failed load's fallback must show them again.
        avatarInitials.hide()

        avatarImage.loadImage(
            url = imageUrl,
            target = AvatarImageTarget(
                avatar = this,
                fallback = fallback,
                imageView = avatarImage
            )
        )
    }

    private fun renderNoImageOrInitials() {
        // hide() is called on this view itself, not on a child, so the border and image area
        // disappear as well.
        hide()
    }
}
