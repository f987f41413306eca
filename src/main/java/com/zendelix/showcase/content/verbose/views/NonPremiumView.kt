/*
 * Shows a purchase block for a Literature object that lacks the PREMIUM label, filling an ISBN
 * line and a price button in an inflated layout. Any other object hides the view. The child views
 * are looked up once during construction, and each load call sets the visibility again. Purchase
 * clicks send OPEN_SHOP_URL to listener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.units.PlaceholderBuilder

class NonPremiumView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs), ActionHandlerAware {
    /**
     * Public, and also set through setActionHandler; a null value makes purchase clicks do
     * nothing.
     */
    var listener: DetailedCallback? = null
    private var purchaseButton: Button? = null
    private var isbnView: TextView? = null
    private var book: Literature? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Inflating with this as the root attaches the layout's children here, and the view starts
        // hidden.
        inflate(context, R.layout.ooi_details_module_non_premium, this)
        visibility = GONE
        purchaseButton = findViewById(R.id.description_button_purchase)
        isbnView = findViewById(R.id.text_ISBN)
    }

    override fun setActionHandler(newListener: DetailedCallback) {
        listener = newListener
    }

    override fun load(oax: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        if (detailed is Literature
            && !detailed.hasLabel(Label.PREMIUM)
        ) {
            // The click handler is attached only when the shop action is available; otherwise load
            // sets no handler.
            if (OoiAction.OPEN_SHOP_URL.isActionAvailable(context, detailed)) {
                purchaseButton?.setOnClickListener { listener?.handleResult(OoiAction.OPEN_SHOP_URL) }
            }
            visibility = VISIBLE
            book = detailed
            // Without an ISBN the text is left as it was, whether from the layout or from an
            // earlier load.
            if (detailed.isbn != null) {
                isbnView?.text =
                    PlaceholderBuilder.ofResource(context, R.string.isbn_label).putValue(detailed.isbn).text
            }
            // When priceInfo is null, the buy string goes into the printed_book_price placeholder
            // instead of a price.
            purchaseButton?.text =
                PlaceholderBuilder.ofResource(context, R.string.printed_book_price).putValue(
                    detailed.priceInfo?.priceText ?: context.getString(R.string.buy)
                ).text
        } else {
            visibility = GONE
        }
    }
}
