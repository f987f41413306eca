/*
 * Translates a RepositoryQuery into a SyncEngineObjectStoreQuery for the local object store. The
 * generic fields come first: paging, excluded ids, parent id, sync states, filter categories,
 * workflow states, sort order and free-text search. These become equality, any-of and none-of
 * property maps, plus regex properties and ordering set on the builder. The built query is then
 * wrapped in a RepositoryQueryAction visitor and passed to query.apply, so each query type can add
 * its own constraints. Only the tours handler adds any, for required and forbidden labels; every
 * other handler leaves the query as built.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.GastronomiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQueryAction;
import com.zendelix.sdk.api.sync.query.SocialGroupsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.Label;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class QueryConverter {

    /**
     * A null query yields the builder's default query with no paging or property constraints.
     */
    protected static SyncEngineObjectStoreQuery asObjectStoreQuery(@Nullable RepositoryQuery query) {
        SyncEngineObjectStoreQuery.Builder builder = SyncEngineObjectStoreQuery.builder();

        if (query == null) {
            return builder.build();
        }

        // Deleted objects are allowed only when DELETED is one of the requested sync states.
        if (query.mSyncStates != null && query.mSyncStates.contains(SyncObject.State.DELETED)) {
            builder.allowDeletedObjects(true);
        }

        // Start index and count are copied unchanged from the query.
        builder.startIndex(query.mStartIndex).count(query.mCount);

        final Map<String, String> equalStringProperties = new HashMap<>();
        final Map<String, Set<String>> noneOfStringProperties = new HashMap<>();
        final Map<String, Set<String>> anyOfStringProperties = new HashMap<>();

        if (query.mExcludedIds != null && !query.mExcludedIds.isEmpty()) {
            // Excluded ids become a none-of condition on localId; an empty or null set adds
            // nothing.
            noneOfStringProperties.put("localId", query.mExcludedIds);
        }

        if (query.mParentId != null) {
            equalStringProperties.put("parentId", query.mParentId);
        }

        // Each requested sync state is stored by its raw mValue in an any-of condition on "state".
        if (query.mSyncStates != null && !query.mSyncStates.isEmpty()) {
            Set<String> states = new HashSet<>();
            for (SyncObject.State syncState : query.mSyncStates) {
                states.add(syncState.mValue);
            }
            anyOfStringProperties.put("state", states);
        }

        // Handle FilterQuery
        //
        final Set<String> categories = new HashSet<>();
        // Values under the filter key "states" are backend filter values; each is converted to a
        // workflow state and stored by its raw value for the "json.meta.workflow" condition.
        final Set<String> workflowStates = new HashSet<>();
        if (query.mFilterQuery != null) {
            Set<String> categorySet = query.mFilterQuery.getCategories();
            if (categorySet != null) {
                categories.addAll(categorySet);
            }

            Set<String> workflowStateSet = query.mFilterQuery.getStringValuesSet("states");
            if (workflowStateSet != null) {
                for (String workflowState : workflowStateSet) {
                    workflowStates.add(
                            FilterSettingGenerator.convertWorkflowStateFromBackendFilterValue(workflowState).mRawValue);
                }
            }

            //noinspection ConstantConditions
            String sortedBy = query.mFilterQuery.getStringValue("sortedBy");
            // The direction comes from the suffix and the property from the prefix. For example,
            // "title desc" gives descending order on json.title compared in lowercase, while
            // "length" gives ascending order on json.metrics.length. A value with no known prefix
            // sets only the direction.
            if (sortedBy != null) {
                builder.orderingDescending(sortedBy.endsWith(" desc"));

                if (sortedBy.startsWith("title")) {
                    builder.orderingProperty("json.title");
                    builder.orderingLowercase(true);

                } else if (sortedBy.startsWith("firstPublishedAt")) {
                    builder.orderingProperty("json.meta.timestamp.firstPublishedAt");

                } else if (sortedBy.startsWith("lastModifiedAt")) {
                    builder.orderingProperty("json.meta.timestamp.lastModifiedAt");

                } else if (sortedBy.startsWith("createdAt")) {
                    builder.orderingProperty("json.meta.timestamp.createdAt");

                } else if (sortedBy.startsWith("ranking")) {
                    builder.orderingProperty("json.meta.ranking");

                } else if (sortedBy.startsWith("rating")) {
                    builder.orderingProperty("json.communityInfo.rating");

                } else if (sortedBy.startsWith("ascent")) {
                    builder.orderingProperty("json.metrics.elevation.ascent");

                } else if (sortedBy.startsWith("length")) {
                    builder.orderingProperty("json.metrics.length");
                }
            }

            String queryString = query.mFilterQuery.getQuery();
            if (queryString != null) {
                Map<String, String> regexProperties = new LinkedHashMap<>();
                // The text is lowercased and its regex metacharacters are escaped, so characters
                // such as '.' or '(' match literally. For example, "alp" becomes ".*(alp).*".
                queryString = ".*(" + escapeRegex(queryString.toLowerCase(Locale.ENGLISH)) + ").*";
                // The same pattern is set for the title and both text fields; the LinkedHashMap
                // keeps them in that insertion order.
                regexProperties.put("json.title", queryString);
                regexProperties.put("json.texts.short", queryString);
                regexProperties.put("json.texts.long", queryString);
                builder.regexProperties(regexProperties);
            }
        }

        // Categories and workflow states add an any-of condition only when at least one value was
        // collected.
        if (!categories.isEmpty()) {
            anyOfStringProperties.put("json.category.id", categories);
        }

        if (!workflowStates.isEmpty()) {
            anyOfStringProperties.put("json.meta.workflow", workflowStates);
        }

        // All three maps are set even when empty.
        builder
                .equalStringProperties(equalStringProperties)
                .anyOfStringProperties(anyOfStringProperties)
                .noneOfStringProperties(noneOfStringProperties);

        // Handlers may swap in a rebuilt query, so the result is read back from the action after
        // apply rather than kept from builder.build().
        QueryConverterAction action = new QueryConverterAction(builder.build());
        query.apply(action);
        return action.mObjectStoreQuery;
    }

    /**
     * Puts a backslash before each character listed in the set and copies all others unchanged.
     * For example, "a.b(c" becomes "a\.b\(c".
     */
    private static String escapeRegex(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ("\\.[]{}()*+?^$|".indexOf(c) >= 0) {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * Augment the internal query by appending additional parameters.
     */
    private static class QueryConverterAction implements RepositoryQueryAction {
        /**
         * Holds the current query; handlers replace it with a rebuilt copy instead of changing it
         * in place.
         */
        private SyncEngineObjectStoreQuery mObjectStoreQuery;

        QueryConverterAction(SyncEngineObjectStoreQuery objectStoreQuery) {
            mObjectStoreQuery = objectStoreQuery;
        }

        @Override
        public void handle(BasketsRepositoryQuery basketsRepositoryQuery) {
            // nop
        }

        @Override
        public void handle(BuddyBeaconRepositoryQuery buddyBeaconRepositoryQuery) {
            // nop
        }

        @Override
        public void handle(ChallengesRepositoryQuery challengesRepositoryQuery) {
            // nop
        }

        @Override
        public void handle(CommentsRepositoryQuery commentsRepositoryQuery) {
            // nop
        }

        @Override
        public void handle(ConditionsRepositoryQuery conditionsRepositoryQuery) {
            // nop
        }

        @Override
        public void handle(FacilitiesRepositoryQuery facilitiesRepositoryQuery) {
            // nop
        }

        @Override
        public void handle(GastronomiesRepositoryQuery gastronomiesRepositoryQuery) {
            // nop
        }

        @Override
        public void handle(ImagesRepositoryQuery imagesRepositoryQuery) {
            // nop
        }

        @Override
        public void handle(MyMapRepositoryQuery myMapRepositoryQuery) {
            // nop
        }

        @Override
        public void handle(PoisRepositoryQuery poisRepositoryQuery) {
            // nop
        }

        @Override
        public void handle(PurchasesRepositoryQuery purchasesRepositoryQuery) {
            // nop
        }

        @Override
        public void handle(SocialGroupsRepositoryQuery socialGroupsRepositoryQuery) {
            // nop
        }

        @Override
        public void handle(StarredBasketsRepositoryQuery starredBasketsRepositoryQuery) {
            // nop
        }

        @Override
        public void handle(TasksRepositoryQuery tasksRepositoryQuery) {
            // nop
        }

        @Override
        public void handle(ToursRepositoryQuery toursRepositoryQuery) {
            // Required labels go into containedInStringProperties under "json.labels", stored as a
            // pair with a null first element and the raw label values. Existing entries are merged
            // in first, so other properties survive, but any earlier "json.labels" entry is
            // overwritten.
            if (toursRepositoryQuery.getRequiredLabels() != null && !toursRepositoryQuery.getRequiredLabels().isEmpty()) {
                Map<String, Pair<String, Set<String>>> stringPropertyMap = new HashMap<>();
                Map<String, Pair<String, Set<String>>> currentMap = mObjectStoreQuery.getContainedInStringProperties();
                if (currentMap != null) {
                    stringPropertyMap.putAll(currentMap);
                }

                Set<String> labels = new HashSet<>();
                for (Label label : toursRepositoryQuery.getRequiredLabels()) {
                    labels.add(label.mRawValue);
                }

                stringPropertyMap.put("json.labels", Pair.create(null, labels));
                mObjectStoreQuery = mObjectStoreQuery.newBuilder().containedInStringProperties(stringPropertyMap).build();
            }

            // Forbidden labels follow the same merge-and-rebuild steps in
            // notContainedInStringProperties, applied to the query already rebuilt for required
            // labels.
            if (toursRepositoryQuery.getForbiddenLabels() != null && !toursRepositoryQuery.getForbiddenLabels().isEmpty()) {
                Map<String, Pair<String, Set<String>>> notContainedInStringProperties = new HashMap<>();
                Map<String, Pair<String, Set<String>>> currentMap = mObjectStoreQuery.getNotContainedInStringProperties();
                if (currentMap != null) {
                    notContainedInStringProperties.putAll(currentMap);
                }

                Set<String> labels = new HashSet<>();
                for (Label label : toursRepositoryQuery.getForbiddenLabels()) {
                    labels.add(label.mRawValue);
                }

                notContainedInStringProperties.put("json.labels", Pair.create(null, labels));
                mObjectStoreQuery = mObjectStoreQuery.newBuilder().notContainedInStringProperties(notContainedInStringProperties).build();
            }
        }

        @Override
        public void handle(TracksRepositoryQuery tracksRepositoryQuery) {
            // nop
        }
    }
}
