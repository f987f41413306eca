/*
 * Shows a speed-dial overlay: a floating action button with a column (portrait) or row (landscape)
 * of mini buttons built from a menu resource. The arguments packed by newInstance are read back at
 * several points: onCreate builds the menu and hides items, onCreateView sets the icon and
 * margins, and each item view is marked as pro or active from them. onResume fills the item layout
 * and animates it in, and a one-time global layout pass places the layout beside the fab. Clicks
 * on the fab, an item or the touch guard close the host, and an item click also sends a local
 * broadcast that ItemSelectedReceiver turns into an onItemSelected call.
 */
package com.zendelix.showcase.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.showcase.framework.navigation.MenuBuilder;

public class SpeedDialFragment extends BaseFragment implements View.OnClickListener {

  private static final String ARG_ADJUST_FOR_SPLIT_SCREEN = "adjust_for_split_screen";
  private static final String ARG_MENU_RESOURCE_ID = "menu_resource";
  private static final String ARG_HIDDEN_ITEM_IDS = "hidden_item_ids";
  private static final String ARG_FAB_ICON_RESOURCE_ID = "fab_icon_resource";
  private static final String ARG_FAB_CUSTOM_MARGINS = "custom_margins";
  private static final String ARG_PRO_ITEM_IDS = "pro_item_ids";
  private static final String ARG_ACTIVE_ITEM_IDS = "active_item_ids";

  private Menu menu;

  private FloatingActionButton fab;
  private LinearLayout menuItemsLayout;
  private View touchGuard;

  /**
   * Any array may be null, which disables that feature, but a non-null margins array is read at
   * indexes 0 to 3, so it needs at least four entries.
   */
  public static SpeedDialFragment newInstance(boolean adjustForSplitscreen, int menuResId, int[] hiddenItemIds, int fabIconResId, int[] fabCustomMargins, int[] proItemIds, int[] activeItemIds) {
    Bundle args = new Bundle();

    args.putBoolean(ARG_ADJUST_FOR_SPLIT_SCREEN, adjustForSplitscreen);
    args.putInt(ARG_MENU_RESOURCE_ID, menuResId);
    args.putIntArray(ARG_HIDDEN_ITEM_IDS, hiddenItemIds);
    args.putInt(ARG_FAB_ICON_RESOURCE_ID, fabIconResId);
    args.putIntArray(ARG_FAB_CUSTOM_MARGINS, fabCustomMargins); // order { left, top, right, bottom }
    args.putIntArray(ARG_PRO_ITEM_IDS, proItemIds);
    args.putIntArray(ARG_ACTIVE_ITEM_IDS, activeItemIds);

    SpeedDialFragment fragment = new SpeedDialFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Arguments are read here without a null check, so the fragment has to be created through
    // newInstance or be given equivalent arguments.
    menu = new MenuBuilder(getContext()).inflate(getArguments().getInt(ARG_MENU_RESOURCE_ID)).getMenu();

    // Hidden ids that match no item are skipped, and hidden items are later left out of the dial
    // because populateMenu adds only visible items.
    int[] hiddenItemIds = getArguments().getIntArray(ARG_HIDDEN_ITEM_IDS);
    if (hiddenItemIds != null) {
      for (int id : hiddenItemIds) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
          item.setVisible(false);
        }
      }
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_speed_dial, inflater, container);

    fab = holder.findView(R.id.fab);
    menuItemsLayout = holder.findView(R.id.menu_items_layout);

    // Without arguments the icon id falls back to 0.
    int fabIconResId = getArguments() != null ? getArguments().getInt(ARG_FAB_ICON_RESOURCE_ID, 0) : 0;

    fab.setImageResource(fabIconResId);

    int[] fabCustomMargins = null;
    if (getArguments() != null) {
      fabCustomMargins = getArguments().getIntArray(ARG_FAB_CUSTOM_MARGINS);
    }
    // Margins are applied only when the fab's parent is a RelativeLayout, because only then can
    // the params be cast.
    if (fabCustomMargins != null && fab.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
      // set custom margins for fab button

      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fab.getLayoutParams();

      // In right-to-left layouts the left and right entries swap, so {16, 0, 48, 24} gives a left
      // margin of 48 and a right margin of 16, mirroring the position.
      if (requireContext().getResources().getBoolean(R.bool.is_right_to_left)) {
        layoutParams.setMargins(fabCustomMargins[2], fabCustomMargins[1], fabCustomMargins[0], fabCustomMargins[3]);
      }
      else {
        layoutParams.setMargins(fabCustomMargins[0], fabCustomMargins[1], fabCustomMargins[2], fabCustomMargins[3]);
      }

      fab.setLayoutParams(layoutParams);
    }

    // Positioning needs measured sizes, so it waits for the first layout pass and then unregisters
    // itself so it runs only once.
    fab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {

        final boolean isRtl = requireContext().getResources().getBoolean(R.bool.is_right_to_left);
        // Split screen counts as portrait; populateMenu uses the same test, so the layout
        // orientation and this positioning agree.
        final boolean isLandscape = LayoutBuilder.isLandscape(requireContext()) && !LayoutBuilder.isSplitScreen(requireActivity());

        // remove self as listener
        fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        if (isLandscape) {
          // The row is centred on the fab's vertical centre and then raised by 32dp; for example,
          // with the fab at y 1000 and height 56 the centre is 1028, and the row's top is 1028
          // minus 32dp minus half its height.
          float centerY = fab.getY() + fab.getMeasuredHeight() / 2f;
          if (isRtl) {
            // on the right side of fab
            menuItemsLayout.setX(fab.getX() + DisplayUtils.dpToPixelSize(requireContext(), 52));
          }
          else {
            // Left-to-right places the row left of the fab with a 12dp gap; right-to-left starts
            // it 52dp right of the fab's left edge.
            menuItemsLayout.setX(fab.getX() - menuItemsLayout.getMeasuredWidth() - DisplayUtils.dpToPixelSize(requireContext(), 12));
          }
          menuItemsLayout.setY(centerY - DisplayUtils.dpToPixelSize(requireContext(), 16 * 2) - menuItemsLayout.getMeasuredHeight() / 2f);
        }
        else {
          // assume portrait
          float centerX = fab.getX() + fab.getMeasuredWidth() / 2f;
          if (isRtl) {
            // In portrait the column's start edge is 40dp left of the fab centre in right-to-left
            // layouts; otherwise its right edge is 40dp right of the centre.
            menuItemsLayout.setX(centerX - DisplayUtils.dpToPixelSize(requireContext(), 48 - 8));
          }
          else {
            menuItemsLayout.setX(centerX - menuItemsLayout.getMeasuredWidth() + DisplayUtils.dpToPixelSize(requireContext(), 48 - 8));
          }
          // The column sits 12dp above the fab; for example, fab y 1500, column height 400 and
          // 12dp equal to 24px give y 1076.
          menuItemsLayout.setY(fab.getY() - menuItemsLayout.getMeasuredHeight() - DisplayUtils.dpToPixelSize(requireContext(), 12));
        }

        // translate fab and speed dial items, if device is in split screen mode
        boolean translate = getArguments() != null && getArguments().getBoolean(ARG_ADJUST_FOR_SPLIT_SCREEN, false);

        if (LayoutBuilder.isLandscapeWithPadding(requireActivity()) && translate) {
          // Both views shift left by the screen width minus the golden width, for example 2400 -
          // 1600 = 800px, and only when the split-screen argument is true.
          int rightSpace = getResources().getDisplayMetrics().widthPixels - LayoutBuilder.getGoldenWidth(requireContext());

          fab.setTranslationX(-rightSpace);
          menuItemsLayout.setTranslationX(-rightSpace);
        }
      }
    });

    touchGuard = holder.findView(R.id.view_touch_guard);
    touchGuard.setOnClickListener(this);

    return holder.getView();
  }

  @Override
  public void onResume() {
    super.onResume();

    // A second resume finds the layout already filled and closes the overlay, as does a menu with
    // no visible items; the host callbacks must be present here.
    if (menu.hasVisibleItems() && menuItemsLayout.getChildCount() == 0) {
      populateMenu();
    }
    else {
      // in case all items are hidden or the items are already shown, exit
      //noinspection ConstantConditions
      getHostCallbacks().close();
    }
  }

  private void populateMenu() {
    boolean isLandscape = LayoutBuilder.isLandscape(requireContext()) && !LayoutBuilder.isSplitScreen(requireActivity());

    // set orientation
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menuItemsLayout.getLayoutParams();
    if (isLandscape) {
      menuItemsLayout.setOrientation(LinearLayout.HORIZONTAL);
      layoutParams.removeRule(RelativeLayout.ABOVE);
      layoutParams.addRule(RelativeLayout.START_OF, fab.getId());
      layoutParams.addRule(RelativeLayout.ALIGN_TOP, fab.getId());
      layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    }
    else {
      // assume portrait
      menuItemsLayout.setOrientation(LinearLayout.VERTICAL);
      layoutParams.addRule(RelativeLayout.ABOVE, fab.getId());
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
      layoutParams.removeRule(RelativeLayout.START_OF);
      layoutParams.removeRule(RelativeLayout.ALIGN_TOP);
      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }

    // apply layout params
    menuItemsLayout.setLayoutParams(layoutParams);

    // fab
    fab.setVisibility(View.VISIBLE);
    // Tapping the fab again dismisses the dial without selecting anything.
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //noinspection ConstantConditions
        getHostCallbacks().close();
      }
    });

    // exclude hidden items
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.isVisible()) {
        View v = createMenuItemView(item);
        menuItemsLayout.addView(v);
      }
    }

    // animate items
    final int itemCount = menuItemsLayout.getChildCount();
    final int startOffset = itemCount - 1;

    // Children animate from last to first, with delays of (startOffset - i) steps; with three
    // items, child 2 starts at once, child 1 after 80ms and child 0 after 160ms. In landscape the
    // title card is hidden and only the mini fab animates.
    for (int i = startOffset; i >= 0; i--) {
      View view = menuItemsLayout.getChildAt(i);
      if (isLandscape) {
        View fabView = view.findViewById(R.id.mini_fab);
        animateIn(true, fabView, Math.abs(startOffset - i));
        View cardView = view.findViewById(R.id.card_view);
        cardView.setVisibility(View.GONE);
      }
      else {
        View fabView = view.findViewById(R.id.mini_fab);
        animateIn(false, fabView, Math.abs(startOffset - i));
        View cardView = view.findViewById(R.id.card_view);
        animateIn(false, cardView, Math.abs(startOffset - i));
      }
    }
  }

  private View createMenuItemView(MenuItem item) {
    // The view is inflated against menuItemsLayout without attaching it, so it gets LinearLayout
    // params while the caller decides when to add it.
    ViewGroup parent = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.list_item_speed_dial, menuItemsLayout, false);

    FloatingActionButton miniFab = parent.findViewById(R.id.mini_fab);
    CardView cardView = parent.findViewById(R.id.card_view);
    TextView titleView = parent.findViewById(R.id.title_view);
    ImageView proView = parent.findViewById(R.id.pro_image);
    View itemBadge = parent.findViewById(R.id.menu_item_badge);

    if (isProItem(item)) {
      proView.setVisibility(View.VISIBLE);
    }
    else {
      proView.setVisibility(View.GONE);
    }

    // Both clickable views carry the MenuItem as their tag, because onClick reads the item back
    // from the tag.
    miniFab.setTag(item);
    cardView.setTag(item);

    miniFab.setImageDrawable(item.getIcon());
    miniFab.setOnClickListener(this);
    cardView.setOnClickListener(this);

    titleView.setText(item.getTitle());

    // On API 29 and later in dark mode the icon is white on a dark gray background; otherwise it
    // is gray on white.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && LayoutBuilder.isDarkMode(getContext())) {
      miniFab.setColorFilter(ContextCompat.getColor(requireContext(), R.color.oa_white));
      miniFab.setBackgroundTintList(requireContext().getResources().getColorStateList(R.color.oa_dark_mode_gray_background, null));
    }
    else {
      miniFab.setColorFilter(ContextCompat.getColor(requireContext(), R.color.oa_gray));
      miniFab.setBackgroundTintList(requireContext().getResources().getColorStateList(R.color.oa_white, null));
    }

    if (isActiveItem(item)) {
      itemBadge.setVisibility(View.VISIBLE);
    }
    else {
      itemBadge.setVisibility(View.GONE);
    }

    return parent;
  }

  /**
   * Scans the pro ids linearly; missing arguments or a null array mean no item is pro.
   */
  private boolean isProItem(MenuItem item) {
    final int[] proItemIds;
    if (getArguments() != null) {
      proItemIds = getArguments().getIntArray(ARG_PRO_ITEM_IDS);
    }
    else {
      proItemIds = null;
    }

    if (proItemIds != null) {
      for (int id : proItemIds) {
        if (id == item.getItemId()) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Same scan over the active ids; a match shows the item's badge.
   */
  private boolean isActiveItem(MenuItem item) {
    final int[] activeItemIds;
    if (getArguments() != null) {
      activeItemIds = getArguments().getIntArray(ARG_ACTIVE_ITEM_IDS);
    }
    else {
      activeItemIds = null;
    }

    if (activeItemIds != null) {
      for (int id : activeItemIds) {
        if (id == item.getItemId()) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Starts the view at 25% scale, pushed 8dp away (down in portrait; right, or left in
   * right-to-left, in landscape), then animates it back by the same distance to full scale and
   * alpha. The start delay is 80ms per offset step, and the duration is the platform's short
   * animation time.
   */
  private void animateIn(boolean isLandscape, final View view, int offset) {
    float distance = DisplayUtils.dpToPx(requireContext(), 8);
    view.setScaleX(0.25f);
    view.setScaleY(0.25f);

    if (isLandscape) {
      view.setX(view.getX() + (requireContext().getResources().getBoolean(R.bool.is_right_to_left) ? -distance : distance));
    }
    else {
      view.setY(view.getY() + distance);
    }

    // Opposite in sign to the landscape push above, so the view ends where it was laid out.
    final float xValue = requireContext().getResources().getBoolean(R.bool.is_right_to_left) ? distance : -distance;

    view.animate()
      .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
      .scaleX(1f)
      .scaleY(1f)
      .translationYBy(isLandscape ? 0 : -distance)
      .translationXBy(isLandscape ? xValue : 0)
      .alpha(1f)
      .setStartDelay(offset * 80)
      .setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator()).start();
  }

  @Override
  public void onClick(View v) {
    // Shared by the mini fabs, cards and touch guard; the guard has no tag, so a tap outside only
    // closes the dial.
    MenuItem item = (MenuItem) v.getTag();
    //noinspection ConstantConditions
    getHostCallbacks().close();

    if (item != null) {
      // send local broadcast for the selected item
      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(ItemSelectedReceiver.createIntent(item.getItemId()));
    }
  }

  /**
   * Receives the selection broadcast; it has to be registered with LocalBroadcastManager using
   * createFilter, because onClick sends only locally. Subclasses override onItemSelected.
   */
  public static class ItemSelectedReceiver extends BroadcastReceiver {

    private static final String ACTION_ITEM_SELECTED = "com.zendelix.showcase.SPEED_DIAL_ITEM_SELECTED";
    private static final String EXTRA_SELECTED_ITEM_ID = "selected_item_id";

    public static IntentFilter createFilter() {
      IntentFilter filter = new IntentFilter();
      filter.addAction(ACTION_ITEM_SELECTED);
      return filter;
    }

    public static Intent createIntent(int itemId) {
      Intent intent = new Intent(ACTION_ITEM_SELECTED);
      intent.putExtra(EXTRA_SELECTED_ITEM_ID, itemId);
      return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (ACTION_ITEM_SELECTED.equals(intent.getAction())) {
        // A missing extra is delivered as item id 0.
        int itemId = intent.getIntExtra(EXTRA_SELECTED_ITEM_ID, 0);
        onItemSelected(itemId);
      }
    }

    /**
     * Will be called when the user selects a menu item from {@link SpeedDialFragment}
     *
     * @param menuItemId The id of the selected item
     */
    public void onItemSelected(@IdRes int menuItemId) { /* default no-op implementation */ }

  }

}
