package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Load trees with categories.
 */
public interface CategoryModule : BaseModule {

    /**
     * Load a category tree for the given type.
     */
    public fun loadTree(type: OoiType): BaseRequest<CategoryTree>

    /**
     * Load a category tree for the given type.
     */
    public fun loadTree(type: OoiType, cachingOptions: CachingOptions?): BaseRequest<CategoryTree>

    /**
     * Load a category tree for the given type.
     */
    public fun loadTree(type: OoiType, pruned: Boolean): BaseRequest<CategoryTree>

    /**
     * Load a category tree for the given type.
     */
    public fun loadTree(type: OoiType, pruned: Boolean, cachingOptions: CachingOptions?): BaseRequest<CategoryTree>

    /**
     * Load several category trees for the given types.
     */
    public fun loadTrees(types: List<OoiType>): BaseRequest<List<CategoryTree>>

    /**
     * Load several category trees for the given types.
     */
    public fun loadTrees(types: List<OoiType>, cachingOptions: CachingOptions?): BaseRequest<List<CategoryTree>>

    /**
     * Load several category trees for the given types.
     */
    public fun loadTrees(types: List<OoiType>, pruned: Boolean): BaseRequest<List<CategoryTree>>

    /**
     * Load several category trees for the given types.
     */
    public fun loadTrees(types: List<OoiType>, pruned: Boolean, cachingOptions: CachingOptions?): BaseRequest<List<CategoryTree>>
}
