package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.viewmodel.CategoryTreeListViewModel;
import com.zendelix.showcase.content.categories.CategoryAdapter;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows a list of categories as can be read from categorytrees by the sdk interface.
 * When you need multiple trees/categories to be shown you can use
 * {@link #newInstance(String, List)} and submit a list of pairs which fulfill your need.
 */
public class CategoryTreeFragment extends ModuleFragment implements Observer<List<CategoryTree>>, CategoryAdapter.OnCategoryClickListener {

  /**
   * Holds what the adapter currently shows; when a single tree arrives, its children replace it.
   */
  private List<CategoryTree> categoryTrees;

  private CategoryTreeListViewModel viewModel;
  private CategoryAdapter adapter;

  private RecyclerView recyclerView;
  private LoadingStateView loadingStateView;

  /**
   * @param title is the title shown in the header
   * @param categoryTree is the {@link CategoryTree} to be shown
   * @return a new instance of {@link CategoryTreeFragment}, never <code>null</code>
   */
  public static CategoryTreeFragment newInstance(String title, CategoryTree categoryTree) {
    return newInstance(title, categoryTree.getOoiType(), categoryTree.getId());
  }

  /**
   * @param title         is the title shown in the header.
   * @param ooiType       is the {@link OoiType} to be shown.
   * @param categoryTreeId is the category tree id to be shown
   * @return a new instance of {@link CategoryTreeFragment}, never <code>null</code>
   */
  public static CategoryTreeFragment newInstance(String title, OoiType ooiType, String categoryTreeId) {
    return newInstance(title, CollectionUtils.wrap(Pair.create(ooiType, categoryTreeId)));
  }

  /**
   * @param title  is the title shown in the header.
   * @param pairs  of type (ooiType, categoryTreeId)
   * @return a new instance of {@link CategoryTreeFragment}, never <code>null</code>
   */
  public static CategoryTreeFragment newInstance(String title, List<Pair<OoiType, String>> pairs) {
    Bundle args = new Bundle();
    args.putString("module_title", title);
    putCategoryPairs(args, pairs);

    CategoryTreeFragment fragment = new CategoryTreeFragment();
    fragment.setArguments(args);
    return fragment;
  }

  ///////////////////////// BEGIN Fragment LifeCycle /////////////////////////

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fail fast: without the pair array there is nothing to load.
    if (getArguments() == null || !getArguments().containsKey("ooi_type_category_id_pairs")) {
      throw new IllegalArgumentException("Can't be started with missing or invalid arguments");
    }
    viewModel = new ViewModelProvider(this).get(CategoryTreeListViewModel.class);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

    final LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_category_tree_module, inflater, container);
    bindToolbar(layoutHolder.findView(R.id.toolbar));

    recyclerView = layoutHolder.findView(R.id.category_tree_list);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    adapter = new CategoryAdapter();
    adapter.setOnCategoryClickListener(this);

    recyclerView.setAdapter(adapter);
    loadingStateView = layoutHolder.findView(R.id.loading_state);
    loadingStateView.setOnReloadClickListener(this::onReloadClicked);

    View view = layoutHolder.getView();
    markInsetsApplied(view);
    return view;
  }

  private void onReloadClicked(View view) {
    loadingStateView.setState(LoadingStateView.LoadingState.BUSY);
    viewModel.refresh();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    loadingStateView.setState(LoadingStateView.LoadingState.BUSY);
    // Loading starts in BUSY, and the observer switches it to IDLE or ERRONEOUS.
    viewModel.loadCategoryTrees(readCategoryPairs(getArguments())).observe(getLifecycleOwner(), this);
  }

  ///////////////////////// END Fragment LifeCycle /////////////////////////

  ///////////////////////// BEGIN Observer<List of CategoryTree> /////////////////////////

  @Override
  public void onChanged(List<CategoryTree> categoryTrees) {
    showCategoryTrees(categoryTrees);
  }

  public void showCategoryTrees(List<CategoryTree> trees) {
    // Both a null and an empty result count as a failure, so the reload button is offered.
    if (trees == null || trees.size() <= 0) {
      loadingStateView.setState(LoadingStateView.LoadingState.ERRONEOUS);
      return;
    }

    loadingStateView.setState(LoadingStateView.LoadingState.IDLE);
    adapter.clearItems();

    categoryTrees = new ArrayList<>(trees);
    // A single tree is flattened to its categories so the user does not have to tap through one
    // row.
    if (categoryTrees.size() == 1) {
      CategoryTree tree = categoryTrees.remove(0);
      if (tree.getCategories().isEmpty()) {
        // A single tree with no children is opened directly. The call is posted so the back stack
        // pop does not happen inside the LiveData callback, and this module is replaced by the
        // category screen.
        new Handler().post(() -> openCategoryTree(tree));
        return;
      }
      categoryTrees.addAll(tree.getCategories());
    }

    // The list fades in from transparent each time it is filled.
    recyclerView.setAlpha(0f);
    recyclerView.animate().alpha(1f).start();
    adapter.addItems(categoryTrees);
  }

  private void openCategoryTree(CategoryTree tree) {
    getHostCallbacks().popBackStack();
    NavigationHelper.showCategory(this, tree);
  }

  @Override
  public void onCategoryClick(CategoryTree categoryTree) {
    NavigationHelper.showCategory(this, categoryTree);
  }

  ///////////////////////// END Observer<List of CategoryTree> /////////////////////////

  ///////////////////////// BEGIN navigation arguments /////////////////////////

  public static void putCategoryPairs(Bundle args, List<Pair<OoiType, String>> pairs) {
    // The pairs are flattened into one array laid out as [type0, id0, type1, id1, ...]. For
    // example, 3 pairs give 6 entries, and a null type is stored as null.
    String[] argPairs = new String[pairs.size() * 2];
    for (int idx = 0; idx < pairs.size(); idx++) {
      Pair<OoiType, String> pair = pairs.get(idx);
      argPairs[idx * 2] = (pair.first != null)
          ? pair.first.name()
          : null;
      argPairs[(idx * 2) + 1] = pair.second;
    }
    args.putStringArray("ooi_type_category_id_pairs", argPairs);
  }

  public static List<Pair<OoiType, String>> readCategoryPairs(Bundle args) {
    List<Pair<OoiType, String>> pairs = new ArrayList<>();
    String[] argPairs = (args != null)
        ? args.getStringArray("ooi_type_category_id_pairs")
        : null;
    if (argPairs != null) {
      // The reader expects an even-length array. A null type entry is read back as null, as the
      // writer allows it.
      for (int idx = 0; idx < argPairs.length; idx += 2) {
        OoiType ooiType = (argPairs[idx] != null) ? OoiType.valueOf(argPairs[idx]) : null;
        pairs.add(Pair.create(ooiType, argPairs[idx + 1]));
      }
    }
    return pairs;
  }

  ///////////////////////// END navigation arguments /////////////////////////

}
