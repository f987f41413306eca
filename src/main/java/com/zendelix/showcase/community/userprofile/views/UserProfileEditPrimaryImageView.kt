/*
 * Extends the primary profile image view with two white camera buttons. One is pinned to the top
 * end corner, and the other is centered at the bottom, where it is offset to overlap the lower
 * part of imageProfile. Both buttons are created and added during construction and stay invisible
 * until bind has run the parent binding and then reveals them. Clicks go to a single
 * OnClickListener given to setListeners, which tags each button so the receiver can tell them
 * apart. The ProfileActionListener route is ignored.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.userprofile.ActionableProfileView
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

/**
 * A specialized [UserProfilePrimaryImageView] for the profile edit screen that contains two
 * additional buttons on the top/right and on the avatar at the bottom.
 */
class UserProfileEditPrimaryImageView(context: Context, attrs: AttributeSet) : UserProfilePrimaryImageView(context, attrs), ActionableProfileView {

    /**
     * The top end button, tagged FAB_TAG once setListeners runs.
     */
    private lateinit var primaryFab: FloatingActionButton

    /**
     * The button over the bottom of the avatar, tagged PROFILE_FAB_TAG once setListeners runs.
     */
    private lateinit var profileFab: FloatingActionButton

    init {
        // The superclass constructor has already run at this point; initViews depends on
        // imageProfile already having FrameLayout layout params.
        initViews(context, attrs)
    }

    /**
     * Left empty because this view reports clicks only through setListeners.
     */
    override fun setActionListener(actionListener: ProfileActionListener?) {}

    /**
     * Both buttons share one listener; the receiver can tell them apart by reading the clicked
     * view's tag.
     */
    fun setListeners(listener: OnClickListener) {
        primaryFab.run {
            setOnClickListener(listener)
            tag = FAB_TAG
        }
        profileFab.run {
            setOnClickListener(listener)
            tag = PROFILE_FAB_TAG
        }
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        super.bind(oa, glideRequests, formatter, user)

        // Until the first bind, the buttons stay INVISIBLE, which keeps their layout space;
        // nothing in this class hides them again.
        profileFab.visibility = VISIBLE
        primaryFab.visibility = VISIBLE
    }

    private fun initViews(context: Context, attrs: AttributeSet) {
        val margin: Int = context.resources.getDimensionPixelSize(R.dimen.fab_margin)

        // Profile image button
        profileFab = FloatingActionButton(context).apply {
            setImageResource(R.drawable.ic_camera)
            backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_white))
        }

        addView(
            profileFab,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            ).apply {
                // The bottom margin is half the avatar's layout height, so a 200px avatar gives a
                // 100px bottom margin.
                val profileImageHeight = (imageProfile.layoutParams as FrameLayout.LayoutParams).height
                setMargins(
                    margin,
                    margin,
                    margin,
                    ((profileImageHeight + 0.0f) / 2.0f).roundToInt(),
                )
            },
        )

        profileFab.visibility = INVISIBLE
        // The button's height is known only after layout, so the shift waits for the first global
        // layout.
        profileFab.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself first, so the shift is applied only once and later
                // layouts do not add to it.
                profileFab.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The button moves down by half its own height, so a 56px button moves 28px.
                profileFab.translationY = (profileFab.height + 0.0f) / 2.0f
            }
        })

        // Primary image button
        primaryFab = FloatingActionButton(context).apply {
            // Padding is set equal to the outer margin.
            setPadding(margin, margin, margin, margin)
            setImageResource(R.drawable.ic_camera)
            backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_white))
        }

        addView(
            primaryFab,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END,
            ).apply {
                setMargins(margin, margin, margin, margin)
            },
        )

        primaryFab.visibility = INVISIBLE
    }

    companion object {

        /**
         * Integer tags are compared against view.tag by the shared click listener.
         */
        private const val FAB_TAG = 871

        private const val PROFILE_FAB_TAG = 872
    }
}
