/*
 * Base class for carousel panels. Subclasses override bind to fill in a page and updatePadding to
 * reserve bottom space. Visibility changes arrive through setVisibleState.
 */
package com.zendelix.showcase.community.panels

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage

open class PanelView(context: Context, attributeSet: AttributeSet?) : LinearLayout(context, attributeSet) {

    protected var visible = false

    /**
     * Only a changed value calls updatePadding, so assigning the same height twice does no layout
     * work.
     */
    var bottomPlaceholderHeight: Int = 0
        set(value) {
            if (value != field) {
                field = value
                updatePadding()
            }
        }

    val toolBarPlaceholderHeight: Int
        get() = DisplayUtils.getActionBarHeight(context)

    open fun setVisibleState(value: Boolean) {
        visible = value
    }

    open fun updatePadding() {
        setPadding(0, 0, 0, bottomPlaceholderHeight)
    }

    open fun bind(panel: KnowledgePage) {}
}
