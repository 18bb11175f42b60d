package com.melvinia.beacon.internal.chat.extensions

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.vectordrawable.a.a.b_2
import androidx.vectordrawable.a.a.c_2

internal fun ImageView.applyLoopingAnimatedVectorDrawable(avdResId: Int) {
    val animation = c_2.a(context, avdResId)
    animation?.a(object : b_2.a_2() {
        override fun onAnimationEnd(drawable: Drawable?) {
            // Restarting from onAnimationEnd directly would re-enter the drawable mid-callback;
            // posting defers it to the next frame, looping forever.
            post { animation.start() }
        }
    })
    setImageDrawable(animation)
    // If the resource fails to load, the image is cleared and nothing animates.
    animation?.start()
}
