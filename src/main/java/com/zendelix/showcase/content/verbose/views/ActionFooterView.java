/*
 * A footer bar of four icon buttons that turns the object's action menu into taps. load inflates
 * the menu chosen for the object and keeps items whose action is available and still visible after
 * MenuUtils updates them. It binds the first three to buttons and fills the fourth slot with
 * either the fourth item or a "more" button when there are more than four. Taps are forwarded to
 * the DetailedCallback from setActionHandler and ignored while none is set. The dividers and
 * button row are shown only when at least one button is visible.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.format.FormatterFactory;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.content.verbose.DetailedCallback;
import com.zendelix.showcase.content.verbose.OoiAction;
import com.zendelix.showcase.framework.MenuUtils;
import com.zendelix.showcase.framework.navigation.MenuBuilder;
import com.zendelix.showcase.framework.views.IconButton;
import com.zendelix.framework.views.LayoutHolder;

import java.util.ArrayList;

public class ActionFooterView extends LinearLayout implements ActionHandlerAware {

    private LinearLayout buttonLayout;
    private View dividerTop, dividerBottom;

    /**
     * Filled in layout order: indices 0 to 2 take the first three actions, index 3 the fourth
     * action or the "more" button.
     */
    private ArrayList<IconButton> buttons;
    private DetailedCallback actionListener;

    public ActionFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initViews starts the footer hidden at runtime; only load can show it.
        initViews(context);
    }

    /**
     * display action footer
     */
    @Override
    public void load(OAX api, GlideRequests glideRequests, FormatterFactory formatterFactory, OoiDetailed ooi) {

        int menuRes = MenuUtils.getMenuForOoi(getContext(), ooi);
        // A menu resource of 0 means the object has no menu, so no buttons are bound here.
        if (menuRes != 0) {
            addMenuButtons(menuRes, ooi);
        }

        // The weight sum equals the visible button count so each visible button takes an equal
        // share, for example 2 visible buttons give weightSum 2.
        int buttonCount = 0;
        for (IconButton button : buttons) {
            if (button.getVisibility() == View.VISIBLE) {
                buttonCount++;
            }
        }

        setVisible(buttonCount > 0);
        buttonLayout.setWeightSum(buttonCount);
    }

    @Override
    public void setActionHandler(DetailedCallback callback) {
        this.actionListener = callback;
    }

    private void addMenuButtons(int menuId, OoiDetailed ooi) {
        // Three direct action slots plus one slot that holds either a fourth action or the "more"
        // overflow.
        final int maxButtons = 3;

        MenuBuilder menu = new MenuBuilder(getContext());
        menu.inflate(menuId);
        Menu menuItems = menu.getMenu();

        // collect the available and visible menu items in menu order
        ArrayList<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem item = menuItems.getItem(i);
            OoiAction ooiAction = OoiAction.fromMenuItemId(item.getItemId());
            // Items with no matching OoiAction, or whose action is unavailable for this object,
            // are dropped before MenuUtils gets a chance to change their visibility.
            if (ooiAction != null && ooiAction.isActionAvailable(getContext(), ooi)) {
                MenuUtils.updateMenuItems(getContext(), item, ooi);
                if (item.isVisible()) {
                    items.add(item);
                }
            }
        }

        // display menuItems
        int itemCount = items.size();
        // With 2 items only buttons 0 and 1 are bound; with 5 or more the first three are bound
        // here and the branch below turns button 3 into "more".
        for (int i = 0; i < itemCount && i < maxButtons; i++) {
            MenuItem item = items.get(i);
            IconButton button = buttons.get(i);
            bindMenuItem(item, button);
        }

        // display more option
        if (itemCount == maxButtons + 1) {
            MenuItem item = items.get(maxButtons);
            IconButton button = buttons.get(maxButtons);
            bindMenuItem(item, button);
        } else if (itemCount > maxButtons + 1) {
            // Five or more items: the fourth slot becomes "more" and raises SHOW_MORE_MENU,
            // leaving the remaining actions to the callback.
            IconButton button = buttons.get(maxButtons);
            button.setVisibility(View.VISIBLE);
            button.setText(getContext().getString(R.string.button_title_more));
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_map_ellipsis_32dp);
            button.setImage(drawable);
            button.setOnClickListener(view -> onMoreClicked(view));
        }
    }

    private void onMoreClicked(View view) {
        if (actionListener != null) {
            actionListener.handleResult(OoiAction.SHOW_MORE_MENU);
        }
    }

    private void bindMenuItem(MenuItem item, IconButton button) {
        // The action is resolved once at bind time and captured by the click lambda, so a tap does
        // not need to look up the menu item again.
        OoiAction ooiAction = OoiAction.fromMenuItemId(item.getItemId());
        button.setVisibility(View.VISIBLE);
        button.setText(item.getTitle());
        Drawable icon = item.getIcon();
        button.setImage(icon);
        button.setOnClickListener(view -> onActionClicked(ooiAction, view));
    }

    private void onActionClicked(OoiAction ooiAction, View view) {
        if (actionListener != null) {
            actionListener.handleResult(ooiAction);
        }
    }

    private void initViews(Context context) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.view_action_footer, context, this);
        buttonLayout = (LinearLayout) holder.findView(R.id.button_layout);
        dividerTop = holder.findView(R.id.divider_top);
        dividerBottom = holder.findView(R.id.divider_bottom);

        buttons = new ArrayList<>();
        buttons.add((IconButton) holder.findView(R.id.button_1));
        buttons.add((IconButton) holder.findView(R.id.button_2));
        buttons.add((IconButton) holder.findView(R.id.button_3));
        buttons.add((IconButton) holder.findView(R.id.button_4));

        // At runtime the footer starts hidden until load finds visible buttons; in the layout
        // editor preview it stays as inflated.
        if (!isInEditMode()) {
            setVisible(false);
        }
    }


    /**
     * Dividers and button row toggle together, and GONE makes a hidden footer take no space.
     */
    private void setVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        dividerTop.setVisibility(visibility);
        dividerBottom.setVisibility(visibility);
        buttonLayout.setVisibility(visibility);
    }

    /**
     * Reflects the button row, which setVisible keeps in step with both dividers.
     */
    public boolean isFooterShown() {
        return buttonLayout.getVisibility() == View.VISIBLE;
    }
}
