package com.zendelix.showcase.viewmodel

import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.search.SearchSetting

// Wraps the given filter settings into a single search setting of type ALL
internal object FilterToSearchMapper : (List<FilterSetting>) -> List<SearchSetting> {

    /**
     * Always returns a list of one element, even when the given filter settings are empty.
     */
    override fun invoke(filterSettings: List<FilterSetting>) = listOf(
        SearchSetting.builder()
            .type(SearchSetting.Type.ALL)
            .filterSettings(filterSettings)
            .build()
    )
}
