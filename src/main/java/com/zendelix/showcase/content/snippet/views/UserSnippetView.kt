/*
 * Fills a user profile card with the user's region, number of published tours, title and teaser,
 * each line hidden when its data is missing. Community rating is switched off for users.
 * onLinesChanged lends the teaser whatever line budget remains, giving up one line when both the
 * region and stats lines are shown.
 */
package com.zendelix.showcase.content.snippet.views

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.units.PlaceholderBuilder

class UserSnippetView(contentView: ConstraintLayout) : BaseSnippetView(contentView) {

    private val regionText = contentView.findViewById<TextView>(R.id.text_region)
    private val statsText = contentView.findViewById<TextView>(R.id.text_stats)
    private val teaserText = contentView.findViewById<TextView>(R.id.text_teaser)

    private var titleText: TextView? = contentView.findViewById(R.id.snippet_title)

    /**
     * Users never show a community rating, whatever the snippet holds.
     */
    override fun hasCommunityRating(snippet: OoiSnippet) = false

    override fun handle(userSnippet: UserSnippet) {
        super.handle(userSnippet)

        // If there's a region AND a title for that region, show region
        if (userSnippet.primaryRegion != null && userSnippet.primaryRegion!!.title != null) {
            regionText?.visibility = View.VISIBLE
            regionText?.text = userSnippet.primaryRegion!!.title
        } else {
            regionText?.visibility = View.GONE
        }

        // Missing stats or a count of 0 hide the line; otherwise the plural resource picks the
        // wording for the count, such as 3 tours.
        if (userSnippet.stats != null && userSnippet.stats!!.publishedToursCount > 0) {
            statsText?.visibility = View.VISIBLE
            statsText?.text = PlaceholderBuilder.ofQuantity(context, R.plurals.tour_quantity, userSnippet.stats!!.publishedToursCount).text
        } else {
            statsText?.visibility = View.GONE
        }

        titleText?.text = userSnippet.title
        teaserText?.also {
            bindText(it, userSnippet.teaserText)
        }
    }

    /**
     * Relies on the visibility set in handle: a budget of 4 with both lines visible leaves the
     * teaser 3 lines, and with either line hidden it keeps 4.
     */
    override fun onLinesChanged(maxLines: Int) {
        var lines = maxLines
        if ((statsText?.isVisible == true) && (regionText?.isVisible == true)) {
            lines --
        }

        teaserText?.maxLines = lines
    }
}
