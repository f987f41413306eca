/*
 * Builds filter suggestions for a repository query result. It first reruns the query against the
 * sync engine's object store, limited to the result's local ids, and counts the rows per category
 * to make category suggestions. When categories are selected but no result row carries a category,
 * it takes titles and colors from the category tree instead, with a count of zero. Finally it adds
 * an active suggestion for each workflow-state filter value that matches a selected state.
 * fromRepositoryType supplies the object type that the category tree load needs, and all state
 * lives in the list built during one call.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.filter.FilterValue;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.extensions.CategoryTreeExtensionsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class FilterSuggestionGenerator {

    /**
     * Suggestions are appended in three groups: counted categories, then fallback categories, then
     * workflow states. Counted categories come out in HashMap iteration order, so their order is
     * not stable between calls. The returned list is never null but may be empty.
     */
    static List<FilterSuggestion> generateCategorySuggestions(SyncEngine syncEngine, IdListResponse answer, RepositoryQuery repositoryQuery) {
        // The converted store query keeps the repository query's filters; the builder below only
        // adds the property selection and the id restriction.
        final SyncEngineObjectStoreQuery objectStoreQuery = QueryConverter.asObjectStoreQuery(repositoryQuery);

        // Select the category properties and limit the query to the ids of the result
        SyncEngineObjectStoreQuery.Builder syncEngineQueryBuilder = objectStoreQuery.newBuilder()
                .selectedStringProperties(new HashSet<>(Arrays.asList(
                        "json.category.title",
                        "json.category.id",
                        "json.category.icon.color")));
        // The builder may hold no any-of map yet. Reusing an existing map keeps the query's other
        // any-of constraints, while put replaces any earlier "localId" entry with the result's
        // ids.
        Map<String, Set<String>> anyOfStringProperties = syncEngineQueryBuilder.getAnyOfStringProperties();
        if (anyOfStringProperties == null) {
            anyOfStringProperties = new HashMap<>();
        }
        anyOfStringProperties.put("localId", new HashSet<>(answer.getIds()));
        syncEngineQueryBuilder.anyOfStringProperties(anyOfStringProperties);

        // A missing filter query or category set becomes an empty set, so the contains and isEmpty
        // checks below need no null handling.
        Set<String> selectedCategories = repositoryQuery.mFilterQuery != null ? repositoryQuery.mFilterQuery.getCategories() : null;
        if (selectedCategories == null) {
            selectedCategories = new HashSet<>();
        }

        List<FilterSuggestion> suggestions = new ArrayList<>();

        // Result count for all used categories
        final List<SyncEngineObjectStoreQueryResult> objectStoreQueryResults = syncEngine.query(syncEngineQueryBuilder.build());
        // Instances are immutable, so each counted row replaces the map entry with a new instance
        // whose count is one higher.
        class CategorySuggestionData {
            final String mTitle;
            final String mColor;
            final int mCount;

            public CategorySuggestionData(final String title, final String color, final int count) {
                mTitle = title;
                mColor = color;
                mCount = count;
            }
        }
        // Keyed by category id; each returned row counts as one object in its category.
        Map<String, CategorySuggestionData> categoryIdToCountMapping = new HashMap<>();
        if (objectStoreQueryResults != null && !objectStoreQueryResults.isEmpty()) {
            for (SyncEngineObjectStoreQueryResult queryResult : objectStoreQueryResults) {
                final String title = queryResult.getString("json.category.title");
                final String id = queryResult.getString("json.category.id");
                final String color = queryResult.getString("json.category.icon.color");
                // Rows without a title or id are skipped and not counted. A missing color is
                // allowed.
                if (title == null || id == null) {
                    continue;
                }
                CategorySuggestionData categorySuggestionData = categoryIdToCountMapping.get(id);
                if (categorySuggestionData == null) {
                    categorySuggestionData = new CategorySuggestionData(title,
                            color,
                            0);
                }
                // The first row seen fixes the title, and a missing color is filled from a later
                // row. Example: rows (A, "Hike", null) then (A, "Hike", "#f00") give count 2 and
                // color "#f00".
                categorySuggestionData = new CategorySuggestionData(categorySuggestionData.mTitle,
                        categorySuggestionData.mColor != null ? categorySuggestionData.mColor : color,
                        categorySuggestionData.mCount + 1);
                categoryIdToCountMapping.put(id, categorySuggestionData);
            }
        }

        // Create suggestions for all used categories
        for (Map.Entry<String, CategorySuggestionData> entry : categoryIdToCountMapping.entrySet()) {
            final String id = entry.getKey();
            // A category is marked active when its id is among the selected categories; the count
            // is passed as a decimal string.
            suggestions.add(FilterSuggestion.builder()
                    .isActive(selectedCategories.contains(id))
                    .count(Integer.toString(entry.getValue().mCount))
                    .title(entry.getValue().mTitle)
                    .color(entry.getValue().mColor)
                    .parameters(CollectionUtils.wrap(Parameter.builder()
                            .name("categories")
                            .type(Parameter.Type.MULTI_VALUE)
                            .value(id)
                            .build()))
                    .build());
        }

        // Fallback: e.g. selected categories are not used
        if (!selectedCategories.isEmpty() && categoryIdToCountMapping.isEmpty()) {
            // This runs only when categories are selected and no result row had a usable category,
            // so the selected ones still appear. The tree is loaded with a blocking sync() call.
            final OAX oa = new OAX(syncEngine.getContext());
            // For repository types that fromRepositoryType does not map, it returns null and the
            // fallback is skipped.
            final OoiType ooiType = fromRepositoryType(repositoryQuery.getType());
            if (ooiType != null) {
                final CategoryTree callResult = oa.category().loadTree(ooiType, false).sync();
                if (callResult != null) {
                    for (String id : selectedCategories) {
                        // Selected ids that are not found in the loaded tree produce no
                        // suggestion.
                        final CategoryTree category = CategoryTreeExtensionsKt.findCategory(callResult, id);
                        if (category != null) {
                            // Here isActive is always true, because the id comes from
                            // selectedCategories. The color comes from the icon when there is one,
                            // otherwise from the stroke color.
                            suggestions.add(FilterSuggestion.builder()
                                    .isActive(selectedCategories.contains(id))
                                    .count("0")
                                    .title(category.getTitle())
                                    .color(category.getIcon() != null ? category.getIcon().getColor() : category.getStrokeColor())
                                    .parameters(CollectionUtils.wrap(Parameter.builder()
                                            .name("categories")
                                            .type(Parameter.Type.MULTI_VALUE)
                                            .value(id)
                                            .build()))
                                    .build());
                        }
                    }
                }
            }
        }

        final Set<String> selectedStates = repositoryQuery.mFilterQuery != null ? repositoryQuery.mFilterQuery.getStringValuesSet("states") : null;
        if (selectedStates != null && !selectedStates.isEmpty()) {
            // The states suggestions need the setting's name, filter type and UI values; if no
            // setting is produced, no state suggestions are added.
            final FilterSetting workflowStatesFilterSetting = FilterSettingGenerator.createWorkflowStatesFilterSetting(syncEngine.getContext(), repositoryQuery);
            if (workflowStatesFilterSetting != null) {
                // Holds values that already produced a suggestion, so a value matching several
                // selected states is added only once.
                Set<FilterValue> handledValues = new HashSet<>();
                for (String state : selectedStates) {
                    if (state == null) {
                        continue;
                    }

                    final List<FilterValue> values = workflowStatesFilterSetting.getUI() != null ? workflowStatesFilterSetting.getUI().getValues() : null;
                    if (values == null) {
                        continue;
                    }

                    for (FilterValue filterValue : values) {
                        if (filterValue == null || filterValue.getValue() == null || handledValues.contains(filterValue)) {
                            continue;
                        }

                        final Parameter.Type type = workflowStatesFilterSetting.getFilter() != null ? workflowStatesFilterSetting.getFilter().getType() : null;
                        final Set<String> items = new HashSet<>();
                        // For MULTI_VALUE the value is a comma-separated list. For example,
                        // "open,closed" splits into {"open", "closed"}, and the selected state
                        // "closed" matches. The pieces are not trimmed. Other types need an exact
                        // match of the whole value.
                        if (type == Parameter.Type.MULTI_VALUE) {
                            items.addAll(Arrays.asList(filterValue.getValue().split(",")));
                        } else {
                            items.add(filterValue.getValue());
                        }

                        if (items.contains(state)) {
                            // Each filter value yields at most one suggestion
                            handledValues.add(filterValue);
                            // State suggestions carry no count and reuse the setting's name and
                            // filter type as the parameter.
                            suggestions.add(FilterSuggestion.builder()
                                    .isActive(true)
                                    .title(filterValue.getTitle())
                                    .parameters(CollectionUtils.wrap(Parameter.builder()
                                            .name(workflowStatesFilterSetting.getName())
                                            .type(type)
                                            .value(filterValue.getValue())
                                            .build()))
                                    .build());
                        }
                    }
                }
            }
        }

        return suggestions;
    }

    /**
     * Foreign repository types map to the same object type as their own counterparts, and both
     * basket variants map to BASKET. Types without a case fall to default and return null.
     */
    private static OoiType fromRepositoryType(Repository.Type type) {
        if (type == null) {
            return null;
        }

        switch (type) {
            case POIS:
            case FOREIGN_POIS:
                return OoiType.POI;

            case TOURS:
            case FOREIGN_TOURS:
                return OoiType.TOUR;

            case TRACKS:
            case FOREIGN_TRACKS:
                return OoiType.TRACK;

            case BASKETS:
            case STARRED_BASKETS:
            case FOREIGN_BASKETS:
                return OoiType.BASKET;

            case IMAGES:
                return OoiType.IMAGE;

            case FACILITIES:
            case FOREIGN_FACILITIES:
                return OoiType.FACILITY;

            case TASKS:
            case FOREIGN_TASKS:
                return OoiType.TASK;

            case GASTRONOMIES:
            case FOREIGN_GASTRONOMIES:
                return OoiType.GASTRONOMY;

            case CONDITIONS:
            case FOREIGN_CONDITIONS:
                return OoiType.CONDITION;

            case CHALLENGES:
                return OoiType.CHALLENGE;

            case COMMENTS:
                return OoiType.COMMENT;

            case USER_PROFILE:
            case BUDDY_BEACON:
                return OoiType.USER;

            default:
        }

        return null;
    }

}
