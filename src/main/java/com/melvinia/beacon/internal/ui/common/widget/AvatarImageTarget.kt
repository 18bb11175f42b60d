/*
 * Glide target for a BeaconAvatarView's image: after Glide's own handling, a failed load runs the
 * caller's fallback and a successful load hides the avatar's initials text.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.melvinia.beacon.internal.ui.extensions.hide

internal class AvatarImageTarget(
    private val avatar: BeaconAvatarView,
    private val fallback: () -> Unit,
    imageView: ImageView
) : DrawableImageViewTarget(imageView) {

    override fun onLoadFailed(errorDrawable: Drawable?) {
        super.onLoadFailed(errorDrawable)
        // The fallback runs after the default error handling.
        fallback.invoke()
    }

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        super.onResourceReady(resource, transition)
        avatar.avatarInitials.hide()
    }
}
