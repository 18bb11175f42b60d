package com.melvinia.beacon.internal.ui.extensions

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.text.HtmlCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.internal.ui.common.ProgressState

/**
 * True for light colours, on which the dark toolbar text is used.
 */
fun isLuminanceMoreThanVisualThreshold(color: Int): Boolean =
    ColorUtils.calculateLuminance(color) > 0.5

/**
 * Paints the view in the primary colour: the spinner of a progress bar, the background of a
 * button or a floating action button, the outline of an outlined button (its text keeps the
 * background clear).
 */
internal fun View.applyBeaconColor(colours: ProgressState) {
    val tint = ColorStateList.valueOf(colours.progress)
    // FloatingActionButton is itself an ImageView, so its branch must stay above the ImageView
    // one, or a FAB would get a colour filter instead of a background tint.
    when (this) {
        is ProgressBar -> indeterminateTintList = tint
        is FloatingActionButton -> backgroundTintList = tint
        is MaterialButton -> if (strokeWidth > 0) strokeColor = tint else backgroundTintList = tint
        is ImageView -> setColorFilter(colours.progress, PorterDuff.Mode.SRC_ATOP)
        else -> ViewCompat.setBackgroundTintList(this, tint)
    }
}

/**
 * Text drawn on the primary colour takes the toolbar text colour.
 */
internal fun TextView.applyBeaconTextColour(colours: ProgressState) {
    setTextColor(colours.maxProgress)
}

/**
 * On a light background a light primary colour would vanish, so the darker status bar colour is
 * used for it instead.
 */
internal fun ImageView.applyBeaconColorWhenOnLightBackground(colours: ProgressState) {
    val colour = if (isLuminanceMoreThanVisualThreshold(colours.progress)) colours.minProgress else colours.progress
    setColorFilter(colour, PorterDuff.Mode.SRC_ATOP)
}

internal fun View.setEnabledAndApplyBackgroundColor(enabled: Boolean, colours: ProgressState) {
    isEnabled = enabled
    // A disabled view keeps the colour's RGB and only its alpha becomes 0x61 (97 of 255), so it
    // looks faded rather than grey.
    val colour = if (enabled) colours.progress else ColorUtils.setAlphaComponent(colours.progress, 0x61)
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(colour))
}

internal fun Drawable.tint(color: Int) {
    DrawableCompat.setTint(DrawableCompat.wrap(this), color)
}

internal fun Menu.tintItems(color: Int) {
    for (i in 0 until size()) {
        // Items without an icon are skipped.
        getItem(i).icon?.tint(color)
    }
}

internal fun View.snack(message: String) {
    // Snackbar.make throws when no suitable parent is found above this view.
    Snackbar.make(this, message, Snackbar.LENGTH_LONG).show()
}

internal fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // A detached view has a null window token, and then no keyboard is hidden.
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * The margin is given in dp.
 */
internal fun View.changeMarginTop(marginTopDp: Float) {
    // A view whose parent doesn't use margin params is left unchanged.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    // The fraction is cut off, not rounded: 5.5 dp at density 3 gives 16 px.
    params.topMargin = (marginTopDp * resources.displayMetrics.density).toInt()
    // Assigning the params back makes the view lay out again.
    layoutParams = params
}

internal fun ImageView.setThumbnailFromURI(uri: Uri, context: Context) {
    Glide.with(context).load(uri).centerCrop().into(this)
}

/**
 * Lets callers pass ::show where a (View) -> Unit is wanted.
 */
internal fun show(view: View) = view.show()

internal fun hide(view: View) = view.hide()

/**
 * Reads the view's current text as HTML; images load in the background and the text is laid out
 * again as each one arrives.
 */
internal fun TextView.formatTextAsHtmlWithImages() {
    val textView = this
    val imageGetter = android.text.Html.ImageGetter { source ->
        val holder = android.graphics.drawable.LevelListDrawable()
        Glide.with(textView).load(source).into(object : com.bumptech.glide.request.target.CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: com.bumptech.glide.request.transition.Transition<in Drawable>?) {
                holder.addLevel(1, 1, resource)
                holder.setBounds(0, 0, resource.intrinsicWidth, resource.intrinsicHeight)
                // Level 1 selects the loaded image; at level 0 the holder draws nothing.
                holder.level = 1
                // Setting the same text again makes the TextView measure the span with its new
                // bounds.
                textView.text = textView.text
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
        // The holder is handed back empty with zero bounds, before its image has loaded.
        holder
    }
    // toString drops spans, so the text must still be raw HTML; a second call would parse the
    // rendered plain text.
    text = HtmlCompat.fromHtml(text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, null)
}
