/*
 * Defines the common contract for paged object sources. Subclasses fetch snippets or detailed
 * objects into a Pager and report them to a listener, while this base class holds an optional
 * count and start index and applies them on each load. A Parcel always begins with the type
 * ordinal, then the count and start index, then the subclass fields, and fromParcel reads the
 * ordinal to choose which subclass to build. The value -1 marks both count and start index as
 * unset.
 */
package com.zendelix.showcase.content.snippet.query;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

public abstract class OoiDataSource implements Parcelable {

    /**
     * The Parcel stores the ordinal of these constants, so the writer and the reader must use the
     * same order. Inserting a constant before others shifts the ordinals of all the constants
     * after it.
     */
    public enum DataSourceType {
        BASKET,
        ID_LIST,
        FILTER,
        CONTENT_QUERY,
        RELATED_QUERY,
        REPOSITORY_QUERY,
        AVALANCHE_REPORT_QUERY,
        PROJECT_BASKETS_QUERY,
        OFFLINE_MAPS,
        COMMENT_ANSWERS,
        IMAGES,
        USER_RECOMMENDATIONS_QUERY,
        ALL_CHALLENGES
    }

    /**
     * Goes through fromParcel, which reads the type ordinal itself. The subclass CREATOR fields
     * instead skip that ordinal and build their own class.
     */
    public static final Parcelable.Creator<OoiDataSource> CREATOR = new Parcelable.Creator<OoiDataSource>() {
        public OoiDataSource createFromParcel(Parcel source) {
            return OoiDataSource.fromParcel(source);
        }

        public OoiDataSource[] newArray(int size) {
            return new OoiDataSource[size];
        }
    };

    // region Member variables

    private int count = -1;
    /**
     * Both fields use -1 to mean unset. The count is passed to the fetch methods unchanged, and
     * the start index replaces the caller's index only when it is set.
     */
    private int startIndex = -1;

    // endregion

    // region Constructors

    protected OoiDataSource() {
        // do nothing
    }

    /**
     * Reads the count and then the start index. The type ordinal must already have been consumed
     * by fromParcel or by a subclass CREATOR.
     */
    protected OoiDataSource(Parcel in) {
        this.count = in.readInt();
        this.startIndex = in.readInt();
    }

    // endregion

    // region OoiDataSource

    public void setCount(int count) {
        this.count = count;
    }

    public void resetCount() {
        setCount(-1);
    }

    public int getCount() {
        return count;
    }

    public boolean hasCount() {
        return count != -1;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public boolean hasStartIndex() {
        return startIndex != -1;
    }

    /**
     * Null here means no broadcast filters. The subclasses shown here override this method.
     */
    @Nullable
    public IntentFilter[] getIntentFilters() {
        return null;
    }

    public void loadSnippets(@NonNull OAX client,
                             int startIndex,
                             @Nullable CachingOptions cachingOptions,
                             @NonNull ResultListener<Pager<OoiSnippet>> resultListener) {
        // A stored start index wins over the argument. After setStartIndex(5), loadSnippets with 0
        // fetches from 5; while the field is still -1, it fetches from 0. The count always comes
        // from the field.
        fetchSnippets(client,
                hasStartIndex() ? this.startIndex : startIndex,
                this.count,
                cachingOptions,
                resultListener);
    }

    public void loadDetails(@NonNull OAX client,
                            int startIndex,
                            @Nullable CachingOptions cachingOptions,
                            @NonNull ResultListener<Pager<OoiDetailed>> resultListener) {
        // Applies the same start index and count rules as loadSnippets.
        fetchDetails(client,
                hasStartIndex() ? this.startIndex : startIndex,
                this.count,
                cachingOptions,
                resultListener);
    }

    public abstract DataSourceType getType();

    protected abstract void fetchSnippets(@NonNull OAX client,
                                          int startIndex,
                                          int count,
                                          @Nullable CachingOptions cachingOptions,
                                          @NonNull ResultListener<Pager<OoiSnippet>> resultListener);

    protected abstract void fetchDetails(@NonNull OAX client,
                                         int startIndex,
                                         int count,
                                         @Nullable CachingOptions cachingOptions,
                                         @NonNull ResultListener<Pager<OoiDetailed>> resultListener);

    // endregion

    // region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type ordinal must come first, because fromParcel and every subclass CREATOR read or
        // skip it before the other fields.
        dest.writeInt(getType().ordinal());

        dest.writeInt(this.count);
        dest.writeInt(this.startIndex);
    }

    public static OoiDataSource fromParcel(Parcel in) {
        // An ordinal outside the enum's range throws here. Each listed type maps to a constructor
        // that continues reading at the count field.
        final DataSourceType dataSourceType = DataSourceType.values()[in.readInt()];
        switch (dataSourceType) {
            case BASKET:
                return new BasketSource(in);
            case ID_LIST:
                return new IdListOoiDataSource(in);
            case FILTER:
                return new FilterSource(in);
            case CONTENT_QUERY:
                return new ContentQuerySource(in);
            case RELATED_QUERY:
                return new RelatedSnippetSource(in);
            case REPOSITORY_QUERY:
                return new RepositorySnippetSource(in);
            case AVALANCHE_REPORT_QUERY:
                return new AvalancheReportSource(in);
            case PROJECT_BASKETS_QUERY:
                return new ProjectBasketsOoiDataSource(in);
            case OFFLINE_MAPS:
                return new OfflineMapsOoiDataSource(in);
            case COMMENT_ANSWERS:
                return new CommentSource(in);
            case IMAGES:
                return new ImagesOoiDataSource(in);
            case USER_RECOMMENDATIONS_QUERY:
                return new RecommendationSnippetSource(in);
            case ALL_CHALLENGES:
                return new AllChallengesSource(in);

            // Not reached while every constant has a case above; a constant added without a case
            // would make this return null.
            default:
                return null;
        }
    }

    // endregion

    /**
     * @param pager the fetched Pager
     * @return this
     */
    public <T extends Identifiable> OoiDataSource withPager(Pager<T> pager) {
        // The base version ignores the pager and returns this unchanged.
        return this;
    }
}
