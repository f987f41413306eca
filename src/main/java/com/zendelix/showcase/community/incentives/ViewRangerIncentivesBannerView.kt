/*
 * Shows an incentive banner card whose title, text, icon, button and background come from the
 * banner passed to bind. The card starts hidden and stays hidden until bind gets a non-null
 * banner. Taps on the card or its button pass the banner's button URL to the listener stored by
 * setListener. That listener is read at tap time, so it may be set before or after bind.
 */
package com.zendelix.showcase.community.incentives

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.Density
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.views.StandardButton

class ViewRangerIncentivesBannerView(context: Context, attrs: AttributeSet?) :
        LinearLayout(context, attrs), IncentivesView {

    private lateinit var iconView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var contentTextView: TextView
    private lateinit var button: StandardButton
    private var clickListener: UrlClickListener? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        val inflateView = inflate(context, R.layout.view_my_page_viewranger_incentive_banner, this)
        with(inflateView) {
            iconView = findViewById(R.id.incentive_banner_icon)
            titleTextView = findViewById(R.id.incentive_banner_title)
            contentTextView = findViewById(R.id.incentive_banner_text)
            button = findViewById(R.id.incentive_banner_button)
        }
        visibility = GONE
    }

    override fun bind(oax: OAX, glide: GlideRequests, formatter: FormatterFactory, banner: ViewRangerBanner?) {
        if (banner == null) {
            visibility = GONE
            return
        }
        visibility = VISIBLE
        // Light text uses the light gray and other text uses the dark gray; the same color also
        // tints the icon.
        val textColor = ContextCompat.getColor(context,
                if (banner.textColorLight) R.color.oa_gray_e7 else R.color.oa_gray_27)

        titleTextView.text = banner.title
        contentTextView.text = banner.text
        titleTextView.setTextColor(textColor)
        contentTextView.setTextColor(textColor)

        val density = Density.fromResources(resources)
        // The icon URL is built from the icon name, the text color and the screen density string,
        // so the icon matches the text.
        val iconUrl = OAX(context).platformData()
                .iconFontIconUrl(IconFontIconQuery.builder()
                        .name(banner.icon.name)
                        .color(textColor)
                        .densityString(density.rawValue).build())
        OAGlide.with(this).load(iconUrl).into(iconView)

        // A URL made only of spaces still counts as present, but button text made only of spaces
        // hides the button.
        if (banner.buttonUrl.isNullOrEmpty() || banner.buttonText.isNullOrBlank()) {
            button.visibility = View.GONE
            // Clears a handler left by an earlier bind, because the same view may be rebound with
            // a banner that has no button.
            setOnClickListener(null)
        } else {
            button.visibility = View.VISIBLE
            button.text = banner.buttonText
            val onClickListener = OnClickListener {
                // A null URL or an unset listener makes the tap do nothing.
                banner.buttonUrl?.apply {
                    clickListener?.onUrlClick(this)
                }
            }
            setOnClickListener(onClickListener)
            button.setOnClickListener(onClickListener)
        }
        // If the color does not parse, the current background is left unchanged.
        ColorUtils.parseColorOrNull(banner.bgColor)?.apply {
            setBackgroundColor(this)
        }
    }

    override fun setListener(listener: UrlClickListener) {
        this.clickListener = listener
    }
}
