/*
 * Reads locally stored content objects from the repository and turns their JSON into the requested
 * snippet type. It also supplies a related-content source that forwards related queries for local
 * ids to the backend. The work of load runs inside a Block handed to the OAX utility, which turns
 * it into a request. The OAX set through setOA is shared with the nested related source, and a
 * constructor flag decides whether objects marked deleted may be loaded.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.contents.ContentsModule;
import com.zendelix.sdk.modules.contents.ContentsRelatedModule;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalContentsDataSource implements ContentsModule.DataSource
{

    private OAX mOA;

    /**
     * One deserializer is reused for every JSON object this instance loads.
     */
    private final DbJson mDbJson = new DbJson();

    /**
     * Passed straight to the repository load; the no-argument constructor sets it to false.
     */
    private final boolean mAllowLoadingDeletedObjects;

    /**
     * Static debug switch; while it is false, load writes no log file.
     */
    private static boolean LOG_DESERIALIZATION = false;

    private final LocalRelatedDataSource mLocalRelatedDataSource;

    public LocalContentsDataSource()
    {
        this(false);
    }

    public LocalContentsDataSource(boolean allowLoadingDeletedObjects)
    {
        mAllowLoadingDeletedObjects = allowLoadingDeletedObjects;
        mLocalRelatedDataSource = new LocalRelatedDataSource();
    }

    public OAX getOA()
    {
        return mOA;
    }

    public void setOA(OAX oa)
    {
        this.mOA = oa;
        this.mLocalRelatedDataSource.setOA(oa);
    }

    @Override
    public <T extends OoiSnippet> BaseRequest<List<T>> load(
            final ContentsModule.DataSource defaultDataSource,
            final List<String> localIds,
            final DisplayOption displayOption,
            final OoiType objectType,
            final Class<T> returnType,
            final CachingOptions cachingOptions)
    {
        // Without an OAX there is no context or block helper, so an empty list is returned right
        // away.
        if (mOA == null) {
            final List<T> resultList = Collections.emptyList();
            return new ResultRequest<>(resultList);
        }

        return mOA.util().block(new Block<List<T>>()
        {
            @Override
            public List<T> get()
            {
                // The length and order of the result come from what the repository returns, not
                // from localIds.
                final List<ObjectNode> resultJsons = RepositoryManager.instance(mOA.getContext()).loadJsons(localIds, displayOption, cachingOptions, mAllowLoadingDeletedObjects);

                final List<T> resultList = new ArrayList<>();
                for (ObjectNode json : resultJsons) {
                    T ooi = null;
                    // A JSON the deserializer rejects with IllegalArgumentException, or one that
                    // yields null, is skipped. For example, three JSONs with one malformed give a
                    // list of two objects.
                    try {
                        ooi = mDbJson.fromJson(json, returnType, true);
                    } catch (IllegalArgumentException ignored) {
                    }

                    if (ooi == null) {
                        continue;
                    }

                    if (LOG_DESERIALIZATION) {
                        // Appends each deserialized JSON to a debug log in the app's external files folder
                        try {
                            // Each object is appended as one line to deserialize.log in an
                            // oa-debug-output folder under the app's external files directory; any
                            // failure is printed and loading goes on.
                            File outputFolder = new File(mOA.getContext().getExternalFilesDir(null) + File.separator + "oa-debug-output");
                            if (!outputFolder.exists()) {
                                outputFolder.mkdirs();
                            }

                            File outputFile = new File(outputFolder + File.separator + "deserialize.log");
                            FileWriter fw = new FileWriter(outputFile, true);
                            BufferedWriter bw = new BufferedWriter(fw);
                            bw.append(json.toString());
                            bw.append("\n");
                            bw.close();
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    }

                    resultList.add(ooi);
                }

                return resultList;
            }
        });
    }

    @Override
    public ContentsRelatedModule.DataSource getRelatedDataSource()
    {
        return mLocalRelatedDataSource;
    }

    private static class LocalRelatedDataSource
            implements ContentsRelatedModule.DataSource
    {
        private OAX mOA;

        LocalRelatedDataSource() {}

        public OAX getOA()
        {
            return mOA;
        }

        public void setOA(OAX oa)
        {
            this.mOA = oa;
        }

        @Override
        public BaseRequest<IdListResponse> loadIds(
                final ContentsRelatedModule.DataSource defaultDataSource,
                final RelatedQuery query,
                final CachingOptions cachingOptions)
        {
            // Only local ids are translated; other ids, or a missing default source, get a null
            // result.
            if (!SyncUtils.isLocalId(query.getId()) || defaultDataSource == null) {
                return RequestFactory.createResultRequest(null);
            }
            final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

            final List<String> mapped = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(query.getId()));
            if (mapped == null || mapped.size() != 1) {
                return RequestFactory.createResultRequest(null);
            }

            // The query is rebuilt with the single backend id and forwarded without a further
            // fallback.
            return defaultDataSource.loadIds(
                    null,
                    query.newBuilder()
                            .id(mapped.get(0))
                            .build(),
                    cachingOptions);
        }
    }

}
