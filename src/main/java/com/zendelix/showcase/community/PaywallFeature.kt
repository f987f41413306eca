package com.zendelix.showcase.community

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BottomSheetFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.StandardButton

/**
 * Bottom sheet shown when a feature needs a PRO membership: the feature's logo, heading and
 * bullets, and a button that opens the default paywall. Subclasses pass their [PaywallConfig].
 */
open class PaywallFeature(private val config: PaywallConfig) : BottomSheetFragment() {

    /**
     * Which memberships unlock the feature.
     */
    enum class AccessLevel {
        PRO_ONLY,
        PRO_AND_PRO_PLUS
    }

    /**
     * The content of the sheet; a 0 resource or an empty list leaves that part out.
     */
    class PaywallConfig(
        val accessLevel: AccessLevel,
        @DrawableRes val logoResource: Int,
        @StringRes val headingResource: Int,
        val headingHeaderResources: List<Int> = emptyList(),
        @StringRes val featuringHeadingResource: Int = 0,
        val bulletsResources: List<Int> = emptyList(),
        val impressionsType: List<AnalyticsFacade.ImpressionType> = emptyList()
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = DisplayUtils.dpToPixelSize(context, 16f)
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        if (config.logoResource != 0) {
            layout.addView(ImageView(context).apply { setImageResource(config.logoResource) })
        }
        config.headingHeaderResources.forEach { layout.addView(text(it, 14f)) }
        layout.addView(text(config.headingResource, 20f))
        if (config.featuringHeadingResource != 0) {
            layout.addView(text(config.featuringHeadingResource, 16f))
        }
        config.bulletsResources.forEach { layout.addView(text(it, 14f, "\u2022 ")) }
        layout.addView(StandardButton(context).apply {
            setText(R.string.button_upgrade_pro)
            setOnClickListener { openPaywall() }
        })
        return layout
    }

    override fun onStart() {
        super.onStart()
        config.impressionsType.forEach { AnalyticsFacade.trackImpression(it) }
    }

    private fun text(@StringRes resId: Int, sizeSp: Float, prefix: String = ""): TextView =
        TextView(requireContext()).apply {
            text = prefix + getString(resId)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        }

    private fun openPaywall() {
        // The host that showed this sheet opens the paywall, so it stays on screen after dismiss.
        val host = parentFragment as? BaseFragment
        dismiss()
        NavigationHelper.showDefaultPaywall(host)
    }
}
