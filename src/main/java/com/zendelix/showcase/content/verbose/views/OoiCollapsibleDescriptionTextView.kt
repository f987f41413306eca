/*
 * Shows an object's short, long and tip texts as a collapsible block with a read-more button. load
 * chooses which text goes into the preview view and whether the button may appear. It then fills
 * the full-text views and records each filled view in visibleViews. expand and collapse flip the
 * visibility of exactly those views and re-anchor the button below either the preview or the full
 * text. The listener built by createToggleListener drives these swaps and, when it collapses,
 * scrolls the nearest NestedScrollView up by the height removed.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewParent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.NestedScrollView
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.framework.TextViewUtils

class OoiCollapsibleDescriptionTextView @JvmOverloads constructor(
    context: Context,
    private val attrs: AttributeSet
) : ConstraintLayout(context, attrs), ActionHandlerAware {

    private var listener: DetailedCallback? = null

    private lateinit var textDescription: TextView
    private lateinit var textShort: TextView
    private lateinit var textLong: TextView
    private lateinit var textAdditionalTitle: TextView
    private lateinit var textTip: TextView
    private lateinit var authorLayout: LinearLayout
    private lateinit var btnReadMore: Button
    /**
     * Views filled by the latest load; expand and collapse toggle only these, so a view left out
     * keeps its visibility across clicks.
     */
    private val visibleViews: ArrayList<View> = ArrayList()

    private var canExpand = false

    /**
     * True while the full texts are shown; load resets it to false and the click listener flips it
     * before choosing expand or collapse.
     */
    var expanded: Boolean = false

    /**
     * Set by configureReadMore; when true the read-more button stays GONE whatever the text
     * length.
     */
    private var readMoreHidden = false

    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        inflate(context, R.layout.view_description_text_full, this)

        textDescription = findViewById(R.id.description_text)
        textShort = findViewById(R.id.text_short)
        textLong = findViewById(R.id.text_long)
        textAdditionalTitle = findViewById(R.id.text_additional_title)
        textTip = findViewById(R.id.text_additional_text)
        authorLayout = findViewById(R.id.author_tip)
        btnReadMore = findViewById(R.id.description_button_expand)

        // Outside the layout editor the button and tip block start hidden; load decides later
        // whether they appear.
        if (!isInEditMode) {
            btnReadMore.visibility = View.GONE
            authorLayout.visibility = View.GONE
        }

        // Reads android:maxLines from the XML attributes for the preview text; without it the
        // default Int.MAX_VALUE sets no cap, so only ellipsized lines can then call for the
        // button.
        val attrsArray = intArrayOf(android.R.attr.maxLines)
        val typedAttributes = context.obtainStyledAttributes(attrs, attrsArray)
        val maxLines = typedAttributes.getInt(0, Int.MAX_VALUE)
        textDescription.maxLines = maxLines
        typedAttributes.recycle()

        // Hidden until load finds at least one text to show.
        visibility = View.GONE
    }

    override fun setActionHandler(listener: DetailedCallback?) {
        this.listener = listener
    }

    override fun load(oax: OAX?, requests: GlideRequests?, formatterFactory: FormatterFactory?, detailed: OoiDetailed) {
        visibility = View.GONE
        visibleViews.clear()
        expanded = false
        // visibleViews was just cleared, so this call toggles no view and returns 0; it only
        // restores the collapsed button label, down arrow and anchor.
        collapse(0)

        // Social groups hide the button and centre the long text. A tour hides it when it has the
        // premium label and its meta does not grant premium access, e.g. label present and
        // isUserAccess null gives true. Every other type gives false.
        val readMoreHidden = when {
            detailed.type == OoiType.SOCIAL_GROUP -> {
                textLong.textAlignment = TEXT_ALIGNMENT_CENTER
                true
            }
            detailed.type == OoiType.TOUR -> {
                val tour = detailed as Tour
                val isPremium = tour.meta?.premium?.isUserAccess == true
                tour.hasLabel(Label.PREMIUM) && !isPremium
            }
            else -> false
        }

        // The preview shows the short text if there is one, otherwise the long text. With a short
        // text, a long text or a tip makes the block expandable. With only a long text, only a tip
        // does. With neither, the button is forced hidden.
        if (TextViewUtils.setLinkifiedOrHide(textDescription, detailed.texts?.short)) {
            configureReadMore(
                createToggleListener(),
                !detailed.texts?.long.isNullOrBlank() || !detailed.texts?.tip.isNullOrBlank(),
                readMoreHidden
            )
            textDescription.visibility = View.VISIBLE
            visibleViews.add(textDescription)
        } else if (TextViewUtils.setLinkifiedOrHide(textDescription, detailed.texts?.long)) {
            configureReadMore(createToggleListener(), !detailed.texts?.tip.isNullOrBlank(), readMoreHidden)
            textDescription.visibility = View.VISIBLE
            visibleViews.add(textDescription)
        } else {
            configureReadMore(createToggleListener(), false, true)
        }

        // The full views start GONE while the preview is VISIBLE, so the first expand swaps them:
        // preview hidden, full texts shown.
        textShort.visibility = View.GONE
        textLong.visibility = View.GONE
        authorLayout.visibility = View.GONE

        if (TextViewUtils.setTextWithLinks(textShort, detailed.texts?.short)) {
            visibleViews.add(textShort)
        }

        if (TextViewUtils.setTextWithLinks(textLong, detailed.texts?.long)) {
            visibleViews.add(textLong)
        }

        // The tip is shown through its surrounding authorLayout, so that layout, not textTip, is
        // the view that gets toggled.
        if (TextViewUtils.setTextWithLinks(textTip, detailed.texts?.tip)) {
            visibleViews.add(authorLayout)
        }

        // Social groups are shown with their full texts at once; their button is hidden, so no
        // click toggles them back.
        if (detailed.type == OoiType.SOCIAL_GROUP) expand()
        if (visibleViews.isNotEmpty()) visibility = View.VISIBLE
    }


    /**
     * Each height is read before that view's visibility is flipped, because apply returns the
     * height it was called on. The result is shiftScroll plus those heights: visible views of 120
     * and 80 px with shiftScroll 0 give 200. The button is then anchored 20 dp below the preview
     * and shows the expand label.
     */
    private fun collapse(shiftScroll: Int): Int {
        return shiftScroll + visibleViews.sumOf {
            it.height.apply { it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        }.also {
            val constraintSet = ConstraintSet()
            constraintSet.clone(this)
            constraintSet.connect(
                R.id.description_button_expand, ConstraintSet.TOP,
                R.id.description_text, ConstraintSet.BOTTOM,
                DisplayUtils.dpToPixelSize(context, 20f)
            )
            btnReadMore.text = context.resources.getString(R.string.ExpandText)
            btnReadMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrowhead_down_16dp, 0)
            constraintSet.applyTo(this)
        }
    }

    /**
     * Same flip-and-sum as collapse, but the button is anchored 20 dp below description_text_full
     * and shows the collapse label and up arrow.
     */
    private fun expand(shiftScroll: Int = 0): Int {
        return shiftScroll + visibleViews.sumOf {
            it.height.apply { it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        }.also {
            val constraintSet = ConstraintSet()
            constraintSet.clone(this)
            constraintSet.connect(
                R.id.description_button_expand, ConstraintSet.TOP,
                R.id.description_text_full, ConstraintSet.BOTTOM,
                DisplayUtils.dpToPixelSize(context, 20f)
            )
            btnReadMore.text = context.resources.getString(R.string.CollapseText)
            btnReadMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrowhead_up_16dp, 0)
            constraintSet.applyTo(this)
        }
    }

    /**
     * Expands or collapses the description text on click on expand/collapse icon.
     *
     * @return a [View.OnClickListener]
     */
    private fun createToggleListener(): OnClickListener {
        return OnClickListener {
            // Clicks do nothing until setActionHandler has supplied a listener, although this
            // block never calls the listener.
            if (listener != null) {
                // wasCollapsed holds the old value of expanded, so scrolling happens only when
                // this click collapses; the parent then scrolls up by the pixels collapse
                // returned.
                val wasCollapsed = expanded
                expanded = !expanded
                val shiftScroll = if (expanded) expand(0) else collapse(0)
                if (wasCollapsed) {
                    val parent = this@OoiCollapsibleDescriptionTextView.findScrollParent()
                    parent?.scrollBy(0, -shiftScroll)
                }
            }
        }
    }

    private fun configureReadMore(clickListener: OnClickListener, canExpand: Boolean, hidden: Boolean) {
        this.canExpand = canExpand
        readMoreHidden = hidden
        btnReadMore.setOnClickListener(clickListener)
        applyReadMoreState()
    }

    /**
     * Hidden wins over expandable. Only when neither decides is the line check posted, so it runs
     * after the preview is laid out. A still-null layout leaves the button as it was. Example:
     * maxLines 3 with 5 lines, or any ellipsized line, shows it.
     */
    private fun applyReadMoreState() {
        if (readMoreHidden) {
            btnReadMore.visibility = View.GONE
            return
        }

        if (canExpand) {
            btnReadMore.visibility = View.VISIBLE
            return
        }

        textDescription.post {
            val layout = textDescription.layout ?: return@post
            val lineCount = layout.lineCount
            val needsReadMore = lineCount > textDescription.maxLines || (0 until lineCount).any {
                layout.getEllipsisCount(it) > 0
            }
            btnReadMore.visibility = if ((needsReadMore || canExpand) && !readMoreHidden) View.VISIBLE else View.GONE
        }
    }

    /**
     * Returns the first NestedScrollView ancestor, or null, in which case the toggle does no
     * scrolling.
     */
    private fun findScrollParent(): NestedScrollView? {
        var current: ViewParent? = parent
        while (current != null) {
            if (current is NestedScrollView) return current
            current = current.parent
        }
        return null
    }
}
