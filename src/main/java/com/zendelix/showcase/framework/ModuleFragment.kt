package com.zendelix.showcase.framework

import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapLoadingFragment
import com.zendelix.showcase.map.SpeedDialOptions
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.MenuConfig
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.membership.OaxClientFragment

/**
 * Base class for the app's content module fragments. It hooks the content fragments up to the
 * navigation and map hosts provided by the activity.
 */
open class ModuleFragment : OaxClientFragment(), BaseFragment.FragmentCallback, MapFragment.MapLoadListener {

    companion object {
        private const val KEY_TITLE_RES_ID = "module_title_id"
        private const val KEY_TITLE = "module_title"
        private const val KEY_IS_BOTTOM_BAR_ITEM = "module_is_bottom_bar_item"
        private const val KEY_TOOLBAR_MENU = "module_toolbar_menu_id"
    }

    /**
     * The navigation and map hosts are marked as required and provided by the activity.
     */
    @BaseFragment.FragmentDependency(required = true, source = BaseFragment.FragmentDependency.DependencySource.ACTIVITY)
    var navigationHost: NavigationHost? = null
        private set

    @BaseFragment.FragmentDependency(required = true, source = BaseFragment.FragmentDependency.DependencySource.ACTIVITY)
    var mapHost: MapHost? = null
        private set

    /**
     * This is set when the fragment is nested in a host fragment. close uses it for fragments that
     * are in neither top level container.
     */
    @BaseFragment.FragmentDependency
    private var parentListener: BaseFragment.FragmentCallback? = null

    /**
     * Whether this module is shown as a bottom bar item.
     */
    private var isBottomBarItem = false

    /**
     * Title of this fragment, taken from the arguments on creation.
     */
    protected var title: String? = null
        private set

    /**
     * A Handler instance that can be used to post.
     */
    lateinit var handler: Handler
        private set

    /**
     * Optional toolbar instance for this fragment, set via [bindToolbar].
     */
    private var toolbar: Toolbar? = null
    private var insetsApplied = false
    /**
     * The default speed dial options are created on every access from the current activity.
     */
    open fun getDefaultMapConfig(): SpeedDialOptions {
        return SpeedDialOptions.create(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The handler is created in onCreate. Members that post to it must not be used before this
        // point.
        handler = Handler()
        isBottomBarItem = arguments?.getBoolean(KEY_IS_BOTTOM_BAR_ITEM, false) ?: false

        // Title (if already set)
        val titleResId = arguments?.getInt(KEY_TITLE_RES_ID, -1) ?: -1
        // A title resource id takes precedence over a plain title string. When neither argument is
        // present, the title becomes an empty string, not null.
        title = when {
            titleResId != -1 -> {
                requireContext().getString(titleResId)
            }
            else -> {
                arguments?.getString(KEY_TITLE, "") ?: ""
            }
        }

        insetsApplied = false

        // Keep the navigation icon in sync with the child back stack.
        childFragmentManager.addOnBackStackChangedListener {
            val showMenu = isBottomBarItem() && childFragmentManager.backStackEntryCount == 0
            toolbar?.setNavigationIcon(if (showMenu) R.drawable.ic_menu_24dp else R.drawable.ic_arrow_back_24dp)
            toolbar?.setNavigationContentDescription(if (showMenu) R.string.accessibility_menu else R.string.back)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setForceDarkAllowed(view.findViewById<AppBarLayout>(R.id.app_bar))

        // Handle external fits system window flag changes.
        if (view.fitsSystemWindows != isInMainContainer()) {
            view.fitsSystemWindows = isInMainContainer()
            view.requestApplyInsets()
        }
    }

    /** See [.insetsApplied] */
    protected fun markInsetsApplied(insets: View?) {
        insetsApplied = true
    }

    override fun onResume() {
        super.onResume()
        // The intent data stays in the arguments until onIntentData returns true, so it is handed
        // over again on every resume until a subclass accepts it.
        arguments?.getBundle("intent_data")?.let {
            if (onIntentData(it)) {
                arguments?.remove("intent_data")
            }
        }

        // If this module is in the main container, re-apply the bottom padding
        // of the navigation bar.
        if (isInMainContainer()) {
            // The padding is applied in a posted runnable rather than directly in onResume. By the
            // time it runs, the view may be gone or the host may have no config, and both cases
            // end the runnable without changing anything.
            handler.post {
                val config: MenuConfig = navigationHost?.navigationConfig ?: return@post
                val view: View = view ?: return@post
                if (config.isCollapsed && !isPaddingSuppressed()) {
                    // Only the bottom padding changes. It is set to the menu config position while
                    // the navigation is collapsed, and subclasses can opt out through
                    // isPaddingSuppressed.
                    view.setPadding(view.paddingStart, view.paddingTop, view.paddingEnd, config.position)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        toolbar = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending posts are cleared here so that the padding, map and pop runnables do not run
        // after destruction.
        handler.removeCallbacksAndMessages(null)
    }

    private fun isInMainContainer(): Boolean {
        // The parent is checked before the id is compared, so a fragment whose view is not yet
        // created or not attached to a ViewGroup counts as not being in the main container.
        return view?.parent as? ViewGroup != null && (view?.parent as ViewGroup).id == R.id.main_fragment_container
    }

    private fun isInOverlayContainer(): Boolean {
        return view?.parent as? ViewGroup != null && (view?.parent as ViewGroup).id == R.id.main_fragment_container_overlay
    }

    /**
     * @return True if this fragment is shown as a bottom bar item
     */
    open fun isBottomBarItem(): Boolean {
        return isBottomBarItem
    }

    /**
     * Hides the bottom navigation bar.
     */
    open fun hideBottomBar() {
        this.mapHost?.setBottomBarVisible(false)
    }

    /**
     * Sets the fragment's title and updates the toolbar title.
     *
     * @param title The title text shown in the ui
     */
    protected open fun setTitle(title: String?) {
        this.title = title
        toolbar?.title = title
    }

    protected open fun setSubtitle(subtitle: String?) {
        toolbar?.subtitle = subtitle
    }

    /**
     * Binds a [Toolbar] instance with an optional menu to this fragment.
     *
     *
     * ! This method must be explicitly called, typically in [Fragment.onViewCreated] after
     * the layout has been inflated.
     *
     * @param toolbar A [Toolbar] instance, may be null
     */
    protected fun bindToolbar(toolbar: Toolbar?) {
        this.toolbar = toolbar
        val toolbar = toolbar ?: return
        toolbar.setNavigationIcon(if (isBottomBarItem()) R.drawable.ic_menu_24dp else R.drawable.ic_arrow_back_24dp)
        toolbar.setNavigationContentDescription(if (isBottomBarItem()) R.string.accessibility_menu else R.string.back)
        toolbar.title = title
        toolbar.setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__app_bar_text))
        toolbar.setNavigationOnClickListener {
            if (!isFragmentSafe(this)) return@setNavigationOnClickListener
            // The navigation button first unwinds the child back stack one entry at a time. The
            // fragment itself is only closed once the child back stack is empty.
            if (childFragmentManager.backStackEntryCount > 0) {
                childFragmentManager.popBackStack()
            } else {
                close()
            }
        }

        // Menu (optional)
        val menuResId = arguments?.getInt(KEY_TOOLBAR_MENU, 0) ?: 0
        // A menu argument of 0 or below means there is no menu. The click listener is still
        // installed, so items added later also reach handleMenuItem.
        if (menuResId > 0) {
            toolbar.inflateMenu(menuResId)
        }
        toolbar.setOnMenuItemClickListener { menuItem: MenuItem -> handleMenuItem(menuItem) }
    }

    /**
     * This is an optional override that you can use to set your own menu handling code for the toolbar menu items.
     *
     * @param menuItem The MenuItem that was clicked
     *
     * @return True to mark the menu action as handled
     */
    protected open fun handleMenuItem(menuItem: MenuItem): Boolean {
        return NavigationHelper.handleMenuItem(this, menuItem)
    }

    /**
     * Requests access to the map.
     *
     * @param listener The MapResult callback
     */
    fun runOnMap(listener: ResultListener<MapBoxFragment.MapInteraction>) {
        if (!isFragmentSafe(this)) return
        // The fragment state is checked twice: once before the request and again when the result
        // arrives. A result delivered after the fragment has become unsafe is dropped.
        mapHost?.requestMapResult { mapResult: MapBoxFragment.MapInteraction -> if (isFragmentSafe(this)) listener.onResult(mapResult) }
    }

    /**
     * Called by a child fragment of this fragment that wants to be closed; pops the child back stack.
     *
     * @param fragment The calling fragment
     */
    override fun onAttached(fragment: BaseFragment) {
        // The calling fragment is not used here. This always pops the top entry of the child back
        // stack.
        if (!isFragmentSafe(this)) return

        childFragmentManager.popBackStack()
    }

    /**
     * Closes this fragment's current instance. Depending on whether the instance is attached to a top level container or a
     * fragment within a module it initiates the appropriate back navigation.
     */
    open fun close() {
        hideKeyboard()
        // Bottom bar modules in the main container reset the navigation instead of popping the
        // host back stack. Fragments nested in a host module delegate closing to their parent
        // listener.
        if (isInMainContainer()) {
            if (isBottomBarItem()) {
                navigationHost?.resetNavigation()
            } else {
                hostCallbacks?.popBackStack()
            }
        } else if (isInOverlayContainer()) {
            hostCallbacks?.popBackStack()
        } else {
            // The fragment was added to the childFragmentManager of a host fragment.
            parentListener?.onAttached(this)
        }
    }

    /**
     * Posts a transaction that adds a map fragment to the child back stack.
     */
    override fun showMapFragment() {
        // The transaction is posted and rechecked with isResumed when it runs, so it is never
        // committed after the state may have been saved.
        handler.post {
            if (isFragmentSafe(this) && isResumed) {
                childFragmentManager.beginTransaction().add(MapLoadingFragment(), null).addToBackStack(null).commit()
            }
        }
    }

    /**
     * Posts a pop of the child fragment back stack.
     */
    override fun popChildFragment() {
        // The pop is deferred and guarded in the same way as showMapFragment.
        handler.post {
            if (isFragmentSafe(this) && isResumed) {
                childFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Called when intent data has been passed to this fragment in its arguments.
     *
     * @param intentData A non-null bundle containing intent data passed from the calling instance
     * @return True to remove the data from the fragment arguments, i.e. if once is enough
     */
    open fun onIntentData(intentData: Bundle): Boolean {
        // Override to handle intent data
        return false
    }

    /** Returns true unless overridden by a subclass. */
    open fun isInteractive(): Boolean {
        return true
    }

    protected open fun isPaddingSuppressed(): Boolean {
        return false
    }

    /** The activity's navigation, under the name the modules call it by. */
    fun navigation(): BaseFragment.HostCallbacks = hostCallbacks

    fun navigationHost(): NavigationHost? = navigationHost

    /** The activity's navigation, under the other name the modules call it by. */
    fun navigator(): BaseFragment.HostCallbacks = hostCallbacks

    /** Closes this module through the activity's back stack. */
    fun navigateBack() = hostCallbacks.navigateBack()

    /** The fragment's SDK client, under the names the modules read it by. */
    val oax: OAX
        @JvmName("oax") get() = oa

    fun getOax(): OAX = oa

    fun oa(): OAX = oa

    /** Whether the bottom bar keeps this module's state and child stack when the tab changes. */
    open fun keepsState(): Boolean {
        return false
    }

    interface MapHost {
        /**
         * Adds a module map listener
         *
         * @param listener The listener to add ot the map
         */
        fun addMapListener(listener: MapFragment.MapEventListener)

        /**
         * Removes a module map listener
         *
         * @param listener The listener to remove from the map
         */
        fun removeMapListener(listener: MapFragment.MapEventListener)
        fun requestMapResult(listener: ResultListener<MapBoxFragment.MapInteraction>?)
        fun setBottomBarVisible(visible: Boolean)
        fun isMapReady(): Boolean
        fun setMapEnabled(enabled: Boolean)

        /** Runs the listener once the map can be used. */
        fun whenMapReady(listener: ResultListener<MapBoxFragment.MapInteraction>?) = requestMapResult(listener)

        fun addMapListener(listener: ResultListener<MapBoxFragment.MapInteraction>?) = requestMapResult(listener)

        fun setMapActive(active: Boolean) = setMapEnabled(active)

        fun getMapController(): MapHost? = this
    }

    /**
     * Callback to a component that is used to display the navigation menu.
     */
    interface NavigationHost {
        /**
         * Requests the current navigation menu state
         *
         * @return Current MenuConfig
         */
        val navigationConfig: MenuConfig

        /**
         * Resets the current navigation
         */
        fun resetNavigation()

        /** Reading the config applies the current module's menu and map options again. */
        fun updateNavigation() {
            navigationConfig
        }

        fun invalidateNavigation() = updateNavigation()

        fun updateMapConfig() = updateNavigation()

        fun updateLayout() = updateNavigation()

        fun getMapHost(): MapHost? = this as? MapHost

        fun invalidateMapConfig() = updateNavigation()

        /** Opens the navigation drawer. */
        fun openMenu() = resetNavigation()

        /** Closes the top screen when the host also holds the back stack. */
        fun close() {
            (this as? BaseFragment.HostCallbacks)?.popBackStack()
        }
    }
}
