/*
 * Builds the filter chips for a result page from the filter suggestions returned by its pager.
 * createItems chooses by data source type. Filter sources get one chip per search type of the
 * query plus one per suggestion, repository queries get suggestion chips only, and every other
 * type gets none. Suggestion chips are attached as children of each type chip; inactive chips are
 * ordered by where their parameters sit in the query, and active chips follow. Finally,
 * createItems drops each item that FilterItem.matches rejects for the data source, meaning one
 * whose apply method for its active state yields null.
 */
package com.zendelix.showcase.search.filter;

import android.content.Context;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.search.SearchQuery;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.showcase.map.overlay.PagedResult;
import com.zendelix.showcase.content.snippet.query.FilterSource;
import com.zendelix.showcase.content.snippet.query.OoiDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FilterItemFactory {

    public static List<FilterItem> createItems(Context context, OoiDataSource dataSource,
                                               PagedResult<OoiSnippet> result) {
        List<FilterItem> items = new ArrayList<>();

        switch (dataSource.getType()) {
            case FILTER:
                // The cast relies on a FILTER type being reported only by a FilterSource. The
                // pager of the same result supplies the suggestions.
                FilterQueryX filterQuery = ((FilterSource) dataSource).getFilterQuery();
                Pager<OoiSnippet> pager = result.getPager();

                items.addAll(
                        createFilterItems(
                                context,
                                pager,
                                filterQuery,
                                pager.getFilterSuggestions()
                        )
                );
                break;
            case REPOSITORY_QUERY:
                items.addAll(createRepositoryItems(result.getPager()));
                break;
            default:
                break;
        }

        // Remove all filter items that cannot be applied to the
        // current OoiDataSource.

        for (Iterator<FilterItem> iterator = items.iterator(); iterator.hasNext(); ) {
            // Removal goes through the iterator, because removing from items inside a for-each
            // loop would throw ConcurrentModificationException. matches uses each item's own
            // active flag to choose which apply method to try.
            FilterItem item = iterator.next();
            if (!item.matches(dataSource)) {
                iterator.remove();
            }
        }

        return items;
    }

    public static List<FilterItem> createFilterItems(Context context,
                                                     Pager<OoiSnippet> pager,
                                                     FilterQueryX filterQuery,
                                                     List<FilterSuggestion> suggestions) {
        List<FilterItem> result = new ArrayList<>();

        List<FilterItem> searchTypeChips = new ArrayList<>();

        // Only types that typeLabel knows become chips, and a null type set yields no type chips
        // at all.
        Set<SearchType> types = filterQuery.getTypes();

        if (types != null) {
            for (SearchType type : types) {
                String title = typeLabel(context, type);
                if (title != null) {
                    searchTypeChips.add(new SearchTypeFilter(false, type, title));
                }
            }
        }

        List<FilterItem> inactiveList = new ArrayList<>();
        List<FilterItem> activeList = new ArrayList<>();

        List<FilterItem> parameterChips = new ArrayList<>();

        if (suggestions != null) {
            for (FilterSuggestion suggestion : suggestions) {
                // Only inactive type=all suggestions are skipped. A suggestion whose single
                // parameter is the bounding box is skipped whether it is active or not.
                if ((!suggestion.isActive()
                        && suggestion.getParameters().size() == 1
                        && "type".equals(suggestion.getParameters().get(0).getName())
                        && "all".equals(suggestion.getParameters().get(0).getValue()))
                        || (suggestion.getParameters().size() == 1
                        && SearchQuery.ParameterName.BOUNDING_BOX.getRawValue().equals(suggestion.getParameters().get(0).getName()))) {
                    // Suppress chips for type=all and the map's bounding box
                    continue;
                }

                // The item's active flag comes from FilterSuggestionItem, which sets it to the
                // opposite of suggestion.isActive(). The split into activeList and inactiveList
                // follows the item, not the suggestion.
                FilterSuggestionItem item = new FilterSuggestionItem(suggestion);

                if (item.isActive()) {
                    activeList.add(item);
                } else {
                    inactiveList.add(item);
                }

                // Collect the type-independent chips that should always
                // be shown, no matter what chips are active

                boolean alwaysShow = false;

                // Only single-parameter suggestions are checked. One with several parameters, even
                // if regions is among them, still goes into parameterChips.
                if (suggestion.getParameters().size() == 1) {
                    Parameter suggestionParameter = suggestion.getParameters().get(0);

                    if (SearchQuery.ParameterName.BOUNDING_BOX.getRawValue().equals(suggestionParameter.getName())
                            || SearchQuery.ParameterName.REGIONS.getRawValue().equals(suggestionParameter.getName())
                            || SearchQuery.ParameterName.FULLY_TRANSLATED_LANGUAGES.getRawValue().equals(suggestionParameter.getName())) {
                        alwaysShow = true;
                    }
                }

                if (!alwaysShow) {
                    parameterChips.add(item);
                }
            }
        }

        // Add all type-dependent chips as children to available type chips

        for (FilterItem searchTypeChip : searchTypeChips) {
            // Each type chip receives the same list of children. In FilterChipAdapter, removing a
            // type chip therefore also removes those children from the chip row.
            // FilterItem.applyTo applies the inactive children on top of an inactive type chip's
            // source.
            searchTypeChip.addChildren(parameterChips);
        }

        // Inactive filter items are added first

        inactiveList.addAll(0, searchTypeChips);
        // Type chips are put in front before sorting. Collections.sort is stable, so a type chip
        // and a suggestion with the same parameter index keep that order.
        Collections.sort(inactiveList, new FilterItemComparator(filterQuery));

        result.addAll(inactiveList);

        // Active filter items are added second

        result.addAll(activeList);

        // Inactive items come first in query parameter order, then the active ones in the order
        // the pager returned them.
        return result;
    }

    /**
     * Missing or empty suggestions give a new empty list. Otherwise a suggestion is kept when it
     * is active, has no count, or its count text differs from the pager's total. Example: with a
     * total of 42, an inactive suggestion with count "42" is dropped and one with "17" is kept.
     * The comparison is on strings, so "042" would also be kept.
     */
    public static List<FilterItem> createRepositoryItems(Pager<OoiSnippet> pager) {
        List<FilterSuggestion> suggestions = pager.getFilterSuggestions();

        if (suggestions == null || suggestions.isEmpty()) {
            return new ArrayList<>();
        }

        List<FilterItem> result = new ArrayList<>();

        for (FilterSuggestion suggestion : pager.getFilterSuggestions()) {
            if (suggestion.isActive()
                    || suggestion.getCount() == null
                    || !suggestion.getCount().equals(Integer.toString(pager.getTotalCount()))) {
                result.add(new FilterSuggestionItem(suggestion));
            }
        }

        return new ArrayList<>(result);
    }

    /**
     * Maps a search type to its localized label. Types without a case here return null and get no
     * chip in createFilterItems.
     */
    private static String typeLabel(Context context, SearchType type) {
        switch (type) {
            case BASKET:
                return context.getString(R.string.lists);
            case LITERATURE:
                return context.getString(R.string.literatures);
            case CONDITION:
                return context.getString(R.string.currentConditions);
            case WEBCAM:
                return context.getString(R.string.webcams);
            case GUIDE:
                return context.getString(R.string.guide);
            case HUT:
                return context.getString(R.string.huts);
            case LODGING:
                return context.getString(R.string.lodgings);
            case TOUR:
                return context.getString(R.string.tours);
            case POI:
                return context.getString(R.string.pois);
            case ORGANIZATION:
                return context.getString(R.string.partners);
            case STORY:
                return context.getString(R.string.stories);
            case REGION:
                return context.getString(R.string.regions);
            case SKIRESORT:
                return context.getString(R.string.skiresorts);
            case EVENT:
                return context.getString(R.string.events);
            case USER:
                return context.getString(R.string.authors);
            case OFFER:
                return context.getString(R.string.offers);
            case GASTRONOMY:
                return context.getString(R.string.poi_EatAndDrink);
            case FACILITY:
                return context.getString(R.string.facilityLocation);
        }

        return null;
    }

    /**
     * Orders filter items by the earliest position any of their parameter names has among the
     * query's parameter keys.
     */
    private static class FilterItemComparator implements Comparator<FilterItem> {
        /**
         * The query whose parameter keys define the order; createFilterItems passes the filter
         * query being shown.
         */
        private final GetQuery query;

        public FilterItemComparator(GetQuery query) {
            this.query = query;
        }

        @Override
        public int compare(FilterItem filterItemL, FilterItem filterItemR) {
            // Collect the parameter names of both items
            List<String> l = new ArrayList<>();
            List<String> r = new ArrayList<>();

            // A suggestion item contributes every parameter name it carries, and a search type
            // chip stands for the type parameter. Any other item contributes no names and sorts as
            // unmatched.
            if (filterItemL instanceof FilterSuggestionItem) {
                FilterSuggestion suggestion = ((FilterSuggestionItem) filterItemL).getSuggestion();

                for (Parameter param : suggestion.getParameters()) {
                    l.add(param.getName());
                }
            } else if (filterItemL instanceof SearchTypeFilter) {
                l.add(SearchQuery.ParameterName.TYPE.getRawValue());
            }

            if (filterItemR instanceof FilterSuggestionItem) {
                FilterSuggestion suggestion = ((FilterSuggestionItem) filterItemR).getSuggestion();

                for (Parameter param : suggestion.getParameters()) {
                    r.add(param.getName());
                }
            } else if (filterItemR instanceof SearchTypeFilter) {
                r.add(SearchQuery.ParameterName.TYPE.getRawValue());
            }

            // Inactive items are sorted by the order of their parameters in the query
            if (!filterItemL.isActive() && !filterItemR.isActive()) {
                // Key order is the iteration order of the map returned by getParameters. A name
                // missing from it leaves the index at Integer.MAX_VALUE, so such items sort after
                // all matched ones. Example: with keys [type, category, difficulty], a type chip
                // scores 0, a suggestion with difficulty and category scores min(2, 1) = 1, and
                // one with only an unknown name scores MAX_VALUE.
                List<String> parameterOrder = new ArrayList<>(query.getParameters().keySet());
                int leftIndex = Integer.MAX_VALUE;
                int rightIndex = Integer.MAX_VALUE;

                for (int i = 0; i < l.size(); i++) {
                    String parameterName = l.get(i);
                    int index = parameterOrder.indexOf(parameterName);

                    if (index != -1) {
                        leftIndex = Math.min(leftIndex, index);
                    }
                }

                for (int i = 0; i < r.size(); i++) {
                    String parameterName = r.get(i);
                    int index = parameterOrder.indexOf(parameterName);

                    if (index != -1) {
                        rightIndex = Math.min(rightIndex, index);
                    }
                }

                // Equal indices, including two unmatched items, compare as 0 and keep their
                // relative order.
                return Integer.compare(leftIndex, rightIndex);
            } else if (!filterItemL.isActive() && filterItemR.isActive()) {
                // Inactive items come before active ones
                return -1;
            } else if (filterItemL.isActive() && !filterItemR.isActive()) {
                return 1;
            } else {
                // Two active items keep their order
                return 0;
            }

        }
    }

}
