/*
 * Answers questions about a detailed object by visiting it. Each public query builds a fresh
 * visitor that extends the no-op adapter and hands it to the object's apply method. It then reads
 * the field that the matching handle overload filled in. Only the types a visitor overrides
 * contribute, so any other type leaves the field at its initial value: an empty list, false, 0.0
 * or null. The two image helpers skip the visitor and filter the object's image list by relation.
 * Each visitor is single use, and each collector's list goes straight to the caller.
 */
package com.zendelix.showcase.content.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Booking;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.RelatedPoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.StageTourInfo;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Functionality dealing with {@link com.zendelix.sdk.objects.ooi.verbose.OoiDetailed}.
 */
public class OoiDetailedUtils {

    /**
     * Only huts contribute. The ids of the hut's access tours are appended, and every other type
     * leaves the list empty.
     */
    private static class AccessTourIdCollector extends OoiDetailedActionAdapter {
        /**
         * Filled by the handle overloads and returned as is by getAccessTourIds; the collector is
         * discarded afterwards, so the caller holds the only reference.
         */
        private final List<String> mIds = new ArrayList<>();

        @Override
        public void handle(Hut hut) {
            mIds.addAll(CollectionUtils.asIdList(hut.getAccessTours()));
        }
    }

    /**
     * Counterpart of the access tour collector that reads a hut's transit tours; only huts
     * contribute.
     */
    private static class TransitTourIdCollector extends OoiDetailedActionAdapter {
        private final List<String> mIds = new ArrayList<>();

        @Override
        public void handle(Hut hut) {
            mIds.addAll(CollectionUtils.asIdList(hut.getTransitTours()));
        }
    }

    /**
     * Returns all images from the {@link ImageSnippet.Relation#IS_GALLERY} group for
     * the object, or the object if itself is an image.
     *
     * @param object The source object
     * @return A list of images
     */
    @NonNull
    public static List<Image> getGalleryImages(@NonNull OoiDetailed object) {
        // A new list is built on each call, so callers may change it without affecting the source
        // object.
        List<Image> galleryImages = new ArrayList<>();
        // An image object counts as its own gallery, so the result is a one element list holding
        // the object itself. The cast relies on every object that reports the IMAGE type being an
        // Image instance; any other class would throw ClassCastException here.
        if (object.getType() == OoiType.IMAGE) {
            galleryImages.add((Image) object);
        } else {
            for (Image image : object.getImages()) {
                // Images without the gallery relation are skipped, and the kept ones stay in the
                // order getImages returns them.
                if (image.hasRelation(ImageSnippet.Relation.IS_GALLERY)) {
                    galleryImages.add(image);
                }
            }
        }
        return galleryImages;
    }

    /**
     * Returns all images from the {@link ImageSnippet.Relation#IS_PROFILE} and
     * {@link ImageSnippet.Relation#IS_BACKGROUND} groups for the object.
     *
     * @param object The source object
     * @return A list of images
     */
    @NonNull
    public static List<Image> getProfileImages(@Nullable OoiDetailed object) {
        // A null object yields an empty list rather than null, which matches the NonNull return.
        List<Image> profileImages = new ArrayList<>();
        if (object != null) {
            for (Image image : object.getImages()) {
                if (image.hasRelation(ImageSnippet.Relation.IS_PROFILE)) {
                    profileImages.add(image);
                }
                // This is a second independent check, not an else branch. An image carrying both
                // the profile and the background relation is therefore added twice: one such image
                // produces a list of size 2.
                if (image.hasRelation(ImageSnippet.Relation.IS_BACKGROUND)) {
                    profileImages.add(image);
                }
            }
        }
        return profileImages;
    }

    /**
     * Collects literature ids from tours and regions only; every other type gives an empty list.
     */
    @NonNull
    public static List<String> getLiteratureIds(@NonNull OoiDetailed ooiDetailed) {
        LiteratureIdCollector collector = new LiteratureIdCollector();
        ooiDetailed.apply(collector);
        return collector.mIds;
    }

    /**
     * Tours and regions expose literature the same way, so both overloads append the ids of their
     * literature list.
     */
    private static class LiteratureIdCollector extends OoiDetailedActionAdapter {
        private final List<String> mIds = new ArrayList<>();

        @Override
        public void handle(Tour tour) {
            mIds.addAll(CollectionUtils.asIdList(tour.getLiterature()));
        }

        @Override
        public void handle(Region region) {
            mIds.addAll(CollectionUtils.asIdList(region.getLiterature()));
        }
    }

    /**
     * Collects map ids from tours and regions only; every other type gives an empty list.
     */
    @NonNull
    public static List<String> getMapIds(@NonNull OoiDetailed ooiDetailed) {
        MapIdCollector collector = new MapIdCollector();
        ooiDetailed.apply(collector);
        return collector.mIds;
    }

    private static class MapIdCollector extends OoiDetailedActionAdapter {
        private final List<String> mIds = new ArrayList<>();

        @Override
        public void handle(Tour tour) {
            mIds.addAll(CollectionUtils.asIdList(tour.getMaps()));
        }

        @Override
        public void handle(Region region) {
            mIds.addAll(CollectionUtils.asIdList(region.getMaps()));
        }
    }

    /**
     * Returns, for a tour, one id per stage tour info: the id of the object that info is part of.
     * A tour with two stage tour infos yields two ids, even when both point to the same object.
     */
    @NonNull
    public static List<String> getStagePartOfIds(@NonNull OoiDetailed ooiDetailed) {
        StagePartOfIdCollector collector = new StagePartOfIdCollector();
        ooiDetailed.apply(collector);
        return collector.mIds;
    }

    /**
     * Returns, for a tour, the ids of all stages from every stage tour info, flattened into a
     * single list in info order.
     */
    @NonNull
    public static List<String> getStageIds(@NonNull OoiDetailed ooiDetailed) {
        StageIdCollector collector = new StageIdCollector();
        ooiDetailed.apply(collector);
        return collector.mIds;
    }

    private static class StageIdCollector extends OoiDetailedActionAdapter {
        private final List<String> mIds = new ArrayList<>();

        @Override
        public void handle(Tour tour) {
            // The stages are gathered as IdObjects first, so asIdList runs once over the whole
            // set. getStageTourInfo is called on every pass and is assumed to return the same list
            // each time.
            List<IdObject> stageIds = new ArrayList<>();
            for (int i = 0; i < tour.getStageTourInfo().size(); i++) {
                StageTourInfo stageTourInfo = tour.getStageTourInfo().get(i);
                stageIds.addAll(stageTourInfo.getAllStages());
            }
            mIds.addAll(CollectionUtils.asIdList(stageIds));
        }
    }

    private static class StagePartOfIdCollector extends OoiDetailedActionAdapter {
        private final List<String> mIds = new ArrayList<>();

        @Override
        public void handle(Tour tour) {
            // Holds one partOf entry per stage tour info, so the resulting id list has exactly as
            // many entries as the tour has stage tour infos.
            List<IdObject> stagePartOfIds = new ArrayList<>();
            for (int i = 0; i < tour.getStageTourInfo().size(); i++) {
                StageTourInfo stageTourInfo = tour.getStageTourInfo().get(i);
                stagePartOfIds.add(stageTourInfo.partOf());
            }
            mIds.addAll(CollectionUtils.asIdList(stagePartOfIds));
        }
    }

    /**
     * Collects the ids of a tour's stage tours; non-tour objects give an empty list.
     */
    @NonNull
    public static List<String> getStageTourIds(@NonNull OoiDetailed ooiDetailed) {
        StageTourIdCollector collector = new StageTourIdCollector();
        ooiDetailed.apply(collector);
        return collector.mIds;
    }

    private static class StageTourIdCollector extends OoiDetailedActionAdapter {
        private final List<String> mIds = new ArrayList<>();

        @Override
        public void handle(Tour tour) {
            mIds.addAll(CollectionUtils.asIdList(tour.getStageTours()));
        }
    }

    /**
     * Collects the ids of related objects for stories, conditions, events, literature, offers and
     * ski resorts; every other type gives an empty list.
     */
    @NonNull
    public static List<String> getOoiIds(@NonNull OoiDetailed ooiDetailed) {
        OoiIdCollector collector = new OoiIdCollector();
        ooiDetailed.apply(collector);
        return collector.mIds;
    }

    private static class OoiIdCollector extends OoiDetailedActionAdapter {
        private final List<String> mIds = new ArrayList<>();

        @Override
        public void handle(Story story) {
            mIds.addAll(CollectionUtils.asIdList(story.getOois()));
        }

        @Override
        public void handle(Condition condition) {
            mIds.addAll(CollectionUtils.asIdList(condition.getOois()));
        }

        @Override
        public void handle(Event event) {
            mIds.addAll(CollectionUtils.asIdList(event.getOois()));
        }

        @Override
        public void handle(Literature literature) {
            mIds.addAll(CollectionUtils.asIdList(literature.getOois()));
        }

        @Override
        public void handle(Offer offer) {
            mIds.addAll(CollectionUtils.asIdList(offer.getOois()));
        }

        @Override
        public void handle(SkiResort skiResort) {
            mIds.addAll(CollectionUtils.asIdList(skiResort.getOois()));
        }
    }

    /**
     * Despite the collector's name, only related regions of the protected area type are returned.
     * They are gathered from tours, tracks, huts and ski resorts.
     */
    @NonNull
    public static List<String> getProtectedAreaIds(@NonNull OoiDetailed ooiDetailed) {
        RegionIdCollector collector = new RegionIdCollector();
        ooiDetailed.apply(collector);
        return collector.mIds;
    }

    /**
     * All four overrides feed their region lists through collectRegionIds, so the protected area
     * filter is applied in one place.
     */
    private static class RegionIdCollector extends OoiDetailedActionAdapter {
        private final List<String> mIds = new ArrayList<>();

        @Override
        public void handle(Tour tour) {
            collectRegionIds(tour.getRegions());
        }

        @Override
        public void handle(Track track) {
            collectRegionIds(track.getRegions());
        }

        @Override
        public void handle(Hut hut) {
            collectRegionIds(hut.getRegions());
        }

        @Override
        public void handle(SkiResort skiResort) {
            collectRegionIds(skiResort.getRegions());
        }

        /**
         * Keeps the id of each related region whose type is PROTECTEDAREA and drops all other
         * types. For regions A (protected area) and B (another type), the result is ["A"].
         * Iterating a null list throws NullPointerException.
         */
        private void collectRegionIds(List<RelatedRegion> regions) {
            for (RelatedRegion region : regions) {
                if (region.getType() == RelatedRegion.Type.PROTECTEDAREA) {
                    mIds.add(region.getId());
                }
            }
        }
    }

    /**
     * Collects tour recommendation ids for POIs, gastronomy and huts; every other type gives an
     * empty list.
     */
    @NonNull
    public static List<String> getTourRecommendationIds(@NonNull OoiDetailed ooiDetailed) {
        TourRecommendationIdCollector collector = new TourRecommendationIdCollector();
        ooiDetailed.apply(collector);
        return collector.mIds;
    }

    private static class TourRecommendationIdCollector extends OoiDetailedActionAdapter {
        private final List<String> mIds = new ArrayList<>();

        @Override
        public void handle(Poi poi) {
            mIds.addAll(CollectionUtils.asIdList(poi.getTourRecommendations()));
        }

        @Override
        public void handle(Gastronomy gastronomy) {
            mIds.addAll(CollectionUtils.asIdList(gastronomy.getTourRecommendations()));
        }

        @Override
        public void handle(Hut hut) {
            mIds.addAll(CollectionUtils.asIdList(hut.getTourRecommendations()));
        }
    }

    /**
     * Collects general recommendation ids for huts, POIs, facilities, lodgings and gastronomy;
     * every other type gives an empty list.
     */
    @NonNull
    public static List<String> getRecommendationIds(@NonNull OoiDetailed ooiDetailed) {
        RecommendationIdCollector collector = new RecommendationIdCollector();
        ooiDetailed.apply(collector);
        return collector.mIds;
    }

    /**
     * Every override goes through collectIds, so a null recommendation list from any of the five
     * types adds nothing instead of failing.
     */
    private static class RecommendationIdCollector extends OoiDetailedActionAdapter {
        private final List<String> mIds = new ArrayList<>();

        @Override
        public void handle(Hut hut) {
            collectIds(hut.getRecommendations());
        }

        @Override
        public void handle(Poi poi) {
            collectIds(poi.getRecommendations());
        }

        @Override
        public void handle(Facility facility) {
            collectIds(facility.getRecommendations());

        }

        @Override
        public void handle(Lodging lodging) {
            collectIds(lodging.getRecommendations());
        }

        @Override
        public void handle(Gastronomy gastronomy) {
            collectIds(gastronomy.getRecommendations());
        }

        /**
         * The only collector helper with a null guard: a null list is skipped, while an empty or
         * filled list goes through asIdList.
         */
        public void collectIds(List<IdObject> recommendations) {
            if (recommendations != null) {
                mIds.addAll(CollectionUtils.asIdList(recommendations));
            }
        }
    }

    /**
     * Collects the transit tour ids of a hut; non-hut objects give an empty list.
     */
    @NonNull
    public static List<String> getTransitTourIds(@NonNull OoiDetailed ooiDetailed) {
        TransitTourIdCollector collector = new TransitTourIdCollector();
        ooiDetailed.apply(collector);
        return collector.mIds;
    }

    /**
     * Collects the access tour ids of a hut; non-hut objects give an empty list.
     */
    @NonNull
    public static List<String> getAccessTourIds(@NonNull OoiDetailed ooiDetailed) {
        AccessTourIdCollector collector = new AccessTourIdCollector();
        ooiDetailed.apply(collector);
        return collector.mIds;
    }

    /**
     * Collects accessibility report ids for POIs, gastronomy, tours, lodgings, ski resorts and
     * huts; every other type gives an empty list.
     */
    @NonNull
    public static List<String> getAccessibilityReportIds(@NonNull OoiDetailed ooiDetailed) {
        AccessibilityIdCollector accessibilityIdCollector = new AccessibilityIdCollector();
        ooiDetailed.apply(accessibilityIdCollector);
        return accessibilityIdCollector.mIds;
    }

    /**
     * Each of the six overrides reads its type's own accessibility report list; no filtering is
     * done.
     */
    private static class AccessibilityIdCollector extends OoiDetailedActionAdapter {
        private final List<String> mIds = new ArrayList<>();

        @Override
        public void handle(Poi poi) {
            mIds.addAll(CollectionUtils.asIdList(poi.getAccessibilityReports()));
        }

        @Override
        public void handle(Gastronomy gastronomy) {
            mIds.addAll(CollectionUtils.asIdList(gastronomy.getAccessibilityReports()));
        }

        @Override
        public void handle(Tour tour) {
            mIds.addAll(CollectionUtils.asIdList(tour.getAccessibilityReports()));

        }

        @Override
        public void handle(Lodging lodging) {
            mIds.addAll(CollectionUtils.asIdList(lodging.getAccessibilityReports()));

        }

        @Override
        public void handle(SkiResort skiResort) {
            mIds.addAll(CollectionUtils.asIdList(skiResort.getAccessibilityReports()));

        }

        @Override
        public void handle(Hut hut) {
            mIds.addAll(CollectionUtils.asIdList(hut.getAccessibilityReports()));
        }
    }

    /**
     * Collects rest stop ids from tours and ski resorts. The two types get them differently: tours
     * filter their related POIs, while ski resorts provide the list directly.
     */
    @NonNull
    public static List<String> getRestStopIds(@NonNull OoiDetailed ooiDetailed) {
        RestStopIdCollector restStopCollector = new RestStopIdCollector();
        ooiDetailed.apply(restStopCollector);
        return restStopCollector.mIds;
    }

    private static class RestStopIdCollector extends OoiDetailedActionAdapter {
        private final List<String> mIds = new ArrayList<>();

        @Override
        public void handle(Tour tour) {
            // Only related POIs that carry the rest stop relation are kept. For tour POIs P1 (rest
            // stop) and P2 (no rest stop), the result is ["P1"].
            List<IdObject> restStops = new ArrayList<>();
            for (RelatedPoi relatedPoi : tour.getPois()) {
                if (relatedPoi.hasRelation(RelatedPoi.Relation.IS_REST_STOP)) {
                    restStops.add(relatedPoi);
                }
            }
            mIds.addAll(CollectionUtils.asIdList(restStops));
        }

        @Override
        public void handle(SkiResort skiResort) {
            mIds.addAll(CollectionUtils.asIdList(skiResort.getRestStops()));
        }
    }

    /**
     * Collects lodging ids of a ski resort only; every other type gives an empty list.
     */
    @NonNull
    public static List<String> getLodgingIds(@NonNull OoiDetailed ooiDetailed) {
        LodgingIdCollector lodgingCollector = new LodgingIdCollector();
        ooiDetailed.apply(lodgingCollector);
        return lodgingCollector.mIds;
    }

    private static class LodgingIdCollector extends OoiDetailedActionAdapter {
        private final List<String> mIds = new ArrayList<>();

        @Override
        public void handle(SkiResort skiResort) {
            mIds.addAll(CollectionUtils.asIdList(skiResort.getLodgings()));
        }
    }

    /**
     * Whether the OOI has valid contact details.
     *
     * @param ooiDetailed The OOI
     * @return True if there are contact details
     */
    public static boolean hasContact(@NonNull OoiDetailed ooiDetailed) {
        // Returns false for any type the contact visitor does not override, because its flag
        // starts out false.
        ContactPresenceVisitor visitor = new ContactPresenceVisitor();
        ooiDetailed.apply(visitor);
        return visitor.hasContact;
    }

    /**
     * Whether the OOI has valid info.
     *
     * @param ooiDetailed The OOI
     * @return True for valid infos
     */
    public static boolean hasInfo(@NonNull OoiDetailed ooiDetailed) {
        // Returns false for types the info visitor does not override; tours and ski resorts always
        // return true.
        InfoPresenceVisitor visitor = new InfoPresenceVisitor();
        ooiDetailed.apply(visitor);
        return visitor.hasInfo;
    }

    /**
     * Returns the homepage of an event.
     *
     * @param ooi The OOI
     * @return A URL with an http scheme, or null if there is none
     */
    public static String getHomepage(@NonNull OoiDetailed ooi) {
        // Only events supply a homepage. Offers, huts, lodgings and all other types give null, and
        // so does an event whose homepage is null or empty.
        HomepageVisitor visitor = new HomepageVisitor();
        ooi.apply(visitor);
        return visitor.getHomepageUrl();
    }

    /**
     * Returns the main booking link for offers, huts and lodgings.
     *
     * @param ooi The OOI
     * @return A pair of a booking link and a title, or null if there is no link
     */
    public static Pair<String, String> getBookingInfo(@NonNull OoiDetailed ooi) {
        // The title in the pair may be null: offers never set a title, and bookings without a
        // non-empty title leave it unset.
        BookingVisitor visitor = new BookingVisitor();
        ooi.apply(visitor);
        return visitor.getBookingPair();
    }

    /**
     * Return the notification distance, 0 if none.
     *
     * @param ooiDetailed The OOI
     * @return >0 for a notification distance, or 0
     */
    public static double getNotificationDistance(@NonNull OoiDetailed ooiDetailed) {
        // Types without an override, and objects whose snippet reports zero, both give 0.0, so the
        // two cases cannot be told apart.
        DistanceVisitor visitor = new DistanceVisitor();
        ooiDetailed.apply(visitor);
        return visitor.notificationDistance;
    }

    /**
     * Gives every handle overload of OoiDetailedAction an empty body, so a visitor overrides only
     * the types it cares about and ignores the rest. Because the class is abstract, any interface
     * overload not implemented here has to be implemented by each subclass.
     */
    public static abstract class OoiDetailedActionAdapter implements OoiDetailedAction {
        @Override
        public void handle(Basket basket) {
            // empty
        }

        @Override
        public void handle(AccessibilityReport accessibilityReport) {
            // empty
        }

        @Override
        public void handle(AvalancheReport avalancheReport) {
            // empty
        }

        @Override
        public void handle(Challenge challenge) {
            // empty
        }

        @Override
        public void handle(Comment comment) {
            // empty
        }

        @Override
        public void handle(Condition condition) {
            // empty
        }

        @Override
        public void handle(CustomPage customPage) {
            // empty
        }

        @Override
        public void handle(Document document) {
            // empty
        }

        @Override
        public void handle(Event event) {
            // empty
        }

        @Override
        public void handle(Facility facility) {
            // empty
        }

        @Override
        public void handle(Gastronomy gastronomy) {
            // empty
        }

        @Override
        public void handle(Guide guide) {
            // empty
        }

        @Override
        public void handle(Hut hut) {
            // empty
        }

        @Override
        public void handle(Image image) {
            // empty
        }

        @Override
        public void handle(KnowledgePage knowledgePage) {
            // empty
        }

        @Override
        public void handle(LandingPage landingPage) {
            // empty
        }

        @Override
        public void handle(Literature literature) {
            // empty
        }

        @Override
        public void handle(Lodging lodging) {
            // empty
        }

        @Override
        public void handle(Offer offer) {
            // empty
        }

        @Override
        public void handle(Organization organization) {
            // empty
        }

        @Override
        public void handle(Poi poi) {
            // empty
        }

        @Override
        public void handle(Region region) {
            // empty
        }

        @Override
        public void handle(SkiResort skiResort) {
            // empty
        }

        @Override
        public void handle(SocialGroup socialGroup) {
            // empty
        }

        @Override
        public void handle(Story story) {
            // empty
        }

        @Override
        public void handle(Task task) {
            // empty
        }

        @Override
        public void handle(Tour tour) {
            // empty
        }

        @Override
        public void handle(Track track) {
            // empty
        }

        @Override
        public void handle(User user) {
            // empty
        }

        @Override
        public void handle(Webcam webcam) {
            // empty
        }
    }

    /**
     * Reads the notification distance from the snippet form of POIs, gastronomy, lodgings,
     * facilities and huts.
     */
    private static class DistanceVisitor extends OoiDetailedActionAdapter {
        /**
         * Stays at the default 0.0 when no override runs.
         */
        private double notificationDistance;

        @Override
        public void handle(Poi poi) {
            notificationDistance = poi.asSnippet().getNotificationDistance();
        }

        @Override
        public void handle(Gastronomy gastronomy) {
            notificationDistance = gastronomy.asSnippet().getNotificationDistance();
        }

        @Override
        public void handle(Lodging lodging) {
            notificationDistance = lodging.asSnippet().getNotificationDistance();
        }

        @Override
        public void handle(Facility facility) {
            notificationDistance = facility.asSnippet().getNotificationDistance();
        }

        @Override
        public void handle(Hut hut) {
            notificationDistance = hut.asSnippet().getNotificationDistance();
        }
    }

    /**
     * Gathers a booking URL and an optional title from offers, huts or lodgings; getBookingPair
     * turns them into the result.
     */
    private static class BookingVisitor extends OoiDetailedActionAdapter {
        private String url;
        private String title;

        /**
         * A missing or empty URL gives null even if a title was found. Otherwise the URL goes
         * through UrlUtils.ensureHttpUrl, is stored back into the field, and is paired with the
         * title.
         */
        Pair<String, String> getBookingPair() {
            if (url == null || url.isEmpty()) {
                return null;
            }
            url = UrlUtils.ensureHttpUrl(url);
            return new Pair<>(url, title);
        }

        /**
         * The href is taken as is, even if null or empty, because getBookingPair rejects those
         * later. The title is copied only when it is non-empty, so an empty title stays null.
         */
        private void readBooking(@NonNull Booking booking) {
            url = booking.getHref();
            if (booking.getTitle() != null && !booking.getTitle().isEmpty()) {
                title = booking.getTitle();
            }
        }

        @Override
        public void handle(Offer offer) {
            // An offer supplies only a URL, and only when it is non-empty, so its pair always has
            // a null title.
            if (offer.getBookingUrl() != null && !offer.getBookingUrl().isEmpty()) {
                url = offer.getBookingUrl();
            }
        }

        @Override
        public void handle(Hut hut) {
            // Only the first booking is read. A hut with three bookings uses the one at index 0,
            // and a null or empty booking list leaves the URL unset.
            if (hut.getBookings() != null && hut.getBookings().size() > 0) {
                readBooking(hut.getBookings().get(0));
            }
        }

        @Override
        public void handle(Lodging lodging) {
            if (lodging.getBookings() != null && lodging.getBookings().size() > 0) {
                readBooking(lodging.getBookings().get(0));
            }
        }
    }

    /**
     * Picks up an event's homepage; getHomepageUrl converts it into the result.
     */
    private static class HomepageVisitor extends OoiDetailedActionAdapter {
        private String homepage;

        /**
         * A null or empty homepage gives null. Otherwise the value passes through
         * UrlUtils.ensureHttpUrl and is stored back before being returned.
         */
        String getHomepageUrl() {
            if (homepage == null || homepage.isEmpty()) {
                return null;
            }
            homepage = UrlUtils.ensureHttpUrl(homepage);
            return homepage;
        }

        @Override
        public void handle(Event event) {
            if (event.getHomepage() != null && !event.getHomepage().isEmpty()) {
                homepage = event.getHomepage();
            }
        }

        /**
         * These empty overrides behave like the adapter's, so offers, huts and lodgings leave the
         * homepage unset and getHomepage returns null for them.
         */
        @Override
        public void handle(Offer offer) {
        }

        @Override
        public void handle(Hut hut) {
        }

        @Override
        public void handle(Lodging lodging) {
        }
    }

    /**
     * Decides whether an object has anything to show as info. Tours and ski resorts always
     * qualify; the other overrides test type-specific fields; every remaining type stays false.
     */
    private static class InfoPresenceVisitor extends OoiDetailedActionAdapter {
        private boolean hasInfo;

        @Override
        public void handle(Tour tour) {
            hasInfo = true;
        }

        @Override
        public void handle(Poi poi) {
            // The texts must be non-null before open times count. A POI with open times but null
            // texts gives false, because the && is evaluated first.
            hasInfo = poi.getTexts() != null && (poi.getTexts().getFee() != null || poi.getTexts().getBusinessHours() != null || poi.getOpenTimes() != null);
        }

        @Override
        public void handle(Webcam webcam) {
            // For webcams, only the fee or business hours inside non-null texts count.
            hasInfo = webcam.getTexts() != null && (webcam.getTexts().getFee() != null || webcam.getTexts().getBusinessHours() != null);
        }

        @Override
        public void handle(Gastronomy gastronomy) {
            hasInfo = gastronomy.getTexts() != null && (gastronomy.getTexts().getFee() != null || gastronomy.getTexts().getBusinessHours() != null || gastronomy.getOpenTimes() != null);
        }

        @Override
        public void handle(Lodging lodging) {
            // For lodgings, a location description counts as well as fee and business hours, but
            // only when texts are non-null.
            hasInfo = lodging.getTexts() != null && (lodging.getTexts().getFee() != null || lodging.getTexts().getBusinessHours() != null || lodging.getTexts().getLocationDescription() != null);
        }

        @Override
        public void handle(SkiResort skiResort) {
            hasInfo = true;
        }

        @Override
        public void handle(Hut hut) {
            // Unlike POIs, a null texts object does not rule out info here. Any one of price, bed
            // count, classification label, season, or a non-empty hut info, classification,
            // property or seal list is enough on its own.
            hasInfo = (hut.getTexts() != null && (hut.getTexts().getBusinessHours() != null || hut.getTexts().getKeyDesc() != null)) ||
                    hut.getPriceInfo() != null ||
                    hut.getBedCountInfo() != null ||
                    hut.getClassificationLabel() != null ||
                    (hut.getHutInfo() != null && hut.getHutInfo().size() > 0) ||
                    (hut.getClassifications() != null && hut.getClassifications().size() > 0) ||
                    (hut.getProperties() != null && hut.getProperties().size() > 0) ||
                    (hut.getSeals() != null && hut.getSeals().size() > 0) ||
                    hut.getSeason() != null;
        }

        @Override
        public void handle(Event event) {
            // For events, fee, location description or pricing inside non-null texts count.
            hasInfo = event.getTexts() != null && (event.getTexts().getFee() != null || event.getTexts().getLocationDescription() != null || event.getTexts().getPricing() != null);
        }

        @Override
        public void handle(Offer offer) {
            // For offers, terms or business hours inside non-null texts count.
            hasInfo = offer.getTexts() != null && (offer.getTexts().getTerms() != null || offer.getTexts().getBusinessHours() != null);
        }

        @Override
        public void handle(Challenge challenge) {
            // Because && binds tighter than ||, three separate conditions each suffice: a non-null
            // text field inside non-null texts, a non-empty activity list, or a primary region. A
            // challenge with null texts but a primary region gives true.
            hasInfo = challenge.getTexts() != null && (challenge.getTexts().getShort() != null || challenge.getTexts().getLong() != null || challenge.getTexts().getPrizes() != null || challenge.getTexts().getRules() != null) ||
                    (challenge.getActivities() != null && !challenge.getActivities().isEmpty()) ||
                    challenge.getPrimaryRegion() != null;
        }
    }

    /**
     * Sets its flag from the contact of POIs, webcams, gastronomy, lodgings, ski resorts and huts;
     * every other type stays false.
     */
    private static class ContactPresenceVisitor extends OoiDetailedActionAdapter {
        private boolean hasContact;

        @Override
        public void handle(Poi poi) {
            hasContact = hasContactDetails(poi.getContact());
        }

        @Override
        public void handle(Webcam webcam) {
            hasContact = hasContactDetails(webcam.getContact());
        }

        @Override
        public void handle(Gastronomy gastronomy) {
            hasContact = hasContactDetails(gastronomy.getContact());
        }

        @Override
        public void handle(Lodging lodging) {
            hasContact = hasContactDetails(lodging.getContact());
        }

        @Override
        public void handle(SkiResort skiResort) {
            hasContact = hasContactDetails(skiResort.getContact());
        }

        @Override
        public void handle(Hut hut) {
            // Landlord info alone is enough for a hut, even when its contact is null or holds no
            // details.
            hasContact = hasContactDetails(hut.getContact()) || hut.getLandlordInfo() != null;
        }

        /**
         * A null contact gives false. Otherwise any one of the six fields being non-null gives
         * true, and an empty string counts because only null is checked.
         */
        private boolean hasContactDetails(Contact contact) {
            return contact != null && (contact.getAddress() != null || contact.getCellPhone() != null || contact.getEmail() != null ||
                    contact.getFax() != null || contact.getHomepage() != null || contact.getPhone() != null);
        }
    }
}
