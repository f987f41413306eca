/*
 * Shows an object's homepage as a link on a detail page when the open-website action is available,
 * and forwards taps on it to the DetailedCallback. Unlike the modules that dispatch on the
 * object's type, load checks the action directly for any object.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.content.verbose.OoiDetailedUtils

class OoiDetailedWebsiteView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), ActionHandlerAware {

    /**
     * Read at click time, so the handler may be set after load; while it is null, a tap does
     * nothing.
     */
    private var listener: DetailedCallback? = null

    private var websiteLink: TextView? = null

    init {
        initViews(context)
    }

    override fun setActionHandler(listener: DetailedCallback) {
        this.listener = listener
    }

    override fun load(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {

        // This only ever shows the view; nothing hides it again after a later load.
        if (OoiAction.OPEN_WEBSITE.isActionAvailable(context, detailed)) {
            visibility = View.VISIBLE

            // The displayed text comes from OoiDetailedUtils.getHomepage, while the tap reports
            // only the action, not the text.
            websiteLink?.text = OoiDetailedUtils.getHomepage(detailed)
            websiteLink?.setOnClickListener { listener?.handleResult(OoiAction.OPEN_WEBSITE) }
        }
    }

    private fun initViews(context: Context) {
        View.inflate(context, R.layout.ooi_details_module_webseite, this)

        websiteLink = findViewById(R.id.ooi_detailed_webseite_link)

        // Hidden until load finds the website action available.
        visibility = View.GONE
    }
}
