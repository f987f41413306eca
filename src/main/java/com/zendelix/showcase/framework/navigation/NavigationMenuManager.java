/*
 * Ties Android menu items to app pages and builds the fragment for each page. Each item is linked
 * to a string-array resource with the same entry name: element 0 holds the page key, and an
 * optional element 1 holds a JSON config. registerMenu must run first for each menu. It hides
 * unsupported items, adds default icons, and stores both the live menu and a freshly inflated
 * default copy under the menu resource id. The lookup, visibility, title and createFragment
 * methods then walk the registered menus in registration order. createFragment reads an item's key
 * and config, and buildFragment and createFragmentForPage turn them into a ModuleFragment with its
 * arguments filled in.
 */
package com.zendelix.showcase.framework.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.IntentHostFragment;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.framework.GenericItemsFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.ResourceUtils;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.modules.CategoryTreeFragment;
import com.zendelix.showcase.modules.ChallengesRecommendedModule;
import com.zendelix.showcase.modules.DiscoverPageModuleFragment;
import com.zendelix.showcase.modules.ListModuleBuilder;
import com.zendelix.showcase.modules.MapListModuleFragment;
import com.zendelix.showcase.modules.MyPageModule;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.showcase.modules.OoiPickerModuleFragment;
import com.zendelix.showcase.modules.PrivacySettingsFragment;
import com.zendelix.showcase.modules.TourPlannerFragment;
import com.zendelix.showcase.modules.TrackRecorderModuleFragment;
import com.zendelix.showcase.modules.WebViewFragment;
import com.zendelix.showcase.purchase.PurchaseSettings;
import com.zendelix.showcase.settings.SettingsModuleFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NavigationMenuManager {

    private final Context context;
    /**
     * Live menus keyed by the menu resource id passed to registerMenu. Insertion order decides
     * which menu is searched first when an item id or page key occurs in more than one.
     */
    private final LinkedHashMap<Integer, Menu> menus;
    /**
     * Untouched copies of each registered menu under the same key, used by setItemTitle to restore
     * the titles defined in the resource.
     */
    private final LinkedHashMap<Integer, Menu> defaultMenus;
    /**
     * Called by setItemVisibility with each menu in which at least one item actually changed
     * visibility.
     */
    private final List<OnMenuUpdatedListener> menuUpdateListeners;

    /**
     * Host asked for a map through requestMapResult when a non-bottom-bar "search" page is built.
     * It is set via setNavigationListener.
     */
    private ModuleFragment.MapHost listener;

    public NavigationMenuManager(@NonNull final Context context) {
        this.context = context;
        this.menus = new LinkedHashMap<>();
        this.defaultMenus = new LinkedHashMap<>();
        this.menuUpdateListeners = new ArrayList<>();
    }

    void addOnMenuUpdatedListener(@NonNull final OnMenuUpdatedListener listener) {
        // The contains check keeps the same listener from being notified twice for one change.
        if (!menuUpdateListeners.contains(listener)) {
            menuUpdateListeners.add(listener);
        }
    }

    void setNavigationListener(final ModuleFragment.MapHost listener) {
        this.listener = listener;
    }

    /**
     * Returns the first enabled and visible item, across registered menus, whose normalized page
     * key equals pageId, or null. Keys "map" are normalized to "search" but pageId is not, so
     * looking up "map" finds nothing.
     */
    MenuItem findMenuItem(@NonNull final String pageId) {
        for (final Menu menu : menus.values()) {
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem menuItem = menu.getItem(i);

                // Hidden or disabled items are skipped, which includes those that registerMenu
                // turned off as unsupported.
                if (menuItem == null || !menuItem.isEnabled() || !menuItem.isVisible()) {
                    continue;
                }

                final int menuItemResId = resolveArrayResId(menuItem.getItemId());

                // getIdentifier yields 0 when no array shares the item's entry name, so such items
                // carry no page key.
                if (menuItemResId == 0) {
                    continue;
                }

                final String[] menuItemEntry = context.getResources().getStringArray(menuItemResId);
                if (normalizeKey(menuItemEntry[0]).equals(pageId)) {
                    return menuItem;
                }
            }
        }
        return null;
    }

    // Pages of type "map" are handled as "search"
    private String normalizeKey(String pageId) {
        // Any other key, null included, is returned unchanged. For example, "map" becomes "search"
        // and "search" stays "search".
        if (pageId != null && pageId.equals("map")) {
            pageId = "search";
        }
        return pageId;
    }

    /**
     * Shows and enables, or hides and disables, every matching item in every registered menu.
     * Unlike findMenuItem, it also looks at items that are already hidden, so they can be shown
     * again. With a non-null filterJson, only items whose element 1 parses to an equal JSON object
     * are touched.
     */
    void setItemVisibility(@NonNull final String pageId, @Nullable ObjectNode filterJson, final boolean isVisible) {
        for (final Menu menu : menus.values()) {
            // Tracked per menu so that listeners hear only about menus in which something really
            // changed.
            boolean isUpdated = false;

            for (int i = 0; i < menu.size(); i++) {
                final MenuItem menuItem = menu.getItem(i);

                if (menuItem == null) {
                    continue;
                }

                final int menuItemResId = resolveArrayResId(menuItem.getItemId());
                if (menuItemResId == 0) {
                    continue;
                }

                final String[] menuItemEntry = context.getResources().getStringArray(menuItemResId);

                final String menuItemPageId = normalizeKey(menuItemEntry[0]);
                if (menuItemPageId == null || !menuItemPageId.equals(pageId)) {
                    continue;
                }

                if (filterJson != null) {
                    // Items with no config element can never match a filter, so they are left
                    // alone.
                    if (menuItemEntry.length <= 1) {
                        continue;
                    }
                    // parseConfig returns null for empty or unreadable JSON, and equals against
                    // null is false, so such items are skipped as well.
                    final ObjectNode menuItemJson = parseConfig(menuItemEntry[1]);
                    if (!filterJson.equals(menuItemJson)) {
                        continue;
                    }
                }

                // Enabled state is always written, but only a change in visibility counts as an
                // update.
                if (menuItem.isVisible() != isVisible) {
                    isUpdated = true;
                }
                menuItem.setVisible(isVisible);
                menuItem.setEnabled(isVisible);
            }

            // Listeners are called once per menu, after every item of that menu has been
            // processed.
            if (isUpdated) {
                for (final OnMenuUpdatedListener menuUpdateListener : menuUpdateListeners) {
                    if (menuUpdateListener != null) {
                        menuUpdateListener.onMenuUpdated(menu);
                    }
                }
            }
        }
    }

    /**
     * Sets the title of every item whose page key matches in every menu. A null title restores the
     * title of the item with the same id in the default copy stored under the same menu resource
     * id. If no such copy or item exists, the current title stays.
     */
    void setItemTitle(@NonNull final String pageId, @Nullable String title) {
        for (Map.Entry<Integer, Menu> menuEntry : menus.entrySet()) {
            final Menu menu = menuEntry.getValue();

            for (int i = 0; i < menu.size(); i++) {
                final MenuItem menuItem = menu.getItem(i);

                if (menuItem == null) {
                    continue;
                }

                final int menuItemResId = resolveArrayResId(menuItem.getItemId());
                if (menuItemResId == 0) {
                    continue;
                }

                final String[] menuItemEntry = context.getResources().getStringArray(menuItemResId);

                final String menuItemPageId = normalizeKey(menuItemEntry[0]);
                if (menuItemPageId == null || !menuItemPageId.equals(pageId)) {
                    continue;
                }

                if (title == null) {
                    final Menu defaultMenu = defaultMenus.get(menuEntry.getKey());
                    final MenuItem defaultMenuItem = defaultMenu != null ? defaultMenu.findItem(menuItem.getItemId()) : null;
                    if (defaultMenuItem != null) {
                        menuItem.setTitle(defaultMenuItem.getTitle());
                    }
                } else {
                    menuItem.setTitle(title);
                }
            }
        }
    }

    /**
     * Enabled and visible items whose normalized key isSupportedPage rejects are hidden and
     * disabled. Supported ones get a default icon if they have none. Items that are already hidden
     * or disabled are left exactly as they are.
     */
    void registerMenu(final int menuResId, @NonNull final Menu menu) {
        // Disable the menu items for pages that are not supported
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem menuItem = menu.getItem(i);

            if (!menuItem.isEnabled() || !menuItem.isVisible()) {
                continue;
            }

            final int menuItemResId = resolveArrayResId(menuItem.getItemId());

            if (menuItemResId == 0) {
                continue;
            }

            final String[] menuItemEntry = context.getResources().getStringArray(menuItemResId);
            // Keys are normalized before the support check, so a "map" entry is treated as
            // "search" and gets the search icon.
            String pageId = menuItemEntry[0];
            pageId = normalizeKey(pageId);

            if (isSupportedPage(pageId)) {
                setDefaultIcon(menuItem, pageId);
            } else {
                // Disable the entry if we're not supporting it
                menuItem.setEnabled(false);
                menuItem.setVisible(false);
            }
        }

        // Registering the same resource id again replaces the stored menu but keeps its original
        // position in iteration order.
        menus.put(menuResId, menu);

        // Inflate another version of the menu to use when resetting the title later on
        final Menu defaultMenu = new MenuBuilder(context).inflate(menuResId).getMenu();
        defaultMenus.put(menuResId, defaultMenu);
    }

    /**
     * Finds the array resource in this app's package whose entry name equals the menu item id's
     * entry name. For example, an item whose id is named foo resolves to the array named foo. The
     * result is 0 when none exists, which every caller treats as having no page key.
     */
    private int resolveArrayResId(final int menuItemResId) {
        final String menuItemIdName = context.getResources().getResourceEntryName(menuItemResId);
        final String arrayIdName = menuItemIdName;
        return context.getResources().getIdentifier(arrayIdName, "array", context.getPackageName());
    }

    /**
     * Returns whether a fragment can be created for the given page type.
     */
    private boolean isSupportedPage(@NonNull final String pageType) {
        // All listed cases fall through to one return true. A new page type therefore needs a case
        // here and in createFragmentForPage, or registerMenu will hide its items.
        switch (pageType) {
            case "search":
                // list & map
            case "map":
            case "track_recorder":
            case "content_types":
                // pick a content-type to add new
            case "category_tree":
                // renders children as categories
            case "web_page":
                // url
            case "portal_pages":
            case "avalanche_reports":
            case "settings":
            case "snippets":
                // object ids list
            case "project_baskets":
            case "community":

            case "ooi_details":
                // object id
            case "route_planner":

            case "discover_page":
            case "submenu":
            case "challenges_page":

                return true;
            default:
                return false;
        }
    }

    private void setDefaultIcon(@NonNull final MenuItem menuItem, @NonNull final String pageId) {
        // An icon already set on the item is kept. Otherwise the per-page drawable is applied, and
        // pages mapped to 0 stay without an icon.
        if (menuItem.getIcon() != null) {
            return;
        }
        final int resId = getIconResForPage(pageId);
        if (resId != 0) {
            menuItem.setIcon(resId);
        }
    }

    /**
     * 0 means no default icon. "map" shares the search drawable.
     */
    private int getIconResForPage(@NonNull final String pageId) {
        switch (pageId) {
            case "search":
            case "map":
                return R.drawable.ic_main_menu_map;
            case "track_recorder":
                return R.drawable.ic_main_menu_record;
            case "community":
                return R.drawable.ic_main_menu_user;

            case "discover_page":
                return R.drawable.ic_main_menu_marker;

            // no default icons:
            // web_page, content_types, category_tree, portal_pages, avalanche_reports, settings,
            // snippets, project_baskets, ooi_details, route_planner

            default:
                return 0;
        }
    }

    /**
     * Returns null for null or empty text and for input Jackson cannot read; read errors are
     * printed and not rethrown. The top-level JSON is expected to be an object, since the result
     * is cast to ObjectNode.
     */
    private ObjectNode parseConfig(@Nullable final String filterJson) {
        ObjectNode config = null;
        if (filterJson != null && !filterJson.isEmpty()) {
            try {
                config = (ObjectNode) new ObjectMapper().readTree(filterJson);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return config;
    }

    /**
     * Uses the first registered menu whose findItem returns the id, reading its page key and
     * optional config from the linked array. A menu holding the id without an array is skipped and
     * later menus are tried. The result is null when no menu yields a key.
     */
    @SuppressWarnings("ConstantConditions")
    ModuleFragment createFragment(final int menuItemId) {
        ModuleFragment moduleFragment = null;
        for (final Menu menu : this.menus.values()) {
            final MenuItem menuItem = menu.findItem(menuItemId);

            if (menuItem == null) {
                continue;
            }

            final int menuItemResId = resolveArrayResId(menuItem.getItemId());

            if (menuItemResId == 0) {
                continue;
            }

            final String[] menuItemEntry = context.getResources().getStringArray(menuItemResId);

            final String pageId = normalizeKey(menuItemEntry[0]);
            final ObjectNode config = menuItemEntry.length > 1 ? parseConfig(menuItemEntry[1]) : null;

            moduleFragment = buildFragment(menuItem, pageId, config);
            // Stopping here means the same id in a later menu is never used.
            break;
        }
        return moduleFragment;
    }

    boolean isSearchItem(final int menuItemId) {
        // quick check for searching
        final String menuItemKey = getKeyForItem(menuItemId);
        return "search".equals(menuItemKey);
    }

    boolean isBottomBarItem(final int menuItemId) {
        // Membership is decided by item id in the registered bottom-bar menu, and is false when
        // that menu was never registered.
        final Menu bottomBarMenu = this.menus.get(R.menu.appbuilder__menu__bottom_bar);
        return bottomBarMenu != null && bottomBarMenu.findItem(menuItemId) != null;
    }

    /**
     * Finds the bottom-bar item with the same normalized page key as the given item, which may
     * live in another menu. For example, a main-menu item keyed "map" resolves to a bottom-bar
     * item keyed "search", since both normalize to "search". Returns null when the given item has
     * no key or nothing matches.
     */
    MenuItem findBottomBarItem(final int menuItemId) {
        final String menuItemKey = getKeyForItem(menuItemId);
        if (menuItemKey == null) {
            return null;
        }

        final Menu bottomBarMenu = this.menus.get(R.menu.appbuilder__menu__bottom_bar);
        for (int i = 0; i < bottomBarMenu.size(); i++) {
            final MenuItem menuItem = bottomBarMenu.getItem(i);
            if (menuItem == null) {
                continue;
            }

            if (menuItemKey.equals(getKeyForItem(menuItem.getItemId()))) {
                return menuItem;
            }
        }
        return null;
    }

    MenuItem findItemById(final int menuItemId) {
        // Menus are searched in registration order, and the first hit wins.
        for (final Menu menu : menus.values()) {
            MenuItem menuItem = menu.findItem(menuItemId);
            if (menuItem != null) {
                return menuItem;
            }
        }
        return null;
    }

    /**
     * Returns the normalized page key for an item id from any registered menu, or null when the id
     * is unknown or has no linked array.
     */
    private String getKeyForItem(final int menuItemId) {
        MenuItem menuItem = findItemById(menuItemId);
        if (menuItem != null) {
            final int menuItemResId = resolveArrayResId(menuItem.getItemId());
            if (menuItemResId == 0) {
                return null;
            }
            final String[] menuItemEntry = context.getResources().getStringArray(menuItemResId);
            return normalizeKey(menuItemEntry[0]);
        }
        return null;
    }

    /**
     * Derives drawable names from the menu's short name and the item's index in it. For example,
     * the item at index 2 of the main menu yields menu__main__2__icon and
     * menu__main__2__icon_selected. Returns both ids as given by ResourceUtils, or null when the
     * item is in none of the three menus.
     */
    private int[] getIconResIds(@NonNull final MenuItem menuItem) {
        final Menu bottomBarMenu = this.menus.get(R.menu.appbuilder__menu__bottom_bar);
        final Menu mainMenu = this.menus.get(R.menu.appbuilder__menu__main);
        final Menu activitiesMenu = this.menus.get(R.menu.appbuilder__menu__activities);

        final Map<String, Menu> menuNamesToFind = new HashMap<>();
        menuNamesToFind.put("bottom_bar", bottomBarMenu);
        menuNamesToFind.put("main", mainMenu);
        menuNamesToFind.put("activities", activitiesMenu);

        for (final Map.Entry<String, Menu> menuPair : menuNamesToFind.entrySet()) {
            final String menuKey = menuPair.getKey();
            final Menu menu = menuPair.getValue();
            // The index counts hidden items too, so the drawable names follow item order in the
            // menu resource rather than what is shown.
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == menuItem.getItemId()) {
                    final String iconKey = "menu__" + menuKey + "__" + Integer.toString(i) + "__icon";
                    return new int[] {
                            ResourceUtils.getResourceId(context, iconKey, "drawable"),
                            ResourceUtils.getResourceId(context, iconKey + "_selected", "drawable")
                    };
                }
            }
        }

        return null;
    }

    /**
     * Wraps createFragmentForPage and then adds the bottom-bar flag and any custom icon ids to the
     * arguments that the page already set. A page returning a fragment without an arguments bundle
     * is treated as an illegal state.
     */
    @SuppressWarnings("ConstantConditions")
    private ModuleFragment buildFragment(@NonNull final MenuItem menuItem, @NonNull final String pageId, @Nullable final JsonNode config) {
        final boolean isBottomBarItem = isBottomBarItem(menuItem.getItemId());
        // The item's current title, including any change made by setItemTitle, becomes the module
        // title.
        final ModuleFragment modFrag = createFragmentForPage(menuItem.getTitle().toString(), pageId, config, isBottomBarItem);
        final Bundle args = modFrag.getArguments();
        if (args == null) {
            throw new IllegalStateException("lookupFragment must create a fragment with arguments");
        }
        args.putBoolean("module_is_bottom_bar_item", isBottomBarItem);

        final int[] iconIds = getIconResIds(menuItem);
        // An id of 0 means no drawable with that name, so the key is left out and the fragment
        // falls back to its own icon handling.
        if (iconIds != null && iconIds[0] != 0) {
            args.putInt("module_menu_item_icon", iconIds[0]);
        }
        if (iconIds != null && iconIds[1] != 0) {
            args.putInt("module_menu_item_icon_selected", iconIds[1]);
        }
        modFrag.setArguments(args);
        return modFrag;
    }


    /**
     * Creates a new ModuleFragment requested by the specified pageType (represents the menu-key)
     *
     * @param title    The title that should be used for naming the menu-entry
     * @param pageType The ID of the page to be created aka. menu-entry
     * @param filter   A (JSON) filter to adjust the content (depends on pageType)
     * @return a new ModuleFragment or null if none was found
     */
    @SuppressWarnings("ConstantConditions")
    @Nullable
    private ModuleFragment createFragmentForPage(
        final String title,
        final String pageType,
        @Nullable final JsonNode filter,
        final boolean isBottomBarItem) {

        // Each page starts with its title under module_title. Pages with their own factory
        // arguments merge those into this bundle, where a shared key from the factory overwrites
        // the title entry, and the bundle is then set on the fragment.
        final Bundle arguments = new Bundle();
        arguments.putString("module_title", title);

        ModuleFragment modFrag;
        switch (pageType) {
            case "search": // list & map
                // On the bottom bar, a search page is a plain ListModuleBuilder and its JSON
                // config is ignored.
                if (isBottomBarItem) {
                    final ListModuleBuilder builder = ListModuleBuilder.newInstance(null);
                    arguments.putAll(builder.getArguments());
                    builder.setArguments(arguments);
                    return builder;
                } else {
                    final Set<MapListModuleFragment.NavigationItem> navigationItems = parseViewModes(filter);

                    // convert string-list into a list of filterParameters
                    final FilterQueryX.Builder qb = FilterQueryX.builder();

                    // path returns a missing node instead of null, so an absent "parameters" entry
                    // simply fails the isArray check and the query stays unfiltered.
                    final JsonNode params = filter != null ? filter.path("parameters") : null;
                    if (params != null && params.isArray()) {
                        final TypeReference<List<Parameter>> typeReference = new TypeReference<List<Parameter>>() {
                        };
                        // Entries are converted with the shared validating mapper, and null
                        // elements are removed before the loop.
                        List<Parameter> parameterList = ObjectMappers.getSharedValidatingMapper().convertValue(params, typeReference);
                        if (parameterList != null) {
                            CollectionUtils.removeNulls(parameterList);

                            for (Parameter parameter : parameterList) {
                                // Multi-value parameters add one more value under their name,
                                // while every other type sets the name's single value.
                                if (parameter.getType() == Parameter.Type.MULTI_VALUE) {
                                    qb.addMultiValueParameterValue(parameter.getName(), parameter.getValue());
                                } else {
                                    qb.set(parameter.getName(), parameter.getValue());
                                }
                            }
                        }
                    }

                    final FilterQueryX filterQuery = qb.build();
                    final MapListModuleFragment.NavigationItem[] navigationItemArray = navigationItems.toArray(new MapListModuleFragment.NavigationItem[0]);

                    // use the map of the host, if there is one
                    final List<MapBoxFragment.MapInteraction> mapInteractions = new ArrayList<>();
                    // Whatever the host passes to the callback is collected, only the first entry
                    // is used, and null is passed when the list is still empty.
                    listener.requestMapResult(mapInteractions::add);

                    final ListModuleBuilder builder = NavigationHelper.createFilterFragment(
                            !mapInteractions.isEmpty() ? mapInteractions.get(0) : null, filterQuery, navigationItemArray);
                    arguments.putAll(builder.getArguments());
                    builder.setArguments(arguments);
                    return builder;
                }

            case "track_recorder": { // record
                final TrackRecorderModuleFragment trackRecorderFragment = TrackRecorderModuleFragment.newInstance(context);
                arguments.putAll(trackRecorderFragment.getArguments());
                trackRecorderFragment.setArguments(arguments);
                return trackRecorderFragment;
            }
            case "category_tree":
                // bundle a list of tuples of "OoiType to slug" and wrap it in a CategoryTreeFragment
                final JsonNode categories = filter != null ? filter.path("categories") : null;
                final List<Pair<OoiType, String>> categoryPairs = new ArrayList<>();
                if (categories != null) {
                    final ObjectMapper mapper = ObjectMappers.getSharedMapper();
                    for (final JsonNode category : categories) {
                        final String type = category.path("ooi_type").asText(null);
                        final String slug = category.path("id").asText(null);
                        if (type != null && slug != null) {
                            final OoiType ooiType = mapper.convertValue(type, OoiType.class);
                            if (ooiType != null) {
                                categoryPairs.add(Pair.create(ooiType, slug));
                            }
                        }
                    }
                }

                final CategoryTreeFragment frag = new CategoryTreeFragment();
                CategoryTreeFragment.putCategoryPairs(arguments, categoryPairs);
                frag.setArguments(arguments);
                return frag;

            case "content_types":
                modFrag = OoiPickerModuleFragment.newInstance();
                modFrag.setArguments(arguments);
                return modFrag;
            case "ooi_details":
                // The object id comes from the config's object_id, and "unknown" is used when
                // there is no config.
                final String objectId = filter != null ? filter.get("object_id").asText("unknown") : "unknown";
                arguments.putString("ooi_id", objectId);
                modFrag = new OoiDetailFragment();
                modFrag.setArguments(arguments);
                return modFrag;
            case "web_page":
                // With no config the URL is empty. A bottom-bar item, or a URL for which no view
                // intent is created, is shown in a WebViewFragment; otherwise an
                // IntentHostFragment carries the intent.
                final String url = filter != null ? filter.get("url").asText("") : "";
                final Intent intent = IntentFactory.createViewUrlIntent(context, url);
                if (intent == null || isBottomBarItem) {
                    modFrag = new WebViewFragment();
                    arguments.putString("url", url);
                } else {
                    modFrag = new IntentHostFragment();
                    arguments.putParcelable("intent", intent);
                }
                modFrag.setArguments(arguments);
                return modFrag;
            case "route_planner":
                var tourPlannerFragment = TourPlannerFragment.newInstance();
                arguments.putAll(tourPlannerFragment.getArguments());
                tourPlannerFragment.setArguments(arguments);
                return tourPlannerFragment;
            case "settings":
                modFrag = new SettingsModuleFragment();
                modFrag.setArguments(arguments);
                return modFrag;
            case "community":
                final MyPageModule myPageModule = new MyPageModule();
                myPageModule.setArguments(arguments);
                return myPageModule;

            case "avalanche_reports": {
                // The report query uses default builder settings, the fixed value 2500 and no
                // action menus. View modes are stored only when the config lists at least one.
                final Set<MapListModuleFragment.NavigationItem> navigationItems = parseViewModes(filter);
                final AvalancheReportQuery reportQuery = AvalancheReportQuery.builder().build();
                arguments.putAll(SnippetListFragment.builder().setAvalancheReportQuery(reportQuery, 2500).setActionMenus(new int[0]).buildArguments());
                if (navigationItems != null && !navigationItems.isEmpty()) {
                    MapListModuleFragment.putNavigationItems(arguments, "navigation_view_items", navigationItems);
                }
                final MapListModuleFragment mapListFragment = new MapListModuleFragment();
                mapListFragment.setArguments(arguments);
                return mapListFragment;
            }

            case "snippets": {
                final Set<MapListModuleFragment.NavigationItem> navigationItems = parseViewModes(filter);
                // Each element of object_ids contributes its text as an id, and a missing entry
                // leaves the list empty.
                final JsonNode object_ids = filter != null ? filter.get("object_ids") : null;
                List<String> objectIds = new ArrayList<>();
                if (object_ids != null) {
                    for (final JsonNode id : object_ids) {
                        objectIds.add(id.asText());
                    }
                }
                // parseViewModes never returns null, so a config without "views" yields an empty
                // navigation array here.
                final MapListModuleFragment mapListFragment = MapListModuleFragment.Companion.newInstance(title, false,
                        navigationItems.toArray(new MapListModuleFragment.NavigationItem[0]),
                        SnippetListFragment.builder().objectIds(objectIds));
                arguments.putAll(mapListFragment.getArguments());
                mapListFragment.setArguments(arguments);
                return mapListFragment;
            }

            case "project_baskets": {
                // parse the selection matching the ProjectBasketsQuery.Selection enum
                final JsonNode basketSelectionJson = filter != null ? filter.path("selection") : null;
                ProjectBasketsQuery.Selection basketSelection = null;
                if (basketSelectionJson != null) {
                    // A missing or non-text selection reaches Selection.from as an empty string,
                    // and any null result falls back to RECOMMENDED.
                    basketSelection = ProjectBasketsQuery.Selection.from(basketSelectionJson.asText(""));
                }
                if (basketSelection == null) {
                    basketSelection = ProjectBasketsQuery.Selection.RECOMMENDED;
                }

                // override navigation-items: only show the list for project baskets
                final Set<MapListModuleFragment.NavigationItem> navigationItems = new LinkedHashSet<>();
                navigationItems.add(MapListModuleFragment.NavigationItem.LIST);

                final ProjectBasketsQuery basketsQuery = ProjectBasketsQuery.builder()
                    .selection(basketSelection)
                    .build();
                arguments.putAll(SnippetListFragment.builder().setProjectBasketsQuery(basketsQuery).setActionMenus(new int[0]).buildArguments());
                MapListModuleFragment.putNavigationItems(arguments, "navigation_view_items", navigationItems);
                final MapListModuleFragment mapListFragment = new MapListModuleFragment();
                mapListFragment.setArguments(arguments);
                return mapListFragment;
            }

            case "portal_pages": {
                // portal pages are made of the default web-page. build a GenericItemsFragment to show them
                final OAX oax = new OAX(context);
                // Insertion order of this map becomes the order of the items shown.
                final Map<String, ProjectModuleX.PortalPage> pageMap = new LinkedHashMap<>();
                pageMap.put(context.getString(R.string.menu_imprint), ProjectModuleX.PortalPage.IMPRINT);
                pageMap.put(context.getString(R.string.menu_privacy), ProjectModuleX.PortalPage.PRIVACY);
                pageMap.put(context.getString(R.string.menu_terms_and_conditions), ProjectModuleX.PortalPage.TERMS_AND_CONDITIONS);
                pageMap.put(context.getString(R.string.menu_map_copyright), ProjectModuleX.PortalPage.MAP_COPYRIGHT);
                // Image handling is listed only when the community flag resource is true, and the
                // three purchase pages only when purchases are enabled.
                if (context.getResources().getBoolean(R.bool.community__enabled)) {
                    pageMap.put(context.getString(R.string.menu_image_handling), ProjectModuleX.PortalPage.IMAGE_HANDLING);
                }
                if (PurchaseSettings.isPurchasesEnabled(context)) {
                    pageMap.put(context.getString(R.string.menu_customer_information), ProjectModuleX.PortalPage.CUSTOMER_INFORMATION);
                    pageMap.put(context.getString(R.string.menu_right_of_revocation), ProjectModuleX.PortalPage.RIGHT_OF_REVOCATION);
                    pageMap.put(context.getString(R.string.menu_terms_of_payment), ProjectModuleX.PortalPage.TERMS_OF_PAYMENT);
                }

                final List<GenericItemsFragment.Item> items = new ArrayList<>();
                for (final Map.Entry<String, ProjectModuleX.PortalPage> page : pageMap.entrySet()) {
                    final Bundle defaultPageArgs = new Bundle();
                    final String pageUrl = oax.projectX().portalPageUrl(page.getValue());
                    defaultPageArgs.putString("url", pageUrl);
                    // privacy gets special treatment
                    if (page.getValue() == ProjectModuleX.PortalPage.PRIVACY) {
                        // Every item gets its own bundle holding the page URL. Privacy opens
                        // PrivacySettingsFragment, and all other pages open WebViewFragment.
                        items.add(GenericItemsFragment.createItem(page.getKey(), null, PrivacySettingsFragment.class, defaultPageArgs, false));
                    } else {
                        items.add(GenericItemsFragment.createItem(page.getKey(), null, WebViewFragment.class, defaultPageArgs, false));
                    }
                }

                arguments.putParcelableArray("items", items.toArray(new GenericItemsFragment.Item[items.size()]));
                modFrag = new GenericItemsFragment();
                modFrag.setArguments(arguments);
                oax.cancel();

                return modFrag;
            }

            case "discover_page":
                modFrag = new DiscoverPageModuleFragment();
                modFrag.setArguments(arguments);
                return modFrag;
            case "submenu":
                // get the items entry, wrap it in a GenericItemsFragment
                final JsonNode items = filter != null ? filter.path("items") : null;
                final List<GenericItemsFragment.Item> genericItems = new ArrayList<>();
                if (items != null) {
                    for (JsonNode item : items) {
                        if (item.isObject() && item.path("type").isTextual() && item.path("name").isTextual()) {
                            final String itemType = item.path("type").textValue();
                            final String itemName = item.path("name").textValue();
                            final ModuleFragment fragment = createFragmentForPage(itemName, itemType, item.path("config"), false);
                            if (fragment != null) {
                                // The built fragment instance itself is dropped; only its class
                                // and arguments go into the item.
                                genericItems.add(GenericItemsFragment.createItem(itemName, null, fragment.getClass(), fragment.getArguments(), true));
                            }
                        }
                    }
                }
                arguments.putParcelableArray("items", genericItems.toArray(new GenericItemsFragment.Item[genericItems.size()]));
                modFrag = new GenericItemsFragment();
                modFrag.setArguments(arguments);
                return modFrag;
            case "challenges_page":
                modFrag = new ChallengesRecommendedModule();
                modFrag.setArguments(arguments);
                return modFrag;
            // Apart from "map", which normalizeKey turns into "search" beforehand, the keys
            // isSupportedPage accepts match these cases, so registerMenu hides items that would
            // land here.
            default:
                return null;
        }
    }

    /**
     * Reads "views" as an array of strings matched case-insensitively against map and list,
     * keeping first-seen order without duplicates and ignoring other values. For example,
     * ["List","map","list"] gives LIST then MAP. An absent or non-array "views" yields an empty
     * set.
     */
    @NonNull
    private static Set<MapListModuleFragment.NavigationItem> parseViewModes(@Nullable final JsonNode filter) {
        final JsonNode views = filter != null ? filter.path("views") : null;
        Set<MapListModuleFragment.NavigationItem> navigationItems = new LinkedHashSet<>();
        if (views != null && views.isArray()) {
            for (final JsonNode view : views) {
                final String viewMode = view.asText(null);
                if (viewMode != null && viewMode.equalsIgnoreCase("map")) {
                    navigationItems.add(MapListModuleFragment.NavigationItem.MAP);
                } else if (viewMode != null && viewMode.equalsIgnoreCase("list")) {
                    navigationItems.add(MapListModuleFragment.NavigationItem.LIST);
                }
            }
        }
        return navigationItems;
    }

    /**
     * Notified with a registered menu after setItemVisibility changed the visibility of at least
     * one of its items.
     */
    public interface OnMenuUpdatedListener {
        void onMenuUpdated(Menu menu);
    }
}
