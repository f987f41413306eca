/*
 * Shows a static map image for an object and stays hidden unless there is something to show.
 * loadLogo shows it only when a point is given, keyed by the object id. load hides it for excluded
 * cases, chooses an id by object type, and binds the image with the object's gallery images. load
 * also sets or clears a click handler that reports OPEN_MAP to the callback given through
 * setActionHandler.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.PrimaryImageView
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.content.verbose.OoiDetailedUtils
import com.zendelix.showcase.framework.animation.ImageKeys

/**
 * A view that displays a static map image of the given object.
 */
class StaticMapView(context: Context, attrs: AttributeSet) : PrimaryImageView(context, attrs),
    LogoImageLoader, ActionHandlerAware {

    init {
        setShowImageCount(false)
        setShowCopyright(false)
        visibility = GONE
    }

    /**
     * Null until setActionHandler runs. A map click before then reports nothing.
     */
    private var listener: DetailedCallback? = null

    override fun setActionHandler(providedListener: DetailedCallback) {
        listener = providedListener
    }

    override fun loadLogo(
        glideRequests: GlideRequests,
        ooiId: String,
        regionId: String?,
        type: OoiType,
        cacheKey: String?,
        point: ApiLocation?
    ) {
        // The point is only checked for null. A null point hides the view, and any point shows the
        // image keyed by ooiId.
        point?.let {
            visibility = VISIBLE
            showImage(
                glideRequests,
                ImageKeys.imageKey(ooiId, null as String?),
                ooiId,
                regionId,
                null
            )
        } ?: run { visibility = GONE }

    }

    /**
     * Every path sets visibility, so a reused view never keeps the visibility from a previous
     * object.
     */
    override fun load(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {
        // The view stays hidden for a challenge without a primary region, for a guide without a
        // guide region, for any other type without a point, for unsynced content and for
        // accessibility reports.
        if ((detailed.type === OoiType.CHALLENGE && detailed.primaryRegion == null)
            || (detailed.type === OoiType.GUIDE && (detailed as GuideSnippet).guideRegion == null)
            || (detailed.point == null && detailed.type !== OoiType.CHALLENGE)
            || RepositoryManager.instance(context).utils().isUnsyncedContent(detailed)
            || detailed.type === OoiType.ACCESSIBILITY_REPORT
        ) {
            visibility = GONE
            return
        }

        visibility = VISIBLE

        // Null when the object has no meta or no timestamp. It is handed to bind alongside the
        // key.
        val changedAt = detailed.meta?.timestamp?.changedByClientAt
        // The !! here cannot fail, because the earlier return already removed challenges without a
        // primary region and guides without a guide region. For example, a guide keys the image by
        // its guide region's id, while a point-based type keys it by its own id.
        val regionId = when (detailed.type) {
            OoiType.CHALLENGE -> (detailed as Challenge).primaryRegion!!.id
            OoiType.GUIDE -> (detailed as GuideSnippet).guideRegion!!.id
            else -> detailed.id
        }

        val imageKey = ImageKeys.imageKey(regionId, null as String?)
        bind(
            glideRequests,
            imageKey,
            regionId,
            changedAt,
            null,
            OoiDetailedUtils.getGalleryImages(detailed)
        )

        // The click listener is set for objects with OPEN_MAP and cleared otherwise.
        if (OoiAction.OPEN_MAP.isActionAvailable(context, detailed)) {
            // Assigning in both branches replaces a handler left from an earlier object when the
            // view is reused.
            setOnClickListener(this::onOpenMapClicked)
        } else {
            setOnClickListener(null)
        }
    }

    /**
     * Forwards OPEN_MAP to the callback, and does nothing when none was set.
     */
    private fun onOpenMapClicked(ignore: View) {
        listener?.handleResult(OoiAction.OPEN_MAP)
    }

}
