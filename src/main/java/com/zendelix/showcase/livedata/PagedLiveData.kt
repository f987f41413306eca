package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager
import com.zendelix.showcase.framework.DebugLog
import com.zendelix.showcase.map.overlay.PagedResult

abstract class PagedLiveData<T : Identifiable>(application: Application, private val pageSize: Int, intentFilterList: Array<out IntentFilter>?) : SavedValueLiveData<PagedResult<T>>(application, intentFilterList)
{
    /**
     * The current pager, non-null if a pager is available
     */
    private var pager: Pager<T>? = null

    /**
     * The number of the page loaded at the moment
     */
    private var pageIndex = 0

    /**
     * Request of the page currently being loaded
     */
    private var pendingRequest: BaseRequest<List<T>>? = null

    /**
     * All elements from the pager
     */
    private var items: MutableList<T> = ArrayList()

    enum class PagerAction {
        DELETE, RESTORE
    }

    protected abstract fun fetchPager(oax: OAX, pageSize: Int, forceFetch: Boolean, callback: (Pager<T>) -> Unit)

    /**
     * A result is dropped while nothing has been loaded yet, so replaceData or external delivery
     * cannot create the first value. Accepted results replace the items list, so later pages
     * append to the delivered elements.
     */
    override fun deliver(result: PagedResult<T>?) {
        if (value != null && result != null) {
            items = result.allElements.toMutableList()
            super.deliver(result)
        }
    }

    fun replaceData(newElements: List<T>) {
        value?.let { value ->
            val lastElements = newElements.subList(Math.max(newElements.size - pageSize, 0), newElements.size)
            val result = PagedResult(value.pager, newElements, ArrayList(lastElements))

            deliver(result)
        }
    }

    /**
     * Query the next page from this live data if it is available
     */
    fun queryNextPage() {

        DebugLog.logDebug("PagerLiveData", "pagerLiveData queryNextPage() pager is null?" + (pager != null))

        // Without a pager, the first page is loaded from scratch instead.
        if (pager != null) {
            loadNextPage(pager!!)
        } else {
            this.update()
        }
    }

    public override fun update() {
        initPager(false)
    }

    override fun refreshData() {
        initPager(true)
    }

    /** Loads the list again from its first page. */
    override fun reload() {
        initPager(false)
    }

    /**
     * Do actual loading
     * @param forceLoad whether to forcefully load the data
     */
    private fun initPager(forceLoad: Boolean) {

        DebugLog.logDebug("PagerLiveData", "pagerLiveData forceLoad()")

        // Replace pager with a new pager and clear loaded elements
        resetWithPager(null)

        // Get pager from the request
        fetchPager(client, pageSize, forceLoad) { pager ->
            if (pager != null) {

                // The reset runs again here because another page request may have started while
                // the pager was being fetched.
                resetWithPager(pager)

                // Generate the initial result with the first requested page
                loadNextPage(pager)
            }
        }
    }

    /**
     * Activate a new pager, clear all the items, reset the page index,
     * and cancel any pending request
     *
     * @param nextPager next pager to use
     */
    private fun resetWithPager(nextPager: Pager<T>?) {
        pager = nextPager
        pageIndex = 0

        pendingRequest?.cancel()

        // Clear cached elements
        items = ArrayList()
    }

    private fun loadNextPage(pager: Pager<T>) {
        DebugLog.logDebug("PagerLiveData", "loading page $pageIndex")

        // next() may return null when no page is left. In that case nothing is loaded and the
        // value stays unchanged.
        pendingRequest = pager.next()

        DebugLog.logDebug("PagerLiveData", "current request null $pendingRequest , ${pendingRequest == null}")
        pendingRequest?.async { elements ->
            onPageLoaded(pager, elements)
        }
    }

    // Event triggered when a page is loaded
    private fun onPageLoaded(mPager: Pager<T>, currentPageElements: List<T>?) {
        // A failed page keeps pageIndex unchanged but still publishes a result with null current
        // elements. Observers can detect the failure from that null.
        if (currentPageElements != null) {
            items.addAll(currentPageElements)

            DebugLog.logDebug("PagerLiveData", "added ${currentPageElements.size} elements for page $pageIndex")
            DebugLog.logDebug("PagerLiveData", "all elements have size ${items.size} at page $pageIndex")
            pageIndex++
        }
        // The mutable items list itself is shared with the result. Later pages therefore also
        // change the elements of results that were already delivered.
        value = PagedResult(mPager, items, currentPageElements)
    }

    /**
     * Drops the pager and the loaded elements.
     */
    fun clear() {
        resetWithPager(null)
        value = null
    }

    abstract fun performAction(action: PagerAction)

    open fun performDelete() {
        performAction(PagerAction.DELETE)
    }
}
