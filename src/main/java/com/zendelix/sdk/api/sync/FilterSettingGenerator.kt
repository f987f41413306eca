/*
 * Builds the filter settings a repository query offers in its filter UI: an optional
 * workflow-state select and a sort-order select. Both are single-select groups whose option values
 * are strings sent as query parameters. Which options appear depends on the query's repository
 * type and on allowsPublishing, which both builders consult through the RepositoryManager
 * instance. Workflow states travel as numeric code strings, converted in both directions by the
 * two convert methods. extractTimestampMatchingSortedByValue reads back the chosen sortedBy
 * parameter to pick the snippet timestamp that goes with that order.
 */
package com.zendelix.sdk.api.sync

import android.content.Context

import com.zendelix.resources.R
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.filter.Filter
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.filter.FilterUI
import com.zendelix.sdk.objects.filter.FilterUIGroup
import com.zendelix.sdk.objects.filter.FilterValue
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.UriBuilder

import kotlin.jvm.JvmStatic

public object FilterSettingGenerator {

    /**
     * Setting names double as parameter keys: extractTimestampMatchingSortedByValue reads the sort
     * choice back from FilterQueryX parameters under FILTER_SETTING_NAME_SORTED_BY.
     */
    public const val FILTER_SETTING_NAME_WORKFLOW_STATES: String = "states"
    public const val FILTER_SETTING_NAME_SORTED_BY: String = "sortedBy"

    public const val SORTED_BY_VALUE_CREATED_AT: String = "createdAt"
    public const val SORTED_BY_VALUE_FIRST_PUBLISHED_AT: String = "firstPublishedAt"
    public const val SORTED_BY_VALUE_LAST_MODIFIED_AT: String = "lastModifiedAt"
    public const val SORTED_BY_VALUE_TITLE: String = "title"
    public const val SORTED_BY_VALUE_RANKING: String = "ranking"
    public const val SORTED_BY_VALUE_RATING: String = "rating"
    public const val SORTED_BY_VALUE_LENGTH: String = "length"
    public const val SORTED_BY_VALUE_ASCENT: String = "ascent"
    /**
     * Both suffixes start with a space, so a sort value reads field then direction, e.g.
     * SORTED_BY_VALUE_TITLE plus the ascending suffix gives "title asc". The matching in
     * extractTimestampMatchingSortedByValue depends on this exact concatenation.
     */
    public const val SORTED_BY_SUFFIX_DESCENDING: String = " desc"
    public const val SORTED_BY_SUFFIX_ASCENDING: String = " asc"

    private const val UI_GROUP_NAME_WORKFLOW: String = "workflow"
    private const val UI_GROUP_NAME_SORTED_BY: String = "sortedBy"

    /**
     * Returns exactly two entries in fixed order, workflow first and sort second. The first is
     * null when allowsPublishing is false, so callers must skip null entries.
     */
    @JvmStatic
    public fun createFilterSettings(context: Context, query: RepositoryQuery): List<FilterSetting?> {
        return listOf(
            createWorkflowStatesFilterSetting(context, query),
            createSortFilterSetting(context, query)
        )
    }

    /**
     * Offers three exclusive choices in one select. All is the default with an empty value.
     * Published carries the PUBLISHED code. Draft is a single value listing every other state's
     * code.
     */
    @JvmStatic
    public fun createWorkflowStatesFilterSetting(
        context: Context,
        query: RepositoryQuery
    ): FilterSetting? {

        if (!allowsPublishing(context, query))
            return null

        // Maps every enum constant in declaration order. States without a case in
        // convertWorkflowStateToBackendFilterValue become "0", so that code ends up in the draft
        // list too.
        val workflowFilterValues = Meta.WorkflowState.values()
            .map { convertWorkflowStateToBackendFilterValue(it) }

        val publishedFilterValue = convertWorkflowStateToBackendFilterValue(Meta.WorkflowState.PUBLISHED)

        // Removes only the published code by string comparison. For example, if the mapped codes
        // were "0", "1" and "2", Draft would receive "0" and "2", joined with "," into one value.
        val draftFilterValues = workflowFilterValues
            .filter { it != publishedFilterValue }

        // The filter is MULTI_VALUE while the group is SINGLE_SELECT: the user picks one entry,
        // but the Draft entry's value holds several comma-joined codes.
        return FilterSetting.builder()
            .name(FILTER_SETTING_NAME_WORKFLOW_STATES)
            .filter(Filter.builder().type(Parameter.Type.MULTI_VALUE).build())
            .ui(
                FilterUI.builder()
                    .values(
                        arrayListOf(
                            FilterValue.builder() // All
                                .title(context.getString(R.string.ooa_workflow_state_all))
                                .isDefault(true)
                                .value("")
                                .build(),
                            FilterValue.builder() // Published
                                .title(context.getString(R.string.ooa_workflow_state_published))
                                .value(convertWorkflowStateToBackendFilterValue(Meta.WorkflowState.PUBLISHED))
                                .build(),
                            FilterValue.builder() // Draft
                                .title(context.getString(R.string.ooa_workflow_state_draft))
                                .value(UriBuilder.joinTokens(",", draftFilterValues))
                                .build()
                        )
                    )
                    .type(FilterUI.Type.SELECT)
                    .group(
                        FilterUIGroup.builder()
                            .title(context.getString(R.string.ooa_lbl_workflow))
                            .name(UI_GROUP_NAME_WORKFLOW)
                            .type(FilterUIGroup.Type.SINGLE_SELECT)
                            .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Appends options in a fixed order, each as a pair; title comes ascending first, the others
     * descending first. For a TOURS query where publishing is allowed this yields 16 options:
     * title, ascent, length, publication, modification, creation, ranking and rating, two each.
     */
    private fun createSortFilterSetting(context: Context, query: RepositoryQuery): FilterSetting {

        val ownContentRepositoryType =
            RepositoryManager.instance(context).utils().isOwnContentRepositoryType(query.type)

        // publishEnabled implies ownContentRepositoryType, because allowsPublishing starts from
        // the same own-content check.
        val publishEnabled = allowsPublishing(context, query)

        val filterValues = ArrayList<FilterValue>()

        // Sort by title - always an option

        filterValues.add(
            FilterValue.builder() // Title ascending
                .title(context.getString(R.string.ooa_sort_option_title_ascending))
                .value("$SORTED_BY_VALUE_TITLE$SORTED_BY_SUFFIX_ASCENDING")
                .build()
        )

        filterValues.add(
            FilterValue.builder() // Title descending
                .title(context.getString(R.string.ooa_sort_option_title_descending))
                .value("$SORTED_BY_VALUE_TITLE$SORTED_BY_SUFFIX_DESCENDING")
                .build()
        )

        // Ascent and length for tours and tracks

        if (query.type == Repository.Type.TOURS ||
            query.type == Repository.Type.FOREIGN_TOURS ||
            query.type == Repository.Type.TRACKS ||
            query.type == Repository.Type.FOREIGN_TRACKS
        ) {

            // Ascent

            filterValues.add(
                FilterValue.builder() // Ascent descending
                    .title(context.getString(R.string.ooa_sort_option_ascent_descending))
                    .value("$SORTED_BY_VALUE_ASCENT$SORTED_BY_SUFFIX_DESCENDING")
                    .build()
            )

            filterValues.add(
                FilterValue.builder() // Ascent ascending
                    .title(context.getString(R.string.ooa_sort_option_ascent_ascending))
                    .value("$SORTED_BY_VALUE_ASCENT$SORTED_BY_SUFFIX_ASCENDING")
                    .build()
            )

            // Length

            filterValues.add(
                FilterValue.builder() // Length descending
                    .title(context.getString(R.string.ooa_sort_option_length_descending))
                    .value("$SORTED_BY_VALUE_LENGTH$SORTED_BY_SUFFIX_DESCENDING")
                    .build()
            )

            filterValues.add(
                FilterValue.builder() // Length ascending
                    .title(context.getString(R.string.ooa_sort_option_length_ascending))
                    .value("$SORTED_BY_VALUE_LENGTH$SORTED_BY_SUFFIX_ASCENDING")
                    .build()
            )
        }

        // First publication date for all published objects

        if (publishEnabled) {

            filterValues.add(
                FilterValue.builder() // Publication date descending
                    .title(context.getString(R.string.ooa_sort_option_publication_date_descending))
                    .value("$SORTED_BY_VALUE_FIRST_PUBLISHED_AT$SORTED_BY_SUFFIX_DESCENDING")
                    .build()
            )

            filterValues.add(
                FilterValue.builder() // Publication date ascending
                    .title(context.getString(R.string.ooa_sort_option_publication_date_ascending))
                    .value("$SORTED_BY_VALUE_FIRST_PUBLISHED_AT$SORTED_BY_SUFFIX_ASCENDING")
                    .build()
            )
        }

        // Last modification for my content

        if (ownContentRepositoryType) {

            // This is the only option marked default. For a type that is not own content, no sort
            // option carries a default.
            filterValues.add(
                FilterValue.builder() // Modification date descending
                    .title(context.getString(R.string.ooa_sort_option_modification_date_descending))
                    .value("$SORTED_BY_VALUE_LAST_MODIFIED_AT$SORTED_BY_SUFFIX_DESCENDING")
                    .isDefault(true)
                    .build()
            )

            filterValues.add(
                FilterValue.builder() // Modification date ascending
                    .title(context.getString(R.string.ooa_sort_option_modification_date_ascending))
                    .value("$SORTED_BY_VALUE_LAST_MODIFIED_AT$SORTED_BY_SUFFIX_ASCENDING")
                    .build()
            )

            // Creation date for my content

            filterValues.add(
                FilterValue.builder() // Creation date descending
                    .title(context.getString(R.string.ooa_sort_option_creation_date_descending))
                    .value("$SORTED_BY_VALUE_CREATED_AT$SORTED_BY_SUFFIX_DESCENDING")
                    .build()
            )

            filterValues.add(
                FilterValue.builder() // Creation date ascending
                    .title(context.getString(R.string.ooa_sort_option_creation_date_ascending))
                    .value("$SORTED_BY_VALUE_CREATED_AT$SORTED_BY_SUFFIX_ASCENDING")
                    .build()
            )
        }

        // Ranking for all published objects (but not tracks, images or conditions) and purchases

        if (query.type != Repository.Type.TRACKS &&
            query.type != Repository.Type.FOREIGN_TRACKS &&
            query.type != Repository.Type.IMAGES &&
            query.type != Repository.Type.CONDITIONS &&
            query.type != Repository.Type.FOREIGN_CONDITIONS &&
            (publishEnabled || query.type == Repository.Type.PURCHASES)
        ) {

            // PURCHASES gets ranking and rating even without publishing. Tracks, images and
            // conditions never get them, whatever publishEnabled is.
            filterValues.add(
                FilterValue.builder() // Ranking descending
                    .title(context.getString(R.string.ooa_sort_option_ranking_descending))
                    .value("$SORTED_BY_VALUE_RANKING$SORTED_BY_SUFFIX_DESCENDING")
                    .build()
            )

            filterValues.add(
                FilterValue.builder() // Ranking ascending
                    .title(context.getString(R.string.ooa_sort_option_ranking_ascending))
                    .value("$SORTED_BY_VALUE_RANKING$SORTED_BY_SUFFIX_ASCENDING")
                    .build()
            )

            // Rating

            filterValues.add(
                FilterValue.builder() // Rating descending
                    .title(context.getString(R.string.ooa_sort_option_rating_descending))
                    .value("$SORTED_BY_VALUE_RATING$SORTED_BY_SUFFIX_DESCENDING")
                    .build()
            )

            filterValues.add(
                FilterValue.builder() // Rating ascending
                    .title(context.getString(R.string.ooa_sort_option_rating_ascending))
                    .value("$SORTED_BY_VALUE_RATING$SORTED_BY_SUFFIX_ASCENDING")
                    .build()
            )
        }

        // SINGLE_VALUE: exactly one sort string is sent under the sortedBy name.
        return FilterSetting.builder()
            .name(FILTER_SETTING_NAME_SORTED_BY)
            .filter(Filter.builder().type(Parameter.Type.SINGLE_VALUE).build())
            .ui(
                FilterUI.builder()
                    .values(filterValues)
                    .type(FilterUI.Type.SELECT)
                    .group(
                        FilterUIGroup.builder()
                            .title(context.getString(R.string.ooa_lbl_sorting))
                            .name(UI_GROUP_NAME_SORTED_BY)
                            .type(FilterUIGroup.Type.SINGLE_SELECT)
                            .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Starts from the own-content check and narrows two types. POIS is enabled only when the
     * ooa_show_waste boolean resource is true, and TOURS only when the query forbids Label.PLAN.
     * Other own-content types stay enabled, and types that are not own content are never enabled.
     */
    private fun allowsPublishing(context: Context, query: RepositoryQuery): Boolean {

        var enabled = RepositoryManager.instance(context).utils()
            .isOwnContentRepositoryType(query.type)

        if (enabled && query.type == Repository.Type.POIS && !context.resources.getBoolean(
                R.bool.ooa_show_waste
            )
        ) {
            enabled = false
        } else if (enabled && query.type == Repository.Type.TOURS) {
            // Casts unconditionally, so any TOURS query reaching this line must be a
            // ToursRepositoryQuery or a ClassCastException is thrown.
            enabled =
                (query as ToursRepositoryQuery).forbiddenLabels.contains(Label.PLAN)
        }

        return enabled
    }

    /**
     * Each listed state maps to its own code string. Any other state, and null, fall through to
     * "0", which convertWorkflowStateFromBackendFilterValue reads back as NEW.
     */
    private fun convertWorkflowStateToBackendFilterValue(workflowState: Meta.WorkflowState?): String {
        return when (workflowState) {
            Meta.WorkflowState.PUBLISHED -> "1"
            Meta.WorkflowState.COMPLETED -> "2"
            Meta.WorkflowState.APPROVED -> "5"
            Meta.WorkflowState.INCOMPLETE -> "6"
            Meta.WorkflowState.DELETED -> "3"
            Meta.WorkflowState.WASTE -> "4"
            Meta.WorkflowState.REJECTED -> "7"
            else -> "0"
        }
    }

    /**
     * Inverse of the mapping above for codes "0" to "7", e.g. "5" gives APPROVED. Null, the empty
     * All value and any unknown code fall back to NEW.
     */
    @JvmStatic
    public fun convertWorkflowStateFromBackendFilterValue(workflowState: String?): Meta.WorkflowState {
        return when (workflowState) {
            "0" -> Meta.WorkflowState.NEW
            "1" -> Meta.WorkflowState.PUBLISHED
            "2" -> Meta.WorkflowState.COMPLETED
            "3" -> Meta.WorkflowState.DELETED
            "4" -> Meta.WorkflowState.WASTE
            "5" -> Meta.WorkflowState.APPROVED
            "6" -> Meta.WorkflowState.INCOMPLETE
            "7" -> Meta.WorkflowState.REJECTED
            else -> Meta.WorkflowState.NEW
        }
    }

    /**
     * Picks the snippet timestamp matching the active sort field: "createdAt desc" or "createdAt
     * asc" returns createdAt, and both firstPublishedAt values return firstPublishedAt. Anything
     * else, including title, ranking, a missing parameter or a null filterQuery, returns
     * lastModifiedAt. The result is null when the snippet has no meta or timestamp.
     */
    @JvmStatic
    public fun extractTimestampMatchingSortedByValue(
        snippet: OoiSnippet,
        filterQuery: FilterQueryX?
    ): String? {

        val sortedBy = filterQuery?.parameters?.get(FILTER_SETTING_NAME_SORTED_BY)

        return when (sortedBy) {
            "$SORTED_BY_VALUE_CREATED_AT$SORTED_BY_SUFFIX_DESCENDING",
            "$SORTED_BY_VALUE_CREATED_AT$SORTED_BY_SUFFIX_ASCENDING" ->
                snippet.meta?.timestamp?.createdAt
            "$SORTED_BY_VALUE_FIRST_PUBLISHED_AT$SORTED_BY_SUFFIX_DESCENDING",
            "$SORTED_BY_VALUE_FIRST_PUBLISHED_AT$SORTED_BY_SUFFIX_ASCENDING" ->
                snippet.meta?.timestamp?.firstPublishedAt
            else ->
                snippet.meta?.timestamp?.lastModifiedAt
        }
    }
}
