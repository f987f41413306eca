/*
 * Builds string keys that name views in shared-element pairs, and declares an interface for
 * screens that supply such view/key pairs. Image keys prefer the content id, fall back to the user
 * id, and can take a size suffix. Category icon keys are built from the category id.
 */
package com.zendelix.showcase.framework.animation;

import android.view.View;

import androidx.core.util.Pair;

import com.zendelix.sdk.objects.Identifiable;

import java.util.List;
import java.util.Locale;

public class ImageKeys {

    public interface SharedElementProvider {
        List<Pair<View, String>> getSharedElements(Object... data);
    }

    public static String imageKey(String lcUserId, Identifiable what) {
        return imageKey(lcUserId, what, null);
    }

    public static String imageKey(String lcUserId, Identifiable what, String size) {
        return imageKey(lcUserId, what != null ? what.getId() : null, size);
    }

    public static String imageKey(String lcUserId,
            String contentId) {
        return imageKey(lcUserId, contentId, null);
    }

    /**
     * Example: ("u1", "c7", "small") gives "image_c7_small", and ("u1", null, "small") gives
     * "image_u1_small". When both ids are null the result is null and the size is ignored.
     */
    public static String imageKey(String lcUserId,
            String contentId, String size) {
        String name = null;
        if (contentId != null) {
            name = String.format(Locale.ENGLISH, "image_%s", contentId);
        }
        if (name == null && lcUserId != null) {
            name = String.format(Locale.ENGLISH, "image_%s", lcUserId);
        }
        if (name != null && size != null) {
            name += "_" + size;
        }
        return name;
    }

    public static String categoryIconKey(Identifiable category) {
        return categoryIconKey(category != null ? category.getId() : null);
    }

    public static String categoryIconKey(String categoryId) {
        // A null id is formatted as the text "null", so the key becomes "category_icon_null"
        // rather than null.
        return String.format(Locale.ENGLISH, "category_icon_%s", categoryId);
    }
}
