/*
 * Keeps one flat row list for a RecyclerView: wrapped data items, with header, ad and banner rows
 * mixed in, and always one loading row at the end. setItems rebuilds that list from plain data and
 * reports the change either as a full refresh or as a DiffUtil result. Binding the last row while
 * the state is idle is what starts paging: the callback is asked for the next page, and it is
 * expected to call setItems again. View types -1 to -4 select the adapter's own rows, and the
 * three abstract methods build and bind every other row. Changes to the loading state refresh that
 * last row through a main-looper post.
 */
package com.zendelix.showcase.framework.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.showcase.DeveloperSettings;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.AdMobVisibility;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.framework.views.AdMobView;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.framework.views.ProBannerView2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Adapter dealing with ads, headers, loading more data items with an item at the end of the list and dispatching of click
 * listeners.
 */

public abstract class PagingAdapter<T>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ProBannerView2.ActionListener
{
    /**
     * Keys are 0-based indexes into the data list passed to setItems, and each header row goes
     * right before the item at its key; a null map adds no headers.
     */
    public interface HeaderProvider<T>
    {
        @Nullable
        Map<Integer, String> generateHeaders(List<T> items);
    }
    /**
     * Read only by the diff in setItems; while null, row equality decides content sameness too.
     */
    private ContentComparator<T> comparator;

    private final BaseFragment fragment;
    /**
     * Bound to the main looper, so notify calls and page loads triggered from onBindViewHolder run
     * after the current bind returns, not during it.
     */
    private final Handler handler;

    /**
     * Invariant: the last entry is always a LoadingItem, so getLastPosition always points at the
     * loading row.
     */
    private List<ListItem> items;
    private PagingCallback pagingCallback;
    private LoadingStateView.LoadingState loadingState;

    private String loadingMessage;

    /**
     * A value of -1 (or any value ≤ 0) adds no banner rows, because setItems only inserts them
     * when the interval is > 0.
     */
    private int footerInterval;
    private int headerInterval;
    private final boolean adsDisabled;
    private boolean compactAds;
    /**
     * -1 means no limit; any value ≥ 0 truncates the data in setItems and stops paging in
     * onBindViewHolder once reached.
     */
    private int maxItems;

    private HeaderProvider<T> headerProvider;
    /**
     * Counts ad binds over the adapter's life and is never reset, so the same ad row gets a new
     * index each time it is rebound.
     */
    private int adIndex = 0;

    protected PagingAdapter(BaseFragment fragment)
    {
        super();

        this.fragment = fragment;
        this.handler = new Handler(Looper.getMainLooper());
        this.items = new ArrayList<>();
        // Starting with only the loading row makes the first non-empty setItems take the
        // full-refresh path, since oldItems.size() is 1.
        this.items.add(new LoadingItem());

        // loadingState is still null here, so this always stores IDLE and posts a footer refresh.
        setLoadingState(LoadingStateView.LoadingState.IDLE);

        // TODO: Why does the adapter care about this?
        DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(fragment.requireContext());
        // Read once; it later decides the ad margin and whether AdMobVisibility is applied to new
        // ad views.
        adsDisabled = developerSettings != null && developerSettings.shouldHideAdvertising();

        compactAds = false;

        // We must call explicitly to reset header and footer intervals. To avoid this, we should use defaults instead of -1 (disabled).
        clearHeaderInterval();
        clearFooterInterval();
        
        maxItems = -1;
    }

    /**
     * Sets the number of items after which a ProBanner should be displayed
     *
     * @param interval Banner display every interval elements
     */
    public void setFooterInterval(int interval)
    {
        footerInterval = interval;
    }

    public void clearFooterInterval()
    {
        footerInterval = -1;
    }

    /**
     * Sets the number of items after which an ad should be displayed
     *
     * @param interval Ad display every interval elements
     */
    public void setHeaderInterval(int interval)
    {
        headerInterval = interval;
    }

    public void clearHeaderInterval()
    {
        headerInterval = -1;
    }

    public void setHeaderProvider(HeaderProvider<T> headerProvider)
    {
        this.headerProvider = headerProvider;
        // Rebuilds from getItems, which returns only data rows, so the old headers, ads and
        // banners are dropped and created again with the new provider.
        setItems(getItems());
    }

    public void setCompactAds(boolean compactAds)
    {
        if (compactAds != this.compactAds) {
            this.compactAds = compactAds;
            // compactAds is read only in onCreateViewHolder (ad margin, banner refresh), so the
            // flag matters for holders created after this call.
            notifyDataSetChanged();
        }
    }

    public void setMaxItems(int maxItems)
    {
        this.maxItems = maxItems;
        // Rebuilds from the current data, which may already be cut: with 25 items and a limit of
        // 10, raising the limit to 20 still shows 10 until setItems gets the full list again.
        setItems(getItems());
    }

    /**
     * Sets the {@link ContentComparator} that is used to compare the contents of items. If not set, item equality is
     * used instead.
     */
    protected void setComparator(ContentComparator<T> comparator)
    {
        this.comparator = comparator;
    }

    public void setItems(List<T> items)
    {
        if (maxItems >= 0 && items != null) {
            // Copies the head of the list, so the caller's list is never changed; a limit of 0
            // empties it and leads to the reset below.
            items = new ArrayList<>(items.subList(0, Math.min(maxItems, items.size())));
        }
        
        // Empty or null data leaves only a fresh loading row and a full refresh; the loading state
        // itself is left as it was.
        if (items == null || items.isEmpty()) {
            this.items.clear();
            this.items.add(new LoadingItem());
            notifyDataSetChanged();
            return;
        }

        // The old list is kept for the diff while the field gets a new list.
        List<ListItem> oldItems = this.items;
        this.items = new ArrayList<>();

        int adInterval = headerInterval;
        if (items.size() != 0 && adInterval > items.size()) {
            // Caps the ad interval to the list size so short lists still get one ad after the last
            // item; the cap applies to this call only.
            adInterval = items.size();
        }

        Map<Integer, String> headers = null;
        if (headerProvider != null) {
            headers = headerProvider.generateHeaders(items);
        }

        // index counts data items only. Worked example with ad interval 3, banner interval 5 and 7
        // items: d0 d1 d2 Ad d3 d4 Banner d5 Ad d6 Loading. At a shared multiple such as 15, the
        // ad comes before the banner.
        int index = 0;
        for (T item : items) {
            String header = null;
            if (headers != null) {
                header = headers.get(index);
            }
            if (header != null) {
                this.items.add(new HeaderItem(header));
            }
            this.items.add(new ListItem(item, getViewType(item)));
            index++;
            if (adInterval > 0 && index % adInterval == 0) {
                this.items.add(new AdItem());
            }
            if (footerInterval > 0 && index % footerInterval == 0) {
                this.items.add(new BannerItem());
            }
        }

        // Add loading indicator item again
        this.items.add(oldItems.get(oldItems.size() - 1));

        // Only the loading row before means nothing shown could be matched, so a full refresh is
        // used.
        if (oldItems.size() == 1) { // Only loading indicator -> probably first set
            notifyDataSetChanged();

        } else {
            // The diff runs on the calling thread, after the field already holds the new list, and
            // is then dispatched to this adapter.
            DiffUtil.calculateDiff(new DiffUtil.Callback()
            {
                @Override
                public int getOldListSize()
                {
                    return oldItems.size();
                }

                @Override
                public int getNewListSize()
                {
                    return PagingAdapter.this.items.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
                {
                    // Row equality compares view type and value, so any two ad rows match, any two
                    // banner rows match, and header rows match only if their text is the same.
                    return oldItems.get(oldItemPosition).equals(PagingAdapter.this.items.get(newItemPosition));
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
                {
                    if (comparator == null) {
                        return areItemsTheSame(oldItemPosition, newItemPosition);
                    }

                    ListItem oldChild = oldItems.get(oldItemPosition);
                    ListItem newChild = PagingAdapter.this.items.get(newItemPosition);

                    // Ad, banner, header and loading rows have a null value and fall back to row
                    // equality here.
                    if (oldChild == null || newChild == null || oldChild.value == null || newChild.value == null) {
                        return areItemsTheSame(oldItemPosition, newItemPosition);
                    }

                    return comparator.areContentsSame(oldChild.value, newChild.value);
                }

            }).dispatchUpdatesTo(this);
        }
    }

    public void clearItems()
    {
        // The number of rows before the loading row; with 11 rows, 10 are removed starting at
        // position 0 and the loading row remains.
        int positionStart = items.size() - 1;
        items.clear();
        items.add(new LoadingItem());
        notifyItemRangeRemoved(0, positionStart);
    }

    public List<T> getItems()
    {
        // Skips every row with a null value, so headers, ads, banners and the loading row are left
        // out, and so is any null element that was passed to setItems.
        List<T> list = new ArrayList<>();
        for (ListItem item : items) {
            if (item.value != null) {
                list.add(item.value);
            }
        }

        return list;
    }

    public int getDataCount()
    {
        int count = 0;
        for (ListItem item : items) {
            if (item.value != null) {
                count++;
            }
        }
        return count;
    }

    public T getItem(int position)
    {
        // position is an adapter position that counts the extra rows; the result is null when out
        // of range and also for any non-data row.
        if (position >= this.items.size() || position < 0) {
            return null;
        }

        return this.items.get(position).value;
    }

    /**
     * Returns the adapter position of the first matching data row, not its index in the data list,
     * or -1 if none matches.
     */
    public int indexOf(ItemMatcher<T> itemMatcher)
    {
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item.value != null && itemMatcher.matches(item.value)) {
                return i;
            }
        }

        return -1;
    }

    public boolean hasData()
    {
        return getDataCount() > 0;
    }

    /**
     * Returns whether data are currently being loaded.
     *
     * @return true, if the loading state is busy, false otherwise
     */
    public boolean isBusy()
    {
        return loadingState.isBusy();
    }

    public void setPagingCallback(PagingCallback callback)
    {
        pagingCallback = callback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The loading row, always the last position.
        if (viewType == -1) {

            LoadingStateView loadingView = (LoadingStateView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_loading_state, parent, false);

            return new LoadingViewHolder(this, loadingView);

        } else if (viewType == -2) {

            DebugLog.logDebug("AdView", "PagingRecyclerViewAdapter::onCreateViewHolder(): Create AdmobView");

            // The ad row; its margin and visibility depend on compactAds and adsDisabled as they
            // are when the holder is created.
            AdMobView adView = new AdMobView(parent.getContext(), AdMobVisibility.BannerType.EXTERNAL_SMALL, false);

            adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Add margin unless ads are compact or disabled
            int margin = !compactAds && !adsDisabled ? parent.getResources().getDimensionPixelSize(R.dimen.snippet_ad_margin) : 0;

            adView.setPadding(0, margin, 0, margin);

            if (!adsDisabled) {
                AdMobVisibility.applyToContext(parent.getContext(), compactAds, adView);
            }

            return new AdViewHolder(adView);

        } else if (viewType == -3) {

            final ProBannerView2 banner = new ProBannerView2(parent.getContext());
            // A banner action ends up in onAction, which navigates from the fragment.
            banner.setListener(this);

            banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            boolean compact = compactAds && !adsDisabled;
            banner.refresh(compact);

            return new BannerViewHolder(banner);

        } else if (viewType == -4) {

            final TextView view = new TextView(parent.getContext());
            final int padding16dp = DisplayUtils.dpToPixelSize(parent.getContext(), 16);

            // Header text is white in dark mode and black otherwise, on a plain TextView with 16
            // dp padding on every side.
            final int textColor = ContextCompat.getColor(parent.getContext(), LayoutBuilder.isDarkMode(parent.getContext()) ? R.color.oa_white : R.color.oa_black);
            view.setTextColor(textColor);
            view.setPadding(padding16dp, padding16dp, padding16dp, padding16dp);

            return new HeaderViewHolder(view);

        } else {

            // Every view type other than -1 to -4 goes to the subclass.
            return createItemViewHolder(parent, viewType);
        }
    }

    public void setLoadingState(LoadingStateView.LoadingState loadingState)
    {
        // Only a real change posts a refresh; because the post runs later, getLastPosition is read
        // when it runs and matches the list at that time.
        if (this.loadingState != loadingState) {
            this.loadingState = loadingState;
            handler.post(this::notifyFooterChanged);
        }
    }

    private void notifyFooterChanged()
    {
        notifyItemChanged(getLastPosition());
    }

    @Override
    public void onAction()
    {
        NavigationHelper.showDefaultKnowledge(fragment);
    }

    public void setLoadingMessage(String loadingMessage)
    {
        this.loadingMessage = loadingMessage;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ListItem item = items.get(position);

        // Paging is driven by binding: when the last row (the loading row) is bound while a
        // callback is set and the state is idle, the next page is requested or the end state is
        // shown.
        if (pagingCallback != null && loadingState.isIdle()) {

            if (position == getItemCount() - 1) { // TODO: This looks out of place and a little hacky.

                // Loads more only while no limit is set (the default -1) or the current data count
                // is below the item limit.
                if (pagingCallback.hasMore() && (maxItems < 0 || getDataCount() < maxItems)) {

                    // BUSY is set before the load, and the load runs 250 ms later on the main
                    // looper, after this bind has returned.
                    setLoadingState(LoadingStateView.LoadingState.BUSY);

                    handler.postDelayed(this::loadMore, 250);

                } else {

                    // The end of the data, or the item limit, is reached; the message state is
                    // shown only if a loading message was set.
                    if (loadingMessage != null) {
                        setLoadingState(LoadingStateView.LoadingState.IDLE_MESSAGE);

                    } else {
                        setLoadingState(LoadingStateView.LoadingState.IDLE);
                    }
                }
            }
            // TODO: Otherwise we could mark it as idle or idle_message.
        }

        // The loading row gets the message, if one is set, the current state and the retry
        // listener on each bind.
        if (item.viewType == -1) { // Paging indicator

            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;

            if (loadingMessage != null) {
                loadingViewHolder.setMessage(loadingMessage);
            }

            loadingViewHolder.setState(loadingState);
            loadingViewHolder.setOnReloadClickListener(this::onLoadingClick);

        } else if (item.viewType == -2) { // TODO: Make constants for item types.

            ((AdViewHolder) holder).bindPosition(adIndex++);
            // adIndex was already incremented by the bind above, so the logged index is one past
            // the value passed to bindPosition.
            DebugLog.logDebug("AdView", "onBindViewHolder at index: " + adIndex + " and position: " + position);

        } else if (item.viewType == -3) { // pro banner
            // nothing to do here

        } else if (item.viewType == -4) { // header

            ((HeaderViewHolder) holder).setText(((HeaderItem) item).text);

        } else { // The actual item

            // Only data rows reach the subclass, with the unwrapped value.
            bindItemViewHolder(item.value, holder);
        }
    }

    private void loadMore()
    {
        pagingCallback.loadNextPage();
    }

    private void onLoadingClick(View v)
    {
        // Check if user clicked a retry on error
        if (pagingCallback != null && pagingCallback.hasMore()) {
            setLoadingState(LoadingStateView.LoadingState.BUSY);
            pagingCallback.loadNextPage();
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        return this.items.get(position).viewType;
    }

    private int getLastPosition()
    {
        return getItemCount() - 1;
    }

    /**
     * Must not return -1 to -4: onCreateViewHolder and onBindViewHolder check those values first
     * and would treat such items as the adapter's own rows.
     */
    public abstract int getViewType(T item);

    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    public abstract void bindItemViewHolder(T item, RecyclerView.ViewHolder holder);

    /**
     * Implementations should call setItems with the full, grown list, since setItems replaces the
     * data rather than appending to it.
     */
    public interface PagingCallback
    {
        /**
         * Called when the end of the list is reached and more items are available. The implementation of the listener
         * should query the service for pages and prepared them for display. After they are prepared, adapter setter
         * methods like {@link PagingAdapter#setItems(List)} should be called to dispatch the changes.
         */
        void loadNextPage();

        /**
         * @return true, if there are more items to fetch
         */
        boolean hasMore();
    }

    public interface ContentComparator<T>
    {
        /**
         * @param one one object
         * @param two another object
         * @return true, if the items are identical, false otherwise
         */
        boolean areContentsSame(T one, T two);
    }

    /**
     * Used by indexOf, which tests only rows that hold a non-null value.
     */
    public interface ItemMatcher<T>
    {
        boolean matches(T item);
    }

    private static class AdViewHolder
            extends RecyclerView.ViewHolder
    {
        private final AdMobView adView;

        AdViewHolder(AdMobView adView)
        {
            super(adView);
            this.adView = adView;
        }

        void bindPosition(int position)
        {
            adView.resume();
            adView.setPosition(position);
            adView.pause();
        }
    }

    private static class BannerViewHolder
            extends RecyclerView.ViewHolder
    {
        BannerViewHolder(ProBannerView2 proBannerView)
        {
            super(proBannerView);
        }
    }

    public static class HeaderViewHolder
            extends RecyclerView.ViewHolder
    {
        private final TextView textView;

        HeaderViewHolder(TextView itemView)
        {
            super(itemView);

            this.textView = itemView;
        }

        public void setText(String s)
        {
            textView.setText(s);
        }
    }

    private static class LoadingViewHolder
            extends RecyclerView.ViewHolder
    {
        PagingAdapter<?> pagingAdapter;
        private final LoadingStateView loadingView;

        LoadingViewHolder(PagingAdapter<?> pagingAdapter, LoadingStateView loadingView)
        {
            super(loadingView);

            this.pagingAdapter = pagingAdapter;
            this.loadingView = loadingView;
        }

        void setMessage(String loadingMessage)
        {
            loadingView.setMessage(loadingMessage);
        }

        void setOnReloadClickListener(View.OnClickListener listener)
        {
            loadingView.setOnReloadClickListener(listener);
        }

        /**
         * IDLE shrinks the loading row to 0 by 0 so an idle list shows no trailing gap; every
         * other state shows it full width with wrapped height.
         */
        void setState(LoadingStateView.LoadingState loadingState)
        {
            loadingView.setState(loadingState);

            // Adjust height depending on the block state
            ViewGroup.LayoutParams params = loadingView.getLayoutParams();
            switch (loadingView.getState()) {
                case IDLE:
                    params.height = 0;
                    params.width = 0;
                    break;
                case ERRONEOUS:
                case IDLE_MESSAGE:
                case BUSY:
                case BUSY_MESSAGE:
                case ERRONEOUS_MESSAGE:
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    break;
            }
            loadingView.setLayoutParams(params);
        }
    }

    /**
     * An inner class, so each row can hold the adapter's T; the subclasses below fix the negative
     * view types of the adapter's own rows.
     */
    private class ListItem
    {
        private final T value;
        private final int viewType;

        private ListItem(T value, int viewType)
        {
            this.value = value;
            this.viewType = viewType;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            // The class check keeps rows of different subclasses apart even before view types are
            // compared.
            if (o == null || getClass() != o.getClass()) return false;

            try {
                ListItem listItem = (ListItem) o;

                if (viewType != listItem.viewType) return false;
                return Objects.equals(value, listItem.value);

            } catch (ClassCastException e) {
                DebugLog.logError(getClass().getName(), "Failed casting.");
            }

            return false;
        }

        @Override
        public int hashCode()
        {
            // Built from the same fields as equals, so rows that are equal also share a hash code.
            int result = value != null ? value.hashCode() : 0;
            result = 31 * result + viewType;
            return result;
        }
    }

    /**
     * Every LoadingItem equals every other one, so the diff treats the trailing row as unchanged
     * across rebuilds.
     */
    private class LoadingItem
            extends PagingAdapter<T>.ListItem
    {
        private LoadingItem()
        {
            super(null, -1);
        }
    }

    private class AdItem
            extends PagingAdapter<T>.ListItem
    {
        private AdItem()
        {
            super(null, -2);
        }
    }

    private class BannerItem
            extends PagingAdapter<T>.ListItem
    {
        private BannerItem()
        {
            super(null, -3);
        }
    }

    private class HeaderItem
            extends PagingAdapter<T>.ListItem
    {
        private final String text;

        private HeaderItem(String text)
        {
            super(null, -4);

            this.text = text;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // On top of the base check (same view type, both values null), two headers are equal
            // only if their text is equal.
            if (!super.equals(o)) return false;
            HeaderItem that = (HeaderItem) o;
            return Objects.equals(text, that.text);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(super.hashCode(), text);
        }
    }
}
