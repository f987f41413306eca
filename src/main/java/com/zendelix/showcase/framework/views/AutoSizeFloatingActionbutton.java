package com.zendelix.showcase.framework.views;

import android.content.Context;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A floating action button that takes the normal or mini size the screen calls for.
 */
public class AutoSizeFloatingActionbutton extends FloatingActionButton {

    public AutoSizeFloatingActionbutton(Context context) {
        super(context);
        setSize(SIZE_AUTO);
    }
}
