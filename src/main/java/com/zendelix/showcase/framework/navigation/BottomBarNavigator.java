/*
 * Switches the fragment shown in one container according to the chosen menu item, tagging each
 * fragment with its menu item id. Every select call ends in performSelect, which either hands
 * intent data to the fragment already shown for that id or builds a new fragment through
 * NavigationMenuManager and commits a replace. Bottom bar items replace without a back stack entry
 * and may keep the previous tab's SavedState in savedStates; other items are pushed onto the back
 * stack. saveState and restoreState carry savedStates across recreation in a Bundle.
 */
package com.zendelix.showcase.framework.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.showcase.IntentRouter;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that encapsulates the navigation inside the bottom navigation bar.
 */
@SuppressWarnings("WeakerAccess")
public class BottomBarNavigator {

  private final NavigationMenuManager menuManager;
  private final FragmentManager fragmentManager;
  private final int containerId;

  /**
   * Keyed by menu item id; filled only for bottom bar fragments that keep their state, and read
   * back when that item's fragment is created again.
   */
  private final Map<Integer, Fragment.SavedState> savedStates;

  public BottomBarNavigator(Context context, FragmentManager fragmentManager, int containerId) {
    this.menuManager = new NavigationMenuManager(context);
    this.fragmentManager = fragmentManager;
    this.containerId = containerId;

    savedStates = new HashMap<>();
  }

  /**
   * Set item visibility.
   *
   * @param type Item type.
   * @param data Item data object.
   * @param shown Set visibility.
   */
  public void registerItem(String type, ObjectNode data, boolean shown) {
    menuManager.setItemVisibility(type, data, shown);
  }

  /**
   * Set a listener which is notified when the menu will be updated.
   *
   * @param onMenuUpdatedListener The listener instance.
   */
  public void setMenuItemListener(NavigationMenuManager.OnMenuUpdatedListener onMenuUpdatedListener) {
    menuManager.addOnMenuUpdatedListener(onMenuUpdatedListener);
  }

  /**
   * Set a listener for navigation.
   *
   * @param navigationListener The listener instance.
   */
  public void setNavigationListener(ModuleFragment.MapHost navigationListener) {
    menuManager.setNavigationListener(navigationListener);
  }

  /**
   * @return The count of entries in the backstack of the associated FragmentManager.
   */
  public int getBackStackCount() {
    return fragmentManager.getBackStackEntryCount();
  }

  /**
   * Attaches a menu to the menuManager.
   */
  public void attachMenu(int menuId, Menu navigationBarMenu) {
    menuManager.registerMenu(menuId, navigationBarMenu);
  }

  public ModuleFragment getCurrentFragment() {
    // The cast expects the container to hold a ModuleFragment; the result is null when the
    // container is empty.
    return (ModuleFragment) fragmentManager.findFragmentById(containerId);
  }

  public int getCurrentItemId() {
    return getFragmentItemId(getCurrentFragment());
  }

  private int getFragmentItemId(@Nullable BaseFragment fragment) {
    // The tag holds the menu item id as text, written at commit time: tag "42" gives 42, and no
    // fragment or no tag gives -1.
    return (fragment != null && fragment.getTag() != null) ? Integer.parseInt(fragment.getTag()) : -1;
  }

  public void registerAlias(String type, String alias) {
    menuManager.setItemTitle(type, alias);
  }

  public MenuItem selectItemByType(String type, Intent intent) {
    MenuItem menuItem = menuManager.findMenuItem(type);

    if (menuItem != null) {
      selectItemWithIntent(menuItem.getItemId(), intent);
      return menuItem;
    } else {
      DebugLog.logError(BottomBarNavigator.class.getName(),
          "Error: failed to resolve menuItem for type=" + type);
      return null;
    }
  }

  public boolean reselectItemByType(String type, Intent intent) {
    MenuItem menuItem = menuManager.findMenuItem(type);

    // Acts only when the type's item is the one shown, and then forces a rebuild through
    // consumeSelectedItem instead of passing data to the current fragment.
    if (menuItem != null && menuItem.getItemId() == getCurrentItemId()) {
      performSelect(menuItem.getItemId(), intent, true);
      return true;
    }

    return false;
  }

  public MenuItem selectItem(MenuItem menuItem) {
    return performSelect(menuItem.getItemId(), null, false);
  }

  public MenuItem selectItem(int menuItemId) {
    return performSelect(menuItemId, null, false);
  }

  public MenuItem selectItemWithIntent(MenuItem menuItem, Intent intent) {
    return performSelect(menuItem.getItemId(), intent, false);
  }

  public MenuItem selectItemWithIntent(int menuItemId, Intent intent) {
    return performSelect(menuItemId, intent, false);
  }

  private MenuItem performSelect(int menuItemId, Intent intent, boolean isReselect) {
    // With item 5 shown, selecting 5 keeps the fragment and only delivers intent data, while
    // reselecting 5 or selecting 7 builds a new fragment.
    return (getCurrentItemId() == menuItemId && !isReselect) ?
        processSelectedItem(menuItemId, intent) : consumeSelectedItem(menuItemId, intent);
  }

  private MenuItem processSelectedItem(int menuItemId, Intent intent) {
    if (intent != null) {
      ModuleFragment moduleFragment = getCurrentFragment();
      Bundle extras = IntentRouter.extrasWithIntentAction(intent);

      // A resumed fragment that accepts the data gets it directly; otherwise the data is stored
      // under intent_data in the arguments so the fragment can read it later.
      if (extras != null &&
          (!moduleFragment.isResumed() || !moduleFragment.onIntentData(extras))) {
        Bundle arguments = moduleFragment.getArguments() != null ? moduleFragment.getArguments() : new Bundle();
        arguments.putBundle("intent_data", extras);
        moduleFragment.setArguments(arguments);
      }
    }
    return menuManager.findItemById(menuItemId);
  }

  private MenuItem consumeSelectedItem(int menuItemId, Intent intent) {
    MenuItem selected = null;
    // No transaction is built once the manager has saved its state or been destroyed, and the
    // method then returns null.
    if (!fragmentManager.isDestroyed() && !fragmentManager.isStateSaved()) {
      // Pop the whole back stack (flag 1 = inclusive)
      fragmentManager.popBackStack(null, 1);

      FragmentTransaction transaction = fragmentManager.beginTransaction().setReorderingAllowed(true);
      ModuleFragment moduleFragment = menuManager.createFragment(menuItemId);
      Fragment.SavedState savedState = savedStates.get(menuItemId);

      if (savedState != null) {
        // A state kept earlier brings the tab back as it was left.
        moduleFragment.setInitialSavedState(savedState);
      }

      if (intent != null) {
        Bundle arguments = moduleFragment.getArguments() != null ? moduleFragment.getArguments() : new Bundle();
        Bundle extras = IntentRouter.extrasWithIntentAction(intent);

        if (extras != null) {
          arguments.putBundle("intent_data", extras);
          moduleFragment.setArguments(arguments);
        }
      }
      // Before a bottom bar tab is left, its child back stack is emptied unless it keeps state,
      // and a tab that keeps state has its instance state saved under its item id.
      if (menuManager.isBottomBarItem(menuItemId)) {
        ModuleFragment currentBottomBarFragment = getCurrentFragment();
        if (currentBottomBarFragment != null) {
          int currentBottomBarItemId = getFragmentItemId(currentBottomBarFragment);
          boolean fromChildFragments = menuManager.isBottomBarItem(currentBottomBarItemId);
          FragmentManager childFragmentManager = currentBottomBarFragment.getChildFragmentManager();

          // Child fragments are closed when switching the tab.
          for (int i = 0; i < childFragmentManager.getBackStackEntryCount(); i++) {
            // A bottom bar fragment that keeps its state keeps its child fragments too.
            if (!fromChildFragments || !currentBottomBarFragment.keepsState()) {
              // popBackStack only schedules the pop, so the entry count stays the same during the
              // loop and one pop is queued per entry.
              if (FragmentExtensionsKt.isFragmentSafe(currentBottomBarFragment)) {
                childFragmentManager.popBackStack();
              }
            }
          }

          if (fromChildFragments && currentBottomBarFragment.keepsState()) {
            // Saved while the fragment is still added, before the replace below removes it.
            savedStates.put(currentBottomBarItemId,
                fragmentManager.saveFragmentInstanceState(currentBottomBarFragment));
          }
        }
        transaction = transaction.replace(containerId,
            moduleFragment, Integer.toString(menuItemId));
      } else {
        // A search item is not shown itself: the matching bottom bar item is selected instead,
        // with the given intent or with a forwarding intent that carries the new fragment's
        // arguments, and the transaction built here is dropped.
        if (menuManager.isSearchItem(menuItemId)) {
          MenuItem searchMenuItem = menuManager.findBottomBarItem(menuItemId);

          if (searchMenuItem != null) {
            Intent searchIntent = intent;
            if (searchIntent == null) {
              searchIntent = new Intent("com.zendelix.FORWARDED_TO_BOTTOM_BAR_MENU_ITEM");

              if (moduleFragment.getArguments() != null) {
                searchIntent.putExtras(moduleFragment.getArguments());
              }
            }
            return selectItemWithIntent(searchMenuItem, searchIntent);
          }
        }
        // Items outside the bottom bar go on the back stack, so back returns to the tab
        // underneath.
        transaction = transaction.replace(containerId,
            moduleFragment, Integer.toString(menuItemId)).addToBackStack(null);
      }
      if (!fragmentManager.isStateSaved() && !fragmentManager.isDestroyed()) {
        transaction.commit();
      }

      // The item is returned even when the guard above skipped the commit.
      selected = menuManager.findItemById(menuItemId);
    }
    return selected;
  }

  public Parcelable saveState() {
    Bundle outState = new Bundle();

    for (Map.Entry<Integer, Fragment.SavedState> entry : savedStates.entrySet()) {
      // Each entry gets a key such as fragment_state_7 for item 7, and restoreState parses the
      // number back out.
      outState.putParcelable("fragment_state_" + Integer.toString(entry.getKey()), entry.getValue());
    }

    return outState;
  }

  public void restoreState(Parcelable state, ClassLoader classLoader) {
    if (state == null) {
      return;
    }

    // Existing entries are dropped so that only the restored states remain.
    savedStates.clear();
    Bundle inState = (Bundle) state;

    // The class loader is set before reading so the parcelled SavedState objects can be rebuilt.
    inState.setClassLoader(classLoader);

    for (String key : inState.keySet()) {
      if (key.startsWith("fragment_state_")) {
        int fragmentItemId = Integer.parseInt(key.replace("fragment_state_", ""));
        Fragment.SavedState savedState = inState.getParcelable(key);
        savedStates.put(fragmentItemId, savedState);
      }
    }
  }
}
