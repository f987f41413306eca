/*
 * Bottom sheet whose button dismisses it. Its background and closing text switch to the elevated
 * variant when the observed user's membership passes UserUtils.hasElevatedLevel.
 */
package com.zendelix.showcase.community

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.UserViewModel3
import com.zendelix.showcase.framework.dialog.BottomSheetFragment
import com.zendelix.showcase.framework.extensions.UserUtils
import com.zendelix.showcase.framework.views.StandardButton

class ProWelcomeFragment : BottomSheetFragment() {
    companion object {
        @JvmStatic
        fun newInstance(): ProWelcomeFragment {
            return ProWelcomeFragment().apply {
                // Inside the inner apply, this is the Bundle while arguments still resolves to the
                // fragment, so the bundle becomes the fragment's arguments.
                Bundle().apply {
                    putBoolean("start_expanded", true)
                    arguments = this
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_pro_welcome, container, false).apply {

            findViewById<StandardButton>(R.id.button_lets_go).setOnClickListener(this@ProWelcomeFragment::dismissOnClick)
        }

        // Observed with viewLifecycleOwner, so updates are tied to the view this method returns,
        // and each emission is applied to that view.
        UserViewModel3.forFragment(this)
            .observe(viewLifecycleOwner) {
                updateProWelcome(view, it)
            }

        return view
    }

    private fun dismissOnClick(v: View) {
        dismiss()
    }

    private fun updateProWelcome(view: View, user: User?) {
        // A null user or membership leaves the layout as inflated. A membership that is not
        // elevated changes nothing either, so the default look stays.
        val membership = user?.membership ?: return

        if (UserUtils.hasElevatedLevel(membership)) {
            view.findViewById<ConstraintLayout>(R.id.content_container)
                .setBackgroundResource(R.drawable.pro_plus)

            view.findViewById<TextView>(R.id.final_words)
                .text = getString(R.string.purchase_membership_finalWords_pro_plus)
        }
    }
}
