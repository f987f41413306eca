/*
 * A layout of clickable text rows built from a menu resource named in the layout XML, working as a
 * simple navigation menu. initAttributes inflates the menu through MenuBuilder and adds one
 * TextView per item; each row's view id equals its item id, which is how clicks and updates find
 * the item. updateItemViews copies each item's title, icon, visibility and checked state to its
 * row on attach and on every invalidate. Selection checks one item when checkable is set and then
 * passes the item to the listener.
 */
package com.zendelix.showcase.framework.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;
import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;

public class MenuLayout extends LinearLayout implements View.OnClickListener {

  /**
   * Null when the layout named no menu resource; every lookup checks for that.
   */
  private Menu menu;
  private NavigationView.OnNavigationItemSelectedListener onItemSelectedListener;
  /**
   * Read from android:checkable in XML; when false, selection never changes checked states.
   */
  private boolean checkable;

  public MenuLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs);
  }

  private void initAttributes(Context context, AttributeSet attrs) {
    if (attrs != null) {
      // Attributes are read by position in the given array: index 0 is checkable, index 1 is
      // the menu.
      final TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs,
          new int[]{android.R.attr.checkable, R.attr.menu});

      int menuResId = styledAttributes.getResourceId(1, 0);
      checkable = styledAttributes.getBoolean(0, false);

      styledAttributes.recycle();

      // With no menu resource the layout has no rows.
      if (menuResId != 0) {
        final MenuBuilder menuBuilder = new MenuBuilder(context).inflate(menuResId);
        menu = menuBuilder.getMenu();

        // Resolved once and used as the foreground drawable of every row.
        final TypedValue selectableBackground = new TypedValue();
        context.getTheme()
            .resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);

        for (int i = 0; i < menu.size(); ++i) {
          MenuItem item = menu.getItem(i);

          TextView itemView = new TextView(context);
          // findMenuItem relies on this id to map a row back to its item.
          itemView.setId(item.getItemId());
          final ContextThemeWrapper wrapper = new ContextThemeWrapper(context,
              com.zendelix.erzgebirge.R.style.AppThemeLight);
          itemView.setForeground(
              ContextCompat.getDrawable(wrapper, selectableBackground.resourceId));
          itemView.setTextColor(
              ContextCompat.getColor(context, com.zendelix.erzgebirge.R.color.oa_black));
          itemView.setBackgroundResource(android.R.color.background_light);
          itemView.setCompoundDrawablePadding(DisplayUtils.dpToPixelSize(context, 32f));
          int padding = DisplayUtils.dpToPixelSize(context, 16f);
          itemView.setPaddingRelative(padding, padding, padding, padding);
          itemView.setGravity(Gravity.CENTER_VERTICAL);
          itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
          final Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);

          if (typeface != null) {
            itemView.setTypeface(typeface, Typeface.NORMAL);
          }

          // Titles are not set here; updateItemViews fills them in once the view is attached.
          Drawable icon = item.getIcon();
          if (icon != null) {
            itemView.setCompoundDrawablesRelative(icon, null, null, null);
          }
          itemView.setOnClickListener(this);
          addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
      }
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    updateItemViews();
  }

  @Override
  public void invalidate() {
    // Rows are refreshed before the redraw, so calling invalidate after changing menu items brings
    // the rows up to date.
    updateItemViews();
    super.invalidate();
  }

  private void updateItemViews() {
    for (int i = 0; i < getChildCount(); ++i) {
      // Every child is cast to TextView, so the rows added by initAttributes should be the only
      // children.
      final TextView child = (TextView) getChildAt(i);
      if (child != null) {
        final MenuItem menuItem = findMenuItem(child);
        // A hidden or disabled item hides its row completely rather than greying it out.
        if (menuItem != null && menuItem.isVisible() && menuItem.isEnabled()) {
          if (menuItem.isChecked()) {
            child.setBackgroundResource(com.zendelix.erzgebirge.R.color.oa_transparent_shadow);
          } else {
            child.setBackgroundResource(android.R.color.background_light);
          }

          child.setVisibility(VISIBLE);
          child.setText(menuItem.getTitle());
          child.setCompoundDrawablesRelativeWithIntrinsicBounds(menuItem.getIcon(),
              null, null, null);
          child.invalidate();
        } else {
          child.setVisibility(GONE);
        }
      }
    }
  }

  public Menu getMenu() {
    return menu;
  }

  public void setOnNavigationItemSelectedListener(
      NavigationView.OnNavigationItemSelectedListener listener) {
    onItemSelectedListener = listener;
  }

  @Override
  public void onClick(View view) {
    // With no listener set, a click does nothing, and checked states do not change either.
    if (onItemSelectedListener != null) {
      setSelectedItem(findMenuItem(view));
    }
  }

  public void setSelectedItemId(int itemId) {
    // An unknown id, or no menu, gives null, and the call is then ignored.
    setSelectedItem(menu != null ? menu.findItem(itemId) : null);
  }

  public void setSelectedItem(final MenuItem menuItem) {
    if (menuItem == null) {
      return;
    }
    // Only the item whose id matches stays checked; selecting id 3 unchecks every other item, and
    // the rows are repainted right away.
    if (checkable && menu != null) {
      for (int i = 0; i < menu.size(); ++i) {
        MenuItem item = menu.getItem(i);
        if (item != null) {
          item.setChecked(item.getItemId() == menuItem.getItemId());
        }
      }
      updateItemViews();
    }
    // The boolean the listener returns is not used.
    if (onItemSelectedListener != null) {
      onItemSelectedListener.onNavigationItemSelected(menuItem);
    }
  }

  private MenuItem findMenuItem(View view) {
    return menu != null ? menu.findItem(view.getId()) : null;
  }

}
