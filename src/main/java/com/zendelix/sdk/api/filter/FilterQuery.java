package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.paging.IdBlockQuery;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

/**
 * Base class describing possible parameters to filter a query.
 *
 * @see FilterApi
 */
public abstract class FilterQuery extends GetQuery implements IdBlockQuery<FilterQuery> {

    /**
     * Builder abstract class to create a new {@link FilterQuery} object.
     * <p>
     * Similar to the {@link FilterQuery} class, the builder uses fluent
     * setters to apply the desired parameters.
     */
    @SuppressWarnings("unchecked")
    public static abstract class FilterQueryBuilder<T extends FilterQueryBuilder<T, V>, V extends FilterQuery> extends GetQueryBuilder<T, V> {

        protected FilterQueryBuilder() {
            super();
        }

        protected FilterQueryBuilder(GetQuery query) {
            super(query);
        }

        @SuppressWarnings("UnusedReturnValue")
        protected T type(FilterType type) {
            // A null type removes the parameter, because the value set is null.
            return set(ParameterName.TYPE.mRawValue, (type != null) ? type.mRawValue : null);
        }

        public T query(String query) {
            return set(ParameterName.QUERY.mRawValue, query);
        }

        public T count(int count) {
            // Stored as an int and read back by getCount. A missing value defaults to whatever
            // getIntValue returns.
            return set(ParameterName.COUNT.mRawValue, count);
        }

        public T startIndex(int startIndex) {
            return set(ParameterName.START_INDEX.mRawValue, startIndex);
        }

        public T boundingBox(BoundingBox boundingBox) {
            if ((boundingBox == null) || (!boundingBox.isValid())) {
                // A null or invalid box clears the bbox parameter instead of sending partial
                // coordinates.
                return set(ParameterName.BOUNDING_BOX.mRawValue, (Collection<Double>) null, null);
            }

            // The order is lon,lat per corner, for example "7.0,47.0,8.0,48.0". getBoundingBox
            // relies on this exact order.
            List<Double> bbox = Arrays.asList(
                    boundingBox.getSouthWest().getLongitude(), // sw lon
                    boundingBox.getSouthWest().getLatitude(),  // sw lat
                    boundingBox.getNorthEast().getLongitude(), // ne lon
                    boundingBox.getNorthEast().getLatitude()); // ne lat

            return set(ParameterName.BOUNDING_BOX.mRawValue, bbox, new UriBuilder.StringConverter<Double>() {
                @Override
                public String asString(Double object) {
                    return Double.toString(object);
                }
            });
        }

        public T boundingBox(ApiLocation boundingBoxSw, ApiLocation boundingBoxNe) {
            return boundingBox(new BoundingBox(boundingBoxSw, boundingBoxNe));
        }

        public T boundingBox(double swLongitude, double swLatitude, double neLongitude, double neLatitude) {
            return boundingBox(new ApiLocation(swLatitude, swLongitude), new ApiLocation(neLatitude, neLongitude));
        }

        public T regions(String... regions) {
            // Duplicates collapse and the order is lost because the values go into a HashSet.
            return regions((regions != null) ? new HashSet<>(Arrays.asList(regions)) : null);
        }

        public T regions(Set<String> regions) {
            return set(ParameterName.REGIONS.mRawValue, regions);
        }

        public T region(String region) {
            return regions(region != null ? CollectionUtils.wrapInSet(region) : null);
        }

        public T categories(String... categories) {
            return categories((categories != null) ? new HashSet<>(Arrays.asList(categories)) : null);
        }

        public T categories(Set<String> categories) {
            return set(ParameterName.CATEGORIES.mRawValue, categories);
        }

        public T category(String category) {
            return categories(category != null ? CollectionUtils.wrapInSet(category) : null);
        }

        public T quantityFormat(QuantityFormat quantityFormat) {
            // Passing a null quantityFormat throws, since there is no null guard here unlike the
            // other setters.
            return set(ParameterName.QUANTITY_FORMAT.mRawValue, quantityFormat.mRawValue);
        }

        public T fullyTranslatedLanguages(String... languages) {
            return fullyTranslatedLanguages((languages != null) ? new HashSet<>(Arrays.asList(languages)) : null);
        }

        public T fullyTranslatedLanguages(Set<String> languages) {
            return set(ParameterName.FULLY_TRANSLATED_LANGUAGES.mRawValue, languages);
        }

        public T fullyTranslatedLanguage(String language) {
            return fullyTranslatedLanguages(language != null ? CollectionUtils.wrapInSet(language) : null);
        }

        /**
         * Add or update a parameter with key {@code parameterName} and range {@code (groupId:valueFrom,valueTo)} in the filter query.
         * An existing range with the same {@code groupId} is replaced.
         *
         * @param parameterName The parameterName to identify this parameter
         * @param groupId       Grouping id for similar parameter.
         * @param valueFrom     Lower bound of the range.
         * @param valueTo       Upper bound of the range.
         * @see FilterQuery#getActivityScaleValues(String)
         */
        public T addActivityScaleParameterValue(String parameterName,
                                                String groupId,
                                                String valueFrom,
                                                String valueTo) {
            // Encodes the range as (group:from,to). For example, group "3" from "1" to "4" gives
            // "(3:1,4)".
            String value = String.format(Locale.ENGLISH, "(%s:%s,%s)", groupId, valueFrom, valueTo);

            if (has(parameterName)) {
                String paramValue = get(parameterName);
                // Removes the old range for this group first, so each group appears at most once.
                // The other groups keep their order.
                Set<String> difficulties = dropActivityScaleDifficultiesGroupId(paramValue, groupId);
                difficulties.add(value);
                set(parameterName, difficulties);
            } else {
                set(parameterName, value);
            }

            return self();
        }

        /**
         * Remove parameter identified by key {@code parameterName} and scale {@code groupId} in the filter query.
         *
         * @param parameterName The parameterName to identify this parameter
         * @param groupId       The group id of the range to remove
         * @see FilterQuery#getActivityScaleValues(String)
         */
        @SuppressWarnings("unused")
        public T removeActivityScaleParameterValue(String parameterName, String groupId) {
            if (has(parameterName)) {
                String paramValue = get(parameterName);
                Set<String> difficulties = dropActivityScaleDifficultiesGroupId(paramValue, groupId);
                set(parameterName, difficulties);
            }

            return self();
        }

        private Set<String> dropActivityScaleDifficultiesGroupId(String value, String groupId) {
            // Splits on commas outside parentheses or brackets, so "(3:1,4),(5:2,6)" gives two
            // entries and keeps each inner comma.
            String[] difficulties = value.split(",(?![^(\\[]*[])])");
            Set<String> difficultiesSet = new LinkedHashSet<>(Arrays.asList(difficulties));

            Iterator<String> iterator = difficultiesSet.iterator();
            while (iterator.hasNext()) {
                String difficulty = iterator.next();
                // The prefix match includes the colon, so removing group "3" does not touch group
                // "30".
                if (difficulty.startsWith(String.format(Locale.ENGLISH, "(%s:", groupId))) {
                    iterator.remove();
                }
            }

            return difficultiesSet;
        }

        /**
         * Apply a filter suggestion to the FilterQuery.
         *
         * @param filterSuggestion The filterSuggestion to apply
         * @see FilterSuggestion
         */
        @SuppressWarnings("unused")
        public T apply(FilterSuggestion filterSuggestion) {
            if (filterSuggestion != null) {
                for (Parameter p : filterSuggestion.getParameters()) {
                    // An inverted parameter applies its default when the suggestion is active, and
                    // its value when the suggestion is inactive.
                    boolean shouldUseDefaultValue = p.isInvert() == filterSuggestion.isActive();
                    if (shouldUseDefaultValue) {
                        if (p.getType() == Parameter.Type.MULTI_VALUE) {
                            removeMultiValueParameterValue(p.getName(), p.getValue());
                        } else {
                            set(p.getName(), (String) null);
                        }
                    } else {
                        if (p.getType() == Parameter.Type.MULTI_VALUE) {
                            addMultiValueParameterValue(p.getName(), p.getValue());
                        } else {
                            set(p.getName(), p.getValue());
                        }
                    }
                }
            }
            return self();
        }
    }

    protected FilterQuery(FilterQueryBuilder<?, ? extends FilterQuery> builder) {
        super(builder);
    }

    // Getter

    public FilterType getType() {
        return FilterType.from(getStringValue(ParameterName.TYPE.mRawValue));
    }

    public String getQuery() {
        return getStringValue(ParameterName.QUERY.mRawValue);
    }

    @Override
    public int getCount() {
        return getIntValue(ParameterName.COUNT.mRawValue);
    }

    public int getStartIndex() {
        return getIntValue(ParameterName.START_INDEX.mRawValue);
    }

    public BoundingBox getBoundingBox() {
        List<Double> doubles = getTypedValues(ParameterName.BOUNDING_BOX.mRawValue, new StringParser<Double>() {
            @Override
            public Double parse(final String value) {
                // A malformed number becomes null instead of failing the whole getter.
                try {
                    return Double.parseDouble(value);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
        });

        // Anything other than exactly four numbers yields no bounding box.
        if ((doubles != null) && (doubles.size() == 4)) {
            return BoundingBox.builder()
                    .southWest(new ApiLocation(doubles.get(1), doubles.get(0))) // sw (lat, lon)
                    .northEast(new ApiLocation(doubles.get(3), doubles.get(2))) // ne (lat, lon)
                    .build();
        }

        return null;
    }

    /**
     * Returns a map of activity scale values added to query for parameterName. Map keys are group ids.
     *
     * @see FilterQueryBuilder#addActivityScaleParameterValue(String, String, String, String)
     */
    public Map<String, Pair<String, String>> getActivityScaleValues(String parameterName) {
        List<String> difficulties = getStringValues(parameterName);
        // Returns null when the parameter is absent, but an empty map when it exists with no valid
        // ranges.
        if (difficulties == null) {
            return null;
        }

        Map<String, Pair<String, String>> map = new LinkedHashMap<>();
        for (String v : difficulties) {
            if (v.startsWith("(")
                    && v.endsWith(")")) {
                v = v.substring(1, v.length() - 1);
                // Entries with more than one colon, an empty field, or a missing bound are skipped
                // silently.
                String[] difficultyRangeArray = v.split(":");
                if (difficultyRangeArray.length == 2) {
                    String groupId = difficultyRangeArray[0];
                    String[] difficultyArray = difficultyRangeArray[1].split(",");
                    if (difficultyArray.length == 2 &&
                            !groupId.isEmpty() &&
                            !difficultyArray[0].isEmpty() &&
                            !difficultyArray[1].isEmpty()) {
                        String valueFrom = difficultyArray[0];
                        String valueTo = difficultyArray[1];
                        // A later entry with the same group id overwrites an earlier one.
                        map.put(groupId, new Pair<>(valueFrom, valueTo));
                    }
                }
            }
        }
        return map;
    }

    public Set<String> getRegions() {
        return getStringValuesSet(ParameterName.REGIONS.mRawValue);
    }

    public Set<String> getCategories() {
        return getStringValuesSet(ParameterName.CATEGORIES.mRawValue);
    }

    public QuantityFormat getQuantityFormat() {
        return QuantityFormat.from(getStringValue(ParameterName.QUANTITY_FORMAT.mRawValue));
    }

    public Set<String> getFullyTranslatedLanguages() {
        return getStringValuesSet(ParameterName.FULLY_TRANSLATED_LANGUAGES.mRawValue);
    }

    // Api methods

    /**
     * Construct and return a new {@link FilterQuery} based on the current
     * {@link FilterQuery} and the supplied {@code count} and
     * {@code startIndex}.
     *
     * @param count      The desired {@link FilterQuery#getCount()} of the new
     *                   {@link FilterQuery}.
     * @param startIndex The desired {@link FilterQuery#getStartIndex()} of the new
     *                   {@link FilterQuery}.
     * @return The configured {@link FilterQuery}.
     */
    @Override
    public FilterQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    /**
     * Creates and returns a new {@link FilterQueryBuilder} prefilled with the set parameters of the existing {@link FilterQuery}.
     * You can then create the new {@link FilterQuery} on demand using {@link FilterQueryBuilder#build()}.
     *
     * @return A prefilled {@link FilterQuery} as {@link FilterQueryBuilder}.
     */
    @Override
    public abstract FilterQueryBuilder<?, ? extends FilterQuery> newBuilder();

    /**
     * Returns a new {@link FilterQueryBuilder} for the given enum type.
     */
    public static FilterQueryBuilder<?, ? extends FilterQuery> builderFor(FilterType type) {
        // A null type throws a NullPointerException from the switch. Types without a case here
        // return null.
        switch (type) {
            case TOUR:
                return TourFilterQuery.builder();
            case POI:
                return PoiFilterQuery.builder();
            case CONDITION:
                return ConditionFilterQuery.builder();
            case EVENT:
                return EventFilterQuery.builder();
            case LODGING:
                return LodgingFilterQuery.builder();
            case OFFER:
                return OfferFilterQuery.builder();
            case STORY:
                return StoryFilterQuery.builder();
            case SKIRESORT:
                return SkiResortFilterQuery.builder();
            case LITERATURE:
                return LiteratureFilterQuery.builder();
            case HUT:
                return HutFilterQuery.builder();
            case CHALLENGE:
                return ChallengeFilterQuery.builder();
            default:
                return null;
        }
    }

    /**
     * Use the {@link FilterQuery} as a parameter object. Calls the
     * corresponding method on the given {@code action} with
     * {@code this} as the parameter object.
     */
    public abstract void apply(FilterQueryAction action);

    // Helper enums

    public enum ParameterName {
        TYPE("type"),
        QUERY("query"),
        COUNT("count"),
        START_INDEX("startIndex"),
        BOUNDING_BOX("bbox"),
        REGIONS("regions"),
        CATEGORIES("categories"),
        LATITUDE("lat"),
        LONGITUDE("lng"),
        QUANTITY_FORMAT("qFormat"),
        /**
         * The raw key keeps its spelling exactly as written, because it is the name sent on the
         * wire.
         */
        FULLY_TRANSLATED_LANGUAGES("fullyTranslatedLangus");

        public final String mRawValue;

        ParameterName(String rawValue) {
            mRawValue = rawValue;
        }

        public static ParameterName from(String rawValue) {
            // Linear lookup that matches the exact, case-sensitive raw value; unknown values give
            // null.
            for (ParameterName filterRatingClass : values()) {
                if (filterRatingClass.mRawValue.equals(rawValue)) {
                    return filterRatingClass;
                }
            }

            return null;
        }
    }

    public enum QuantityFormat {
        METRIC("metric"), IMPERIAL("imperial");

        public final String mRawValue;

        QuantityFormat(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * An unknown or null raw value gives null rather than a default format.
         */
        public static QuantityFormat from(String rawValue) {
            for (QuantityFormat format : values()) {
                if (format.mRawValue.equals(rawValue)) {
                    return format;
                }
            }

            return null;
        }
    }
}
