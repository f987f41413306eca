/*
 * Shows a user's background image through a PrimaryImageView with the circular profile picture
 * over it, and reports taps to a profile action listener, a my-page listener, or both. bind
 * reloads the background only when its image id changes and the profile picture only when its id
 * changes, using imageId and loadedImageUrl as caches. The profile view's transition name is set
 * from the image id at load time, so getSharedElements can hand it to an activity transition
 * together with the background's own shared elements. Taps are wired when the gallery action is
 * available for the user, or when a my-page listener was set before bind and a user is given.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.Target
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageCard
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.userprofile.ActionableProfileView
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.content.PrimaryImageView
import com.zendelix.showcase.content.verbose.OoiDetailedUtils
import com.zendelix.showcase.framework.animation.ImageKeys
import com.zendelix.showcase.framework.extensions.UserUtils

/**
 * A widget to show the OAX [User]'s primary image.
 */
open class UserProfilePrimaryImageView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs),
    View.OnClickListener, MyPageCard, ActionableProfileView, ImageKeys.SharedElementProvider {

    private lateinit var primaryImageView: PrimaryImageView
    /**
     * Subclasses can read the profile picture view, but only this class assigns it.
     */
    protected lateinit var imageProfile: ImageView
        private set

    private var userProfileListener: ProfileActionListener? = null
    private var myPageListener: MyPageListener? = null

    /**
     * Both start as a "none" sentinel so the first comparison with any id, null included, differs;
     * initViews then clears loadedImageUrl to null.
     */
    private var loadedImageUrl: String? = "none"
    private var imageId: String? = "none"

    init {
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet) {

        inflate(context, R.layout.user_profile_primary_image_view, this)

        primaryImageView = findViewById(R.id.primary_image)
        primaryImageView.setErrorImageResId(R.drawable.user_profile_background_default)
        primaryImageView.setShowImageCount(false)
        primaryImageView.setShowCopyright(false)

        imageProfile = findViewById(R.id.image_profile)
        // The load check treats a null cache as not loaded, so a user without a profile image
        // repeats the placeholder request on every bind.
        loadedImageUrl = null
    }

    /**
     * Bypasses bind but shares the same cache, so a url equal to the last one loaded is skipped;
     * backgroundUrl only feeds the transition name.
     */
    fun loadImage(glideRequests: GlideRequests, url: String?, backgroundUrl: String?) {
        loadProfileImage(glideRequests, url, backgroundUrl)
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        val backgroundImage = UserUtils.getBackgroundImage(user)
        val backgroundImageId = backgroundImage?.id

        // Skips rebinding when the background id is unchanged; because of the initial "none", the
        // first bind always runs, even for a null id.
        if (backgroundImageId != imageId) {
            primaryImageView.bind(
                glideRequests,
                ImageKeys.imageKey(null, backgroundImageId),
                null,
                null,
                backgroundImageId,
                OoiDetailedUtils.getProfileImages(user),
            )
            // Recorded after binding, so the next bind with the same id leaves the background
            // alone.
            imageId = backgroundImageId
        }

        // bind profile image
        val profileImage = UserUtils.getProfileImage(user)
        // The image id goes in as the url argument, and OAImage.builder builds the request from
        // it; the transition name falls back to "user_default" when there is no id.
        loadProfileImage(glideRequests, profileImage?.id, null)

        // Either condition wires both views to onClick, which then notifies whichever listeners
        // are set.
        if (ProfileAction.OPEN_GALLERY.isAvailable(context, user)) {
            primaryImageView.setOnClickListener(this)
            imageProfile.setOnClickListener(this)
        }

        // Depends on setListener being called before bind; a listener set later has no effect on
        // wiring until the next bind.
        if (myPageListener != null) {
            if (user != null) {
                primaryImageView.setOnClickListener(this)
                imageProfile.setOnClickListener(this)
            }
        }
    }

    /**
     * The sync status is ignored, and this overload only forwards to the plain bind.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?, syncStatus: SyncStatus) {
        bind(oa, glideRequests, formatter, user)
    }

    private fun loadProfileImage(requests: GlideRequests, imageUrl: String?, backgroundUrl: String?) {
        // Reloads when nothing is cached or the id changed; for example, ids "a" then "a" load
        // once, while null then null load twice.
        if (loadedImageUrl == null || loadedImageUrl != imageUrl) {
            // The cache is updated before the request starts, so a failed load is not retried for
            // the same id.
            loadedImageUrl = imageUrl

            // Prepare ImageView for transition
            ViewCompat.setTransitionName(imageProfile, ImageKeys.imageKey(imageUrl ?: "user_default", backgroundUrl))
            // Pixel width for the preview request below; Glide shows that small circle-cropped
            // preview until the full image arrives, and the default drawable before either loads
            // and on error.
            val previewSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)

            // Low-priority preview as thumbnail, then the full image
            requests
                .load(OAImage.builder(imageUrl).build())
                .thumbnail(
                    requests.load(OAImage.builder(imageUrl).maintainAspectWidth(previewSize).build())
                        .priority(Priority.LOW)
                        .circleCrop()
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL),
                )
                .priority(Priority.LOW)
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .circleCrop()
                .into(imageProfile)
        }
    }

    /**
     * Kept apart from the my-page listener; the two are set independently and both may be active.
     */
    override fun setActionListener(listener: ProfileActionListener?) {
        this.userProfileListener = listener
    }

    override fun setListener(listener: MyPageListener?) {
        this.myPageListener = listener
    }

    /**
     * Both listeners are notified on every tap, and either may be null.
     */
    override fun onClick(view: View) {
        userProfileListener?.onAction(ProfileAction.OPEN_GALLERY)
        myPageListener?.onAction(MyPageAction.OPEN_PROFILE)
    }

    /**
     * The profile picture comes first, and only if a load has given it a transition name; after it
     * come whatever elements the background view reports for the same extras.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val sharedElements = mutableListOf<Pair<View, String>>()

        val imageProfileKey = ViewCompat.getTransitionName(imageProfile)
        if (imageProfileKey != null) {
            sharedElements.add(Pair(imageProfile, imageProfileKey))
        }

        sharedElements.addAll(primaryImageView.getSharedElements(*extras))

        return sharedElements
    }
}
