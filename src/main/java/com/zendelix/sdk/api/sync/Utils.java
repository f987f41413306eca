package com.zendelix.sdk.api.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.resources.AppResourceIds;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.share.ShareableObject;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Utilities for the SyncAPI
 */
public class Utils {

    private final OAX mOA;

    Utils(OAX oa) {
        mOA = oa;
    }

    /**
     * The maximum distance between start and end for a tour to be considered a round trip.
     */
    public static final int MAXIMUM_DISTANCE_FOR_ROUND_TRIP_TOUR = 150;

    /**
     * The minimum distance for a tour to be considered a one way tour.
     */
    public static final int MINIMUM_DISTANCE_FOR_ONE_WAY_TOUR = 1000;

    /**
     * Loads a sharing link for the object with the given local or backend id.
     *
     * @param localOrBackendId A localId or backendId.
     * @return {@link ShareableObject} containing a link, if its available to share.
     */
    @NonNull
    public BaseRequest<ShareableObject> loadSharingLink(String localOrBackendId) {
        //The link is loaded for the backend id of the object
        BaseRequest<String> backendIdRequest = mOA.util().block(() -> {
            // Resolves a local id to its backend id. Any result other than exactly one id becomes
            // null, which is then passed on to the link request.
            List<String> backendIds = RepositoryManager.instance(mOA.getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localOrBackendId));
            return backendIds != null && backendIds.size() == 1 ? backendIds.get(0) : null;
        });
        return new ChainedRequest<String, ShareableObject>(backendIdRequest) {
            @NonNull
            @Override
            public BaseRequest<ShareableObject> with(@Nullable String backendId) {
                return mOA.communityX().share()
                        .link(backendId);
            }
        };
    }

    /**
     * Shows wether or not an object can be shared (has it been synced with the server) and
     * it isn't a Facility.
     *
     * @param object
     * @return true if the object can be shared
     */
    public boolean isShareable(@Nullable OoiDetailed object) {
        // A null object is not shareable.
        return object != null && !this.isUnsyncedContent(object) && object.getType() != OoiType.FACILITY;
    }

    /**
     * Returns whether the object is owned content that hasn't been synced with
     * the server yet.
     *
     * @param object
     * @return true if it has not been synced with the server yet
     */
    public boolean isUnsyncedContent(@Nullable OoiDetailed object) {
        // Only owned objects whose backend id is still a local id count as unsynced; objects from
        // other users never do.
        return SyncUtils.isLocalId(SyncUtils.getBackendId(object))
                && this.isOwnedContent(object);
    }

    public boolean isContainedIn(@Nullable OoiDetailed item, @Nullable List<? extends IdObject> idObjects) {
        if (item == null || idObjects == null || idObjects.isEmpty()) {
            return false;
        } else {
            String backendId = SyncUtils.getBackendId(item);
            String localId = SyncUtils.getLocalId(item);

            Set<String> itemIds = CollectionUtils.asIdSet(idObjects);

            // The item matches if either its backend id or its local id is in the set; null ids
            // are skipped.
            return ((backendId != null) && itemIds.contains(backendId))
                    || ((localId != null) && itemIds.contains(localId));
        }
    }

    /**
     * Checks, if an object is contained in a given list. The comparison is
     * done with backend ids and other possible ids from an object (e.g.
     * local ids).
     *
     * @param object      The object to check
     * @param objectsList The list of objects to search through
     * @param <T>         A type that extends IdObject
     * @return The matching object from the given list or null, if there is no
     * matching object
     */
    @Nullable
    public <T extends IdObject> T getObjectByIdIfContained(@Nullable IdObject object, @Nullable List<T> objectsList) {
        String backendId = SyncUtils.getBackendId(object);
        String localId = SyncUtils.getLocalId(object);

        // A missing backend id returns null at once, even when a local id exists.
        if (backendId == null || objectsList == null || objectsList.isEmpty()) {
            return null;
        }

        for (@Nullable T item : objectsList) {
            // Compares each item id against both the backend id and the local id; a null local id
            // simply does not match.
            if (item.getId().equals(backendId) || item.getId().equals(localId)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns if certain types of repositories are content that could be
     * created or edited by the user
     *
     * @param type the type of the repository to check
     * @return true if the type is a self-created or edited repository
     */
    public boolean isOwnContentRepositoryType(@Nullable Repository.Type type) {
        if (type == null) {
            return false;
        }

        switch (type) {
            case BASKETS:
            case COMMENTS:
            case CONDITIONS:
            case GASTRONOMIES:
            case FACILITIES:
            case IMAGES:
            case POIS:
            case TASKS:
            case TOURS:
            case TRACKS:
            case USER_PROFILE:
            case SOCIAL_GROUPS:
                // Types not listed fall through to false.
                return true;
        }
        return false;
    }

    /**
     * Returns if the given object is an object that the user
     * created or edited themselves
     *
     * @param object the object to check
     * @return true if the object originated from the user
     */
    public boolean isOwnedContent(@NonNull OoiDetailed object) {
        // The repository type is taken from the object id. A local-style id is enough to count as
        // owned without looking at any repository.
        if (this.isOwnContentRepositoryType(Repository.Type.fromId(object.getId()))) {
            return true;
        }

        //Owned if its backend id is contained in any repository of
        //content that the user can add or edit
        RepositoryManager manager = RepositoryManager.instance(mOA.getContext());

        String objectId = SyncUtils.getBackendId(object);
        // Otherwise the object is owned only if its backend id is stored in one of the
        // user-editable repositories.
        return (manager.getBaskets().hasId(objectId)
                || manager.getComments().hasId(objectId)
                || manager.getConditions().hasId(objectId)
                || manager.getGastronomies().hasId(objectId)
                || manager.getFacilities().hasId(objectId)
                || manager.getImages().hasId(objectId)
                || manager.getPois().hasId(objectId)
                || manager.getTasks().hasId(objectId)
                || manager.getTours().hasId(objectId)
                || manager.getTracks().hasId(objectId)
                || manager.getUserProfile().hasId(objectId)
                || manager.getSocialGroups().hasId(objectId));
    }

    /**
     * Generates a list of tags for the given ooi.
     *
     * @param context the context for accessing the resource bundle
     * @param ooi     the TourDetailed or TrackDetailed object for which tags will be generated
     * @return a list of tags
     */
    public static List<Tag> generateTagsFor(Context context, OoiDetailed ooi) {
        List<Tag> tags = new ArrayList<>();

        // Only tours and tracks get tags; every other type returns an empty list.
        if (ooi.getType() != OoiType.TOUR && ooi.getType() != OoiType.TRACK) {
            return tags;
        }

        TourPath tourPath = extractTourPath(ooi);

        if (tourPath == null) {
            return tags;
        }

        List<ApiLocation> points = tourPath.asGeoJson().joinedCoordinates();
        // Needs at least two points and a length summary to measure start-to-end distance and
        // total length.
        if (points.size() < 2 || tourPath.getMeta() == null || tourPath.getMeta().getSummary() == null) {
            return tags;
        }

        float d = points.get(0).distanceTo(points.get(points.size() - 1));
        // A loop needs start and end closer than 150 and a length over 300. For example, 40 apart
        // with length 5000 is a loop, while 40 apart with length 200 gets no tag.
        if (d < MAXIMUM_DISTANCE_FOR_ROUND_TRIP_TOUR && tourPath.getMeta().getSummary().getLength() > (MAXIMUM_DISTANCE_FOR_ROUND_TRIP_TOUR * 2)) {
            tags.add(Tag.builder()
                    .name("loopTour")
                    .title(context.getString(AppResourceIds.Strings.LOOP_TOUR))
                    .build());
        } else if (d > MINIMUM_DISTANCE_FOR_ONE_WAY_TOUR) {
            tags.add(Tag.builder()
                    .name("oneWayTour")
                    .title(context.getString(AppResourceIds.Strings.ONE_WAY_TOUR))
                    .build());
        }
        return tags;
    }

    /**
     * Extracts the tour's tour path.
     *
     * @param object a TourDetailed or TrackDetailed object.
     * @return the tourPath
     */
    @Nullable
    public static TourPath extractTourPath(OoiDetailed object) {
        TourPath tourPath;
        if (object.getType() == OoiType.TOUR) {
            Tour tour = (Tour) object;
            tourPath = tour.getPath();
        } else {
            Track track = (Track) object;
            tourPath = track.getPath();
        }
        return tourPath;
    }

    @Nullable
    public static String getBackendId(@Nullable User user) {
        return user != null ? SyncUtils.getObjectBackendId(user) : null;
    }
}
