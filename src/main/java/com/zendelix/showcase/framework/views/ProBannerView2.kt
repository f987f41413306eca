/*
 * Shows an upgrade banner inside a FrameLayout when PurchaseSettings reports the pro upgrade as
 * enabled and the user is not pro; in every other case the view holds no children. refresh makes
 * that decision: it always removes existing children and, only for a non-pro user with the upgrade
 * enabled, records an impression and builds a fresh banner with createProBanner. The banner is a
 * vertical LinearLayout with a headline and a button, and the button's click is forwarded to the
 * listener registered through setListener. onMeasure reports 0x0 while there are no children, so
 * an empty banner takes no space.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.purchase.PurchaseSettings

open class ProBannerView2 @JvmOverloads constructor(context: Context) : FrameLayout(context) {

    /**
     * Created once in init; refresh only reads isProUpgradeEnabled from it.
     */
    private var snippetManager: PurchaseSettings? = null

    /**
     * Stays null until setListener is called, and clicks made before that do nothing.
     */
    private var listener: ActionListener? = null

    init {
        init(context)
    }

    private fun init(context: Context, attrs: AttributeSet? = null) {
        snippetManager = PurchaseSettings(context)
        // On API 29 and later this opts the view out of force-dark, so the system does not
        // recolour the banner's fixed white and custom colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setForceDarkAllowed(false)
    }

    fun refresh(isProUser: Boolean) {

        // Comparing with true treats a null snippetManager the same as a disabled upgrade, so the
        // banner is cleared.
        if (snippetManager?.isProUpgradeEnabled == true) {
            if (!isProUser) {
                AnalyticsFacade.trackImpression(
                    AnalyticsFacade.ImpressionType.SNIPPET_LIST
                )
                // Children are removed first, so calling refresh twice for a non-pro user keeps a
                // single banner.
                removeAllViews()
                createProBanner()
            } else {
                removeAllViews()
            }
        } else {
            removeAllViews()
        }
    }

    private fun createProBanner() {


        // One dimension serves twice: as the wrapper's start and end padding, and as the banner's
        // top and bottom margin.
        val sideMargin = resources.getDimension(R.dimen.activity_vertical_margin).toInt()

        val wrapper = LinearLayout(context)
        wrapper.background = context.getDrawable(R.drawable.pro_banner_image_background_small)
        wrapper.gravity = Gravity.CENTER_HORIZONTAL
        wrapper.orientation = LinearLayout.VERTICAL
        wrapper.setPaddingRelative(
            sideMargin, DisplayUtils.dpToPixelSize(context, 16f),
            sideMargin, DisplayUtils.dpToPixelSize(context, 14f)
        )

        // The banner has a fixed height of 130dp. After 16dp top padding and 14dp bottom padding,
        // 100dp remain for the headline, with its own 20dp bottom padding, and the 40dp button.
        val optimalHeight = DisplayUtils.dpToPixelSize(context, 130f)

        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, optimalHeight
        )
        layoutParams.setMargins(0, sideMargin, 0, sideMargin)


        val headline = TextView(context)
        headline.text = headline.context.getString(R.string.landingpage_pro_selectSubscription)
        headline.setTextColor(ContextCompat.getColor(headline.context, R.color.oa_white))
        headline.compoundDrawablePadding = DisplayUtils.dpToPixelSize(headline.context, 5f)
        headline.gravity = Gravity.CENTER_VERTICAL
        headline.setCompoundDrawablesWithIntrinsicBounds(
            headline.context.getDrawable(R.drawable.ic_pro)?.apply {
                // SRC_ATOP paints white over the icon's opaque pixels only, so the pro icon keeps
                // its shape but matches the white headline text.
                this.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            }, null, null, null
        )
        headline.setPaddingRelative(
            0, 0, 0,
            DisplayUtils.dpToPixelSize(headline.context, 20f)
        )

        wrapper.addView(headline, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // the button that notifies the listener when clicked
        val moreInfoButton = StandardButton(context)
        moreInfoButton.text = moreInfoButton.context.getString(R.string.button_label_moreinfo)
        moreInfoButton.setBackgroundColor(
            ContextCompat.getColor(
                moreInfoButton.context, R.color.customer_colors__group_a
            )
        )
        moreInfoButton.setTextColor(ContextCompat.getColor(moreInfoButton.context, R.color.oa_black))
        // Padding is cleared so that the label fits inside the button's fixed 40dp height.
        moreInfoButton.setPadding(0, 0, 0, 0)

        moreInfoButton.setOnClickListener { v: View ->
            this.onMoreInfoClicked(
                this,
                v
            )
        }

        wrapper.addView(moreInfoButton, LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPixelSize(moreInfoButton.context, 40f))

        // add created wrapper to view
        addView(wrapper, layoutParams)
    }



    /**
     * instance is always the banner itself, passed in by the click lambda; v is not used.
     */
    private fun onMoreInfoClicked(instance: ProBannerView2, v: View) {
        instance.listener?.onAction()
    }

    /**
     * Measures the view as 0x0 while no banner is shown
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the measured size collapses; visibility is never changed, so the view stays VISIBLE
        // in the hierarchy while empty.
        if (childCount > 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else { // make the view effectively GONE
            setMeasuredDimension(0, 0)
        }
    }

    fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    interface ActionListener {
        fun onAction()
    }
}
