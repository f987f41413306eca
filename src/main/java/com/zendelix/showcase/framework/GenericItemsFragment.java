/*
 * Shows a titled list of items, each with a label and an optional icon, that open a fragment or a
 * dialog when tapped. newInstance packs the title and the items into the arguments. onCreateView
 * reads the items back into an adapter, and each row's click goes through openItem. openItem
 * builds the target from the item's class and hands it the item's arguments. It then either starts
 * the target through the host callbacks or shows it as a dialog, popping the back stack first when
 * the item asks.
 */
package com.zendelix.showcase.framework;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.adapter.DividerDecoration;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class GenericItemsFragment extends ModuleFragment {

    /**
     * items must not be null; it is stored as a Parcelable array under "items", which onCreateView
     * reads back.
     */
    public static GenericItemsFragment newInstance(String title, List<Item> items) {
        Bundle arguments = new Bundle();
        arguments.putString("module_title", title);
        arguments.putParcelableArray("items", items.toArray(new Item[items.size()]));

        GenericItemsFragment f = new GenericItemsFragment();
        f.setArguments(arguments);
        return f;
    }

    /**
     * createItem and createDialogItem build the same Item type; they differ only in the class
     * bound the compiler accepts, matching the two branches of openItem.
     */
    public static Item createItem(String title, String iconUrl, Class<? extends ModuleFragment> fragmentClass, Bundle arguments, boolean clearBackStack) {
        return new Item(title, iconUrl, fragmentClass, arguments, clearBackStack);
    }

    public static Item createDialogItem(String title, String iconUrl, Class<? extends BaseDialogFragment> fragmentClass, Bundle arguments, boolean clearBackStack) {
        return new Item(title, iconUrl, fragmentClass, arguments, clearBackStack);
    }

    /**
     * The target class needs a public no-argument constructor for newInstance. Returns true once a
     * ModuleFragment is started or a BaseDialogFragment is shown. Returns false when the item has
     * no class, when the class is neither type, or when instantiation fails.
     */
    public static boolean openItem(FragmentActivity activity, HostCallbacks hostCallbacks, Item item) {
        if (item.fragmentClass != null) {
            try {
                Fragment target = item.fragmentClass.newInstance();
                if (item.arguments != null) {
                    target.setArguments(item.arguments);
                }

                // With clearBackStack set, the host pops its back stack before the target is
                // started.
                if (target instanceof ModuleFragment) {
                    if (item.clearBackStack) {
                        hostCallbacks.popBackStack();
                    }

                    hostCallbacks.startActivityWithElements((ModuleFragment) target, null);

                    return true;
                }

                // Dialogs are shown on the activity's fragment manager, tagged with the dialog's
                // class name.
                if (target instanceof BaseDialogFragment) {
                    if (item.clearBackStack) {
                        hostCallbacks.popBackStack();
                    }

                    ((BaseDialogFragment) target).show(activity.getSupportFragmentManager(), target.getClass().getName());

                    return true;
                }
            } catch (java.lang.InstantiationException | IllegalAccessException e) {
                // A failed reflective construction is only printed; the method then falls through
                // and returns false.
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_generic_items_module, inflater, container);

        bindToolbar(holder.findView(R.id.toolbar));

        // Missing arguments or a missing array leave the list empty instead of failing.
        Parcelable[] parcelables = getArguments() != null ? getArguments().getParcelableArray("items") : null;

        List<Item> items = new ArrayList<>();
        if (parcelables != null) {
            for (Parcelable parcelable : parcelables) {
                // Each element is cast back to Item, so the array must hold only Item objects, as
                // newInstance stores them.
                items.add((Item) parcelable);
            }
        }

        ItemAdapter adapter = new ItemAdapter(items);

        RecyclerView recyclerView = holder.findView(R.id.recycler_view);
        // Rows are separated by dividers with a 1 dp inset and drawLast enabled.
        recyclerView.addItemDecoration(new DividerDecoration(DividerConfig.builder().setDrawLast(true).setInset(1).build(getContext())));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        View containerView = holder.getView();

        markInsetsApplied(containerView);

        return containerView;
    }

    protected class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private final List<Item> items;

        private ItemAdapter(List<Item> items) {
            this.items = CollectionUtils.safeCopy(items);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_generic_items_module, parent, false));
        }

        public void bindHolder(ItemViewHolder holder, int index) {
            Item item = items.get(index);

            holder.label.setText(item.title);
            // Holders are recycled, so the icon's visibility is set in both branches; otherwise a
            // row without an icon could keep the image of an earlier row.
            if (item.iconUrl != null) {
                holder.icon.setVisibility(View.VISIBLE);
                OAGlide.with(requireContext()).load(item.iconUrl).into(holder.icon);
            }
            else {
                holder.icon.setVisibility(View.GONE);
            }

            // The listener is set again on each bind, so a recycled row opens the item now bound
            // to it.
            holder.itemView.setOnClickListener(view -> onItemClicked(item, view));
        }

        private void onItemClicked(Item item, View v) {
            // The boolean result of openItem is ignored here, and so is the clicked view.
            openItem(requireActivity(), getHostCallbacks(), item);
        }

    }

    /**
     * Holds the label and icon views, found once per inflated row.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView label;
        private final ImageView icon;

        public ItemViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.image);
            label = itemView.findViewById(R.id.text);
        }

    }

    /**
     * Describes one list entry: label, optional icon URL, the fragment or dialog class to open,
     * its arguments, and whether openItem pops the back stack first.
     */
    public static class Item implements Parcelable {

        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
        private final String title;
        private final String iconUrl;
        private final Class<? extends Fragment> fragmentClass;
        private final Bundle arguments;
        private final boolean clearBackStack;

        private Item(String title, String iconUrl, Class<? extends Fragment> fragmentClass, Bundle arguments, boolean clearBackStack) {
            this.title = title;
            this.iconUrl = iconUrl;
            this.fragmentClass = fragmentClass;
            this.arguments = arguments;
            this.clearBackStack = clearBackStack;
        }

        /**
         * Reads fields in the order writeToParcel writes them; the Bundle is read with this
         * class's loader so Parcelable values inside the arguments can be rebuilt.
         */
        private Item(Parcel in) {
            title = in.readString();
            iconUrl = in.readString();
            //noinspection unchecked
            fragmentClass = (Class<? extends Fragment>) in.readSerializable();
            arguments = in.readBundle(getClass().getClassLoader());
            clearBackStack = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.iconUrl);
            // The fragment class travels as a Serializable, since Class implements Serializable.
            dest.writeSerializable(this.fragmentClass);
            dest.writeBundle(this.arguments);
            dest.writeByte(this.clearBackStack ? (byte) 1 : (byte) 0);
        }

    }

}
