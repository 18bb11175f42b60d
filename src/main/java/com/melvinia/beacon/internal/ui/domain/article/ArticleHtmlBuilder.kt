/*
 * Wraps an article's HTML body in a fixed page shell that loads a bundled stylesheet. Before
 * wrapping, protocol-relative image and script sources are forced to https, and in-page fragment
 * links are made absolute against the article URL.
 */
package com.melvinia.beacon.internal.ui.domain.article

import com.melvinia.beacon.internal.core.model.BeaconArticle

internal class ArticleHtmlBuilder {

    private fun httpsSources(htmlText: String): String {
        return htmlText.replace("src=\"//", "src=\"https://")
    }

    private fun absoluteAnchors(htmlText: String, host: String): String {
        // Fragment links become absolute against the article URL, so "#x" turns into the host
        // followed by "#x".
        return htmlText.replace("<a href=\"#", "<a href=\"$host#")
    }

    fun toHtml(article: BeaconArticle): String {
        val bodyWithHttpsSrcs = httpsSources(article.text)
        val bodyWithAbsoluteUris = absoluteAnchors(bodyWithHttpsSrcs, article.url)
        return header + bodyWithAbsoluteUris + footer
    }

    companion object {
        /**
         * The header leaves the article element open and the footer closes it, so they only form a
         * valid page when concatenated around the body as toHtml does.
         */
        private val header = """<!doctype html>
            <html>
            <head>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0'>
            <link rel='stylesheet' type='text/css' href='file:///android_res/raw/hs_beacon_article.css'>
            </head>
            <body>
                <div class="c-article-container">
                    <article id="fullArticle">"""

        private val footer = """</article>
            </div>
            </body>
            </html>"""
    }
}
