/*
 * Shows or hides AdMob banner views depending on a resource flag, developer settings, the user's
 * pro membership and the OOI being displayed. The fragment entry points check the flag and then
 * register a MembershipGate observer whose callback reaches applyToContextWithOoi. The context
 * entry points call that method directly. It hides the banners when advertising is turned off in
 * developer settings, the user is pro or the OOI is a classified POI; otherwise it shows, resizes
 * and resumes them.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils.wrap
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.extensions.isClassifiedPoi
import com.zendelix.showcase.framework.views.AdMobView

/**
 * Sets the visibility for AdMob banner views, depending on the user membership and configuration.
 */
object AdMobVisibility {

    /**
     * The supported banner types.
     */
    enum class BannerType(private val internalValue: Int) {
        EXTERNAL(1),
        EXTERNAL_SMALL(2),
        ZENDELIX_INTERNAL(3),
        DISCOVER(4);

        companion object
    }

    @JvmStatic
    fun applyToFragment(fragment: BaseFragment, adMobView: AdMobView?) {
        val context = fragment.context
        // A null context makes this comparison null rather than false, so the observer is still
        // registered; only an explicit false flag stops it.
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        // The callback reads fragment.context again when it runs instead of reusing the value
        // checked above.
        MembershipGate.observeHasProUser(fragment) { hasProUser -> applyToContext(fragment.context, hasProUser, adMobView) }
    }

    @JvmStatic
    fun applyToFragmentWrapper(fragment: BaseDialogFragment, adMobView: AdMobView?) {
        val context = fragment.context
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        MembershipGate.observeLifecycleHasProUser(fragment) { hasProUser -> applyToContext(fragment.context, hasProUser, adMobView) }
    }

    @JvmStatic
    fun applyToContext(context: Context?, hasProUser: Boolean?, adMobView: AdMobView?) {
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        // A single view is wrapped into a list and sent through the list overload, which passes no
        // OOI.
        applyToContext(context, hasProUser, wrap(adMobView))
    }

    @JvmStatic
    fun applyToFragmentWithOoi(fragment: BaseFragment, ooi: OoiDetailed?, adMobViews: List<AdMobView>) {
        val context = fragment.context
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        MembershipGate.observeHasProUser(fragment) { hasProUser -> applyToContextWithOoi(fragment.context, hasProUser, ooi, adMobViews) }
    }

    @JvmStatic
    fun applyToContext(context: Context?, hasProUser: Boolean?, adMobViews: List<AdMobView?>) {
        // With no OOI the classified-POI rule never applies, so only developer settings and pro
        // status decide.
        applyToContextWithOoi(context, hasProUser, null, adMobViews)
    }

    @JvmStatic
    fun applyToContextList(context: Context?, hasProUser: Boolean?, adMobViews: List<AdMobView?>) =
        applyToContext(context, hasProUser, adMobViews)

    fun applyToContextWithOoi(context: Context?, hasProUser: Boolean?, ooi: OoiDetailed?, adMobViews: List<AdMobView?>) {
        // Checked again here because the context entry points reach this method without passing
        // through the fragment checks.
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        val developerSettings = OAApplication.getDeveloperSettings(context)
        val shouldHideAdvertising = developerSettings?.shouldHideAdvertising() ?: false

        // A null hasProUser counts as not pro, so the banners are shown while membership is
        // unknown; null entries in the list are skipped.
        adMobViews.forEach { adMobView ->
            if (shouldHideAdvertising || (hasProUser != null && hasProUser) || (ooi != null && ooi.isClassifiedPoi)) {
                adMobView?.run { visibility = View.GONE }
                adMobView?.run {
                    // The banner's size is set to 0x0, creating new params if it had none, so it
                    // takes no room; the show branch treats this 0x0 pair as the sign to restore
                    // the size.
                    layoutParams = (layoutParams ?: ViewGroup.LayoutParams(0, 0))
                        .apply {
                            width = 0
                            height = 0
                        }
                }
            } else {
                adMobView?.run { visibility = View.VISIBLE }
                adMobView?.run {
                    // A banner zeroed while hidden gets its room back when shown again.
                    layoutParams?.let {
                        // Only a banner with both sides zero is restored, so a banner that the
                        // layout gave any other size keeps it.
                        if (it.width == 0 && it.height == 0) {
                            layoutParams = it.apply {
                                width = ViewGroup.LayoutParams.MATCH_PARENT
                                height = ViewGroup.LayoutParams.WRAP_CONTENT
                            }
                        }
                    }
                }
                adMobView?.run { setOoi(ooi) }
                // Visible banners are resumed so they load and refresh.
                adMobView?.resume()
            }
        }
    }
}
