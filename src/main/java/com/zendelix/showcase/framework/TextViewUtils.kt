/*
 * Fills TextViews from plain, HTML or label input and hides views that end up without content. The
 * OrHide methods delegate to setTrimmedTextOrHide, setDescriptionWithLinks or setTextWithLinks,
 * treat a false result as no content, and then set the view GONE. Link handling parses HTML, adds
 * spans for bare scheme URLs, then swaps every URLSpan for an underline-free subclass. The label
 * methods put a RoundedBadgeSpan in front of the view's current text. The Default variants fix
 * their boolean arguments to true.
 */
package com.zendelix.showcase.framework

import androidx.core.text.HtmlCompat
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.display.StringUtils
import com.zendelix.framework.display.StringUtils2
import com.zendelix.showcase.content.DescriptionTextView
import com.zendelix.showcase.framework.views.RoundedBadgeSpan
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

object TextViewUtils {

    // Sets the text only if the view is not focused.
    @JvmStatic
    fun setTextIfUnfocused(view: TextView?, text: String?): Boolean {
        // Returns whether the text was written. A null view or text, or a view that currently
        // holds focus, keeps its content unchanged.
        return if (text != null && view != null && !view.isFocused) {
            view.text = text
            true
        } else {
            false
        }
    }

    /** Sets the text parsed as HTML. */
    @JvmStatic
    fun setHtmlText(view: TextView?, html: String?) {
        // A null html becomes an empty string, so the view is cleared rather than left as it was.
        // Legacy mode separates block elements with blank lines.
        view?.text = HtmlCompat.fromHtml(html.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Only ever sets GONE and never VISIBLE, so a view hidden by an earlier call stays hidden even
     * when new text has content.
     */
    @JvmStatic
    fun setTextOrHide(view: TextView?, text: String?): Boolean {
        return if (view == null) {
            false
        } else {
            if (setTrimmedTextOrHide(view, text)) {
                true
            } else {
                view.visibility = View.GONE
                false
            }
        }
    }

    @JvmStatic
    fun setTrimmedTextOrHide(view: TextView?, text: String?): Boolean {
        if (view == null) {
            return false
        }

        // Stays null when text is null, so the view keeps its previous text.
        var t: String? = null

        if (text != null) {
            // Removes every newline after the HTML conversion, then trims leading and trailing
            // characters at or below ' ' (spaces and control characters). For example " a\nb "
            // becomes "ab". The check below uses this cleaned string, not the raw input.
            t =
                StringUtils2.fromHtml(text).toString().replace("\n".toRegex(), "").trim { it <= ' ' }
            view.text = t
        }

        return StringUtils.isNotEmpty(t)
    }

    @JvmStatic
    fun setDescriptionOrHide(view: DescriptionTextView?, text: String?, collapsable: Boolean = true): Boolean {
        return if (view == null) {
            false
        } else {
            if (setDescriptionWithLinks(view, text, collapsable)) {
                true
            } else {
                view.visibility = View.GONE
                false
            }
        }
    }

    @JvmStatic
    fun setLinkifiedOrHide(view: TextView?, text: String?, linkify: Boolean = true): Boolean {
        return if (view == null) {
            false
        } else {
            if (setTextWithLinks(view, text, linkify)) {
                true
            } else {
                view.visibility = View.GONE
                false
            }
        }
    }

    @JvmStatic
    fun setDescriptionWithLinks(view: DescriptionTextView?, text: String?, collapseDescription: Boolean): Boolean {
        return if (view == null) {
            false
        } else {
            if (text != null) {
                view.text = StringUtils2.fromHtml(text)
                if (collapseDescription) {
                    updateDescription(view)
                }
            }
            StringUtils.isNotEmpty(text)
        }
    }

    @JvmStatic
    fun setTextWithLinks(view: TextView?, text: String?, linkify: Boolean = true): Boolean {
        if (view == null) {
            return false
        }

        if (text != null) {
            view.text = StringUtils2.fromHtml(text)

            if (linkify) {
                linkifyText(view)
            }
        }

        return StringUtils.isNotEmpty(text)
    }

    @JvmStatic
    fun hasText(textView: TextView): Boolean {
        // A null text counts as empty.
        return textView.text?.isNotEmpty() ?: false
    }

    @JvmStatic
    fun updateDescription(textView: DescriptionTextView) {
        textView.collapseText()
    }

    @JvmStatic
    fun linkifyText(textView: TextView) {
        textView.setLinkTextColor(ContextCompat.getColor(textView.context, R.color.customer_colors__link))
        textView.movementMethod = LinkMovementMethod.getInstance()
        // Matches a lowercase scheme plus :// and everything up to the next space or newline, so a
        // comma or period written right after a URL becomes part of the match.
        val pattern = Pattern.compile("[a-z]+://[^ \\n]*")
        Linkify.addLinks(
            textView,
            pattern,
            null,
            null,
            Linkify.TransformFilter { match, _ ->
                match.group()?.replace("[.,:;]$".toRegex(), "")
            })
        replaceUrlSpans(textView)
    }

    /**
     * Creates a spannable from a string with one highlighted range.
     */
    @JvmStatic
    fun highlightRange(text: CharSequence, start: Int, end: Int, color: Int): Spannable {
        // The check runs before clamping; afterwards the range is clipped to the text. For
        // example, start -3 and end 20 on a 5-character text highlight 0 to 5.
        require(start <= end) { "start must not be greater than end" }
        val maxEnd = min(end, text.length)
        val minStart = max(0, start)

        // The builder copies the text together with its existing spans, so the argument is not
        // modified.
        val spannable = SpannableStringBuilder(text)
        val span = ForegroundColorSpan(color)
        spannable.setSpan(span, minStart, maxEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spannable
    }

    @JvmStatic
    private fun replaceUrlSpans(textView: TextView) {
        textView.text = toNoUnderlineSpannable(textView.text)
    }

    @JvmStatic
    private fun toNoUnderlineSpannable(text: CharSequence): Spannable {
        // SpannableString copies the existing spans, including URLSpans from HTML parsing or
        // Linkify. getSpans returns an array, so removing spans inside the loop does not disturb
        // the iteration. Each span is replaced over the same range with one carrying the same url.
        val spannable = SpannableString(text)
        for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
            val spanStart = spannable.getSpanStart(span)
            val spanEnd = spannable.getSpanEnd(span)
            spannable.removeSpan(span)
            spannable.setSpan(NoUnderlineUrlSpan(span.url), spanStart, spanEnd, 0)
        }
        return spannable
    }

    /**
     * URLSpan subclass that keeps URLSpan's click handling and link colour but draws without an
     * underline.
     */
    private class NoUnderlineUrlSpan: URLSpan {
        constructor(url: String) : super(url)
        private constructor(source: Parcel) : super(source)

        override fun updateDrawState(ds: TextPaint) {
            // The superclass sets the colour and underline first, so clearing the flag afterwards
            // is what takes effect.
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }

        companion object {
            private val CREATOR: Parcelable.Creator<NoUnderlineUrlSpan> = object : Parcelable.Creator<NoUnderlineUrlSpan> {
                // Rebuilds the span from a parcel through the private constructor.
                override fun createFromParcel(source: Parcel): NoUnderlineUrlSpan {
                    return NoUnderlineUrlSpan(source)
                }

                override fun newArray(size: Int): Array<NoUnderlineUrlSpan?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Display rounded and colored text before an existing spannable of the view text.
     *
     * @param context  Context
     * @param view     TextView to apply label to
     * @param label    Label text to apply
     * @param color    Label color
     * @param textColor Label text color
     * @param backgroundColor Label background color
     * @param spacing  Margin around the label
     */
    @JvmStatic
    fun setLabel(context: Context, view: TextView?, label: String, color: Int, textColor: Int, backgroundColor: Int = -1, spacing: Float = 0.75f, forceAppend: Boolean = true) {
        // Label padding is fixed at 3dp left, 2dp top and 2dp right, converted to pixels for the
        // current density.
        val paddingLeft = DisplayUtils.dpToPx(context, 3f)
        val paddingTop = DisplayUtils.dpToPx(context, 2f)
        val paddingRight = DisplayUtils.dpToPx(context, 2f)
        setLabelSpan(view, label, color, textColor, spacing, paddingLeft, paddingTop, paddingRight, forceAppend, backgroundColor)
    }

    @JvmStatic
    fun setLabelWithPadding(context: Context, view: TextView?, label: String, color: Int, textColor: Int, backgroundColor: Int = -1, borderColor: Int = -1, horizontalSpacing: Float = 1f, forceAppend: Boolean = true, textSize: Float = 1f) {
        val defaultPaddingLeft = DisplayUtils.dpToPx(context, 6f)
        val defaultPaddingTop = DisplayUtils.dpToPx(context, 6f)
        val defaultPaddingRight = DisplayUtils.dpToPx(context, 2f)
        setLabelSpan(view, label, color, textColor, horizontalSpacing, defaultPaddingLeft, defaultPaddingTop, defaultPaddingRight, forceAppend, backgroundColor, borderColor, DisplayUtils.dpToPx(context, textSize))
    }

    @JvmStatic
    fun setLabelSimple(context: Context, view: TextView?, label: String, color: Int, textColor: Int, backgroundColor: Int) {
        setLabelWithPadding(context, view, label, color, textColor, backgroundColor)
    }

    /**
     * Applies a SpannableString to the given TextView that contains the given label as a
     * RoundedBadgeSpan, with the given color as badge background color, and the given TextView text appended.
     *
     * You might want to adapt a TextView's padding when calling this method with forceAppend set to false.
     *
     * @param view         TextView to apply label to
     * @param label        Label text to apply
     * @param color        Label color
     * @param textColor    Label text color
     * @param horizontalSpacing Horizontal margin around the label
     * @param paddingLeft  Left padding inside the label
     * @param paddingTop   Top padding inside the label
     * @param paddingRight Right padding inside the label
     * @param textSize     Label text size
     */
    @JvmStatic
    fun setLabelSpan(view: TextView?, label: String, color: Int, textColor: Int, horizontalSpacing: Float, paddingLeft: Float, paddingTop: Float, paddingRight: Float, forceAppend: Boolean = true, backgroundColor: Int = -1, borderColor: Int = -1, textSize: Float = 1f) {
        // The view's current text, including any label set earlier, becomes the part after the
        // badge, so each further call puts another badge in front. With no view or empty text the
        // spannable is the label alone.
        val description = view?.text
        val spannableText: CharSequence =
            if (description != null && description.isNotEmpty()) SpannableStringBuilder(label).append(' ').append(description) else label
        val spannable = SpannableString(spannableText)
        val labelSpan = RoundedBadgeSpan(color, textColor, horizontalSpacing, paddingLeft, paddingTop, paddingRight, backgroundColor, borderColor, textSize)

        // Raises each padding side to at least half the label padding and never lowers it. Left
        // and right both use paddingLeft, while top and bottom use paddingTop. For example, with
        // paddingLeft 12px a left padding of 4px becomes 6px, and one of 10px stays 10px.
        if (forceAppend && view != null) {
            view.setPadding(
                max(paddingLeft.toInt() / 2, view.paddingLeft),
                max(paddingTop.toInt() / 2, view.paddingTop),
                max(paddingLeft.toInt() / 2, view.paddingRight),
                max(paddingTop.toInt() / 2, view.paddingBottom)
            )
        }

        // Only the label characters carry the badge span; the separating space and the description
        // keep their own spans.
        spannable.setSpan(labelSpan, 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view?.setText(spannable, TextView.BufferType.SPANNABLE)
    }

    @JvmStatic
    fun setDescriptionOrHideDefault(view: DescriptionTextView?, text: String?): Boolean {
        return setDescriptionOrHide(view, text, true)
    }

    @JvmStatic
    fun setTextOrHideDefault(view: TextView?, text: String?): Boolean {
        return setLinkifiedOrHide(view, text, true)
    }

    @JvmStatic
    fun setTextWithLinksDefault(view: TextView?, text: String?): Boolean {
        return setTextWithLinks(view, text, true)
    }
}

/**
 * [TextViewUtils.setTextWithLinks] as an extension of the view.
 */
fun TextView.setTextWithLinks(text: String?): Boolean = TextViewUtils.setTextWithLinks(this, text)
