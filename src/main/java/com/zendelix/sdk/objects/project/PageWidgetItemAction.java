package com.zendelix.sdk.objects.project;

import androidx.annotation.NonNull;

/**
 * Convenience interface to make working with {@code PageWidgetItem} objects easier.
 * It's used by the OA-SDK to help identify the type of implementation of the object
 * and let you add code for the type based on the resulting subclass via the
 * {@code handle()} methods.
 */
public interface PageWidgetItemAction {

    /**
     * Each widget subclass calls the overload for its own type from apply(), so adding a widget
     * type means adding an overload here and updating every implementation.
     */
    void handle(@NonNull PageWidgetButtonItem item);

    void handle(@NonNull PageWidgetDatalistItem item);

    void handle(@NonNull PageWidgetDividerItem item);

    void handle(@NonNull PageWidgetGalleryItem item);

    void handle(@NonNull PageWidgetImageItem item);

    void handle(@NonNull PageWidgetMapItem item);

    void handle(@NonNull PageWidgetTeaserItem item);

    void handle(@NonNull PageWidgetTextItem item);

}
