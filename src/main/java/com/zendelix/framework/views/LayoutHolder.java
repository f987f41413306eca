package com.zendelix.framework.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * The LayoutHolder class holds an inflated layout.
 * <p/>
 * It provides methods to find views within the layout. For instance
 * <code>findViewById(int)</code> can be replaced by
 * <code>LayoutHolder.findView(int)</code>.
 *
 */
public final class LayoutHolder {

    /**
     * This is the view returned by the inflater. Lookups search inside it.
     */
    private final View view;

    /**
     * Constructs a LayoutHolder.
     *
     * @param view The view of the layout.
     */
    public LayoutHolder(View view) {
        this.view = view;
    }

    /*
     * Hidden constructor.
     */
    private LayoutHolder(int resource, LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // When attachToRoot is true, inflate returns root rather than the inflated layout, so view
        // is then the parent.
        this.view = inflater.inflate(resource, root, attachToRoot);
    }

    /*
     * Inflates the resource with inflater and parent without attaching.
     */
    public static LayoutHolder inflate(int resource, LayoutInflater inflater, ViewGroup root) {
        return new LayoutHolder(resource, inflater, root, false);
    }

    /**
     * Inflates the resource with context and parent.
     * Attaches the inflated layout to the parent.
     */
    public static LayoutHolder inflate(int resource, Context context, ViewGroup root) {
        // Because this overload attaches, findView searches the whole parent, including any
        // children it already had.
        return new LayoutHolder(resource, LayoutInflater.from(context), root, true);
    }

    /**
     * Returns the layout view.
     *
     * @return The view of the layout.
     */
    public View getView() {
        return view;
    }

    /**
     * Finds a view searching by id.
     *
     * @param id The id of the view.
     * @param <T> The class of the view to find.
     *
     * @return The view of type T.
     */
    @SuppressWarnings({ "unchecked" })
    public <T extends View> T findView(int id) {
        return (T)view.findViewById(id);
    }

    public EditText findEditText(int id) {
        // The view with this id must be a FloatingLabelLayout. Any other type fails the cast, and
        // a missing id leads to a NullPointerException.
        return ((FloatingLabelLayout)view.findViewById(id)).getEditText();
    }
}
