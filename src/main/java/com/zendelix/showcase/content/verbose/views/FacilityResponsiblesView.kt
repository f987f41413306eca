/*
 * Builds a vertical list of up to five people responsible for a facility, each row showing a
 * circle-cropped avatar loaded with Glide and a name. After the rows come an ellipsis row when the
 * list was cut short and a claim button when that action is available. Every call to load that
 * gets past its checks clears the children and builds them again. Clicks send OoiAction values to
 * the DetailedCallback given through setActionHandler. getSharedElements reads the built rows back
 * and pairs each avatar with its transition name for shared-element transitions.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.ImageKeys
import com.zendelix.showcase.framework.extensions.getChildViews
import com.zendelix.showcase.framework.views.StandardButton
import java.util.ArrayList

class FacilityResponsiblesView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs),
    ActionHandlerAware, ImageKeys.SharedElementProvider {

    /**
     * Read only when a click happens, so a handler set after load still takes effect; while it is
     * null, clicks do nothing.
     */
    private var listener: DetailedCallback? = null

    init {
        init()
    }

    private fun init() {
        orientation = VERTICAL

        // At runtime the view starts hidden until load finds something to show, while the layout
        // editor preview keeps it visible.
        if (!isInEditMode) {
            visibility = View.GONE
        }
    }

    override fun setActionHandler(newListener: DetailedCallback) {
        listener = newListener
    }

    override fun load(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        // Objects of other types return here without any change, so a view that was never loaded
        // stays hidden.
        if (detailed.type != OoiType.FACILITY) {
            return
        }
        // A FACILITY-typed object that is not a Facility also returns without any change.
        val facility = detailed as? Facility ?: return

        // Display only if there are responsible persons or if the claim action is available
        if (facility.responsiblePersons.isNullOrEmpty() &&
            !OoiAction.CLAIM_RESPONSIBILITY.isActionAvailable(context, facility)
        ) {
            return
        }
        // Clearing first keeps repeated loads from stacking a second header and a second set of
        // rows.
        removeAllViews()

        visibility = View.VISIBLE

        val padding = DisplayUtils.dpToPixelSize(context, 16f)
        val iconSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)

        val outValue = TypedValue()
        // Resolves the theme's selectable background to a resource id that is reused by every
        // clickable row and by the ellipsis row.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        val attribute = outValue.resourceId

        val rowHeight = DisplayUtils.dpToPixelSize(context, 60f)
        // These parameter objects are reused for every row, icon and label built below.
        val rowParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight)
        val iconParams = LayoutParams(iconSize, iconSize)
        iconParams.gravity = Gravity.CENTER_VERTICAL
        val textParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textParams.marginStart = padding
        textParams.gravity = Gravity.CENTER_VERTICAL

        // Header
        val header = TextView(context)
        header.setText(R.string.responsiblePersons)
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        header.setTypeface(null, Typeface.BOLD)
        header.setPadding(padding, padding, padding, padding)
        header.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        addView(header)

        // Caps the rows at five: 7 persons gives 5 rows, while a null or empty list (only possible
        // when claiming is available) gives none.
        val personsCount = (facility.responsiblePersons?.size ?: 0).coerceAtMost(5)

        for (i in 0 until personsCount) {
            val user = facility.responsiblePersons[i]

            val rowContainer = LinearLayout(context)
            rowContainer.orientation = HORIZONTAL
            rowContainer.setPadding(padding, 0, padding, 0)
            rowContainer.isFocusable = true
            rowContainer.setBackgroundResource(attribute)

            // Each row opens the full list of responsible persons rather than one person.
            rowContainer.setOnClickListener { listener?.handleResult(OoiAction.OPEN_RESPONSIBLES) }

            val icon = ImageView(context)
            icon.scaleType = ImageView.ScaleType.FIT_CENTER
            rowContainer.addView(icon, iconParams)

            val text = TextView(context)
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            rowContainer.addView(text, textParams)

            addView(rowContainer, rowParams)

            TextViewUtils.setTextOrHide(text, user.title)
            // The name comes from the image id, or "user_default" when there is no image;
            // getSharedElements later reads it back from the row's first child.
            ViewCompat.setTransitionName(
                icon,
                ImageKeys.imageKey(null, if (user.primaryImage != null) user.primaryImage.id else "user_default")
            )

            // The avatar loads at low priority and is circle-cropped, with its width kept to
            // iconSize, and the default profile drawable shows while loading and on error.
            glideRequests
                .load(OAImage.builder(user.primaryImage?.id).maintainAspectWidth(iconSize).build())
                .priority(Priority.LOW)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .transition(DrawableTransitionOptions.withCrossFade())
                .circleCrop()
                .into(icon)

            addView(DividerView(context, false, false))
        }

        // More
        if ((facility.responsiblePersons?.size ?: 0) > personsCount) {
            val more = TextView(context)
            more.gravity = Gravity.CENTER
            more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            more.text = "…"
            more.setBackgroundResource(attribute)
            more.setOnClickListener { listener?.handleResult(OoiAction.OPEN_RESPONSIBLES) }
            addView(more, rowParams)
            addView(DividerView(context, false, false))
        }

        // Claim button
        if (OoiAction.CLAIM_RESPONSIBILITY.isActionAvailable(context, facility)) {
            // Wrapping the context applies the button style theme to the StandardButton.
            val buttonContext = ContextThemeWrapper(
                context, R.style.AppTheme_Base_GroupBButton
            )
            val claimButton = StandardButton(buttonContext)
            claimButton.setText(R.string.facility_claimButton)
            claimButton.setOnClickListener { listener?.handleResult(OoiAction.CLAIM_RESPONSIBILITY) }
            val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The doubled top margin sets the button apart from the list above it.
            params.setMargins(padding, padding * 2, padding, padding)
            addView(claimButton, params)
        }
    }

    /**
     * The extras are ignored, and only ViewGroup children that have children are checked, so the
     * header and the ellipsis TextViews are skipped; in each row, child 0 is the avatar ImageView.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val result: MutableList<Pair<View, String>> = ArrayList()
        for (childView in getChildViews()) {
            if (childView is ViewGroup) {
                if (childView.childCount == 0) {
                    continue
                }
                val icon = childView.getChildAt(0)
                val transitionName = ViewCompat.getTransitionName(childView.getChildAt(0))
                // Children whose first child has no transition name add no pair.
                if (transitionName != null) {
                    result.add(Pair(icon, transitionName))
                }
            }
        }
        return result
    }
}
