/*
 * A module screen that hosts a SnippetListFragment and builds it from the arguments of a
 * SnippetListBuilder plus a title. Item clicks go to an injected listener when one is set, or
 * otherwise open the default snippet screen through NavigationHelper.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;
import com.zendelix.showcase.framework.navigation.NavigationHelper;

public class OoiListModuleFragment extends ModuleFragment implements SnippetListFragment.ItemClickListener {

    /**
     * May stay null; onItemClick then falls back to NavigationHelper.
     */
    @BaseFragment.FragmentDependency
    private SnippetListFragment.ItemClickListener itemClickListener;

    /**
     * The builder's bundle becomes this fragment's arguments, with the title resource id added
     * under "module_title_id"; the overload below stores a plain string title instead.
     */
    public static OoiListModuleFragment newInstance(@StringRes int titleId, SnippetListFragment.SnippetListBuilder builder) {
        OoiListModuleFragment fragment = new OoiListModuleFragment();
        Bundle args = builder.build();
        args.putInt("module_title_id", titleId);
        fragment.setArguments(args);
        return fragment;
    }

    public static OoiListModuleFragment newInstance(String title, SnippetListFragment.SnippetListBuilder builder) {
        OoiListModuleFragment fragment = new OoiListModuleFragment();
        Bundle args = builder.build();
        args.putString("module_title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_ooi_list_module, inflater, container);

        bindToolbar(holder.findView(R.id.toolbar));

        // The list is added only when the container has no child yet, so a child restored after
        // recreation is kept rather than stacked with a second one.
        Fragment child = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if (child == null && FragmentExtensionsKt.isFragmentSafe(this)) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, SnippetListFragment.newInstance(getArguments()).createFragment())
                    .commitAllowingStateLoss();
        }

        View contentContainer = holder.findView(R.id.fragment_container);
        markInsetsApplied(contentContainer);

        return holder.getView();
    }

    @Override
    public void onItemClick(SnippetListFragment fragment, OoiSnippet snippet) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(fragment, snippet);
        }
        else {
            NavigationHelper.showSnippetFragment(fragment, snippet);
        }
    }

}
