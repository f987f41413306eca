package com.zendelix.showcase.content.related;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;
import com.zendelix.showcase.map.overlay.PagedResult;
import com.zendelix.showcase.viewmodel.IdentifiableListViewModel;
import com.zendelix.showcase.viewmodel.RelatedOoiViewModel2;
import com.zendelix.showcase.content.EmptyViewConfiguration;
import com.zendelix.showcase.content.OoiListFragment;
import com.zendelix.showcase.content.SelectionAdapter;
import com.zendelix.showcase.content.comment.CommentItemView;
import com.zendelix.showcase.content.snippet.query.CommentSource;
import com.zendelix.showcase.content.snippet.query.IdListOoiDataSource;
import com.zendelix.showcase.content.snippet.query.OoiDataSource;
import com.zendelix.showcase.content.snippet.query.RelatedSnippetSource;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DividerConfig;
import com.zendelix.showcase.framework.adapter.DividerDecoration;
import com.zendelix.showcase.framework.animation.ImageKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows the related content of a given ooi id.
 */
public class RelatedContentFragment extends OoiListFragment
        implements ImageKeys.SharedElementProvider
{

    /**
     * A listener that will be called when items have loaded.
     */
    public interface OnItemsLoadedListener
    {
        void onItemsLoaded(RelatedContentFragment source, PagedResult<OoiDetailed> result);
    }

    /**
     * A listener that will be called when clicking an item.
     */
    public interface OnItemClickListener
    {

        void onItemClick(RelatedContentFragment source, OoiDetailed detailed);

        void onEditClick(RelatedContentFragment source, OoiDetailed detailed);

        void onImageClick(RelatedContentFragment source, OoiDetailed detailed, int imageIndex);

        void onAuthorClick(RelatedContentFragment source, OoiDetailed detailed, Author author);

        void onShowAnswersClick(RelatedContentFragment source, OoiDetailed detailed);

    }

    private RelatedOoiViewModel2 relatedViewModel;

    @BaseFragment.FragmentDependency
    private OnItemClickListener itemListener;

    @BaseFragment.FragmentDependency
    private OnItemsLoadedListener loadedListener;

    // The paged result from the server.
    private PagedResult<OoiDetailed> result;

    // The currently loaded local items.
    private List<OoiDetailed> localItems;

    public RelatedContentFragment()
    {

    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Observed values are taken to be pages of OoiDetailed and go through the same merge as pages
     * loaded directly.
     */
    @Override
    public void onChanged(Object ret)
    {
        //noinspection unchecked
        onPageLoaded((PagedResult<OoiDetailed>) ret);
    }

    @Override
    protected boolean shouldShowAds()
    {
        return true;
    }

    @Override
    protected SelectionAdapter<?> createAdapter()
    {
        return createRelatedContentAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        RecyclerView recyclerView = getRecyclerView();

        // Without arguments, nested scrolling stays enabled.
        recyclerView.setNestedScrollingEnabled(getArguments() == null ||
                getArguments().getBoolean("nested_scrolling_enabled", true));

        // Swipe-to-refresh is on unless the arguments turn it off. The RecyclerView is taken out
        // of the container and wrapped, keeping its layout params and going back in at index 0, so
        // it stays first among the container's children.
        if (getArguments() == null || getArguments().getBoolean("swipe_to_refresh", true)) {
            ViewGroup.LayoutParams parentParams = recyclerView.getLayoutParams();
            SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(requireContext());
            swipeRefreshLayout.setDistanceToTriggerSync(600);
            swipeRefreshLayout.setOnRefreshListener(this::onSwipeRefresh);
            getContainer().removeView(recyclerView);
            swipeRefreshLayout.addView(recyclerView, parentParams);
            getContainer().addView(swipeRefreshLayout, 0, parentParams);
        }

        DividerConfig config = DividerConfig.builder()
                .setInset(32)
                .setMargin(16)
                .setDrawLast(true)
                .build(getContext());

        recyclerView.addItemDecoration(new DividerDecoration(config));

        int padding = DisplayUtils.dpToPixelSize(requireContext(), 16F);
        // Only vertical padding of 16dp is added, so rows still reach the horizontal edges.
        recyclerView.setPadding(0, padding, 0, padding);

        return v;
    }

    private void onSwipeRefresh()
    {
        getDataSource().reload();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Check for Bundle
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        // Get related args
        String ooiId = args.getString("ooi_id");
        int[] relatedContentTypes = args.getIntArray("related_content_types");

        // Observe the local items
        if (relatedViewModel != null && ooiId != null && relatedContentTypes != null) {
            // The int array in the bundle holds the types written by Builder.toBundle, and it is
            // turned back into a set here.
            Set<RelatedQuery.Type> typeSet = ParcelableUtils.setFromIntArray(relatedContentTypes, RelatedQuery.Type.class);
            relatedViewModel.getRelated(ooiId, typeSet).observe(getLifecycleOwner(), this::setLocalItems);
        }
    }

    private void setLocalItems(List<OoiDetailed> localItems)
    {
        // Should we insert the local items at top?
        boolean isInsertLocalItemsAtTop = getArguments() != null && getArguments().getBoolean("insert_local_items_at_top", true);

        // When appending at the end the list is reversed on a copy, so the observed list itself is
        // not changed.
        if (!isInsertLocalItemsAtTop && localItems != null) {
            localItems = new ArrayList<>(localItems);
            Collections.reverse(localItems);
        }

        // Should we scroll to the changed local items?
        boolean scrollTop = this.localItems != null &&
                localItems != null &&
                !localItems.isEmpty() &&
                !localItems.equals(this.localItems);

        // This must be stored before merging, because mergeLocalItems reads the field.
        this.localItems = localItems;

        // Merge it with the existing items
        mergeLocalItems();

        // Scroll only when the local items changed and we have a list and an adapter
        if (scrollTop && getRecyclerView() != null && getAdapter() != null) {
            int index = 0;
            if (!isInsertLocalItemsAtTop) {
                index = ((RelatedContentAdapter) getAdapter()).getDataCount() - 1;
            }
            // Scrolls to the first row when local items go on top, otherwise to the last row the
            // adapter displays.
            getRecyclerView().scrollToPosition(index);
        }
    }

    /**
     * Rebuilds the displayed result from the last server result plus the local items, so it can
     * run again whenever either one changes. The stored server result is never changed; merging
     * works on copies.
     */
    private void mergeLocalItems()
    {
        if (result != null && localItems != null) {
            // Local cache
            List<OoiDetailed> cachedResults = new ArrayList<>(result.getAllElements());
            List<OoiDetailed> cachedCurrent = result.getCurrentPage() != null
                    ? new ArrayList<>(result.getCurrentPage())
                    : null;

            // Check for position
            boolean isInsertLocalItemsAtTop = getArguments() != null && getArguments().getBoolean("insert_local_items_at_top", true);

            // Insert local items into the current page
            if (cachedCurrent != null) {
                // Local items go into the current page only when every loaded element is in that
                // page, i.e. only the first page is loaded. Otherwise they would show at the top
                // of a later page.
                if (isInsertLocalItemsAtTop && cachedResults.size() == cachedCurrent.size()) {
                    // When we insert at top first check if we're showing the first page
                    cachedCurrent.addAll(0, localItems);
                }
                else if (!isInsertLocalItemsAtTop) {
                    // Just add when we append to end
                    cachedCurrent.addAll(localItems);
                }
            }

            // Top or bottom?
            if (isInsertLocalItemsAtTop) {
                // Local items are always merged into the full element list, whatever happens to
                // the current page. For example, 20 loaded elements and 2 local items give 22
                // elements.
                cachedResults.addAll(0, localItems);
            }
            else {
                cachedResults.addAll(localItems);
            }

            // Same pager with the merged items
            super.onPageLoaded(new PagedResult<>(result.getPager(), cachedResults, cachedCurrent));
        }
        else if (result != null) {
            // With no local items yet, the server result is passed on unchanged.
            super.onPageLoaded(result);
        }
    }

    @Override
    public void onPageLoaded(PagedResult<OoiDetailed> result)
    {
        // The raw server result is kept so that later local-item updates can be merged into it
        // again. Passing it straight to super would lose the local items.
        this.result = result;
        mergeLocalItems();
    }

    @Override
    protected void onResultReceived(PagedResult<OoiDetailed> result)
    {
        // Stop the refresh indicator
        if (getRecyclerView() != null &&
                getRecyclerView().getParent() instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) getRecyclerView().getParent()).setRefreshing(false);
        }

        // The listener field is copied to a local first, so the null check and the call use the
        // same reference.
        OnItemsLoadedListener loadedListener = this.loadedListener;
        if (loadedListener != null) {
            loadedListener.onItemsLoaded(this, result);
        }
    }

    @Override
    protected IdentifiableListViewModel<OoiDetailed> createDataSource()
    {
        // The view model is also kept in a field so that onActivityCreated can observe local items
        // from the same instance.
        return relatedViewModel = new ViewModelProvider(this).get(RelatedOoiViewModel2.class);
    }

    protected RelatedContentAdapter createRelatedContentAdapter()
    {
        // Show answer buttons?
        boolean showAnswerButtons = getArguments() != null && getArguments().getBoolean("show_answer_buttons", true);

        // Create the related content adapter
        RelatedContentAdapter adapter = new RelatedContentAdapter(this, showAnswerButtons);
        adapter.setListener2(new RelatedContentAdapter.Listener()
        {

            @Override
            public void onAuthorClick(OoiDetailed detailed, Author author)
            {
                // Author clicks are dropped when the author has no id.
                if (itemListener == null || author == null || author.getId() == null) {
                    return;
                }

                itemListener.onAuthorClick(RelatedContentFragment.this, detailed, author);
            }

            @Override
            public void onImageClick(OoiDetailed comment, int imageIndex)
            {
                if (itemListener != null) {
                    itemListener.onImageClick(RelatedContentFragment.this, comment, imageIndex);
                }
            }

            // An edit tap on the adapter is reported as an item click.
            @Override
            public void onEdit(OoiDetailed comment)
            {
                if (itemListener != null) {
                    itemListener.onItemClick(RelatedContentFragment.this, comment);
                }
            }

            // An answer tap is reported through onEditClick.
            @Override
            public void onAnswer(OoiDetailed comment)
            {
                if (itemListener != null) {
                    itemListener.onEditClick(RelatedContentFragment.this, comment);
                }
            }

            @Override
            public void onShowAnswers(OoiDetailed comment)
            {
                if (itemListener != null) {
                    itemListener.onShowAnswersClick(RelatedContentFragment.this, comment);
                }
            }

        });

        // A negative value, including the default -1, leaves the adapter's item count unlimited.
        int maxItems = getArguments() != null ? getArguments().getInt("max_visible_items", -1) : -1;
        if (maxItems >= 0) {
            adapter.setMaxItems(maxItems);
        }

        return adapter;
    }

    @Override
    public List<Pair<View, String>> getSharedElements(Object... objects)
    {
        List<Pair<View, String>> pairs = new ArrayList<>();

        // An empty list is returned unless exactly one OoiDetailed is passed and the list exists.
        if (getRecyclerView() == null || objects == null || objects.length != 1 ||
                !(objects[0] instanceof OoiDetailed)) {
            return pairs;
        }

        OoiDetailed detailed = (OoiDetailed) objects[0];
        String id = detailed.getId();

        int pos = ((RelatedContentAdapter) getAdapter()).indexOfId(id);

        // An id that is not in the adapter gives no shared elements.
        if (pos == -1) {
            return pairs;
        }

        RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();
        View view = layoutManager != null
                ? layoutManager.findViewByPosition(pos)
                : null;

        // Shared elements come only from comment item views. Other rows, or rows not laid out
        // right now, give none.
        if (view instanceof CommentItemView) {
            CommentItemView commentItemView = (CommentItemView) view;
            pairs.addAll(commentItemView.getSharedElements(detailed));
        }

        return pairs;
    }

    public void refreshItems()
    {
        // A reload is skipped once the fragment is detached or its state is saved, or when there
        // is no data source yet.
        if (isDetached() || isStateSaved() || getDataSource() == null) {
            return;
        }
        getDataSource().reload();
    }

    public static class Builder
    {

        private OoiDataSource dataSource = null;
        private boolean nestedScrollingEnabled = true;
        private boolean swipeToRefresh = true;
        private boolean insertLocalItemsAtTop = true;
        private EmptyViewConfiguration emptyViewConfig = null;
        private boolean showAnswerButtons = true;
        private String ooiId;
        private int maxVisibleItems = -1;

        public Builder setOoiId(String ooiId)
        {
            this.ooiId = ooiId;
            return this;
        }

        public Builder setIdList(List<String> idList)
        {
            this.dataSource = new IdListOoiDataSource(idList);
            return this;
        }

        /**
         * The ooi id is taken from the query, but a null query still sets a related source holding
         * null.
         */
        public Builder setQuery(RelatedQuery query)
        {
            if (query != null) {
                setOoiId(query.getId());
            }
            this.dataSource = new RelatedSnippetSource(query);
            return this;
        }

        /**
         * A comment source is used here, so toBundle falls back to the reviews, questions and
         * community images types.
         */
        public Builder setOoiIdWithLimit(String ooiId, int startIndex)
        {
            this.ooiId = ooiId;
            CommentSource dataSource = new CommentSource(ooiId);
            dataSource.setStartIndex(startIndex);
            this.dataSource = dataSource;
            return this;
        }

        public Builder setNestedScrollingEnabled(boolean nestedScrollingEnabled)
        {
            this.nestedScrollingEnabled = nestedScrollingEnabled;
            return this;
        }

        public Builder setEmptyViewConfig(EmptyViewConfiguration emptyViewConfig)
        {
            this.emptyViewConfig = emptyViewConfig;
            return this;
        }

        public Builder setSwipeToRefresh(boolean swipeToRefresh)
        {
            this.swipeToRefresh = swipeToRefresh;
            return this;
        }

        public Builder setShowAnswerButtons(boolean showAnswerButtons)
        {
            this.showAnswerButtons = showAnswerButtons;
            return this;
        }

        public Builder setInsertLocalItemsAtTop(boolean insertLocalItemsAtTop)
        {
            this.insertLocalItemsAtTop = insertLocalItemsAtTop;
            return this;
        }

        public Builder setMaxVisibleItems(int maxVisibleItems)
        {
            this.maxVisibleItems = maxVisibleItems;
            return this;
        }

        public Bundle toBundle()
        {

            Bundle args = new Bundle();

            args.putString("ooi_id", ooiId);
            if (dataSource != null) {
                args.putParcelable("ooi_data_source", dataSource);

                // When building for remote query we have the configured types
                Set<RelatedQuery.Type> types = null;
                if (dataSource.getType() == OoiDataSource.DataSourceType.RELATED_QUERY) {
                    RelatedSnippetSource source = (RelatedSnippetSource) dataSource;
                    types = source.getQuery() != null
                            ? source.getQuery().getTypes()
                            : null;
                }

                // When not building from remote query we use reviews, questions and community images
                else {
                    types = new LinkedHashSet<>(Arrays.asList(
                            RelatedQuery.Type.REVIEWS,
                            RelatedQuery.Type.QUESTIONS,
                            RelatedQuery.Type.COMMUNITY_IMAGES));
                }

                // Add types to bundle, all types when none are set
                args.putIntArray("related_content_types", ParcelableUtils.asIntArray(
                        types != null && !types.isEmpty()
                                ? types
                                : new LinkedHashSet<>(Arrays.asList(RelatedQuery.Type.values()))));
            }
            args.putBoolean("nested_scrolling_enabled", nestedScrollingEnabled);
            args.putBoolean("swipe_to_refresh", swipeToRefresh);
            args.putBoolean("show_answer_buttons", showAnswerButtons);
            args.putBoolean("insert_local_items_at_top", insertLocalItemsAtTop);
            if (emptyViewConfig != null) {
                args.putParcelable("empty_view_configuration", emptyViewConfig);
            }

            // This is always written, so -1 in the bundle means no limit.
            args.putInt("max_visible_items", maxVisibleItems);

            return args;
        }

        public RelatedContentFragment build()
        {
            RelatedContentFragment fragment = new RelatedContentFragment();
            Bundle args = toBundle();
            fragment.setArguments(args);
            return fragment;
        }

    }

}
