package com.zendelix.showcase.search.filter;

import androidx.annotation.Nullable;

import com.zendelix.showcase.content.snippet.query.OoiDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Abstract FilterItem that represents a list item and knows how to apply its filter
 * option to a {@link OoiDataSource}.
 */
public abstract class FilterItem {

    /**
     * Here "active" means the chip can still be applied (shown tappable); inactive items are the
     * ones currently in effect and can be removed.
     */
    private boolean active;

    private String title;

    private final String color;

    private final String count;

    /**
     * Children are returned as the live list, so changes made by callers show up here.
     */
    private final List<FilterItem> children;

    public FilterItem(boolean active, String title, String color) {
        this(active, title, color, null);
    }

    public FilterItem(boolean active, String title, String color, String count) {
        this.active = active;
        this.title = title;
        this.color = color;
        this.count = count;

        children = new ArrayList<>();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getColor() {
        return color;
    }

    public String getCount() {
        return count;
    }

    /**
     * Both null and an empty string count as no count.
     */
    public boolean hasCount() {
        return count != null && !count.isEmpty();
    }

    public List<FilterItem> getChildren() {
        return children;
    }

    protected void addChildren(Collection<? extends FilterItem> filterItems) {
        children.addAll(filterItems);
    }

    /**
     * Returns a new {@link OoiDataSource} that is the given {@link OoiDataSource} with the filter of
     * this item applied onto it. If this item can't be applied, a null value will be returned.
     *
     * @param source the OoiDataSource to apply this filters on
     * @return null or a new OoiDataSource
     */
    @Nullable
    public OoiDataSource applyTo(OoiDataSource source) {
        // An active item is applied alone; its children are used only in the inactive path.
        if (active) {
            return applyWhenActive(source);
        }

        OoiDataSource newSource = applyWhenInactive(source);

        // If this item could be applied, the children that are not active are applied
        // on top of the new source wherever possible.
        if (newSource != null) {
            // A child that cannot be applied is skipped and leaves the source as it was, so one
            // child that does not fit never stops the rest.
            for (FilterItem child : children) {
                if (!child.isActive()) {
                    OoiDataSource newChildSource = child.applyWhenInactive(newSource);

                    if (newChildSource != null) {
                        newSource = newChildSource;
                    }
                }
            }
        }

        return newSource;
    }

    /**
     * Returns true if this item can be applied to the given {@link OoiDataSource}.
     *
     * @see FilterItem#applyTo(OoiDataSource)
     */
    public boolean matches(OoiDataSource source) {
        // This runs the apply method and builds a full new source just to test for a non-null
        // result.
        return (active && applyWhenActive(source) != null)
                || (!active && applyWhenInactive(source) != null);
    }

    protected abstract OoiDataSource applyWhenActive(@Nullable OoiDataSource source);

    protected abstract OoiDataSource applyWhenInactive(@Nullable OoiDataSource source);

    public abstract String toQueryString();
}
