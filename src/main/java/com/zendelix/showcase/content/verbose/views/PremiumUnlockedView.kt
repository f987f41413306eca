/*
 * Shows a confirmation badge on a detail screen when in-app purchases are enabled and the user has
 * premium access to a Tour or a Literature entry. initViews inflates the layout, hides the module
 * and paints a colored circle behind the checkmark icon. load then decides from the purchase
 * setting, the object's premium metadata and its concrete type whether to set the message text and
 * show the module. Both branches that get past the purchase check also send an analytics event.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.purchase.PurchaseSettings

class PremiumUnlockedView(context: Context, attrs: AttributeSet) :
        ConstraintLayout(context, attrs), ActionHandlerAware {

    /**
     * This is nullable and is set once in initViews. The calls below use safe calls, so a layout
     * without this id leaves the text unset instead of crashing.
     */
    private var premiumUnlockedTextView: TextView? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        View.inflate(context, R.layout.ooi_details_module_premium_unlocked, this)
        visibility = View.GONE

        premiumUnlockedTextView = findViewById(R.id.premium_unlocked_text_view)

        val checkmark = findViewById<ImageView>(R.id.checkmark)

        // The oval takes its intrinsic size from the checkmark's max width and height. Set as the
        // background, it draws a filled circle in the group_b color behind the icon.
        val shapeDrawable = ShapeDrawable(OvalShape())
        shapeDrawable.intrinsicHeight = checkmark.maxHeight
        shapeDrawable.intrinsicWidth = checkmark.maxWidth
        val paint = shapeDrawable.paint
        paint.color = ContextCompat.getColor(context, R.color.customer_colors__group_b)

        checkmark.background = shapeDrawable
    }

    override fun setActionHandler(listener: DetailedCallback) = Unit

    override fun load(oax: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        // When purchases are disabled, the module is hidden whatever the object's premium state.
        val purchasesEnabled = PurchaseSettings.isPurchasesEnabled(context)
        if (!purchasesEnabled) {
            visibility = View.GONE
            AnalyticsFacade.trackOoiAction(detailed.type.mRawValue,
                                           detailed.category?.id,
                                           detailed.id,
                                           detailed.title)
            return
        }

        // A null meta or premium makes this test false, so the module keeps its current
        // visibility.
        val premium = detailed.meta?.premium
        if (premium?.isUserAccess == true) {
            AnalyticsFacade.trackOoiShare(detailed.type.mRawValue,
                                          detailed.category?.id,
                                          detailed.id,
                                          detailed.title)

            // Only Tour and Literature get a message. For any other type no branch runs, so the
            // view stays as it was.
            when (detailed) {
                is Tour -> {
                    premiumUnlockedTextView?.setText(R.string.payments_boughtThisTour)
                    visibility = View.VISIBLE
                }
                is Literature -> {
                    premiumUnlockedTextView?.setText(R.string.payments_boughtThisLiterature)
                    visibility = View.VISIBLE
                }
            }
        }
    }

}
