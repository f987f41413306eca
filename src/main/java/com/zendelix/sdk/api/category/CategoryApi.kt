package com.zendelix.sdk.api.category

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.CategoryModule
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Public API for category trees.
 */
class CategoryApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), CategoryModule {

    /**
     * Loads the [CategoryTree] for a [type].
     *
     * @param type The [OoiType] to load
     * @return The _CategoryTree_
     */
    override fun loadTree(type: OoiType): BaseRequest<CategoryTree> {
        // Trees are pruned unless the caller asks otherwise.
        return loadTree(type, true, null)
    }

    /**
     * Loads the [CategoryTree] for a [type].
     *
     * @param type The [OoiType] to load
     * @param pruned Whether the category tree should be pruned
     * @return The _CategoryTree_
     */
    override fun loadTree(type: OoiType, pruned: Boolean): BaseRequest<CategoryTree> {
        return loadTree(type, pruned, null)
    }

    /**
     * Loads the [CategoryTree] for a [type], with the supplied [cachingOptions].
     *
     * @param type The [OoiType] to load
     * @param cachingOptions The [CachingOptions] to be used for caching or `null` for default
     * @return The _CategoryTree_
     */
    override fun loadTree(type: OoiType, cachingOptions: CachingOptions?): BaseRequest<CategoryTree> {
        return loadTree(type, true, cachingOptions)
    }

    /**
     * Loads the [CategoryTree] for a [type], with the supplied [cachingOptions].
     *
     * @param type The [OoiType] to load
     * @param pruned Whether the category tree should be pruned
     * @param cachingOptions The [CachingOptions] to be used for caching or `null` for default
     * @return The _CategoryTree_
     */
    override fun loadTree(type: OoiType, pruned: Boolean, cachingOptions: CachingOptions?): BaseRequest<CategoryTree> {
        // A one-element list request is wrapped so that a single CategoryTree is returned.
        return RequestFactory.createSingleResultRequest(loadTrees(listOf(type), pruned, cachingOptions))
    }

    /**
     * Loads the [CategoryTree]s for a list of [types].
     *
     * @param types The [OoiType]s to load
     * @return The _CategoryTrees_
     */
    override fun loadTrees(types: List<OoiType>): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, true, null)
    }

    /**
     * Loads the [CategoryTree]s for a list of [types].
     *
     * @param types The [OoiType]s to load
     * @param pruned Whether the category tree should be pruned
     * @return The _CategoryTrees_
     */
    override fun loadTrees(types: List<OoiType>, pruned: Boolean): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, pruned, null)
    }

    /**
     * Loads the [CategoryTree]s for a list of [types], with the supplied [cachingOptions].
     *
     * @param types The [OoiType]s to load
     * @param cachingOptions The [CachingOptions] to be used for caching or `null` for default
     * @return The _CategoryTrees_
     */
    override fun loadTrees(types: List<OoiType>, cachingOptions: CachingOptions?): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, true, cachingOptions)
    }

    /**
     * Loads the [CategoryTree]s for a list of [types], with the supplied [cachingOptions].
     *
     * @param types The [OoiType]s to load
     * @param pruned Whether the category tree should be pruned
     * @param cachingOptions The [CachingOptions] to be used for caching or `null` for default
     * @return The _CategoryTrees_
     */
    override fun loadTrees(types: List<OoiType>, pruned: Boolean, cachingOptions: CachingOptions?): BaseRequest<List<CategoryTree>> {
        // An empty type list returns an empty result straight away, without building an HTTP
        // request.
        if (types.isEmpty()) {
            return RequestFactory.createResultRequest(emptyList())
        }

        // Either the caller's options or the defaults become a builder, so the tag below can be
        // added.
        val options = cachingOptions?.newBuilder() ?: defaultCachingOptions.newBuilder()
        // For raw values "a" and "b" with pruned true, the tag is "<class name>:a,b:true". The
        // order of the types changes the tag, so [a, b] and [b, a] are tagged differently.
        val tag = javaClass.name + ":" + UriBuilder.joinTokens(",", types) { it.mRawValue } + ":" + pruned

        val request = createCategoryRequest(types, pruned)
        return createBaseRequest(request, CategoryTypeReference(), options.tag(tag).build())
    }

    private fun createCategoryRequest(types: List<OoiType>, pruned: Boolean): Request {
        // The type parameter uses the same comma-joined raw values as the tag, and pruned is sent
        // as "true" or "false".
        val uriBuilder = getBaseUriBuilder()
            .appendPath("category")
            .appendPath("tree")
            .appendQueryParameter("pruned", pruned.toString())
            .appendQueryParameter("type", UriBuilder.joinTokens(",", types) { it.mRawValue })

        return createHttpGet(uriBuilder)
    }

    /**
     * Stale trees may be served for up to one day, with updates done in the background.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .maxStale(TimeUnit.DAYS.toSeconds(1).toInt())
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()
    }
}
