package com.zendelix.showcase.framework.views

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.showcase.framework.extensions.getChildViews
import com.zendelix.showcase.framework.extensions.setSelectableBackground

class ToolsCardView : CardView {

    var actionListener: ActionListener? = null

    private var actionTextColor: Int = 0
    private lateinit var linearLayoutContainer: LinearLayout

    interface ActionListener {
        fun onActionClicked(tag: String)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initView(context, attributeSet)
    }

    private fun initView(context: Context, attributeSet: AttributeSet) {

        setCardBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray))
        actionTextColor = ContextCompat.getColor(context, R.color.oa_gray_divider)

        // Horizontal container for the action items
        linearLayoutContainer = LinearLayout(context).also {
            it.layoutTransition = LayoutTransition()
            it.orientation = LinearLayout.HORIZONTAL
            it.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.oa_gray
                )
            )
        }

        addView(linearLayoutContainer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    fun setColor(color: Int) {
        setCardBackgroundColor(color)
    }

    fun setActionTextColor(color: Int) {
        actionTextColor = color
        linearLayoutContainer.getChildViews().forEach { view ->
            (view as? TextView)?.setTextColor(actionTextColor)
        }
    }

    fun clearItems() {
        linearLayoutContainer.removeAllViews()
    }

    // Text button [only] at start, at end, at position (`index`), or if index > childCount then at the end.
    // If `linearLayoutContainer` has already items, then it determines first where to add the separator
    // based upon the button index (positive) and then adds the button.
    fun addTextItem(item: String, tag: String, index: Int? = null) {
        val topPadding = DisplayUtils.dpToPixelSize(context, 10f)
        val bottomPadding = DisplayUtils.dpToPixelSize(context, 8f)

        val textView =
            TextView(context).apply {
                textSize = 17f
                this.tag = tag
                text = item
                gravity = Gravity.CENTER
                maxLines = 1
                setPadding(topPadding, bottomPadding, topPadding, bottomPadding)
                setTextColor(actionTextColor)
                measure(
                    View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED
                )
                // The measured text width plus twice the horizontal padding becomes the minimum
                // width, so weight 1 cannot squeeze a label below its own content.
                minWidth = measuredWidth + topPadding * 2
                setSelectableBackground()
                // Buttons copy the card's clickability at creation time; later changes are applied
                // through setClickable.
                isClickable = this@ToolsCardView.isClickable
                if (isClickable) {
                    setOnClickListener { view ->
                        val id = view.tag as? String ?: return@setOnClickListener
                        this@ToolsCardView.actionListener?.onActionClicked(id)
                    }
                }
            }

        // All views are children of a linear layout.
        // Each button has the same weight 1,
        // with seperators in between.
        val linearLayoutParams = LinearLayout
            .LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            .apply {
                gravity = Gravity.CENTER
            }

        // Existing first button - add separator to the left
        val needSeparator = linearLayoutContainer.childCount > 0
        // A requested index counts items rather than children and is mapped to the child position
        // where that item starts. Only positions strictly inside the current children are
        // accepted, anything else appends.
        if (index != null && childPositionOf(index) < linearLayoutContainer.childCount) {
            val newIndex = childPositionOf(index)
            linearLayoutContainer.addView(textView, newIndex, linearLayoutParams)
            if (needSeparator) {
                // The divider goes in one slot after the button, between it and the item that
                // previously held this position.
                addDivider(newIndex + 1)
            }
        } else {
            if (needSeparator) {
                addDivider(null)
            }
            linearLayoutContainer.addView(textView, linearLayoutParams)
            // Padding is reset before the fit check, because shrinkTextToFit lowers the container
            // padding by 2 px on each pass and would otherwise keep shrinking from the previous
            // result.
            linearLayoutContainer.setPadding(0, 0, 0, 0)

            val metrics = context.resources.displayMetrics
            // Available width is the screen minus 56 dp on each side and four times the text
            // padding; the buttons' combined text width is compared against this.
            val screenWidth = metrics.widthPixels - DisplayUtils.dpToPixelSize(context, 56f) * 2 - topPadding * 4

            // Let's calculate if the text needs to be shrunk?
            val paintStyle = Paint().apply {
                typeface = Typeface.DEFAULT
                textSize = 17f
            }
            // Shrinking runs only on the append path; inserting at an index never re-checks the
            // fit.
            shrinkTextToFit(topPadding, screenWidth, paintStyle)
        }
    }

    private fun measureTextWidth(paint: Paint): Int {
        val bounds = Rect()

        // Convert the paint's sp text size to pixels
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, paint.textSize, context.resources.displayMetrics)

        var maxWidth = 0
        var currentSize = 0f
        var count = 0
        linearLayoutContainer.getChildViews().forEach { view ->
            if (view is TextView) {
                count += 1
                val text = view.text
                paint.getTextBounds(text.toString(), 0, text.length, bounds)
                if (bounds.width() > maxWidth) {
                    maxWidth = bounds.width()
                }
                currentSize = DisplayUtils.pxToSp(context, view.textSize)
            }
        }
        paint.textSize = currentSize
        // Width estimate is the widest label times the label count plus 20 px per label; for three
        // labels with the widest 100 px this gives 360.
        return maxWidth * count + count * 20
    }

    /**
     * Each pass sets every label to 1 sp below the last measured size, trims 4 px of padding and
     * 2 px of container padding on each side, then recurses until the labels fit or the paint size
     * reaches 12 or less.
     */
    private fun shrinkTextToFit(pixelPadding: Int, screenWidth: Int, paintStyle: Paint) {
        if (measureTextWidth(paintStyle) > screenWidth) {
            if (paintStyle.textSize > 12f) {
                var counter = 1
                val padding = pixelPadding - 4
                linearLayoutContainer.setPadding(
                    linearLayoutContainer.paddingLeft - 2,
                    linearLayoutContainer.paddingTop,
                    linearLayoutContainer.paddingRight - 2,
                    linearLayoutContainer.paddingBottom
                )
                paintStyle.textSize = paintStyle.textSize.plus(-1f)
                linearLayoutContainer.getChildViews().forEach { view ->
                    if (view is TextView) {
                        view.setTextSize(
                            TypedValue.COMPLEX_UNIT_SP,
                            paintStyle.textSize
                        )
                        // The first label only loses padding on its right side, next to its
                        // separator.
                        if (counter == 1) {
                            // Padding zum Separator
                            view.setPadding(
                                view.paddingLeft,
                                view.paddingTop,
                                padding,
                                view.paddingBottom
                            )
                        }
                        // (childCount + 1) / 2 is the number of buttons when dividers alternate
                        // with them, so this matches the last label, which keeps its right
                        // padding.
                        if (counter == (linearLayoutContainer.childCount + 1) / 2) {
                            // Padding von links
                            view.setPadding(
                                padding,
                                view.paddingTop,
                                view.paddingRight,
                                view.paddingBottom
                            )
                        } else if (counter > 1) {
                            view.setPadding(
                                padding,
                                view.paddingTop,
                                padding,
                                view.paddingBottom
                            )
                        }
                        counter++
                    }
                }
                shrinkTextToFit(padding, screenWidth, paintStyle)
            }
        }
    }

    // Image button [only] at start, at end, at position (`index`), or if index > childCount then at the end.
    // If `linearLayoutContainer` has already items, then it determines first where to add the separator
    // based upon the button index (positive) and then adds the button.
    fun addImageItem(imageRes: Int, tag: String, hasMenu: Boolean = false, index: Int? = null) {
        val padding = DisplayUtils.dpToPixelSize(context, 8f)
        val imageView: ImageView =
            ImageView(context).apply {
                this.tag = tag
                adjustViewBounds = true
                maxWidth = DisplayUtils.dpToPixelSize(context, 44f)
                maxHeight = DisplayUtils.dpToPixelSize(context, 40f)
                setImageResource(imageRes)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(padding,
                    DisplayUtils.dpToPixelSize(context, 4f),
                    if (hasMenu) 0 else padding,
                    DisplayUtils.dpToPixelSize(context, 4f)
                )
                setSelectableBackground()
                isClickable = this@ToolsCardView.isClickable
            }

        // The caret shares the image's tag so a tap on either reports the same item to the
        // listener.
        val menuImageView: ImageView? = if (hasMenu) ImageView(context).apply {
            this.tag = tag
            setImageResource(R.drawable.ic_caret_down)
            colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.oa_white), PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(
                0, DisplayUtils.dpToPixelSize(context, 4f),
                DisplayUtils.dpToPixelSize(context, 8f),
                DisplayUtils.dpToPixelSize(context, 4f)
            )
        } else null

        if (isClickable) {
            val listener = View.OnClickListener { view ->
                val id = view.tag as? String ?: return@OnClickListener
                actionListener?.onActionClicked(id)
            }
            imageView.setOnClickListener(listener)
            menuImageView?.setOnClickListener(listener)
        }

        // All views are children of a linear layout.
        // Each image button has weight 2, the menu caret weight 1,
        // with separators in between.
        val imageLayoutParams = LinearLayout
            .LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f)
            .apply {
                gravity = Gravity.CENTER
            }
        val menuLayoutParams = LinearLayout
            .LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            .apply {
                gravity = Gravity.CENTER
            }

        // Existing first button - add separator to the left
        val needSeparator = linearLayoutContainer.childCount > 0
        // Same position lookup as in addTextItem; the caret, when present, is placed directly after
        // the image.
        if (index != null && childPositionOf(index) < linearLayoutContainer.childCount) {
            val newIndex = childPositionOf(index)
            linearLayoutContainer.addView(imageView, newIndex, imageLayoutParams)
            if (hasMenu) {
                linearLayoutContainer.addView(menuImageView, newIndex + 1, menuLayoutParams)
            }
            if (needSeparator) {
                addDivider(newIndex + if (hasMenu) 2 else 1)
            }
        } else {
            // Existing first button - add separator to the left
            if (needSeparator) {
                addDivider(null)
            }
            linearLayoutContainer.addView(imageView, imageLayoutParams)
            if (hasMenu) {
                linearLayoutContainer.addView(menuImageView, menuLayoutParams)
            }
        }
    }

    fun findItemByTag(tag: String): View? {
        return linearLayoutContainer.findViewWithTag(tag)
    }

    // Child position where the item at `index` starts; an item starts at the first child or right
    // after a divider. Returns childCount when there is no such item.
    private fun childPositionOf(index: Int): Int {
        var items = 0
        for (position in 0 until linearLayoutContainer.childCount) {
            if (linearLayoutContainer.getChildAt(position).tag != null &&
                (position == 0 || linearLayoutContainer.getChildAt(position - 1).tag == null)
            ) {
                if (items == index) return position
                items++
            }
        }
        return linearLayoutContainer.childCount
    }

    /**
     * A null index appends the 1 dp divider at the end of the container.
     */
    private fun addDivider(index: Int?) {
        View(context).also { view ->
            view.setBackgroundResource(R.color.oa_gray_divider)
            val width = DisplayUtils.dpToPixelSize(context, 1f)
            if (index != null) {
                linearLayoutContainer.addView(view, index, FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT))
            } else {
                linearLayoutContainer.addView(view, FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT))
            }
        }
    }

    /**
     * Listeners are rebuilt or removed on every child, dividers included; a divider has no String
     * tag so its clicks are ignored.
     */
    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)
        linearLayoutContainer.isClickable = clickable
        linearLayoutContainer.getChildViews().forEach { view ->
            if (clickable) {
                view.setOnClickListener { v ->
                    val id = v.tag as? String ?: return@setOnClickListener
                    actionListener?.onActionClicked(id)
                }
            } else {
                view.setOnClickListener(null)
            }
            view.isClickable = clickable
        }
    }

    override fun onSizeChanged(xNew: Int, yNew: Int, xOld: Int, yOld: Int) {
        super.onSizeChanged(xNew, yNew, xOld, yOld)
        // Half the height as corner radius gives the card fully round ends at any size.
        setRadius(yNew / 2f)
    }
}
