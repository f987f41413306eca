/*
 * Base for detail modules that render one loaded object. onCreate gets an OoiStatusViewModel
 * scoped to the parent fragment when there is one. onCreateView inflates the module layout and
 * exposes its LinearLayout as container. onActivityCreated reads the object id, type and share
 * token from the parent's or its own arguments and observes the view model's detail stream. Each
 * non-null value flows through onChanged and updateOoi into the object's apply, with this fragment
 * as the OoiDetailedAction, and every handle overload here forwards to onOoiLoaded, the single
 * hook subclasses override.
 */
package com.zendelix.showcase.content.verbose.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.viewmodel.OoiStatusViewModel

/**
 * The base class for ooi detail implementations.
 */
open class OoiDetailBaseFragment : ModuleFragment(), Observer<OoiDetailed?>, OoiDetailedAction {
    /**
     * Read only by notifyAction; while it is null, actions are dropped.
     */
    @BaseFragment.Listener
    private var actionListener: ActionListener? = null

    /**
     * The latest non-null object delivered. It is set only by updateOoi, so a null delivery keeps
     * the previous value.
     */
    protected var ooi: OoiDetailed? = null
        private set

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var viewModel: OoiStatusViewModel

    /**
     * Looked up from the inflated layout; null until onCreateView runs.
     */
    protected var actionButton: StandardButton? = null
        private set

    /**
     * Subclasses append their views here after calling super.onCreateView. It is null before that,
     * and onCreateView's parameter of the same name shadows it, so this. is needed there.
     */
    protected var container: LinearLayout? = null
        private set

    /**
     * LiveData callback registered in onActivityCreated.
     */
    override fun onChanged(t: OoiDetailed?) {
        updateOoi(t)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Scoping to the parent means sibling modules under the same parent get the same
        // OoiStatusViewModel instance and therefore one shared detail stream.
        super.onCreate(savedInstanceState)

        // Use the parent fragment if there is one, otherwise take this fragment.
        viewModel = ViewModelProvider((parentFragment ?: this)).get(OoiStatusViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Every subclass gets the same module layout with a toolbar, an action button and a
        // vertical container.
        val holder = LayoutHolder.inflate(R.layout.fragment_content_module_ooi, inflater, container)

        val toolbar: Toolbar = holder.findView(R.id.toolbar)
        actionButton = holder.findView(R.id.standard_action_button)

        bindToolbar(toolbar)

        this.container = holder.findView(R.id.linear_layout_container)

        markInsetsApplied(holder.view)
        return holder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The parent's arguments take precedence, so a module created with only a title still
        // finds the object id. With no arguments at all, nothing is observed and onOoiLoaded is
        // never called.
        val args = parentFragment?.arguments ?: arguments

        if (args == null) {
            return
        }

        val ooiId = args.getString("ooi_id")
        if (ooiId != null) {
            // The cast yields null when no type was stored. A null type and share token are passed
            // on unchanged.
            val initialType = args.getSerializable("ooi_type") as OoiType?
            val shareToken = args.getString("ooi_share_token")
            // Relies on viewModel having been set in onCreate.
            viewModel.observeDetail(ooiId, initialType, shareToken)
                    .observe(lifecycleOwner, this)
        }
    }

    fun updateOoi(ooiDetailed: OoiDetailed?) {
        // A null delivery returns here and leaves the stored object and the views untouched.
        this.ooi = ooiDetailed ?: return

        // Passes this fragment to the object's apply as the OoiDetailedAction, which leads into
        // one of the handle overloads below.
        ooi?.apply(this)
    }

    /**
     * Forwards to the listener if one is set; otherwise the action is silently dropped.
     */
    fun notifyAction(action: OoiAction) {
        actionListener?.onAction(action)
    }

    /**
     * Every handle overload in this class forwards the object unchanged to onOoiLoaded, so
     * subclasses see one entry point whatever the concrete type.
     */
    override fun handle(tour: Tour) {
        onOoiLoaded(tour)
    }

    override fun handle(track: Track) {
        onOoiLoaded(track)
    }

    override fun handle(poi: Poi) {
        onOoiLoaded(poi)
    }

    override fun handle(webcam: Webcam) {
        onOoiLoaded(webcam)
    }

    override fun handle(gastronomy: Gastronomy) {
        onOoiLoaded(gastronomy)
    }

    override fun handle(region: Region) {
        onOoiLoaded(region)
    }

    override fun handle(avalancheReport: AvalancheReport) {
        onOoiLoaded(avalancheReport)
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        onOoiLoaded(accessibilityReport)
    }

    override fun handle(comment: Comment) {
        onOoiLoaded(comment)
    }

    override fun handle(condition: Condition) {
        onOoiLoaded(condition)
    }

    override fun handle(event: Event) {
        onOoiLoaded(event)
    }

    override fun handle(lodging: Lodging) {
        onOoiLoaded(lodging)
    }

    override fun handle(offer: Offer) {
        onOoiLoaded(offer)
    }

    override fun handle(story: Story) {
        onOoiLoaded(story)
    }

    override fun handle(skiResort: SkiResort) {
        onOoiLoaded(skiResort)
    }

    override fun handle(literature: Literature) {
        onOoiLoaded(literature)
    }

    override fun handle(basket: Basket) {
        onOoiLoaded(basket)
    }

    override fun handle(hut: Hut) {
        onOoiLoaded(hut)
    }

    override fun handle(user: User) {
        onOoiLoaded(user)
    }

    override fun handle(organization: Organization) {
        onOoiLoaded(organization)
    }

    override fun handle(facility: Facility) {
        onOoiLoaded(facility)
    }

    override fun handle(task: Task) {
        onOoiLoaded(task)
    }

    override fun handle(image: Image) {
        onOoiLoaded(image)
    }

    override fun handle(document: Document) {
        onOoiLoaded(document)
    }

    override fun handle(challenge: Challenge) {
        onOoiLoaded(challenge)
    }

    override fun handle(guide: Guide) {
        onOoiLoaded(guide)
    }

    override fun handle(customPage: CustomPage) {
        onOoiLoaded(customPage)
    }

    override fun handle(landingPage: LandingPage) {
        onOoiLoaded(landingPage)
    }

    override fun handle(knowledgePage: KnowledgePage) {
        onOoiLoaded(knowledgePage)
    }

    override fun handle(socialGroup: SocialGroup) {
        onOoiLoaded(socialGroup)
    }

    /**
     * Default does nothing. It can run more than once per fragment, since each non-null change
     * from the view model calls it again, so overrides must tolerate repeats.
     */
    protected open fun onOoiLoaded(detailed: OoiDetailed) {
        // nop
    }

    /**
     * width and height are LinearLayout layout-param values such as MATCH_PARENT or WRAP_CONTENT.
     * The view is appended at the end of container.
     */
    protected fun addToContainer(view: View, width: Int, height: Int) {
        LayoutBuilder.addViewWithParams(container, view, LinearLayoutCompat.LayoutParams(width, height))
    }

    /**
     * Receives actions raised by a module through notifyAction.
     */
    interface ActionListener {
        fun onAction(action: OoiAction)
    }
}
