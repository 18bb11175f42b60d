/*
 * Displays an image, title, description and optional retry button for empty, error or custom
 * states. The constructor reads the image from XML attributes and holds it in a field.
 * onFinishInflate then inflates the message layout into this view, applies that image and tints
 * the retry button. Later, setCustom, setEmpty and setError write straight to the child views,
 * which are looked up lazily by id, so inflation must have happened first.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.destination.koin
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R

internal class BeaconMessageView : LinearLayout,
    BeaconKoinComponent {

    private var imageResource: Int = R.drawable.hs_beacon_ic_error
    private var titleText: String = ""
    private var descriptionText: String = ""

    /**
     * Each lazy lookup caches its first result, so reading one before onFinishInflate would keep
     * null for good.
     */
    private val imageIV by lazy { findViewById<ImageView>(R.id.beacon_message_image) }
    private val titleTV by lazy { findViewById<TextView>(R.id.beacon_message_title) }
    private val descriptionTV by lazy { findViewById<TextView>(R.id.beacon_message_description) }
    private val retryButton by lazy { findViewById<Button>(R.id.beacon_message_retry_button) }
    private val stringResolver: BeaconStringResolver by lazy { koin.get<BeaconStringResolver>() }
    private val colours: BeaconColours by lazy { koin.get<BeaconColours>() }

    constructor(context: Context) : super(context)

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : this(context, attrs, 0)

    /**
     * Reads the styleable image; without one, and from the one-argument constructor, the default
     * error drawable stays.
     */
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.hs_beacon_MessageView)

        setImageResource(
            typedArray.getResourceId(
                R.styleable.hs_beacon_MessageView_hs_beacon_image, imageResource
            )
        )

        // Recycling returns the TypedArray to the framework's pool, so it must not be read
        // afterward.
        typedArray.recycle()
    }

    private fun setDescription(text: String) {
        descriptionText = text
    }

    private fun setImageResource(resource: Int) {
        imageResource = resource
    }

    /**
     * A non-null callback shows the button with the resolved try-again label; null hides it, so no
     * stale listener can be reached.
     */
    private fun setRetry(retry: (() -> Unit)?) {
        if (retry != null) {
            retryButton.setText(stringResolver.getTryAgainLabel())
            retryButton.show()
            retryButton.setOnClickListener { retry() }
        } else {
            retryButton.hide()
        }
    }

    private fun setTitle(text: String) {
        titleText = text
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_message, this)

        imageIV.setImageResource(imageResource)
        // Empty fields leave whatever text the layout defines rather than blanking it.
        if (titleText.isNotEmpty()) {
            titleTV.text = titleText
        }
        if (descriptionText.isNotEmpty()) {
            descriptionTV.text = descriptionText
        }

        retryButton.applyBeaconColor(colours)
        retryButton.applyBeaconTextColour(colours)
    }

    fun setCustom(
        titleText: String?,
        descriptionText: String?,
        imageRes: Int
    ) {
        // Blank or null text hides the view, but present text never calls show, so a view hidden
        // earlier stays hidden; setEmpty and setError show their views explicitly.
        if (titleText.isNullOrBlank()) {
            titleTV.hide()
        } else {
            titleTV.text = titleText
        }

        if (descriptionText.isNullOrBlank()) {
            descriptionTV.hide()
        } else {
            descriptionTV.text = descriptionText
        }

        imageIV.setImageResource(imageRes)
        retryButton.hide()
    }

    fun setEmpty(
        title: String,
        description: String
    ) {
        titleTV.text = title
        descriptionTV.text = description
        // Showing both texts undoes any hiding done by an earlier setCustom or setError.
        titleTV.show()
        descriptionTV.show()
        imageIV.setImageResource(R.drawable.hs_beacon_ic_error)
        retryButton.hide()
        show()
    }

    fun setError(
        error: ViewState.ErrorState,
        retry: (() -> Unit)?
    ) {
        imageIV.setImageResource(R.drawable.hs_beacon_ic_error)
        titleTV.hide()
        // The title is hidden and the message comes from the resolver's mapping of the state's
        // exception.
        descriptionTV.text = stringResolver.getErrorMessage(error.exception)
        descriptionTV.show()
        // Whether the retry button is visible depends on whether a callback was passed.
        setRetry(retry)
        show()
    }
}
