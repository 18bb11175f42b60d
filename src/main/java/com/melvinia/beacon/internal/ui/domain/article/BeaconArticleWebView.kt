/*
 * Renders an article as HTML inside a WebView and hands every navigation request to a listener
 * instead of navigating itself. The init block configures settings once, including JavaScript,
 * storage, an API-dependent mixed-content mode and a text zoom scaled to the system font scale.
 * Each loadArticle call replaces both listeners, builds HTML with ArticleHtmlBuilder and loads it
 * against a fixed base URL. ArticleWebViewClient reports page start and finish through the loading
 * listener, and a second finger going down keeps ancestor views from intercepting the gesture.
 */
package com.melvinia.beacon.internal.ui.domain.article

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.ui.R

/**
 * WebView that loads an article's HTML and passes clicked links along to a listener.
 */
internal class BeaconArticleWebView(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    val viewportWidth: Int = resources.getInteger(R.integer.hs_beacon_conversation_webview_viewport_px)

    private var cachedBitmap: Bitmap? = null
    private var cacheCanvas: Canvas? = null
    private var useCache: Boolean = false
    private var cacheReady: Boolean = false
    private val baseUrl = "https://kb.example"
    private val htmlBuilder = ArticleHtmlBuilder()
    /**
     * Both listeners default to no-ops, so callbacks arriving before loadArticle is called are
     * ignored.
     */
    private var linkClickListener: (url: String) -> Unit = {}
    private var loadingListener: (isLoading: Boolean) -> Unit = {}
    private val clearCacheRunnable = Runnable {
        useCache = false
        clearCache()
        invalidate()
    }

    init {
        setupWebSettings(
            client = ArticleWebViewClient()
        )
    }

    inner class ArticleWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            loadingListener(false)
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            loadingListener(true)
            super.onPageStarted(view, url, favicon)
        }

        /**
         * This overload is used from API 21 on and the String overload below on older versions;
         * returning true from either stops the WebView from loading the URL itself, so the
         * listener decides what a click does.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            request?.url?.let { linkClickListener(it.toString()) }!!
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            linkClickListener(url)
            return true
        }
    }

    private fun clearCache() {
        if (cachedBitmap != null) {
            cachedBitmap = null
            cacheCanvas = null
        }
    }

    /**
     * Adjusts the text zoom of this WebView from the system font scale and the
     * desired and unstyled font sizes.
     */
    private fun applyFontScale(resources: Resources, settings: WebSettings) {
        val fontScale = resources.configuration.fontScale
        val desiredFontPx = resources.getInteger(R.integer.hs_beacon_conversation_desired_font_size_px)
        val unstyledFontPx = resources.getInteger(R.integer.hs_beacon_conversation_unstyled_font_size_px)

        // The Int product is divided with integer division before the float scale applies; for
        // example, a zoom of 100 with desired 16 px, unstyled 14 px and fontScale 1.3 gives 1600 /
        // 14 = 114, then 114 * 1.3 = 148.2, stored as 148.
        settings.textZoom = (settings.textZoom * desiredFontPx / unstyledFontPx * fontScale).toInt()
    }

    /**
     * Loads the given article and sets a listener to receive links triggered within it.
     */
    internal fun loadArticle(
        article: BeaconArticle,
        linkClick: (url: String) -> Unit,
        loading: (isLoading: Boolean) -> Unit
    ) {
        // The listeners are replaced before loading starts so that onPageStarted already reports
        // to the new loading callback.
        linkClickListener = linkClick
        loadingListener = loading

        val html = htmlBuilder.toHtml(article)
        // Relative links and resources in the generated HTML resolve against baseUrl; the null
        // history URL leaves no real page address in back history.
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
    }

    override fun destroy() {
        clearCache()
        // Pending clearCacheRunnable posts are dropped so they do not run against a destroyed
        // view.
        removeCallbacks(clearCacheRunnable)
        super.destroy()
    }

    /**
     * When caching is on, also draws the content into a cached bitmap and draws that
     * bitmap at the current scroll position.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (useCache && cacheReady && width > 0 && height > 0) {
            if (cachedBitmap == null) {
                try {
                    cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                    cacheCanvas = Canvas(cachedBitmap!!)
                } catch (e: OutOfMemoryError) {
                    cachedBitmap = null
                    cacheCanvas = null
                    useCache = false
                }
            }

            cachedBitmap?.let {
                val sx = scrollX
                val sy = scrollY

                cacheCanvas!!.let { targetCanvas ->
                    targetCanvas.save()
                    targetCanvas.translate(-sx.toFloat(), -sy.toFloat())
                    super.onDraw(targetCanvas)
                    targetCanvas.restore()
                }

                canvas.drawBitmap(it, sx.toFloat(), sy.toFloat(), null)
            }
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // ACTION_POINTER_DOWN means an extra finger touched down, so multi-touch gestures such as
        // pinch zoom stay with this view instead of being taken by a scrolling parent.
        if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            requestDisallowInterceptTouchEvent(true)
        }
        return super.onTouchEvent(ev)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebSettings(client: WebViewClient) {
        settings.apply {
            javaScriptEnabled = true
            setAppCacheEnabled(true)
            databaseEnabled = true
            domStorageEnabled = true
            blockNetworkImage = false
            allowFileAccess = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING

            // API 21 and 22 get MIXED_CONTENT_ALWAYS_ALLOW, API 23 and above get
            // MIXED_CONTENT_COMPATIBILITY_MODE, and older versions keep the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            ) {
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }

            // Runs once per setup, so calling setupWebSettings again would multiply the already
            // scaled text zoom a second time.
            applyFontScale(resources, this)
        }

        webViewClient = client
    }
}
