package com.zendelix.showcase.settings

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.preference.PreferenceFragmentCompat

import com.zendelix.showcase.framework.views.LoadingStateView

/**
 * A `androidx.preference.PreferenceFragmentCompat` that shows a loading state view on top of the
 * preferences and provides its own lifecycle for the created view.
 */
open class LoadingPreferenceFragment : PreferenceFragmentCompat() {

    // The view for the PreferenceFragmentCompat-derived class
    private var preferenceView: View? = null

    // A view that shows the loading state and optionally a reload button
    var loadingStateView: LoadingStateView? = null
        private set

    // Generates a new lifecycle for each fragment view creation. See Fragment#getViewLifecycleOwner()
    private var viewLifecycleOwner = ViewLifecycleOwner()

    fun getPreferenceViewLifecycleOwner(): LifecycleOwner {
        return viewLifecycleOwner
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The superclass builds the list view, and listView below is read from it, so this must
        // run first.
        preferenceView = super.onCreateView(inflater, container, savedInstanceState)
        // Wraps the preference view in a new view
        val wrapperView = FrameLayout(requireContext())
        // Wrapping in a FrameLayout lets the loading view sit centered over the list; the
        // fragment's root view is the wrapper, not the preference view.
        wrapperView.addView(preferenceView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT))
        // Adds a loading state view on top of the preference view
        val loadingStateView = LoadingStateView(context)
        this.loadingStateView = loadingStateView
        val loadingStateViewParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT)
        loadingStateViewParams.gravity = Gravity.CENTER
        wrapperView.addView(loadingStateView, loadingStateViewParams)
        // Disables item animation
        val itemAnimator = listView.itemAnimator
        itemAnimator?.apply {
            setAddDuration(0)
            setChangeDuration(0)
            setMoveDuration(0)
            setRemoveDuration(0)
        }
        return wrapperView
    }

    fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            // INVISIBLE keeps the list's layout space, so the loading view stays centered and
            // nothing shifts when loading ends.
            preferenceView?.visibility = View.INVISIBLE
            loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)
        } else {
            preferenceView?.visibility = View.VISIBLE
            loadingStateView?.setState(LoadingStateView.LoadingState.IDLE)
        }
    }

    // Prepare and manage the lifecycle for the view that was previously created
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view lifecycle starts here rather than in onCreateView, so observers registered on
        // it see the view already built.
        viewLifecycleOwner.registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        viewLifecycleOwner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        viewLifecycleOwner.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        // Teardown events go to the view lifecycle before the superclass call, mirroring the setup
        // order where they follow it.
        viewLifecycleOwner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        viewLifecycleOwner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroyView() {
        // After ON_DESTROY the registry is spent; a fresh owner is made so a recreated view starts
        // from INITIALIZED and observers from the old view are not reused.
        viewLifecycleOwner.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        viewLifecycleOwner = ViewLifecycleOwner()
        super.onDestroyView()
    }

    /**
     * The object that manages the lifecycle. A new object is created each time the associated view
     * is destroyed.
     */
    class ViewLifecycleOwner : LifecycleOwner {
        val registry = LifecycleRegistry(this)

        override val lifecycle: Lifecycle
            get() = registry
    }
}
