/*
 * Builds a divider view from a DividerConfig that is passed as a parcelable in the fragment
 * arguments. The companion factories store the config under "divider_configuration", and
 * onCreateView reads it back. When endInset is 1, the divider is vertical: the container is inset
 * wide and full height, and the line is thickness wide. Any other value makes it horizontal, with
 * the axes swapped. When drawLast is false, only the empty spacer container is returned.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class SnippetFragments : BaseFragment() {

    companion object FragmentFactory {
        @JvmStatic
        val factory: FragmentFactory
            get() = this

        fun create(dividerConfiguration: DividerConfig): SnippetFragments = newInstance(dividerConfiguration)

        fun newDividerFragment(dividerConfiguration: DividerConfig): SnippetFragments = newInstance(dividerConfiguration)

        /**
         * create and newDividerFragment both delegate here, so all three build identical
         * fragments.
         */
        fun newInstance(dividerConfiguration: DividerConfig): SnippetFragments {
            val args = Bundle()
            args.putParcelable("divider_configuration", dividerConfiguration)

            val fragment = SnippetFragments()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without arguments or a config, the fragment shows no view.
        val dividerConfiguration = arguments?.getParcelable<DividerConfig>("divider_configuration") ?: return null
        val container = FrameLayout(requireContext())
        // With endInset 1 and inset 16, the container is 16 px wide and matches its parent's
        // height.
        if (dividerConfiguration.endInset == 1) {
            container.layoutParams = ViewGroup.LayoutParams(dividerConfiguration.inset, ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerConfiguration.inset)
        }

        if (dividerConfiguration.drawLast) {
            val dividerView = View(context)
            dividerView.setBackgroundColor(dividerConfiguration.color)
            val lp = if (dividerConfiguration.endInset == 1) {
                FrameLayout.LayoutParams(dividerConfiguration.thickness, ViewGroup.LayoutParams.MATCH_PARENT).also {
                    // Margins apply only along the line's length, and only when they are positive.
                    if (dividerConfiguration.margin > 0) {
                        it.topMargin = dividerConfiguration.margin
                        it.bottomMargin = dividerConfiguration.margin
                    }
                }
            } else {
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerConfiguration.thickness).also {
                    if (dividerConfiguration.margin > 0) {
                        it.leftMargin = dividerConfiguration.margin
                        it.rightMargin = dividerConfiguration.margin
                    }
                }
            }
            // Gravity places the line inside a container that may be thicker than the line itself.
            lp.gravity = dividerConfiguration.gravity
            container.addView(dividerView, lp)
        }

        return container
    }
}
