/*
 * Shows an animated vector drawable in an ImageView and restarts it whenever it ends, so it loops
 * for as long as the view keeps it.
 */
package com.melvinia.beacon.internal.chat.extensions

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

internal fun ImageView.applyLoopingAnimatedVectorDrawable(avdResId: Int) {
    val animation = AnimatedVectorDrawableCompat.create(context, avdResId)
    animation?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
        override fun onAnimationEnd(drawable: Drawable?) {
            // The restart is posted to the view's queue, so it runs after this end callback
            // returns.
            post { animation.start() }
        }
    })
    setImageDrawable(animation)
    // If create returns null, the image is cleared and nothing animates.
    animation?.start()
}
