/*
 * Loads images and GIFs into one ImageView through Glide, with shared request options that
 * center-crop the result and let Glide pick the disk cache strategy. The Uri overloads report only
 * success, through a small listener class. The String overloads call onStart, load through
 * QueryStrippedGlideUrl and route Glide's success and failure callbacks to handleFinished and
 * handleError. Every listener returns false, so Glide still puts the resource or error into the
 * view itself and the callbacks only observe the outcome.
 */
package com.melvinia.beacon.core.chat.events.image

import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

internal class ImageViewLoader(private val imageView: ImageView) {

  /**
   * Built once per loader and applied to all four requests, so they all crop and cache the same
   * way.
   */
  private val requestOptions: RequestOptions = RequestOptions()
    .centerCrop()
    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))

  /**
   * GifLoadCallback ignores failures, so onFinished runs only when a GIF is ready and the caller
   * hears nothing on error.
   */
  fun loadGif(uri: Uri, onFinished: () -> Unit) {
    Glide.with(imageView.context)
      .asGif()
      .load(uri)
      .apply(requestOptions)
      .listener(GifLoadCallback(onFinished))
      .into(imageView)
  }

  fun loadGif(
    url: String,
    onStart: () -> Unit,
    onFinished: (fromRemote: Boolean) -> Unit,
    onError: () -> Unit
  ) {
    // onStart runs synchronously before the request is issued, even when Glide then serves the
    // result from a cache.
    onStart()

    Glide.with(imageView.context)
      .asGif()
      .load(QueryStrippedGlideUrl(url))
      .apply(requestOptions)
      .listener(object : RequestListener<GifDrawable> {
        override fun onResourceReady(resource: GifDrawable?, model: Any?, target: Target<GifDrawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
          // fromRemote is true only when Glide fetched the data over the network; a memory or disk
          // cache hit, or any other data source, passes false.
          return handleFinished(url, dataSource == DataSource.REMOTE, onFinished)
        }

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>?, isFirstResource: Boolean): Boolean {
          return handleError(url, onError)
        }
      })
      .into(imageView)
  }

  fun loadImage(uri: Uri, onFinished: () -> Unit) {
    Glide.with(imageView.context)
      .load(uri)
      .apply(requestOptions)
      .listener(DrawableLoadCallback(onFinished))
      .into(imageView)
  }

  fun loadImage(
    url: String,
    onStart: () -> Unit,
    onFinished: (fromRemote: Boolean) -> Unit,
    onError: () -> Unit
  ) {
    onStart()

    Glide.with(imageView.context)
      .load(QueryStrippedGlideUrl(url))
      .apply(requestOptions)
      .listener(object : RequestListener<Drawable> {
        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
          return handleFinished(url, dataSource == DataSource.REMOTE, onFinished)
        }

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
          return handleError(url, onError)
        }

      })
      .into(imageView)
  }

  private fun handleError(url: String, onError: () -> Unit): Boolean {
    onError()
    // Returning false leaves the failure to Glide, which then applies any error drawable
    // configured for the request.
    return false
  }

  private fun handleFinished(url: String, fromRemote: Boolean, onFinished: (fromRemote: Boolean) -> Unit): Boolean {
    onFinished(fromRemote)
    return false
  }

  /**
   * Used by the Uri overload of loadImage; failed loads are swallowed without calling onFinished.
   */
  private class DrawableLoadCallback(private val onFinished: () -> Unit) : RequestListener<Drawable> {
    override fun onLoadFailed(
      e: GlideException?,
      model: Any?,
      target: Target<Drawable>?,
      isFirstResource: Boolean
    ): Boolean = false

    override fun onResourceReady(
      resource: Drawable?,
      model: Any?,
      target: Target<Drawable>?,
      dataSource: DataSource?,
      isFirstResource: Boolean
    ): Boolean {
      onFinished()
      return false
    }
  }

  /**
   * Same contract as DrawableLoadCallback, typed for the GifDrawable that asGif requests produce.
   */
  private class GifLoadCallback(private val onFinished: () -> Unit) : RequestListener<GifDrawable> {
    override fun onLoadFailed(
      e: GlideException?,
      model: Any?,
      target: Target<GifDrawable>?,
      isFirstResource: Boolean
    ): Boolean = false

    override fun onResourceReady(
      resource: GifDrawable?,
      model: Any?,
      target: Target<GifDrawable>?,
      dataSource: DataSource?,
      isFirstResource: Boolean
    ): Boolean {
      onFinished()
      return false
    }
  }
}
