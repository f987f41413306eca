package com.zendelix.sdk.utils;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.api.search.RegionsQuery;
import com.zendelix.sdk.api.search.SearchQuery;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RatingDetails;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.utils.parcelable.ooi.ApiLocationWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.AuthorWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.BoundingBoxWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.CategoryWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.CoordinatesItemWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.DocumentWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.GeoRegionWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.IdObjectWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.ImageWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.OoiSnippetWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.PlatformDataObjectWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.RatingDetailsWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.RatingInfoWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.RelatedOoiWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.SourceWrapper;
import com.zendelix.sdk.utils.parcelable.query.AvalancheReportQueryWrapper;
import com.zendelix.sdk.utils.parcelable.query.ContentQueryWrapper;
import com.zendelix.sdk.utils.parcelable.query.FilterQueryWrapper;
import com.zendelix.sdk.utils.parcelable.query.ProjectBasketsQueryWrapper;
import com.zendelix.sdk.utils.parcelable.query.RegionsQueryWrapper;
import com.zendelix.sdk.utils.parcelable.query.RelatedQueryWrapper;
import com.zendelix.sdk.utils.parcelable.query.SearchQueryWrapper;
import com.zendelix.sdk.utils.parcelable.query.SuggestQueryWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods for putting and getting various objects to and from {@link Bundle}s.
 */
public class BundleUtils {

    /**
     * Place the object into the additional data.
     *
     * @param bundle The bundle holding the data
     * @param key key to put the object under
     * @param object object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull CoordinatesItem object) {

        // Stored as a single Parcelable, so it must be read back with getCoordinatesItem, not
        // getCoordinatesItems, which expects an array under the key.
        bundle.putParcelable(key, new CoordinatesItemWrapper(object));
        // The same bundle instance is returned, so calls can be chained on one bundle.
        return bundle;
    }

    /**
     * Place the objects into the additional data.
     *
     * @param key key to put the object under
     * @param objects object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle putCoordinatesItems(
        @NonNull Bundle bundle,
        @NonNull String key,
        @Nullable List<CoordinatesItem> objects) {

        // A null or empty list writes nothing, so any value already stored under this key stays in
        // place rather than being cleared or replaced.
        if (objects != null && !objects.isEmpty()) {
            int count = objects.size();

            // The typed array is passed to putParcelableArray, and the getter casts each element
            // back to this wrapper type, so both sides must keep using the same wrapper class.
            CoordinatesItemWrapper[] wrappers = new CoordinatesItemWrapper[count];
            for (int i = 0; i < count; i++) {
                // Elements are wrapped in list order, and the getter reads them back in the same
                // order.
                wrappers[i] = new CoordinatesItemWrapper(objects.get(i));
            }

            // Stored as a Parcelable array, so getCoordinatesItem on the same key will not return
            // one of these items.
            bundle.putParcelableArray(key, wrappers);
        }

        return bundle;
    }

    /**
     * Get the object previously put with {@link #put(Bundle, String, CoordinatesItem)}.
     */
    @Nullable
    public static CoordinatesItem getCoordinatesItem(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The result of getParcelable is assigned straight to the wrapper type, so a different
        // Parcelable stored under this key throws ClassCastException here rather than returning
        // null.
        CoordinatesItemWrapper wrapper = bundle.getParcelable(key);
        // A missing key yields null; the wrapped value itself may also be null.
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Get the objects previously put with {@link #putCoordinatesItems(Bundle, String, List)}.
     */
    @NonNull
    public static List<CoordinatesItem> getCoordinatesItems(
        @NonNull Bundle bundle,
        @NonNull String key) {

        Parcelable[] wrapperParcelables = bundle.getParcelableArray(key);

        // The list is always created, so a missing key, a wrong key or an empty put all come back
        // as an empty list, never null.
        List<CoordinatesItem> objects = new ArrayList<>();

        if (wrapperParcelables != null) {
            for (Parcelable p : wrapperParcelables) {
                // Every element must be a CoordinatesItemWrapper; an array stored under this key
                // by other code with other Parcelable types makes this cast throw
                // ClassCastException instead of skipping the element.
                CoordinatesItemWrapper wrapper = (CoordinatesItemWrapper) p;
                // A null slot in the stored array is skipped, so the returned list can be shorter
                // than the array that was read back.
                if (wrapper != null) {
                    CoordinatesItem object = wrapper.value();
                    // Wrappers whose value is null are dropped as well, so callers never see null
                    // elements in the result.
                    if (object != null) {
                        objects.add(object);
                    }
                }
            }
        }

        return objects;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle The bundle holding the data
     * @param key    Key to put the object under
     * @param object Object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull IdObject object) {

        // Any earlier value under the same key is replaced, as with every single-value put here.
        bundle.putParcelable(key, new IdObjectWrapper(object));
        return bundle;
    }

    /**
     * Get the object previously put with {@link #put(Bundle, String, IdObject)}.
     */
    @Nullable
    public static IdObject getIdObject(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be an IdObjectWrapper; other types fail on assignment.
        IdObjectWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle The bundle holding the data
     * @param key    Key to put the object under
     * @param object Object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull OoiSnippet object) {

        bundle.putParcelable(key, new OoiSnippetWrapper(object));
        return bundle;
    }

    /**
     * Get the object previously put with {@link #put(Bundle, String, OoiSnippet)}.
     */
    @Nullable
    public static OoiSnippet getOoiSnippet(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be an OoiSnippetWrapper; other types fail on assignment.
        OoiSnippetWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle The bundle holding the data
     * @param key    Key to put the object under
     * @param object Object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull RelatedOoi object) {

        bundle.putParcelable(key, new RelatedOoiWrapper(object));
        return bundle;
    }

    /**
     * Place the object into the additional data.
     *
     * @param key     Key to put the object under
     * @param objects relatedOois to put
     * @return Bundle with the object
     */
    @NonNull
    public static Bundle putRelatedOois(
        @NonNull Bundle bundle,
        @NonNull String key,
        @Nullable List<RelatedOoi> objects) {

        // Nothing is written for a null or empty list, so an earlier value under the key survives.
        if (objects != null && !objects.isEmpty()) {
            int count = objects.size();

            RelatedOoiWrapper[] wrappers = new RelatedOoiWrapper[count];
            for (int i = 0; i < count; i++) {
                wrappers[i] = new RelatedOoiWrapper(objects.get(i));
            }

            bundle.putParcelableArray(key, wrappers);
        }

        return bundle;
    }

    /**
     * Get the object previously put with {@link #put(Bundle, String, RelatedOoi)}.
     */
    @Nullable
    public static RelatedOoi getRelatedOoi(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // A single value stored here must come from put with RelatedOoi; the array written by
        // putRelatedOois under the same key does not match this type.
        RelatedOoiWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Get the objects previously put with {@link #putRelatedOois(Bundle, String, List)}.
     */
    @NonNull
    public static List<RelatedOoi> getRelatedOois(
        @NonNull Bundle bundle,
        @NonNull String key) {

        Parcelable[] wrapperParcelables = bundle.getParcelableArray(key);

        // Always returned, possibly empty, so a missing key never gives null.
        List<RelatedOoi> objects = new ArrayList<>();

        if (wrapperParcelables != null) {
            for (Parcelable p : wrapperParcelables) {
                // Every element must be a RelatedOoiWrapper; any other Parcelable in the array
                // makes this cast throw.
                RelatedOoiWrapper wrapper = (RelatedOoiWrapper) p;
                // Null slots and null values are both skipped, so the list can be shorter than the
                // stored array.
                if (wrapper != null) {
                    RelatedOoi object = wrapper.value();
                    if (object != null) {
                        objects.add(object);
                    }
                }
            }
        }

        return objects;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle The bundle holding the data
     * @param key    Key to put the object under
     * @param object Object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull GeoRegion object) {

        bundle.putParcelable(key, new GeoRegionWrapper(object));
        return bundle;
    }

    /**
     * Get the object previously put with {@link #put(Bundle, String, GeoRegion)}.
     */
    @Nullable
    public static GeoRegion getGeoRegion(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be a GeoRegionWrapper; other types fail on assignment.
        GeoRegionWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place a {@link Image} parcelable into the extra data.
     *
     * @param bundle The bundle holding the data
     * @param key    Key to put the image under
     * @param image  The image
     * @return bundle with the image
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull Image image) {

        bundle.putParcelable(key, new ImageWrapper(image));
        return bundle;
    }

    /**
     * Place {@link Image} objects into the extra data.
     *
     * @param bundle The bundle holding the data
     * @param key    Key to put the images under
     * @param images List of the images put under the given key
     * @return bundle with the image
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @Nullable List<Image> images) {

        // This overload is chosen only for a List of Image at compile time; a null or empty list
        // leaves the bundle untouched.
        if (images != null && !images.isEmpty()) {
            int count = images.size();

            ImageWrapper[] wrappers = new ImageWrapper[count];
            for (int i = 0; i < count; i++) {
                wrappers[i] = new ImageWrapper(images.get(i));
            }

            // Read back only through getImages, which casts every element to ImageWrapper.
            bundle.putParcelableArray(key, wrappers);
        }

        return bundle;
    }

    /**
     * Get the image previously put with {@link #put(Bundle, String, Image)}.
     *
     * @param bundle The bundle holding the data
     * @param key    Key the image was stored under
     */
    @Nullable
    public static Image getImage(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The assignment throws ClassCastException if a different Parcelable type sits under this
        // key.
        ImageWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Get the image list previously put with {@link #put(Bundle, String, List)}.
     *
     * @param bundle The bundle holding the data
     * @param key    Key the images were stored under
     */
    @NonNull
    public static List<Image> getImages(
        @NonNull Bundle bundle,
        @NonNull String key) {

        Parcelable[] wrapperParcelables = bundle.getParcelableArray(key);

        List<Image> images = new ArrayList<>();

        if (wrapperParcelables != null) {
            for (Parcelable p : wrapperParcelables) {
                // A non-ImageWrapper element throws ClassCastException here.
                ImageWrapper wrapper = (ImageWrapper) p;
                // Null slots and wrappers holding null are skipped, so result order follows the
                // stored array minus those gaps.
                if (wrapper != null) {
                    Image image = wrapper.value();
                    if (image != null) {
                        images.add(image);
                    }
                }
            }
        }

        return images;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle   The bundle holding the data
     * @param key      Key to put the document under
     * @param document Document to put
     * @return bundle with the document
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull Document document) {

        bundle.putParcelable(key, new DocumentWrapper(document));
        return bundle;
    }

    /**
     * Place the objects into the additional data.
     *
     * @param key       key to put the object under
     * @param documents documents to put
     * @return bundle with the objects
     */
    @NonNull
    public static Bundle putDocuments(
        @NonNull Bundle bundle,
        @NonNull String key,
        @Nullable List<Document> documents) {

        // A null or empty list writes nothing, leaving any existing value under the key.
        if (documents != null && !documents.isEmpty()) {
            int count = documents.size();

            DocumentWrapper[] wrappers = new DocumentWrapper[count];
            for (int i = 0; i < count; i++) {
                wrappers[i] = new DocumentWrapper(documents.get(i));
            }

            bundle.putParcelableArray(key, wrappers);
        }

        return bundle;
    }

    /**
     * Get the document previously put with {@link #put(Bundle, String, Document)}.
     *
     * @param bundle The bundle holding the data
     * @param key    Key the document was stored under
     */
    @Nullable
    public static Document getDocument(
        @NonNull Bundle bundle,
        @NonNull String key) {

        DocumentWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Get the documents previously put with {@link #putDocuments(Bundle, String, List)}.
     */
    @NonNull
    public static List<Document> getDocuments(
        @NonNull Bundle bundle,
        @NonNull String key) {

        Parcelable[] wrapperParcelables = bundle.getParcelableArray(key);

        List<Document> documents = new ArrayList<>();

        if (wrapperParcelables != null) {
            for (Parcelable p : wrapperParcelables) {
                // Elements are expected to be DocumentWrapper instances as written by
                // putDocuments.
                DocumentWrapper wrapper = (DocumentWrapper) p;
                // Null entries and null values are dropped rather than returned.
                if (wrapper != null) {
                    Document document = wrapper.value();
                    if (document != null) {
                        documents.add(document);
                    }
                }
            }
        }

        return documents;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle   The bundle holding the data
     * @param key      Key to put the category under
     * @param category Category to put
     * @return bundle with the category
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull Category category) {

        bundle.putParcelable(key, new CategoryWrapper(category));
        return bundle;
    }

    /**
     * Place the objects into the additional data.
     *
     * @param key        Key to put the object under
     * @param categories Categories to put
     * @return bundle with the categories
     */
    @NonNull
    public static Bundle putCategories(
        @NonNull Bundle bundle,
        @NonNull String key,
        @Nullable List<Category> categories) {

        // A null or empty list leaves the bundle unchanged.
        if (categories != null && !categories.isEmpty()) {
            int count = categories.size();

            CategoryWrapper[] wrappers = new CategoryWrapper[count];
            for (int i = 0; i < count; i++) {
                wrappers[i] = new CategoryWrapper(categories.get(i));
            }

            bundle.putParcelableArray(key, wrappers);
        }

        return bundle;
    }

    /**
     * Get the category previously put with {@link #put(Bundle, String, Category)}.
     *
     * @param bundle The bundle holding the data
     * @param key    Key the category was stored under
     */
    @Nullable
    public static Category getCategory(
        @NonNull Bundle bundle,
        @NonNull String key) {

        CategoryWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Get the categories previously put with {@link #putCategories(Bundle, String, List)}.
     */
    @NonNull
    public static List<Category> getCategories(
        @NonNull Bundle bundle,
        @NonNull String key) {

        Parcelable[] wrapperParcelables = bundle.getParcelableArray(key);

        List<Category> categories = new ArrayList<>();

        if (wrapperParcelables != null) {
            for (Parcelable p : wrapperParcelables) {
                // Elements are expected to be CategoryWrapper instances as written by
                // putCategories.
                CategoryWrapper wrapper = (CategoryWrapper) p;
                // Null entries and null values are dropped, so the list never holds null.
                if (wrapper != null) {
                    Category category = wrapper.value();
                    if (category != null) {
                        categories.add(category);
                    }
                }
            }
        }

        return categories;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle The bundle holding the data
     * @param key    Key to put the object under
     * @param object Object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull SearchQuery object) {

        bundle.putParcelable(key, new SearchQueryWrapper(object));
        return bundle;
    }

    /**
     * Get the object previously put with {@link #put(Bundle, String, SearchQuery)}.
     */
    @Nullable
    public static SearchQuery getSearchQuery(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be a SearchQueryWrapper; any other type under this key fails
        // on assignment.
        SearchQueryWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle The bundle holding the data
     * @param key    Key to put the object under
     * @param object Object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull SuggestQuery object) {

        bundle.putParcelable(key, new SuggestQueryWrapper(object));
        return bundle;
    }

    /**
     * Get the object previously put with {@link #put(Bundle, String, SuggestQuery)}.
     */
    @Nullable
    public static SuggestQuery getSuggestQuery(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be a SuggestQueryWrapper; other types fail on assignment.
        SuggestQueryWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle The bundle holding the data
     * @param key    Key to put the object under
     * @param object Object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull RegionsQuery object) {

        bundle.putParcelable(key, new RegionsQueryWrapper(object));
        return bundle;
    }

    /**
     * Get the object previously put with {@link #put(Bundle, String, RegionsQuery)}.
     */
    @Nullable
    public static RegionsQuery getRegionsQuery(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be a RegionsQueryWrapper; other types fail on assignment.
        RegionsQueryWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle The bundle holding the data
     * @param key    Key to put the object under
     * @param object Object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull FilterQuery object) {

        bundle.putParcelable(key, new FilterQueryWrapper(object));
        return bundle;
    }

    /**
     * Get the object previously put with {@link #put(Bundle, String, FilterQuery)}.
     */
    @Nullable
    public static FilterQuery getFilterQuery(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be a FilterQueryWrapper; other types fail on assignment.
        FilterQueryWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle The bundle holding the data
     * @param key    key to put the object under
     * @param object object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull RelatedQuery object) {

        bundle.putParcelable(key, new RelatedQueryWrapper(object));
        return bundle;
    }

    /**
     * Get the object previously put with {@link #put(Bundle, String, RelatedQuery)}.
     */
    @Nullable
    public static RelatedQuery getRelatedQuery(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be a RelatedQueryWrapper; other types fail on assignment.
        RelatedQueryWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle the bundle holding the data
     * @param key    key to put the object under
     * @param object object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull AvalancheReportQuery object) {

        bundle.putParcelable(key, new AvalancheReportQueryWrapper(object));
        return bundle;
    }

    /**
     * Get the object previously put with {@link #put(Bundle, String, AvalancheReportQuery)}.
     */
    @Nullable
    public static AvalancheReportQuery getAvalancheReportQuery(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be an AvalancheReportQueryWrapper; other types fail on
        // assignment.
        AvalancheReportQueryWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle the bundle holding the data
     * @param key    the key to put the object under
     * @param object the object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull ProjectBasketsQuery object) {

        bundle.putParcelable(key, new ProjectBasketsQueryWrapper(object));
        return bundle;
    }

    /**
     * Get the object previously put with {@link #put(Bundle, String, ProjectBasketsQuery)}.
     */
    @Nullable
    public static ProjectBasketsQuery getProjectBasketsQuery(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be a ProjectBasketsQueryWrapper; other types fail on
        // assignment.
        ProjectBasketsQueryWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle The bundle holding the data
     * @param key    Key to put the object under
     * @param object Object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull ContentQuery object) {

        bundle.putParcelable(key, new ContentQueryWrapper(object));
        return bundle;
    }

    /**
     * Get the object previously put with {@link #put(Bundle, String, ContentQuery)}.
     */
    @Nullable
    public static ContentQuery getContentQuery(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be a ContentQueryWrapper; other types fail on assignment.
        ContentQueryWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle The bundle holding the data
     * @param key    Key to put the object under
     * @param object Object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull Author object) {

        bundle.putParcelable(key, new AuthorWrapper(object));
        return bundle;
    }

    /**
     * Get the object previously put with {@link #put(Bundle, String, Author)}.
     */
    @Nullable
    public static Author getAuthor(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be an AuthorWrapper; other types fail on assignment.
        AuthorWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle The bundle holding the data
     * @param key    Key to put the source under
     * @param source Source to put
     * @return bundle with the source
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull Source source) {

        bundle.putParcelable(key, new SourceWrapper(source));
        return bundle;
    }

    /**
     * Get the source previously put with {@link #put(Bundle, String, Source)}.
     */
    @Nullable
    public static Source getSource(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be a SourceWrapper; other types fail on assignment.
        SourceWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle      The bundle holding the data
     * @param key         Key to put the ApiLocation under
     * @param apiLocation ApiLocation to put
     * @return bundle with the ApiLocation
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull ApiLocation apiLocation) {

        bundle.putParcelable(key, new ApiLocationWrapper(apiLocation));
        return bundle;
    }

    /**
     * Get the ApiLocation previously put via {@link #put(Bundle, String, ApiLocation)}.
     *
     * @param bundle The bundle holding the data
     * @param key    Key the ApiLocation was stored under
     */
    @Nullable
    public static ApiLocation getApiLocation(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be an ApiLocationWrapper; other types fail on assignment.
        ApiLocationWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle      The bundle holding the data
     * @param key         Key to put the BoundingBox under
     * @param boundingBox BoundingBox to put
     * @return bundle with the BoundingBox
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull BoundingBox boundingBox) {

        bundle.putParcelable(key, new BoundingBoxWrapper(boundingBox));
        return bundle;
    }

    /**
     * Get the BoundingBox previously put with {@link #put(Bundle, String, BoundingBox)}.
     *
     * @param bundle The bundle holding the data
     * @param key    Key the BoundingBox was stored under
     */
    @Nullable
    public static BoundingBox getBoundingBox(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be a BoundingBoxWrapper; other types fail on assignment.
        BoundingBoxWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle     The bundle holding the data
     * @param key        Key to put the RatingInfo under
     * @param ratingInfo RatingInfo to put
     * @return bundle with the RatingInfo
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull RatingInfo ratingInfo) {

        bundle.putParcelable(key, new RatingInfoWrapper(ratingInfo));
        return bundle;
    }

    /**
     * Get the RatingInfo previously put with {@link #put(Bundle, String, RatingInfo)}.
     *
     * @param bundle The bundle holding the data
     * @param key    Key the {@link RatingInfo} was stored under
     */
    @Nullable
    public static RatingInfo getRatingInfo(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be a RatingInfoWrapper; other types fail on assignment.
        RatingInfoWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle              The bundle holding the data
     * @param key                 Key to put the object under
     * @param platformDataObjects Object to put
     * @return bundle with the object
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull PlatformDataObject platformDataObjects) {

        bundle.putParcelable(key, new PlatformDataObjectWrapper(platformDataObjects));
        return bundle;
    }

    /**
     * Place the objects into the additional data.
     *
     * @param bundle               The bundle holding the data
     * @param key                  Key to put the PlatformDataObjects under
     * @param platformDataObjects PlatformDataObjects to put
     * @return bundle with the PlatformDataObjects
     */
    @NonNull
    public static Bundle putPlatformDataObjects(
        @NonNull Bundle bundle,
        @NonNull String key,
        @Nullable List<PlatformDataObject> platformDataObjects) {

        // A null or empty list writes nothing, so the previous value under the key remains.
        if (platformDataObjects != null && !platformDataObjects.isEmpty()) {
            int count = platformDataObjects.size();

            PlatformDataObjectWrapper[] wrappers = new PlatformDataObjectWrapper[count];
            for (int i = 0; i < count; i++) {
                wrappers[i] = new PlatformDataObjectWrapper(platformDataObjects.get(i));
            }

            bundle.putParcelableArray(key, wrappers);
        }

        return bundle;
    }

    /**
     * Get the PlatformDataObject previously put with {@link #put(Bundle, String, PlatformDataObject)}.
     */
    @Nullable
    public static PlatformDataObject getPlatformDataObject(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // Throws ClassCastException if this key holds another Parcelable type, for example the
        // array from putPlatformDataObjects read as a single value is not returned.
        PlatformDataObjectWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }

    /**
     * Get the PlatformDataObjects previously put with {@link #putPlatformDataObjects(Bundle, String, List)}.
     */
    @NonNull
    public static List<PlatformDataObject> getPlatformDataObjects(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // A missing key gives a null array here, which ends in an empty list.
        Parcelable[] wrapperParcelables = bundle.getParcelableArray(key);

        List<PlatformDataObject> platformDataObjects = new ArrayList<>();

        if (wrapperParcelables != null) {
            for (Parcelable p : wrapperParcelables) {
                // Elements are expected to be PlatformDataObjectWrapper instances as written by
                // putPlatformDataObjects.
                PlatformDataObjectWrapper wrapper = (PlatformDataObjectWrapper) p;
                // Null entries and wrappers holding null are skipped.
                if (wrapper != null) {
                    PlatformDataObject category = wrapper.value();
                    if (category != null) {
                        platformDataObjects.add(category);
                    }
                }
            }
        }

        return platformDataObjects;
    }

    /**
     * Place the object into the additional data.
     *
     * @param bundle        The bundle holding the data
     * @param key           Key to put the RatingDetails under
     * @param ratingDetails RatingDetails to put
     * @return bundle with the RatingDetails
     */
    @NonNull
    public static Bundle put(
        @NonNull Bundle bundle,
        @NonNull String key,
        @NonNull RatingDetails ratingDetails) {

        bundle.putParcelable(key, new RatingDetailsWrapper(ratingDetails));
        return bundle;
    }

    /**
     * Get the RatingDetails previously put with {@link #put(Bundle, String, RatingDetails)}.
     *
     * @param bundle The bundle holding the data
     * @param key    Key the {@link RatingDetails} was stored under
     */
    @Nullable
    public static RatingDetails getRatingDetails(
        @NonNull Bundle bundle,
        @NonNull String key) {

        // The stored Parcelable must be a RatingDetailsWrapper; other types fail on assignment.
        RatingDetailsWrapper wrapper = bundle.getParcelable(key);
        return wrapper != null ? wrapper.value() : null;
    }
}
