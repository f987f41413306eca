/*
 * Edits the exposition set of a tour and keeps the selection across state saves. The factory
 * stores the object id. For TOUR-typed objects only, it also stores the tour's expositions and the
 * requested resolvable views, both as arrays of enum ordinals. onCreateView restores the
 * selection, reveals the layout blocks named by the resolvable views, and pushes the selection
 * into EditExpositionView. That view's callback updates selectedExpositions, which
 * onSaveInstanceState writes back under the same "exposition" key. Each change is also forwarded
 * to ExpositionChangeListener.
 */
package com.zendelix.showcase.content.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DebugLog
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.EditExpositionView

class EditExpositionFragment : ModuleFragment(), EditExpositionView.ExpositionListener {

    @BaseFragment.HostScope
    private var listener: ExpositionChangeListener? = null

    private var expositionView: EditExpositionView? = null

    /**
     * Null means no selection is known, which is different from an empty set. Only a non-null
     * value is pushed into the view.
     */
    private var selectedExpositions: HashSet<Exposition>? = null

    companion object Factory {

        @JvmStatic
        fun newInstance(ooi: OoiDetailed, resolvableViews: List<ResolvableView>): EditExpositionFragment {
            val args = Bundle().apply {
                putInt("module_title_id", R.string.details)
                putString("ooi_id", ooi.id)
                if (ooi.type == OoiType.TOUR) {
                    // The safe cast yields null if a TOUR-typed object is not a Tour, and a null
                    // array is then stored.
                    val tour = ooi as? Tour
                    putIntArray(
                        "exposition",
                        tour?.exposition?.map { it.ordinal }?.toIntArray()
                    )
                    // Resolvable views are stored only for tours, so for other types no block is
                    // made visible in onCreateView.
                    putIntArray("resolvable_views", resolvableViews.map { it.ordinal }.toIntArray())
                }
            }
            return EditExpositionFragment().apply { arguments = args }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_specific_details_module, inflater, container)

        bindToolbar(holder.findView(R.id.toolbar))

        expositionView = holder.findView(R.id.edit_details_exposition)
        expositionView?.addListener(this)

        // a saved state takes precedence over the arguments, even if it holds no expositions
        selectedExpositions = (if (savedInstanceState != null) {
            savedInstanceState.getIntArray("exposition")
        } else {
            arguments?.getIntArray("exposition")
        })?.map { Exposition.values()[it] }?.toHashSet()

        val resolvable =
            arguments?.getIntArray("resolvable_views")?.map { ResolvableView.values()[it] }

        // Only the two tags below change visibility, each showing one block; every other tag is
        // just logged.
        resolvable?.forEach {viewTag ->
            when (viewTag) {
                ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT -> {
                    holder.findView<View>(R.id.edit_details_exposition_block)?.visibility =
                        View.VISIBLE
                }
                ResolvableView.BELAY_BLOCK_EDIT -> {
                    holder.findView<View>(R.id.edit_details_belay_block)?.visibility =
                        View.VISIBLE
                }
                else -> {
                    DebugLog.logDebug("${javaClass.name}", "Current Block not supported: ${viewTag.mRawValue}")
                }
            }
        }

        // Only a known selection is pushed into the view. With a null selection the view keeps
        // whatever its own initial state is.
        selectedExpositions?.let { expositionView?.setExpositions(it, true) }

        expositionView?.addListener(this)

        return holder.getView().apply {
            markInsetsApplied(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null selection writes a null array, which the restore path in onCreateView then reads
        // back as null.
        outState.putIntArray(
            "exposition",
            selectedExpositions?.map { it.ordinal }?.toIntArray()
        )
    }

    /**
     * The listener is notified first, and then a copy of the set is kept so that the next save
     * reflects the latest choice.
     */
    override fun onExpositionsChanged(expositions: Set<Exposition>) {
        listener?.onExpositionsChanged(expositions)
        selectedExpositions = expositions.toHashSet()
    }

    interface ExpositionChangeListener {
        fun onExpositionsChanged(expositions: Set<Exposition>)
    }
}
