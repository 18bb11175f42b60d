package com.melvinia.beacon.internal.ui.extensions

import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.util.Linkify
import android.util.Patterns
import android.widget.TextView
import androidx.core.text.HtmlCompat

/**
 * Null gives an empty Spanned. Legacy mode separates block elements with a blank line.
 */
fun String?.fromHtml(): Spanned =
    HtmlCompat.fromHtml(this ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)

/**
 * Null gives an empty Spanned. Compact mode separates block elements with a single line break.
 */
fun String?.fromHtmlCompact(): Spanned =
    HtmlCompat.fromHtml(this ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT)

/**
 * "Jane Smith" gives "JS": the first letters of the first two words.
 */
fun String?.initials(): String =
    (this ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.first().uppercase() }

/**
 * "#3366CC" or "3366CC" to a colour int.
 */
fun String.parseColor(): Int =
    Color.parseColor(if (startsWith("#")) this else "#$this")

/**
 * Puts the name in place of the "{{ name }}" placeholder; a null text stays null.
 */
fun String?.formatName(name: String?): String? =
    this?.replace(Regex("\\{\\{\\s*name\\s*\\}\\}"), name ?: "")

/**
 * Null or blank is invalid; spaces around the address are trimmed before matching.
 */
internal fun String?.isValidForEmail(): Boolean =
    !isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(trim()).matches()

internal fun String?.toSpannableStringBuilder(): SpannableStringBuilder =
    SpannableStringBuilder(this ?: "")

/**
 * A blank preview hides its view.
 */
internal fun String?.bindPreviewText(view: TextView) {
    // Blank covers null, empty and whitespace-only text.
    if (isNullOrBlank()) {
        view.hide()
    } else {
        view.text = this
        view.show()
    }
}

/**
 * Web addresses and emails in plain text become links; the text is not read as HTML.
 */
internal fun String?.linkifyWithoutFromHtml(): SpannableString =
    SpannableString(this ?: "").apply { Linkify.addLinks(this, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES) }

/**
 * Only this exact MIME type, in any case; null gives false.
 */
internal fun String?.isGif(): Boolean = this.equals("image/gif", ignoreCase = true)

/**
 * Any image type, such as "image/png", in any case; null gives false.
 */
internal fun String?.isImage(): Boolean = this?.startsWith("image/", ignoreCase = true) == true

/**
 * True when the text after the last dot is one of the given extensions.
 */
internal fun String.isExtensionValid(extensions: List<String>): Boolean =
    contains(".") && extensions.contains(substringAfterLast(".").lowercase())
