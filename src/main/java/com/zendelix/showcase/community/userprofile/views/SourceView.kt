/*
 * Shows the name and, if present, the logo of the source stored in a user's metadata, and reports
 * taps on them as OPEN_SOURCE. The view hides itself right after inflation and becomes visible
 * only once bind finds a source with a name. The logo is loaded with Glide only when the source
 * has a logo id. Taps go to the listener from setActionListener, which onClick reads at tap time,
 * so it may be set before or after bind.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.DecodeFormat
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequest
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.userprofile.ActionableProfileView
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileActionListener

/**
 * A view which shows the source of a [User]
 */
class SourceView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    View.OnClickListener, ActionableProfileView {

    private lateinit var imageSource: ImageView
    private lateinit var textSource: TextView
    /**
     * Null means taps are ignored.
     */
    private var listener: ProfileActionListener? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.user_profile_source_view, this)
        imageSource = findViewById(R.id.image_source)
        textSource = findViewById(R.id.text_source)
        // The edit mode check keeps the view visible in the layout editor preview.
        if (!isInEditMode) {
            visibility = GONE
        }
    }

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatterFactory: FormatterFactory,
        user: User?
    ) {
        val source = user?.meta?.source
        // A source that has an id but no name hides the whole view.
        if (source != null && source.name != null) {
            visibility = VISIBLE
            textSource.text = source.name

            // Source logo
            val logoId = source.logo?.id
            if (logoId != null) {
                imageSource.visibility = VISIBLE

                // alpha(true) with ARGB_8888 decoding keeps the transparency of the logo.
                val glideRequest: GlideRequest<Drawable> = glideRequests
                    .load(OAImage.builder(logoId).alpha(true).build())
                    .format(DecodeFormat.PREFER_ARGB_8888)
                glideRequest.into(imageSource)
            } else {
                imageSource.visibility = GONE
            }
            // Click listeners are added only when a source id exists. Otherwise they are removed,
            // so rebinding a view to a user without a source id drops the earlier listeners.
            if (ProfileAction.OPEN_SOURCE.isAvailable(context, user)) {
                textSource.setOnClickListener(this)
                imageSource.setOnClickListener(this)
            } else {
                textSource.setOnClickListener(null)
                textSource.isClickable = false
                imageSource.setOnClickListener(null)
                imageSource.isClickable = false
            }
        } else {
            // Rebinding to a user without a named source hides a view that an earlier bind made
            // visible.
            visibility = GONE
        }
    }

    override fun setActionListener(listener: ProfileActionListener?) {
        this.listener = listener
    }

    override fun onClick(view: View) {
        // Text and logo share this handler, so both taps report the same action.
        listener?.onAction(ProfileAction.OPEN_SOURCE)
    }
}
