/*
 * Shows the map-and-layers bottom sheet: a toolbar, a grid of MapLayersAdapter rows, a loading
 * state and a membership upgrade view. From onActivityCreated the MapViewModel's map area is
 * observed. Each emitted OfflineMapSelector reaches setMapState, which either fills the adapter or
 * shows an error whose reload asks the view model to refresh. The adapter's listener turns locked
 * rows into community dialogs, knowledge pages, login checks or purchases through the
 * BillingViewModel shared by the activity. The map stays enabled from onResume until the sheet
 * pauses while being removed.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.erzgebirge.R;
import com.zendelix.format.FormatterFactory;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncAuthority;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.project.map.PayFeature;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.BillingViewModel;
import com.zendelix.showcase.membership.MembershipGate;
import com.zendelix.showcase.viewmodel.MapViewModel;
import com.zendelix.showcase.viewmodel.UserViewModel3;
import com.zendelix.showcase.community.mypage.MyPageAction;
import com.zendelix.showcase.community.mypage.MyPageListener;
import com.zendelix.showcase.community.mypage.views.ProMembershipUpgradeView;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.framework.dialog.BottomSheetFragment;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState;
import com.zendelix.showcase.map.offline.OfflineMapSelector;
import com.zendelix.showcase.purchase.BillingManager;
import com.zendelix.showcase.purchase.PurchaseSettings;
import com.zendelix.showcase.purchase.Sku;

import kotlin.Unit;

public class MapLayersFragment extends BottomSheetFragment implements Observer, MyPageListener {

    private MapViewModel layersViewModel;
    private BillingManager sharedModel;
    private MapLayersAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Last selector received, or null. onPayFeatureRequired reads it to check for a user before a
     * purchase.
     */
    private OfflineMapSelector mapState;
    private LoadingStateView loadingView;
    /**
     * Created in onCreate and cancelled in onDestroy.
     */
    private OAX oax;

    @Override
    public void onChanged(@Nullable Object mapState) {
        // The raw Observer is meant to receive the map area, so the value is cast to
        // OfflineMapSelector; null leads to the error state.
        setMapState((OfflineMapSelector) mapState);
    }

    public static MapLayersFragment newInstance(Context context) {
        Bundle args = new Bundle();

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Portrait height is two thirds of the screen height and landscape is the shorter side.
        // For example, 1080×1920 gives 1280 and 1080.
        args.putInt("max_height_portrait", Math.round(displayMetrics.heightPixels / 1.5f));
        args.putInt("max_height_landscape", Math.round(Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels)));

        MapLayersFragment fragment = new MapLayersFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        oax = new OAX(requireContext());

        // Both view models are scoped to the activity, so other fragments of the same activity
        // share these instances.
        sharedModel = new ViewModelProvider(requireActivity()).get(BillingViewModel.class);
        layersViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);

        // Built before any view exists. onCreateView attaches it to the grid, and setMapState
        // fills it.
        adapter = new MapLayersAdapter(this, sharedModel, new MapLayersAdapter.LayerChangeListener() {

            @Override
            public void onDismissRequested(boolean success) {
                // The adapter passes false after each handled toggle, so the sheet stays open;
                // only true dismisses it.
                if (success) {
                    dismiss();
                }
            }

            @Override
            public void onProFeatureLocked(int level) {
                if (PurchaseSettings.isProUpgradeEnabled(requireContext())) {
                    AnalyticsFacade.trackImpression(AnalyticsFacade.ImpressionType.MAP_LAYER_PRO_FEATURE);

                    // Levels 1 and 2 both open the community dialog; any other level opens the
                    // route planner instead.
                    if (level == 2) {
                        NavigationHelper.showCommunityDialogOn(MapLayersFragment.this);
                    } else if (level == 1) {
                        NavigationHelper.showCommunityDialogOn(MapLayersFragment.this);
                    } else {
                        NavigationHelper.openRoutePlanner(getNavigationDelegate());
                    }
                } else {
                    // With pro upgrades off, the login state is observed and onLoginResult decides
                    // what happens.
                    MembershipGate.observeLifecycleHasUser(MapLayersFragment.this, this::onLoginResult);
                }
            }

            private Unit onLoginResult(Boolean success) {
                if (!success) {
                    NavigationHelper.openRoutePlanner(getNavigationDelegate());
                }
                // Returns null where the Kotlin callback expects Unit.
                return null;
            }

            @Override
            public void onCommunityRequested(String helpKey) {
                NavigationHelper.showKnowledgePageOn(MapLayersFragment.this,
                        new KnowledgePageFragment.Config(helpKey)
                );
            }

            @Override
            public void onPayFeatureRequired(PayFeature payFeature) {
                // With purchases disabled nothing happens here, beyond the adapter rebuilding its
                // rows.
                if (PurchaseSettings.isPurchasesEnabled(requireContext())) {
                    final Sku sku = Sku.fromName(payFeature.getName());
                    final FragmentActivity activity = getActivity();
                    // If any piece needed for a purchase is missing, such as a selector, user,
                    // known SKU, subscription level or activity, the community dialog is shown
                    // instead.
                    if (mapState == null
                            || mapState.getUser() == null
                            || sku == null
                            || sku.getSubscriptionLevel() == null
                            || activity == null) {
                        NavigationHelper.showCommunityDialogOn(MapLayersFragment.this, true, "community");
                    } else {
                        // The sheet is dismissed before the purchase flow starts.
                        dismiss();

                        sharedModel.launchPurchase(
                                activity,
                                sku.getStoreId(activity),
                                sku.getProductType(activity),
                                sku.getSubscriptionLevel().getId()
                        );
                    }
                }
            }

        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_map_layers, inflater, container);

        final Toolbar toolbar = holder.findView(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setNavigationContentDescription(R.string.back);
        toolbar.setTitle(R.string.map_and_layers);
        toolbar.setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__app_bar_text));
        toolbar.setNavigationOnClickListener(this::onCloseClicked);

        RecyclerView recyclerView = holder.findView(R.id.map_layers_recycler_view);
        // A 12-span grid: headers take 12 spans and fill a row, base maps take 4 (three per row),
        // and every other row takes 3 (four per row).
        layoutManager = new GridLayoutManager(getActivity(), 12);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                if (viewType == MapItem.ItemType.HEADER.getId()) {
                    return 12;
                } else if (viewType == MapItem.ItemType.BASE_MAP.getId()) {
                    return 4;
                }
                return 3;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        loadingView = holder.findView(R.id.loading_state);

        ProMembershipUpgradeView upgradeView = holder.findView(R.id.pro_upgrade_view);
        upgradeView.setMyPageListener(this);
        // The upgrade view is bound again on each user emission, with the current community sync
        // status.
        UserViewModel3.forFragment(this).observe(getLifecycleOwner(),
                user -> bindUpgradeView(upgradeView, user));

        return holder.getView();
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void bindUpgradeView(ProMembershipUpgradeView view, @Nullable User user) {
        view.bind(
                oax,
                OAGlide.with(this),
                FormatterFactory.fromContext(requireContext()),
                user,
                RepositoryManager.instance(getContext()).getSyncStatus(SyncAuthority.COMMUNITY)
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        getNavigationHost().setMapEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only a removal turns the map off; a pause with the sheet still attached leaves it
        // enabled.
        if (isRemoving()) {
            getNavigationHost().setMapEnabled(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stays BUSY until the first map-area value arrives. This relies on loadingView having
        // been set in onCreateView.
        loadingView.setState(LoadingState.BUSY);
        layersViewModel.getMapArea().observe(getLifecycleOwner(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        oax.cancel();
    }

    public void setMapState(OfflineMapSelector mapState) {
        this.mapState = mapState;
        if (mapState != null) {
            loadingView.setState(LoadingState.IDLE);
            adapter.updateItems(mapState);
        } else {
            loadingView.setState(LoadingState.ERRONEOUS);
            // The reload asks the view model to refresh. The new value comes back through
            // onChanged.
            loadingView.setOnReloadClickListener(this::onReloadClicked);
        }
    }

    private void onReloadClicked(View view) {
        layersViewModel.refreshArea();
    }

    @Override
    public void onAction(@NonNull MyPageAction action) {
        switch (action) {
            case OPEN_PRO_LANDING:
                NavigationHelper.showCommunityDialogOn(this);
                break;
            default:
                // Every action other than OPEN_PRO_LANDING is only logged.
                DebugLog.logError(MapLayersFragment.class.getName(), "Missing implementation for action " + action);
                break;
        }
    }

    @Override
    public int getTheme() {
        return R.style.AppTheme_Dialog_MapLayerSelection;
    }

}
