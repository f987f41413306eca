/*
 * Maps the names the framework views use onto the app's own resource ids, grouped into view ids,
 * layouts, a boolean and styleable attributes; every value is read straight from the app's R
 * class, so renaming an app resource means changing it here too.
 */
package com.zendelix.framework;

import com.zendelix.erzgebirge.R;

/**
 * The framework views' names for their resources in the app.
 */
public final class Resources2 {

    public static final class Ids {
        public static final int positive_button = R.id.positive_button;
        public static final int negative_button = R.id.negative_button;
        public static final int container = R.id.container;
        public static final int title = R.id.title;
        public static final int title_container = R.id.title_container;
        public static final int start_image = R.id.start_image;
        public static final int label = R.id.label;
        public static final int sub_text = R.id.sub_text;
        public static final int divider = R.id.divider;
    }

    public static final class Layouts {
        public static final int dialog_button_bar = R.layout.dialog_button_bar;
        public static final int selection_button = R.layout.selection_button;
    }

    public static final class Bools {
        /**
         * This holds the resource id, not the boolean; the value comes from the resources at run
         * time.
         */
        public static final int is_rtl = R.bool.is_rtl;
    }

    public static final class Styleables {
        /**
         * Each int[] is the attribute set passed to obtainStyledAttributes, and the ints after it
         * are indices into that set's result; an index is meaningful only with its own array.
         */
        public static final int[] DialogButtonBar = R.styleable.DialogButtonBar;
        public static final int DialogButtonBar_positiveText = R.styleable.DialogButtonBar_positiveText;
        public static final int DialogButtonBar_negativeText = R.styleable.DialogButtonBar_negativeText;
        public static final int[] FormField = R.styleable.FormField;
        public static final int FormField_hint = R.styleable.FormField_hint;
        public static final int FormField_floatingHint = R.styleable.FormField_floatingHint;
        public static final int FormField_title = R.styleable.FormField_title;
        public static final int FormField_subText = R.styleable.FormField_subText;
        public static final int FormField_divider = R.styleable.FormField_divider;
        public static final int[] TagCloudView = R.styleable.TagCloudView;
        public static final int TagCloudView_rowPadding = R.styleable.TagCloudView_rowPadding;
        public static final int TagCloudView_columnPadding = R.styleable.TagCloudView_columnPadding;
    }
}
