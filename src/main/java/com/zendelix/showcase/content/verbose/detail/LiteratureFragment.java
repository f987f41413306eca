/*
 * Shows recommended literature and maps for tours and regions as text headers plus horizontal
 * galleries of linked items. The literature and map ids travel in the arguments bundle; onCreate
 * copies them into lists, and onActivityCreated loads snippets for both lists joined into one
 * request, literature first. When a list arrives, onSnippetsLoaded stores it and dispatches the
 * item again through apply(this), so the matching handle overload builds the views. handle then
 * splits the list back by the number of literature ids. A LoadingStateView at the top of the
 * container shows the busy, idle or error state, and its reload button asks the view model to
 * refresh.
 */
package com.zendelix.showcase.content.verbose.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.display.TextHelper;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.showcase.viewmodel.OoiSnippetsViewModel;
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.verbose.OoiDetailedUtils;
import com.zendelix.showcase.content.verbose.views.HeaderDescriptionView;
import com.zendelix.showcase.framework.DividerConfig;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.SnippetFragments;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LiteratureFragment extends OoiDetailBaseFragment implements SnippetListFragment.ItemClickListener {
    /**
     * Created in onCreateView and first used in onActivityCreated, so it relies on the view being
     * created before that callback runs.
     */
    private LoadingStateView loadingView;
    /**
     * The ids restored from arguments; the size of this list decides where the loaded snippet list
     * is split.
     */
    private List<String> literatureIds;
    /**
     * Map ids, always placed after the literature ids in the load request.
     */
    private List<String> mapIds;
    /**
     * Null until the first successful load, and handle adds nothing while it is null.
     */
    private List<OoiSnippet> snippets;
    private OoiSnippetsViewModel viewModel;

    public static boolean hasRecommendations(OoiDetailed ooi) {
        // True when the texts hold recommended literature or map text, or when either id list from
        // OoiDetailedUtils is non-empty.
        boolean hasRecommendations = ooi.getTexts() != null && (TextHelper.hasText(ooi.getTexts().getRecommendedLiterature()) || TextHelper.hasText(ooi.getTexts().getRecommendedMaps()));
        if (hasRecommendations || !OoiDetailedUtils.getLiteratureIds(ooi).isEmpty() || !OoiDetailedUtils.getMapIds(ooi).isEmpty()) {
            return true;
        }
        return false;
    }

    public static LiteratureFragment newInstance(@NonNull Context context, List<String> literatureIds, List<String> mapIds) {
        Bundle arguments = new Bundle();
        arguments.putInt("module_title_id", R.string.literature);
        // Both lists must be non-null because toArray is called on them; empty lists are stored as
        // empty arrays.
        arguments.putStringArray("literature_ids", literatureIds.toArray(new String[0]));
        arguments.putStringArray("maps_ids", mapIds.toArray(new String[0]));
        LiteratureFragment fragment = new LiteratureFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to this fragment.
        this.viewModel = new ViewModelProvider(this).get(OoiSnippetsViewModel.class);
        this.literatureIds = new ArrayList<>();
        this.mapIds = new ArrayList<>();
        if (getArguments() != null) {
            String[] literatureIdArray = getArguments().getStringArray("literature_ids");
            // Missing or empty arrays leave the lists empty, so the fragment also works without
            // these arguments.
            if (literatureIdArray != null && literatureIdArray.length > 0) {
                this.literatureIds.addAll(Arrays.asList(literatureIdArray));
            }
            String[] mapIdArray = getArguments().getStringArray("maps_ids");
            if (mapIdArray != null && mapIdArray.length > 0) {
                this.mapIds.addAll(Arrays.asList(mapIdArray));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Busy is shown before the request, so the user sees progress until onSnippetsLoaded
        // switches to idle or error.
        this.loadingView.setState(LoadingStateView.LoadingState.BUSY);
        List<String> allIds = new ArrayList<>();
        allIds.addAll(this.literatureIds);
        // Literature ids come first. With 2 literature and 3 map ids the request is [l1, l2, m1,
        // m2, m3], which handle splits at index 2.
        allIds.addAll(this.mapIds);
        // Each delivered result goes to onSnippetsLoaded.
        this.viewModel.loadOoiSnippets(allIds).observe(getLifecycleOwner(), loaded -> onSnippetsLoaded(loaded));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView != null) {
            // Gives the container 16 dp of top padding and no padding at the sides or bottom.
            rootView.findViewById(R.id.linear_layout_container).setPadding(0, DisplayUtils.dpToPixelSize(requireContext(), 16.0f), 0, 0);
        }
        // The loading view is the first child of the container, so the headers and galleries added
        // later appear below it.
        this.loadingView = new LoadingStateView(getContext());
        this.loadingView.setPaddingRelative(0, (int) getResources().getDimension(R.dimen.activity_vertical_margin), 0, 0);
        this.loadingView.setOnReloadClickListener(view -> onReloadClicked(view));
        addToContainer(this.loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return rootView;
    }

    private void onSnippetsLoaded(List<OoiSnippet> snippets) {
        // A null result counts as a failed load and switches the loading view to its error state,
        // where the reload listener applies.
        if (snippets != null) {
            this.snippets = snippets;
            if (getOoi() != null) {
                // apply(this) calls the handle overload for the item's type, so the views are
                // built only once snippets are set. Without an item the snippets are kept but
                // nothing is drawn.
                getOoi().apply(this);
                return;
            }
            return;
        }
        this.loadingView.setState(LoadingStateView.LoadingState.ERRONEOUS);
    }

    private void onReloadClicked(View view) {
        // Busy is shown again while the view model refreshes.
        this.loadingView.setState(LoadingStateView.LoadingState.BUSY);
        this.viewModel.refresh();
    }

    @Override
    public void handle(Tour ooi) {
        SnippetGalleryFragment mapsGallery;
        boolean headerVisible;
        List<OoiSnippet> list = this.snippets;
        // Until snippets have loaded, a call adds nothing.
        if (list != null) {
            this.loadingView.setState(LoadingStateView.LoadingState.IDLE);
            boolean hasIconAtTop = false;
            if (ooi.getTexts() != null) {
                HeaderDescriptionView literatureView = LayoutBuilder.addHeaderRow(requireContext(), getContainer(), R.string.bookRecommendations_author, ooi.getTexts().getRecommendedLiterature());
                // literatureView.hasDescription() is passed as the flag of the maps header.
                HeaderDescriptionView mapsView = LayoutBuilder.addHeaderWithDescriptionFlag(requireContext(), getContainer(), R.string.mapRecommendations_author, ooi.getTexts().getRecommendedMaps(), literatureView.hasDescription());
                // hasIconAtTop records whether either text header has content; it decides whether
                // the galleries below get a divider.
                hasIconAtTop = literatureView.hasDescription() || mapsView.hasDescription();
            }
            if (!this.literatureIds.isEmpty()) {
                // The literature gallery gets a divider only when a text header with content sits
                // above it.
                SnippetGalleryFragment literatureGallery = addSnippetFragment(R.string.bookRecommendations, "literature_fragment", hasIconAtTop);
                if (literatureGallery != null) {
                    // The first literatureIds.size() snippets are the literature. This needs the
                    // loaded list to hold at least that many items in request order, because
                    // subList throws otherwise.
                    literatureGallery.setSnippets(list.subList(0, this.literatureIds.size()));
                }
            }
            if (!this.mapIds.isEmpty()) {
                // The maps gallery gets a divider when a text header or the literature gallery is
                // above it; it goes without one only when neither is there.
                if (!hasIconAtTop && this.literatureIds.isEmpty()) {
                    headerVisible = false;
                } else {
                    headerVisible = true;
                }
                mapsGallery = addSnippetFragment(R.string.mapRecommendations, "maps_fragment", headerVisible);
                if (mapsGallery != null) {
                    // With 2 literature ids and a 5-item list, the maps get the items at indexes 2
                    // to 4.
                    mapsGallery.setSnippets(list.subList(this.literatureIds.size(), list.size()));
                }
            }
        }
    }

    /**
     * Region items are laid out exactly like tours: text headers, then the literature gallery,
     * then the maps gallery, from the same split of the loaded list.
     */
    @Override
    public void handle(Region ooi) {
        SnippetGalleryFragment mapsGallery;
        boolean headerVisible;
        List<OoiSnippet> list = this.snippets;
        if (list != null) {
            this.loadingView.setState(LoadingStateView.LoadingState.IDLE);
            boolean hasIconAtTop = false;
            if (ooi.getTexts() != null) {
                HeaderDescriptionView literatureView = LayoutBuilder.addHeaderRow(requireContext(), getContainer(), R.string.bookRecommendations_author, ooi.getTexts().getRecommendedLiterature());
                HeaderDescriptionView mapsView = LayoutBuilder.addHeaderWithDescriptionFlag(requireContext(), getContainer(), R.string.mapRecommendations_author, ooi.getTexts().getRecommendedMaps(), literatureView.hasDescription());
                hasIconAtTop = literatureView.hasDescription() || mapsView.hasDescription();
            }
            if (!this.literatureIds.isEmpty()) {
                SnippetGalleryFragment literatureGallery = addSnippetFragment(R.string.bookRecommendations, "literature_fragment", hasIconAtTop);
                if (literatureGallery != null) {
                    literatureGallery.setSnippets(list.subList(0, this.literatureIds.size()));
                }
            }
            if (!this.mapIds.isEmpty()) {
                if (!hasIconAtTop && this.literatureIds.isEmpty()) {
                    headerVisible = false;
                } else {
                    headerVisible = true;
                }
                mapsGallery = addSnippetFragment(R.string.mapRecommendations, "maps_fragment", headerVisible);
                // map snippets follow the literature snippets in the loaded list
                if (mapsGallery != null) {
                    // With a 5-item list and 2 literature ids, subList(2, 5) gives the three map
                    // snippets.
                    mapsGallery.setSnippets(list.subList(this.literatureIds.size(), list.size()));
                }
            }
        }
    }

    @Override
    public void onItemClick(SnippetListFragment snippetListFragment, OoiSnippet ooiSnippet) {
        // Item clicks reported to this listener are passed on to NavigationHelper together with
        // the gallery fragment that reported them.
        NavigationHelper.showSnippetFragment(snippetListFragment, ooiSnippet);
    }

    private SnippetGalleryFragment addSnippetFragment(@StringRes int titleResId, String fragmentTag, boolean addDivider) {
        SnippetGalleryFragment snippetGalleryFragment;
        // Returns null when FragmentExtensionsKt.isFragmentSafe reports false, and callers then
        // skip setting snippets.
        if (!FragmentExtensionsKt.isFragmentSafe(this)) {
            return null;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        // Looks up the gallery by tag, so a repeated handle call reuses the existing gallery
        // instead of adding a second one. In that case the divider is not added again either.
        Fragment f = fragmentManager.findFragmentByTag(fragmentTag);
        if (f == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (addDivider) {
                // The divider goes into the same transaction before the gallery, so it is placed
                // directly above it in the container, with inset 64 and margin 16.
                fragmentTransaction.add(R.id.linear_layout_container, SnippetFragments.FragmentFactory.newDividerFragment(DividerConfig.builder().setInset(64).setDrawLast(true).setMargin(16).build(getContext())));
            }
            // Galleries scroll horizontally, show at most 5 items and have ads off.
            SnippetListFragment.SnippetListBuilder factory = SnippetListFragment.showAdView().setMaxVisibleCount(5).setOrientation(RecyclerView.HORIZONTAL);
            snippetGalleryFragment = SnippetGalleryFragment.builder().setHeaderTitle(getString(titleResId)).setBundleFactory(factory.setAdsEnabled(false)).build();
            fragmentTransaction.add(R.id.linear_layout_container, snippetGalleryFragment, fragmentTag);
            // commitAllowingStateLoss commits even after the fragment state has been saved, at the
            // cost that the change may not survive a state restore.
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            // The cast relies on these tags only ever holding a SnippetGalleryFragment, which is
            // what this method adds under them.
            snippetGalleryFragment = (SnippetGalleryFragment) f;
        }
        return snippetGalleryFragment;
    }
}
