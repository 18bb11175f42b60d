/*
 * View, EditText, MenuItem, AppBarLayout and Intent helpers for visibility, short fades, Glide
 * image loading, text-change callbacks and reading a notification's direct-reply text.
 * addTextWatcher turns optional lambdas into one registered TextWatcher and returns it, and
 * afterTextChanged builds on it. The fade helpers use the platform short animation time. crossfade
 * hides the outgoing view only once its fade ends. loadAvatar either delegates to loadImage or
 * hides the view.
 */
package com.melvinia.beacon.internal.ui.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.core.app.RemoteInput
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.AppBarLayout

/**
 * Any callback left null is simply skipped. The watcher is attached before it is returned, so
 * callers keep the returned value if they later need removeTextChangedListener.
 */
internal fun EditText.addTextWatcher(
    beforeTextChanged: ((CharSequence, Int, Int, Int) -> Unit)? = null,
    onTextChanged: ((CharSequence, Int, Int, Int) -> Unit)? = null,
    afterTextChanged: ((Editable) -> Unit)? = null
): TextWatcher {
    val textWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            afterTextChanged?.invoke(s)
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
            beforeTextChanged?.invoke(s, start, count, after)
        }

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
            onTextChanged?.invoke(s, start, before, count)
        }
    }
    addTextChangedListener(textWatcher)
    return textWatcher
}

internal fun EditText.afterTextChanged(action: (Editable) -> Unit): TextWatcher {
    return addTextWatcher(afterTextChanged = action)
}

internal fun AppBarLayout.collapse() {
    setExpanded(false, true)
}

/**
 * Fades this view in while `hiding` fades out. `hiding` turns GONE only when its animation ends,
 * so both views keep their layout space during the fade.
 */
internal fun View.crossfade(hiding: View) {
    val shortAnimTime = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    // Alpha is zeroed before the view becomes visible, so it never shows at full opacity first.
    alpha = 0f
    show()

    // setListener(null) clears any listener left on this view's animator by an earlier call, such
    // as a crossfade where it was the hiding view.
    animate().alpha(1f).setDuration(shortAnimTime).setListener(null)

    hiding.animate().alpha(0f).setDuration(shortAnimTime).setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            hiding.hide()
        }
    })
}

internal fun AppBarLayout.expand() {
    setExpanded(true, true)
}

internal fun View.fadeIn() {
    val shortAnimTime = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    alpha = 0f
    show()

    animate().alpha(1f).setDuration(shortAnimTime).setListener(null)
}

internal fun ImageView.fitCenter(
    imageUrl: String,
    target: DrawableImageViewTarget
) {
    // Fit-center scaling runs first, then corners are rounded with a radius of 8 pixels.
    Glide.with(context).load(imageUrl).apply(RequestOptions.fitCenterTransform())
        .apply(RequestOptions.bitmapTransform(RoundedCorners(8)))
        .into(target)
}

internal fun Intent.getDirectReplyMessage(key: String): CharSequence? {
    // Gives null when the intent has no RemoteInput results or none under key.
    return RemoteInput.getResultsFromIntent(this)?.getCharSequence(key)
}

internal fun MenuItem.hide() {
    isVisible = false
}

internal fun View.hide() {
    // GONE removes the view from layout, whereas invisible() keeps its space.
    visibility = View.GONE
}

internal fun View.invisible() {
    visibility = View.INVISIBLE
}

internal fun ImageView.loadAvatar(imageUrl: String?) {
    // A null or empty url hides the view. A non-empty url loads the image but does not make a
    // hidden view visible again.
    if (imageUrl != null && imageUrl.isNotEmpty())
        loadImage(imageUrl, object : DrawableImageViewTarget(this) {})
    else
        hide()
}

internal fun ImageView.loadImage(
    url: String,
    target: DrawableImageViewTarget
) {
    // dontAnimate turns off Glide's transition, so the image appears at once.
    Glide.with(context).load(url).apply(RequestOptions().dontAnimate())
        .into(target)
}

internal fun EditText.setTextAndSelect(text: String) {
    setText(text)
    // Puts the cursor after the last character.
    setSelection(text.length)
}

internal fun MenuItem.show() {
    isVisible = true
}

internal fun View.show() {
    visibility = View.VISIBLE
}

internal fun View.show(show: Boolean) {
    // False means GONE, not INVISIBLE.
    if (show) show() else hide()
}

/**
 * Each edit reports typing and restarts the countdown; isTyping(false) fires only after
 * millisToFinish passes with no further edit.
 */
internal fun EditText.typingListener(
    millisToFinish: Long,
    isTyping: (Boolean) -> Unit
) {
    addTextChangedListener(object : TextWatcher {
        // The timer lives in this watcher, so each EditText keeps its own countdown.
        var timer: CountDownTimer? = null
        override fun afterTextChanged(editable: Editable?) {
            // Fires on every edit, not only the first, so callers receive repeated true values.
            isTyping(true)
            // Only the latest edit's timer can report false. For example, with millisToFinish of
            // 3000 and edits at 0 ms and 2000 ms, false arrives at about 5000 ms.
            timer?.cancel()
            timer = object :
                CountDownTimer(millisToFinish,
                    5 * 300.toLong()) {
                override fun onFinish() {
                    isTyping(false)
                }

                override fun onTick(millisUntilFinished: Long) {}
            }.start()
        }

        override fun beforeTextChanged(
            charSequence: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            charSequence: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
        }
    })
}
