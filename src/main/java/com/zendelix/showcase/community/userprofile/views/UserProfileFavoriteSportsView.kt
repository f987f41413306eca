/*
 * Shows the user's favored sports as colored chips in a tag cloud. Each chip has a title, a color
 * taken from the sport's icon and, when present, an icon loaded asynchronously. The layout is
 * inflated during construction, and the view starts GONE outside the layout editor. bind clears
 * the earlier chips, then shows the view only when the user has at least one favored sport. Icons
 * arrive later through ChipIconTarget, which sets each icon on the chip that requested it.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.LinearLayout
import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.TagCloudView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.userprofile.ActionableProfileView
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.views.ChipView
import androidx.core.content.ContextCompat

/**
 * Favorite sports tag cloud [ActionableProfileView] implementation.
 */
class UserProfileFavoriteSportsView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs), ActionableProfileView {

    private var listener: ProfileActionListener? = null

    private lateinit var tagCloud: TagCloudView

    init {
        setupView()
    }

    private fun setupView() {
        inflate(context, R.layout.user_profile_favorite_sports_view, this)
        orientation = VERTICAL
        // The tag cloud can be looked up only after inflate has added the layout to this view.
        tagCloud = findViewById(R.id.user_profile_favorites_sports_view_tag_cloud)

        // In the layout editor the view stays visible so that the preview shows it.
        if (!isInEditMode) {
            // Hide for now, will be shown later
            visibility = GONE
        }
    }

    override fun setActionListener(listener: ProfileActionListener?) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        // Reset
        tagCloud.removeAllViews()

        // Add sports
        val favoredSports = user?.favoredSports
        // A null user, a null list or an empty list all hide the view, after the old chips have
        // already been cleared.
        if (favoredSports.isNullOrEmpty()) {
            visibility = GONE
        } else {
            visibility = VISIBLE
            favoredSports.forEach { sportTag ->
                ChipView(context).also { tag ->
                    tag.setText(sportTag.title)
                    tag.setTextColorRes(R.color.oa_white)

                    // Color
                    tag.setColor(ColorUtils.parseColorOrDefault(sportTag.icon?.color, ContextCompat.getColor(tag.context, R.color.colorAccent)))

                    // Icon
                    sportTag.icon?.id?.let {
                        // The icon is requested only when an icon id exists; the chip is added to
                        // the cloud right away, and the icon appears when loading completes.
                        glideRequests.load(OAImage.builder(it).build())
                            .priority(Priority.LOW)
                            .into(ChipIconTarget(tag))
                    }
                }.let { tag ->
                    tagCloud.addView(tag)
                }
            }
        }
    }

    /**
     * Binds a loaded drawable to one specific chip, shown at 24dp.
     */
    private class ChipIconTarget(private val chip: ChipView) : SimpleTarget<Drawable>() {
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            chip.setIconDrawable(resource, DisplayUtils.dpToPixelSize(chip.context, 24f))
        }
    }
}
