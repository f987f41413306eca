/*
 * Serves an in-memory list of images as a data source. Both fetch methods build a local pager over
 * the images it holds, optionally cut to the first count, and hand a copy of that pager to the
 * listener. The pager's two callbacks answer id lookups and page requests from the same captured
 * list. The images go into a Parcel inside a Bundle under the key "images", and the intent filter
 * array is empty.
 */
package com.zendelix.showcase.content.snippet.query;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImagesOoiDataSource extends OoiDataSource {

    /**
     * Skips the type ordinal written by the base writeToParcel so that the Parcel constructor
     * starts at the count field.
     */
    public static final Parcelable.Creator<ImagesOoiDataSource> CREATOR = new Parcelable.Creator<ImagesOoiDataSource>() {
        public ImagesOoiDataSource createFromParcel(Parcel in) {
            in.readInt();   // DataSourceType, only for fromParcel()

            return new ImagesOoiDataSource(in);
        }

        public ImagesOoiDataSource[] newArray(int size) {
            return new ImagesOoiDataSource[size];
        }
    };

    private final List<Image> images;

    public ImagesOoiDataSource(List<Image> images) {
        this.images = CollectionUtils.safeCopy(images);
    }

    protected ImagesOoiDataSource(Parcel in) {
        super(in);

        // A missing bundle yields an empty list instead of null, so createPager always has a list
        // to cut.
        Bundle imagesBundle = in.readBundle(Image.class.getClassLoader());
        images = imagesBundle != null ?
                CollectionUtils.safeCopy(BundleUtils.getImages(imagesBundle, "images")) :
                new ArrayList<>();
    }

    @Override
    public IntentFilter[] getIntentFilters() {
        return new IntentFilter[]{
        };
    }

    @Override
    protected void fetchSnippets(@NonNull OAX client,
                                 int startIndex,
                                 int count,
                                 @Nullable CachingOptions cachingOptions,
                                 @NonNull ResultListener<Pager<OoiSnippet>> resultListener) {
        // Snippets and details both receive the same image pager through Pager.copy.
        resultListener.onResult(Pager.copy(createPager(startIndex, count)));
    }

    @Override
    protected void fetchDetails(@NonNull OAX client,
                                int startIndex,
                                int count,
                                @Nullable CachingOptions cachingOptions,
                                @NonNull ResultListener<Pager<OoiDetailed>> resultListener) {
        resultListener.onResult(Pager.copy(createPager(startIndex, count)));
    }

    /**
     * Cuts the list to the first count images, or keeps all of them when count is -1. Both
     * callbacks capture that same snapshot, so the total size and the pages agree. For example, 8
     * images with a count of 5 give a total size of 5, and pages are drawn only from those 5.
     */
    private Pager<Image> createPager(int startIndex, int count) {
        final List<Image> limitedImages;
        if (count != -1) {
            limitedImages = images.subList(0, Math.min(count, images.size()));
        } else {
            limitedImages = images;
        }
        final List<Image> copiedImages = CollectionUtils.safeCopy(limitedImages);
        final int totalSize = copiedImages.size();

        return new Pager<>(
                startIndex,
                count,
                totalSize,
                totalSize,
                ids -> filterImages(copiedImages, ids),
                (limit, offset) -> pageImages(copiedImages, limit, offset));
    }

    /**
     * Keeps the images whose id is among the requested ids, in the order of the image list rather
     * than the order of ids. The HashSet makes each check constant time, and a repeated id has no
     * extra effect.
     */
    private static BaseRequest filterImages(List<Image> images, List<String> ids) {
        List<Image> filteredImages = new ArrayList<>();
        Set<String> idsSet = new HashSet<>(ids);
        for (Image image : images) {
            if (idsSet.contains(image.getId())) {
                filteredImages.add(image);
            }
        }

        return RequestFactory.createResultRequest(filteredImages);
    }

    private static BaseRequest pageImages(List<Image> images, int limit, int offset) {
        // The end index is offset + limit, capped at the list size. For example, offset 2, limit 2
        // and 5 images gives subList(2, 4).
        List<Image> imagesSubList = images.subList(offset, Math.min(offset + limit, images.size()));
        // The response carries the page's ids, the offset, the page size and the full size. With
        // the example above, that is 2 ids, offset 2, size 2 and total 5.
        return RequestFactory.createResultRequest(
                new IdListResponse.Simple(CollectionUtils.asIdList(imagesSubList), offset, imagesSubList.size(), images.size()));
    }

    @Override
    public DataSourceType getType() {
        return DataSourceType.IMAGES;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // The images go into a Bundle so that the Parcel constructor can read them back with the
        // Image class loader.
        Bundle imagesBundle = new Bundle();
        BundleUtils.put(imagesBundle, "images", images);
        dest.writeBundle(imagesBundle);
    }
}
