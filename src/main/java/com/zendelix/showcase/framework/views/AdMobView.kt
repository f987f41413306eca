package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.AdMobVisibility

/**
 * Every constructor hides this view, and onMeasure always reports 0x0. The banner type, position,
 * enabled flag and OOI arguments have no effect.
 */
class AdMobView : FrameLayout {
    constructor(context: Context) : super(context) {
        hideAd(context, null, AdMobVisibility.BannerType.EXTERNAL, 0, true)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        hideAd(context, attrs, AdMobVisibility.BannerType.EXTERNAL, 0, true)
    }

    constructor(context: Context, bannerType: AdMobVisibility.BannerType, position: Int) : super(context) {
        hideAd(context, null, bannerType, 0, true)
    }

    constructor(context: Context, bannerType: AdMobVisibility.BannerType, enabled: Boolean) : super(context) {
        hideAd(context, null, bannerType, 0, enabled)
    }

    constructor(context: Context, ooiDetailed: OoiDetailed?) : super(context) {
        hideAd(context, null, AdMobVisibility.BannerType.EXTERNAL, 0, true)
    }

    /**
     * All parameters are ignored. The only effect is GONE, so the view takes no space in its
     * parent layout.
     */
    private fun hideAd(
        context: Context?,
        attrs: AttributeSet?,
        bannerType: AdMobVisibility.BannerType?,
        position: Int,
        enabled: Boolean
    ) {
        // TODO: Fill with reasonable content or delete view
        visibility = GONE
    }

    fun setOoi(ooiDetailed: OoiDetailed?) {
        // TODO: Fill with reasonable content or delete view
    }

    /**
     * Ignores both measure specs. This keeps the view at zero size even if its visibility is
     * changed later.
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // TODO: Fill with reasonable content or delete view
        // It is necessary to call setMeasuredDimension, otherwise an IllegalStateException is
        // thrown at runtime
        setMeasuredDimension(0, 0)
    }

    fun setPosition(position: Int) {
        // TODO: Fill with reasonable content or delete view
    }

    fun resume() {
        // TODO: Fill with reasonable content or delete view
    }

    fun pause() {
        // TODO: Fill with reasonable content or delete view
    }
}
