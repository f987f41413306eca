/*
 * Shows one collapsible legend entry: a header line with an icon at its start and an arrow at its
 * end, and a details block holding four texts. Tapping the header flips isExpanded, which shows or
 * hides the details and swaps the arrow. setLegendTexts fills all texts from string resources, and
 * loadHeaderIcon loads the start icon asynchronously. The isExpanded setter and loadHeaderIcon
 * both write the header's compound drawables, and each keeps the slot the other owns, so they can
 * run in either order.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OAGlide
import com.zendelix.showcase.content.image.ImageRequests

class AvalancheLevelLegendView(context: Context) : LinearLayout(context) {

    /**
     * Nullable fields are assigned in inflateViews and are only read through safe calls, so no
     * member throws if a lookup finds nothing.
     */
    private var headerText: TextView? = null
    private var detailsView: LinearLayout? = null
    private var snowpackStabilityText: TextView? = null
    private var triggeringProbabilityText: TextView? = null
    private var consequencesText: TextView? = null
    private var frequencyText: TextView? = null

    /**
     * Starts false, but the details visibility is only changed once isExpanded is first assigned.
     * Until then the layout decides it.
     */
    private var expanded = false

    init {
        inflateViews(context)
    }

    fun inflateViews(context: Context, attrs: AttributeSet? = null) {
        inflate(context, R.layout.view_avalanche_level_legend, this)

        headerText = findViewById(R.id.avalanche_region_header)
        detailsView = findViewById(R.id.avalanche_region_details)
        snowpackStabilityText = findViewById(R.id.avalanche_level_legend_snowpack_stability)
        triggeringProbabilityText = findViewById(R.id.avalanche_level_legend_triggering_probability)
        consequencesText = findViewById(R.id.avalanche_level_legend_consequences_for_persons)
        frequencyText = findViewById(R.id.avalanche_level_legend_frequency)

        // A method reference, so each header tap reaches onHeaderClicked and toggles the state.
        headerText?.setOnClickListener(this::onHeaderClicked)
    }

    private fun onHeaderClicked(ignore: View) {
        isExpanded = !expanded
    }

    /**
     * compoundDrawables returns left, top, right and bottom in that order. The setter keeps slot
     * 0, clears top and bottom, and puts the up or down arrow at the end.
     */
    var isExpanded: Boolean
        get() = expanded
        set(expand) {
            expanded = expand

            // getOrNull, together with the safe call, yields a null start drawable when the header
            // or its drawable is missing.
            val headerDrawables = headerText?.compoundDrawables
            // compound drawable index 0 is the left one
            val startDrawable = headerDrawables?.getOrNull(0)
            if (expand) {
                detailsView?.visibility = VISIBLE
                headerText?.setCompoundDrawablesWithIntrinsicBounds(
                    startDrawable,
                    null,
                    context.getDrawable(R.drawable.ic_arrowhead_up_16dp),
                    null
                )
            } else {
                detailsView?.visibility = GONE
                headerText?.setCompoundDrawablesWithIntrinsicBounds(
                    startDrawable,
                    null,
                    context.getDrawable(R.drawable.ic_arrowhead_down_16dp),
                    null
                )
            }
        }

    fun setLegendTexts(
        @StringRes header: Int,
        @StringRes snowpackStabilityStringRes: Int,
        @StringRes triggeringProbabilityStringRes: Int,
        @StringRes consequencesStringRes: Int,
        @StringRes frequencyStringRes: Int
    ) {
        headerText?.text = context.resources.getString(header)
        snowpackStabilityText?.text = context.resources.getString(snowpackStabilityStringRes)
        triggeringProbabilityText?.text = context.resources.getString(triggeringProbabilityStringRes)
        consequencesText?.text = context.resources.getString(consequencesStringRes)
        frequencyText?.text = context.resources.getString(frequencyStringRes)
    }

    /**
     * With collapsed true the entry is fixed shut. It collapses, stops listening to taps, and then
     * drops the end arrow while keeping the start icon. The order matters: isExpanded first sets
     * the down arrow, and the later call removes it. With collapsed false, only the text changes.
     */
    fun setHeaderText(@StringRes text: Int, collapsed: Boolean) {
        headerText?.text = context.resources.getString(text)
        if (collapsed) {
            isExpanded = false
            headerText?.setOnClickListener(null)
            val headerDrawables = headerText?.compoundDrawables
            val startDrawable = headerDrawables?.getOrNull(0)
            headerText?.setCompoundDrawablesWithIntrinsicBounds(
                startDrawable,
                null,
                null,
                null
            )
        }
    }

    /**
     * The same resource id is passed in both drawable slots of the request. The loaded image
     * arrives later in the target callback, not during this call.
     */
    fun loadHeaderIcon(@DrawableRes drawable: Int) {
        val request = ImageRequests.createAvalancheIconRequest(
            context,
            OAGlide.with(this),
            drawable,
            drawable,
            null
        )
        request.into(object : SimpleTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                // The end drawable at index 2 is kept so the arrow survives, or stays absent after
                // a collapsed setHeaderText. The loaded icon becomes the start drawable that the
                // isExpanded setter later preserves.
                headerText?.let { view ->
                    val headerDrawables = view.compoundDrawables
                    // compound drawable index 2 is the right one
                    val endDrawable = headerDrawables?.getOrNull(2)

                    view.setCompoundDrawablesWithIntrinsicBounds(
                        resource,
                        null,
                        endDrawable,
                        null
                    )
                }

            }
        })
    }
}
