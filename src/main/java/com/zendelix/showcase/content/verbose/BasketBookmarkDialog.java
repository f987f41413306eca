/*
 * Shows a bottom sheet that lets the user add one or more item ids to an existing list or to a new
 * one. onCreate reads the ids from the arguments and gets a fragment-scoped BasketViewModel.
 * onCreateView builds the list and a create-list button whose behaviour follows the observed user.
 * onActivityCreated subscribes to the basket state. Each state change updates the loading view and
 * fills the adapter once. On BOOKMARKED the dialog notifies the host listener, requests a sync and
 * dismisses itself. A row tap and the create-list alert both end in bookmarkOoi with the same id
 * set.
 */
package com.zendelix.showcase.content.verbose;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.viewmodel.BasketViewModel;
import com.zendelix.showcase.viewmodel.UserViewModel3;
import com.zendelix.showcase.viewmodel.Resource;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DividerConfig;
import com.zendelix.showcase.framework.adapter.DividerDecoration;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.dialog.BottomSheetFragment;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.purchase.PurchaseSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements Observer so it can pass itself to observe(), and OnButtonClickListener so the alerts
 * it shows report their button clicks back here.
 */
public class BasketBookmarkDialog extends BottomSheetFragment implements
        Observer<Resource<BasketViewModel.BasketsState, BasketViewModel.BasketSnapshot>>,
        AlertDialogFragment.OnButtonClickListener {

    public interface BasketBookmarkListener {

        /**
         * The set passed is the dialog's own ooiIds instance. A Basket from the BOOKMARKED state
         * is passed as the basket argument.
         */
        void onBasketBookmarked(@NonNull BasketBookmarkDialog fragment, @NonNull BasketSnippet basket, @NonNull Set<String> ooiIds);

    }

    public static BasketBookmarkDialog newInstance(@NonNull OoiSnippet ooiSnippet) {
        // Wraps the single snippet id into the varargs factory.
        return newInstance(ooiSnippet.getId());
    }

    public static BasketBookmarkDialog newInstance(@NonNull List<String> ooiIds) {
        // An empty list becomes an empty array, so it still reaches the empty check below and
        // throws.
        return newInstance(ooiIds.toArray(new String[0]));
    }

    /**
     * Every factory ends here, and the ids and title resource are stored in the arguments. For
     * example, newInstance("a", "b") stores a two-element array under ARGS_OOI_ID_LIST.
     */
    public static BasketBookmarkDialog newInstance(@NonNull String... ooiIds) {
        if (ooiIds == null || ooiIds.length == 0) {
            throw new IllegalArgumentException("ooiIds must not be null or empty");
        }
        Bundle args = new Bundle();
        // Read back in onCreateView to set the sheet's title text.
        args.putInt("module_title_id", R.string.copyToList);
        args.putStringArray(ARGS_OOI_ID_LIST, ooiIds);
        args.putBoolean("start_expanded", true);

        BasketBookmarkDialog fragment = new BasketBookmarkDialog();
        fragment.setArguments(args);

        return fragment;
    }

    private static final String ARGS_OOI_ID_LIST = "ooi_id_list";

    /**
     * These tags are given to showDialog and compared with dialog.getTag() in onButtonClick to
     * tell the two alerts apart.
     */
    private static final String CREATE_BASKET_DIALOG = "create_list_dialog";
    private static final String CREATE_BASKET_PRO_BARRIER_DIALOG = "create_list_pro_barrier_dialog";

    /**
     * May be null, so it is checked before the BOOKMARKED callback.
     */
    @BaseFragment.HostScope
    private BasketBookmarkListener listener;

    /**
     * Ordered and free of duplicates. Its size decides whether updateBaskets marks the lists that
     * already contain the item, which happens only when there is exactly one id.
     */
    private Set<String> ooiIds;

    private BasketViewModel basketsViewModel;
    private LoadingStateView loadingStateView;

    private RecyclerView recyclerView;
    private BasketAdapter adapter;

    public BasketBookmarkDialog() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Covers a fragment created without going through newInstance, where the arguments or the
        // id array are absent.
        String[] ooiIdList = getArguments() != null ? getArguments().getStringArray(ARGS_OOI_ID_LIST) : null;
        if (ooiIdList == null) {
            throw new IllegalArgumentException("ooi id list must not be null");
        }

        // For example, ["a","b","a"] becomes {a, b} with size 2, kept in first-seen order.
        ooiIds = new LinkedHashSet<>(Arrays.asList(ooiIdList));

        // Scoped to this fragment, so the view model and its state live exactly as long as this
        // dialog.
        basketsViewModel = new ViewModelProvider(this).get(BasketViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder h = LayoutHolder.inflate(R.layout.fragment_bookmark_bottom_sheet_dialog, inflater, container);

        Bundle args = getArguments();
        if (args == null) {
            // Returns the bare inflated layout, leaving loadingStateView, recyclerView and adapter
            // unassigned.
            return h.getView();
        }

        String title = getString(args.getInt("module_title_id"));
        h.<TextView>findView(R.id.title).setText(title);

        loadingStateView = h.findView(R.id.loading_state);

        recyclerView = h.findView(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new BasketAdapter();
        recyclerView.setAdapter(adapter);

        Button createListButton = h.findView(R.id.button_create_list);

        // The button is reconfigured on every user emission, so a change in membership while the
        // sheet is open swaps its click handler and icon.
        UserViewModel3.forFragment(this).observe(getLifecycleOwner(), user -> {
            updateProButton(createListButton, user);
        });

        return h.getView();
    }

    /**
     * There are three outcomes: a pro user gets the create action, a non-pro user gets the
     * pro-barrier alert if upgrades are enabled, and otherwise the button is hidden.
     */
    private void updateProButton(Button createListButton, User user) {
        createListButton.setVisibility(View.VISIBLE);
        // A null user or a null membership counts as non-pro.
        if (user != null
                && user.getMembership() != null
                && user.getMembership().isProUser()) {
            createListButton.setActivated(true);
            createListButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    requireContext().getDrawable(R.drawable.ic_pro_checked), null);
            createListButton.setOnClickListener(this::onCreateListClicked);
        } else if (PurchaseSettings.isProUpgradeEnabled(requireContext())) {
            createListButton.setActivated(false);
            createListButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    requireContext().getDrawable(R.drawable.ic_pro_group_b_24dp), null);
            createListButton.setOnClickListener(this::onProRequiredClicked);
        } else {
            createListButton.setVisibility(View.GONE);
        }
    }

    private void onCreateListClicked(View v) {
        // The typed name comes back through onButtonClick under CREATE_BASKET_DIALOG.
        showDialog(AlertDialogFragment.builder()
                .title(getString(R.string.list_create))
                .inputEnabled(true)
                .inputHint(getString(R.string.poi_title))
                .positiveButton(getString(R.string.create))
                .build(), CREATE_BASKET_DIALOG);
    }

    private void onProRequiredClicked(View v) {
        // A positive answer opens the create-list help page in onButtonClick.
        showDialog(AlertDialogFragment.builder()
                .title(getString(R.string.alert_createlist_nopro_head))
                .message(getString(R.string.alert_createlist_nopro_text))
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.cancel))
                .build(), CREATE_BASKET_PRO_BARRIER_DIALOG);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Subscribed after the view exists, because onBasketsStateChanged writes to
        // loadingStateView and the adapter, both set up in onCreateView.
        basketsViewModel.getBasketsState().observe(getLifecycleOwner(), this);
    }

    // AlertDialogFragment.OnButtonClickListener

    @Override
    public void onButtonClick(@NonNull AlertDialogFragment dialog, int which) {
        if (CREATE_BASKET_DIALOG.equals(dialog.getTag())) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String listName = dialog.getInputText();

                // A null basket id with a name asks the view model for a new list. Row taps do the
                // opposite, passing an id and a null name.
                basketsViewModel.bookmarkOoi(null, listName, ooiIds);
            }
        }

        if (CREATE_BASKET_PRO_BARRIER_DIALOG.equals(dialog.getTag())) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                NavigationHelper.showPage(this, new KnowledgePageFragment.Config(NavigationHelper.HelpPage.CREATE_LIST));
            }
        }
    }

    @Override
    public void onChanged(@Nullable Resource<BasketViewModel.BasketsState, BasketViewModel.BasketSnapshot> resource) {
        onBasketsStateChanged(resource);
    }

    @MainThread
    public void onBasketsStateChanged(@Nullable Resource<BasketViewModel.BasketsState, BasketViewModel.BasketSnapshot> resource) {
        // Null emissions are ignored and leave the current view state as is.
        if (resource == null) {
            return;
        }
        switch (resource.getState()) {
            case LOADING_BASKETS:
                loadingStateView.setState(LoadingStateView.LoadingState.BUSY);
                break;
            case LOADED_BASKETS:
                loadingStateView.setState(LoadingStateView.LoadingState.IDLE);
                if (resource.getData() != null) {
                    showBaskets(resource.getData().getSnippets());
                }
                break;
            case ERROR:
                loadingStateView.setState(LoadingStateView.LoadingState.ERRONEOUS);
                loadingStateView.setOnReloadClickListener(this::onReloadClicked);
                break;
            // Keeps the list visible while the bookmark request is busy. showBaskets only fills
            // the adapter if it is still empty.
            case BOOKMARKING:
                loadingStateView.setState(LoadingStateView.LoadingState.BUSY);
                if (resource.getData() != null) {
                    showBaskets(resource.getData().getSnippets());
                }
                break;
            // Dismisses even when the data is null; the listener and the sync are then skipped.
            case BOOKMARKED:
                loadingStateView.setState(LoadingStateView.LoadingState.IDLE);
                if (resource.getData() != null) {
                    Basket bookmarkedBasket = resource.getData().getBasket();
                    if (listener != null && bookmarkedBasket != null) {
                        listener.onBasketBookmarked(this, bookmarkedBasket, ooiIds);
                    }

                    // MY_MAP is compared against the basket's local id; any other list triggers a
                    // BASKETS sync only.
                    if (bookmarkedBasket != null && bookmarkedBasket.getId().equals(BasketsRepository.BasketId.MY_MAP.getLocalId())) {
                        // MY_MAP has a own repository as well, sync both
                        RepositoryManager.instance(getContext()).requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
                    } else {
                        RepositoryManager.instance(getContext()).requestSync(Repository.Type.BASKETS);
                    }
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    private void onReloadClicked(View view) {
        // reloadBaskets returns a separate source, and this same observer is attached to it, so
        // emissions from both sources reach onBasketsStateChanged.
        basketsViewModel.reloadBaskets().observe(getLifecycleOwner(), this);
    }

    @MainThread
    private void showBaskets(List<BasketSnippet> baskets) {
        // Only the first fill that produces rows is applied. Later emissions leave the order and
        // the "already contains" marks as first built, while an empty list still allows a later
        // fill.
        if (adapter.getItemCount() == 0) {
            adapter.updateBaskets(ooiIds, baskets);

            // The divider is added only when there are more rows than BasketId entries minus one.
            // If the enum had four entries, that means more than three rows, with 3 passed to
            // DividerDecoration.
            if (adapter.getItemCount() > BasketsRepository.BasketId.values().length - 1) {
                recyclerView.addItemDecoration(new DividerDecoration(DividerConfig
                        .builder()
                        .setInset(32).build(getContext()), BasketsRepository.BasketId.values().length - 1));
            }

            // Runs only on this first fill, right after the rows exist.
            applyArguments();
        }
    }

    /**
     * Caches the title and icon views of one row so binding skips repeated lookups.
     */
    private static class BasketViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final ImageView iconView;

        BasketViewHolder(View view) {
            super(view);

            titleView = view.findViewById(R.id.text);
            iconView = view.findViewById(R.id.image);
        }

    }

    protected class BasketAdapter extends RecyclerView.Adapter<BasketViewHolder> {

        private final List<BasketSnippet> baskets = new ArrayList<>();
        /**
         * Ids of the lists that already hold the single item. It stays empty when several items
         * are being added.
         */
        private final Set<String> containingBasketIds = new HashSet<>();

        private BasketAdapter() {
        }

        void updateBaskets(Set<String> ooiIds, List<BasketSnippet> baskets) {
            containingBasketIds.clear();
            if (ooiIds.size() == 1) {
                // Looked up synchronously from the repository for the one id in the set.
                containingBasketIds.addAll(RepositoryManager.instance(requireContext()).getBaskets().getContainingBaskets(ooiIds.iterator().next()));
            }

            this.baskets.clear();

            if (baskets != null) {
                // Predefined lists go first and user lists after, each keeping its incoming order.
                // For example, [custom1, DEFAULT, custom2, DONE] becomes [DEFAULT, DONE, custom1,
                // custom2].
                Set<String> predefinedBasketIds = new HashSet<>();
                for (BasketsRepository.BasketId basketId : BasketsRepository.BasketId.values()) {
                    predefinedBasketIds.add(basketId.getLocalId());
                }

                List<BasketSnippet> referenceBaskets = new ArrayList<>();
                for (BasketSnippet basketSnippet : baskets) {
                    if (predefinedBasketIds.contains(basketSnippet.getId())) {
                        this.baskets.add(basketSnippet);
                    } else {
                        referenceBaskets.add(basketSnippet);
                    }
                }

                this.baskets.addAll(referenceBaskets);
            }

            // A full refresh, because both the rows and the membership marks may have changed.
            notifyDataSetChanged();
        }

        @Override
        public BasketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.list_item_bookmark_bottom_sheet_dialog, parent, false);

            return new BasketViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(BasketViewHolder h, int position) {
            final BasketSnippet snippet = baskets.get(position);

            h.titleView.setText(snippet.getTitle());

            // Predefined lists get their own icons; every other id falls through to the generic
            // list icon.
            if (snippet.getId().equals(BasketsRepository.BasketId.DEFAULT.getLocalId())) {
                h.iconView.setImageResource(R.drawable.ic_bookmark_24dp);
            } else if (snippet.getId().equals(BasketsRepository.BasketId.DONE.getLocalId())) {
                h.iconView.setImageResource(R.drawable.ic_checkmark_24dp);
            } else if (snippet.getId().equals(BasketsRepository.BasketId.PLANNED.getLocalId())) {
                h.iconView.setImageResource(R.drawable.ic_eye_24dp);
            } else if (snippet.getId().equals(BasketsRepository.BasketId.MY_MAP.getLocalId())) {
                h.iconView.setImageResource(R.drawable.ic_my_map_24dp);
            } else {
                h.iconView.setImageResource(R.drawable.ic_list_24dp);
            }

            if (containingBasketIds.contains(snippet.getId())) {
                // Tints the icon with the group colour at alpha 200 to mark lists that already
                // contain the item.
                int pressedColor = ContextCompat.getColor(requireContext(), R.color.customer_colors__group_b);
                h.iconView.setColorFilter(Color.argb(200, Color.red(pressedColor), Color.green(pressedColor), Color.blue(pressedColor)));
            } else {
                // The filter is cleared explicitly because holders are recycled and could keep a
                // previous row's tint.
                h.iconView.setColorFilter(null);
            }

            // Rebound on each bind so a recycled row acts on its current snippet.
            h.itemView.setOnClickListener(view -> onBasketClicked(snippet, view));
        }

        private void onBasketClicked(BasketSnippet snippet, View view) {
            // Only sends the request; the result returns as BOOKMARKING and then BOOKMARKED
            // through the observed state.
            basketsViewModel.bookmarkOoi(snippet.getId(), null, ooiIds);
        }

        @Override
        public int getItemCount() {
            return baskets.size();
        }

    }

}
