package com.zendelix.showcase.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.GlideRequests;

/**
 * Inflates its layout once, at construction, into parent without attaching it; the adapter's
 * holder wraps that view, so one binder serves one row view.
 */
public abstract class ItemBinder<T> {

    private final Context context;

    private final GlideRequests glide;

    private final LayoutHolder view;

    /**
     * Creates a new {@link ItemBinder}.
     *
     * @param layout The layout resource to use for the inflation
     * @param context the context
     * @param glide the glide requests for loading the images
     * @param parent the parent of the view
     */
    protected ItemBinder(int layout, Context context, GlideRequests glide, ViewGroup parent) {
        this.context = context;
        this.glide = glide;
        // Inflation happens in the constructor, so subclasses can use getView() from their own
        // constructors once super() returns.
        this.view = LayoutHolder.inflate(layout, LayoutInflater.from(context), parent);
    }

    /**
     * Binds an element of the adapter.
     *
     * @param element the element of the adapter
     */
    public abstract void bind(T element);

    /**
     * Binds the selection state of an element of the adapter.
     *
     * @param element the element of the adapter
     * @param selected when true, the element is selected
     */
    public abstract void bindSelected(T element, boolean selected);

    protected Context getContext() {
        return context;
    }

    protected GlideRequests getGlide() {
        return glide;
    }

    /**
     * Resolves against the context passed in, so the strings follow that context's locale and
     * configuration.
     */
    protected String getString(int id) {
        return getContext().getString(id);
    }

    protected LayoutHolder getView() {
        return view;
    }
}
