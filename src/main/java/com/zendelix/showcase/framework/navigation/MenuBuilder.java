/*
 * Inflates a menu resource into a Menu without showing anything, using a PopupMenu anchored to a
 * detached View only as a holder; inflate returns this so getMenu can follow.
 */
package com.zendelix.showcase.framework.navigation;

import android.content.Context;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;

public class MenuBuilder {

  private final PopupMenu menuBuilder;

  public MenuBuilder(Context context) {
    this.menuBuilder = new PopupMenu(context, new View(context));
  }

  @NonNull
  public MenuBuilder inflate(int menuResId) {
    menuBuilder.inflate(menuResId);
    return this;
  }

  public Menu getMenu() {
    return menuBuilder.getMenu();
  }

}
