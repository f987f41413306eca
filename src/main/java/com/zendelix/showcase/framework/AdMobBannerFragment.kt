package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.showcase.framework.AdMobVisibility.BannerType
import com.zendelix.showcase.framework.views.AdMobView

/**
 * A banner ad placed in a fragment layout.
 */
class AdMobBannerFragment : BaseFragment() {

    companion object {

        /**
         * Argument keys are private, so newInstance is the only supported way to set them.
         */
        private const val ARG_BANNER_TYPE = "arg_banner_type"
        private const val ARG_BANNER_POSITION = "arg_banner_position"

        /**
         * Creates a new instance of the fragment and sets the bundle to pass in
         * the banner type and position.
         *
         * @param bannerType the [BannerType]
         * @param position the banner position, 0 by default
         *
         * @return the new fragment instance
         */
        @JvmStatic
        fun create(bannerType: BannerType, position: Int): AdMobBannerFragment = newInstance(bannerType, position)

        fun newInstance(bannerType: BannerType, position: Int): AdMobBannerFragment {
            val args = Bundle()
            args.putSerializable(ARG_BANNER_TYPE, bannerType)
            args.putInt(ARG_BANNER_POSITION, position)

            val fragment = AdMobBannerFragment()
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Missing or foreign arguments fall back to an EXTERNAL banner at position 0.
        val bannerType = arguments?.getSerializable(ARG_BANNER_TYPE) as? BannerType ?: BannerType.EXTERNAL
        val bannerPosition = arguments?.getInt(ARG_BANNER_POSITION, 0) ?: 0

        // Create a dummy container
        val context = context ?: return null
        // The wrapper fills the width and wraps the banner height so a zero-size hidden banner
        // collapses it.
        val wrapper = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // Create the AdMobView and add it to the wrapper
        val adMobView = AdMobView(context, bannerType, bannerPosition)
        val wrapperLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
            // 30 dp is applied above and below the banner, converted to pixels for this display.
            val bottomPadding = DisplayUtils.dpToPixelSize(context, 30f)
            setMargins(0, bottomPadding, 0, bottomPadding)
        }
        wrapper.addView(adMobView, wrapperLayoutParams)

        // Make sure the visibility is set correctly.
        AdMobVisibility.applyToFragment(this, adMobView)

        return wrapper
    }
}
