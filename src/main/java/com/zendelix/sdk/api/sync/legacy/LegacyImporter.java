/*
 * Moves user data from an older on-device cache into the current repositories and removes the
 * cache files that older code left behind. importBaskets reads three fixed favorites files, and
 * importRoutingTours reads routing-tour JSON files from the Oois directory. Each turns that JSON
 * into basket updates, or into new tours with local images, through blocking sync() calls. Private
 * SharedPreferences record which file names are done, so a later run skips them. deleteLegacyCache
 * deletes most files in Oois, routing-tour files included, so callers who want the data should run
 * the imports first.
 */
package com.zendelix.sdk.api.sync.legacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.ImagesRepository;
import com.zendelix.sdk.api.sync.ToursRepository;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.geojson.edit.EditGeoJsonConverter;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.License;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.Tour;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Tries to import user-data from the legacy implementation that present
 * in offline caches.
 */
public class LegacyImporter {

    /**
     * Name of the private preferences file that holds the import bookkeeping, kept apart from
     * other app preferences.
     */
    private static final String PREFERENCES_KEY = "legacy_importer_preferences";
    /**
     * Key for a string set of basket file names, for example "fav-done", that count as done and
     * are skipped later.
     */
    private static final String KEY_IMPORTED_BASKETS = "imported_baskets";
    /**
     * Key for a string set of routing-tour file names that were handled, whether the tour was
     * created or the file was given up on.
     */
    private static final String KEY_IMPORTED_ROUTING_TOURS = "imported_routing_tours";

    /**
     * Source of the Android Context, the platform data used for favored sports, and the files
     * directory.
     */
    private final OAX mOA;
    private final SharedPreferences mSharedPreferences;

    public LegacyImporter(OAX oa) {
        mOA = oa;
        // The preferences are opened once here and shared by both importers and the two lookup
        // helpers.
        mSharedPreferences = mOA.getContext().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Deletes files and directories that used to hold the last state
     * of the legacy implementation.
     */
    public void deleteLegacyCache() {
        // Delete top-level files (files directory)
        File[] filesDirectory = mOA.getContext().getFilesDir().listFiles(new FileFilter() {
            // Chooses top-level files in the files directory by fixed name prefixes only; the fav-
            // basket files read by importBaskets match none of them and are left alone.
            @Override
            public boolean accept(File file) {
                // listFiles does not pass null entries, so this guard only makes the filter
                // defensive.
                if (file == null) {
                    return false;
                }

                // Each prefix is tested on its own; for example "tourtree-full.json" matches,
                // while "tourtree.json" does not, since only the "-full" form is listed.
                if (file.getName().startsWith("oids-")
                        || file.getName().startsWith("tourtree-full")
                        || file.getName().startsWith("toptiptree-full")
                        || file.getName().startsWith("poitree-full")
                        || file.getName().startsWith("hutstree-full")
                        || file.getName().startsWith("eventstree-full")
                        || file.getName().startsWith("skiresortstree-full")
                        || file.getName().startsWith("activitiestree-")
                        || file.getName().startsWith("routingtree-")
                        || file.getName().startsWith("community-")
                        || file.getName().startsWith("geogames-")
                        || file.getName().startsWith("dynamicmenus-")
                        || file.getName().startsWith("imageLicenses-")
                        || file.getName().startsWith("lastmodified-")
                        || file.getName().startsWith("updateset-")
                        || file.getName().startsWith("offerstree-full")) {
                    // A file that matches is returned to the caller and deleted below.
                    return true;
                }

                // Files that don't match, including unrelated app files, are left in place.
                return false;
            }
        });

        // listFiles returns null when the directory can't be read, so both null and empty skip
        // deletion.
        if (filesDirectory != null && filesDirectory.length > 0) {
            for (File file : filesDirectory) {
                // The delete result is ignored, so a file that can't be removed stays quietly and
                // is tried again on the next call.
                file.delete();
            }
        }

        // Delete Oois
        File oisDirectory = new File(mOA.getContext().getFilesDir(), "Oois");
        // Files are gathered first and deleted in a second pass, so deletion never overlaps the
        // scan.
        List<File> oisFiles = new ArrayList<>();
        // Null when Oois doesn't exist, so a missing directory just means there is nothing to
        // delete.
        File[] files = oisDirectory.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                // Subdirectories are skipped, so this pass removes only plain files, not whole
                // folders.
                if (file == null || !file.isFile()) {
                    continue;
                }

                // The part after the last hyphen decides the fate of the file: "tour-12345" gives
                // "12345" and is deleted, "tour-x12" gives "x12" and is kept, and "readme" has no
                // hyphen and is kept.
                String fileName = file.getName();
                int hyphenIndex = fileName.lastIndexOf("-");
                if (hyphenIndex == -1 || hyphenIndex >= fileName.length()) {
                    continue;
                }
                // A trailing hyphen, as in "tour-", gives an empty suffix, which the next check
                // keeps.
                String extension = fileName.substring(hyphenIndex + 1);
                // Suffixes that start with "x" mark files that this pass always keeps.
                if (extension.isEmpty() || extension.startsWith("x")) {
                    continue;
                }

                // routingTour- files usually end in a non-"x" suffix and land here, which is why
                // routing tours must be imported before this method runs.
                oisFiles.add(file);
            }
        }
        for (File file : oisFiles) {
            file.delete();
        }
    }

    /**
     * Tries to import user-defined baskets (favorites) from the
     * offline cache.
     *
     * @param basketsRepository The target repository
     */
    public void importBaskets(BasketsRepository basketsRepository) {
        // Holds only the basket files that exist and are not yet recorded as imported, so a repeat
        // call does no work once all three are done.
        Map<BasketsRepository.BasketId, File> basketsToImport = findBasketsToImport();
        if (basketsToImport.isEmpty()) {
            return;
        }

        // A copy of the stored set is changed and written back below. The lookup falls back to a new
        // empty set when nothing is stored yet.
        Set<String> importedBaskets = new HashSet<>(mSharedPreferences.getStringSet(KEY_IMPORTED_BASKETS, new HashSet<String>()));

        // Baskets are handled one at a time, so a failure in one file doesn't stop the others.
        for (Map.Entry<BasketsRepository.BasketId, File> entry : basketsToImport.entrySet()) {
            try {
                // The stream is closed in the finally block even when parsing throws, and the
                // IOException then reaches the catch below.
                InputStream inputStream = new FileInputStream(entry.getValue());
                JsonNode jsonNode;
                try {
                    jsonNode = ObjectMappers.getSharedMapper().readTree(inputStream);
                } finally {
                    inputStream.close();
                }
                // A file that isn't a JSON array is skipped without being recorded, so it is read
                // again on every later call.
                if (jsonNode == null || !jsonNode.isArray()) {
                    continue;
                }

                // Only the "id" text of each array element is kept; elements with no id, or an id
                // that isn't text, are dropped silently.
                List<String> itemIds = new ArrayList<>();
                for (JsonNode itemNode : jsonNode) {
                    String id = itemNode.path("id").asText(null);
                    if (id != null) {
                        itemIds.add(id);
                    }
                }

                if (!itemIds.isEmpty()) {
                    // Blocks until the repository has added all ids to the basket for this local
                    // id; with no ids there is nothing to add, yet the file still counts as
                    // imported.
                    basketsRepository.updateItems(entry.getKey().getLocalId(), BasketsRepository.Utils.BasketOp.ADD, itemIds.toArray(new String[itemIds.size()])).sync();
                }

                // Marking happens only after a successful parse, so a file that fails to read
                // stays pending for the next call.
                importedBaskets.add(entry.getValue().getName());
                // Written back after each basket, so a crash part-way through keeps the progress
                // already made.
                mSharedPreferences.edit().putStringSet(KEY_IMPORTED_BASKETS, importedBaskets).apply();
            } catch (IOException e) {
                // A read or parse failure is only logged; the basket stays unrecorded and is
                // retried later.
                e.printStackTrace();
            }
        }
    }

    /**
     * @return Local basket files to import
     */
    private Map<BasketsRepository.BasketId, File> findBasketsToImport() {
        // Read only here and never changed, so no copy is needed, unlike importBaskets.
        Set<String> importedBaskets = mSharedPreferences.getStringSet(KEY_IMPORTED_BASKETS, new HashSet<String>());

        // Keys are the fixed basket ids, so each basket maps to at most one file.
        Map<BasketsRepository.BasketId, File> result = new HashMap<>();

        // Each basket is checked on its own, so a done "fav-default" does not stop "fav-planned"
        // from being imported.
        if (!importedBaskets.contains("fav-default")) {
            File basketDefault = new File(mOA.getContext().getFilesDir(), "fav-default");
            if (basketDefault.exists()) {
                result.put(BasketsRepository.BasketId.DEFAULT, basketDefault);
            }
        }

        if (!importedBaskets.contains("fav-planned")) {
            File basketDefault = new File(mOA.getContext().getFilesDir(), "fav-planned");
            if (basketDefault.exists()) {
                result.put(BasketsRepository.BasketId.PLANNED, basketDefault);
            }
        }

        if (!importedBaskets.contains("fav-done")) {
            File basketDefault = new File(mOA.getContext().getFilesDir(), "fav-done");
            if (basketDefault.exists()) {
                result.put(BasketsRepository.BasketId.DONE, basketDefault);
            }
        }

        // An empty map means all three baskets are done or no file exists.
        return result;
    }

    /**
     * Tries to import the user-defined routing tours (also handled as
     * tours in newer implementations) from the offline cache.
     *
     * @param toursRepository  The target repository
     * @param imagesRepository The repository to import images to
     */
    public void importRoutingTours(ToursRepository toursRepository, ImagesRepository imagesRepository) {
        // Only routingTour- files not yet recorded are returned, so tours handled earlier are not
        // created again.
        List<File> filesToImport = findRoutingToursToImport();
        if (filesToImport.isEmpty()) {
            return;
        }

        // Copied so it can be changed and written back after each file.
        Set<String> importedTours = new HashSet<>(mSharedPreferences.getStringSet(KEY_IMPORTED_ROUTING_TOURS, new HashSet<String>()));

        // Favored sports are loaded once, with a blocking call, and searched for each tour's
        // activityId.
        List<CategoryTree> favoredSports = mOA.platformData().loadFavoredSports().sync();

        // Counts every file tried, failed ones too, so the default title of the third file is
        // "Tour 3" even if the second failed.
        int i = 0;
        for (File file : filesToImport) {
            try {
                // Taken before any parsing, so a file that fails still uses up its number.
                int tourNumber = ++i;

                InputStream inputStream = new FileInputStream(file);
                JsonNode jsonNode;
                try {
                    jsonNode = ObjectMappers.getSharedMapper().readTree(inputStream);
                } finally {
                    inputStream.close();
                }

                // asText falls back to the given default only when "title" is missing or null.
                String title = jsonNode.path("title").asText(String.format(Locale.ENGLISH, "Tour %d", tourNumber));
                // Missing coordinates become NaN, not zero, so a missing location can't be read as
                // the real point 0,0.
                double latitude = jsonNode.path("latitude").asDouble(Double.NaN);
                double longitude = jsonNode.path("longitude").asDouble(Double.NaN);
                double altitude = jsonNode.path("altitude").asDouble(Double.NaN);

                ApiLocation point = ApiLocation.builder()
                        .latitude(latitude)
                        .longitude(longitude)
                        .altitude(altitude)
                        .build();

                // The route is stored as GeoJSON text inside the JSON, so it is parsed a second
                // time below.
                String geoJsonString = jsonNode.path("geoJson").asText(null);
                if (geoJsonString == null) {
                    // Files with no route, a route that isn't an object, or a path that can't be
                    // converted are recorded as done, so they are never tried again.
                    importedTours.add(file.getName());
                    mSharedPreferences.edit().putStringSet(KEY_IMPORTED_ROUTING_TOURS, importedTours).apply();
                    continue;
                }

                // A GeoJSON string that is not valid JSON throws an IOException, and the catch
                // records the file as done.
                JsonNode geoJsonNode = ObjectMappers.getSharedMapper().readTree(geoJsonString);
                if (!geoJsonNode.isObject()) {
                    importedTours.add(file.getName());
                    mSharedPreferences.edit().putStringSet(KEY_IMPORTED_ROUTING_TOURS, importedTours).apply();
                    continue;
                }

                TourPath path = EditGeoJsonConverter.asPath((ObjectNode) geoJsonNode);
                if (path == null) {
                    importedTours.add(file.getName());
                    mSharedPreferences.edit().putStringSet(KEY_IMPORTED_ROUTING_TOURS, importedTours).apply();
                    continue;
                }

                // With no activityId, the category stays null; with an id not found among favored
                // sports, a minimal tour category is made from it.
                String categoryId = jsonNode.path("activityId").asText(null);
                Category category = findCategory(categoryId, favoredSports);
                if (category == null && categoryId != null) {
                    String iconName = jsonNode.path("iconName").asText(null);
                    if (iconName == null) {
                        // The title falls back first to the legacy iconName, then to the GeoJSON
                        // datatype_name, and last to an empty string.
                        iconName = geoJsonNode.path("datatype_name").asText("");
                    }
                    category = Category.builder()
                            .ooiType(OoiType.TOUR)
                            .id(categoryId)
                            .title(iconName)
                            .build();
                }

                String shortText = jsonNode.path("shortText").asText(null);
                String longText = jsonNode.path("longText").asText(null);
                String startingPoint = jsonNode.path("startingPointDescr").asText(null);
                String parking = jsonNode.path("parking").asText(null);
                String publicTransit = jsonNode.path("publicTransit").asText(null);
                Texts texts = Texts.builder()
                        .shortText(shortText)
                        .longText(longText)
                        .startingPoint(startingPoint)
                        .parking(parking)
                        .publicTransit(publicTransit)
                        .build();

                // A tag is kept only when both text and name are present, while the icon URL may
                // be null.
                List<Tag> tags = new ArrayList<>();
                JsonNode tagsNode = jsonNode.path("properties");
                if (tagsNode.isArray()) {
                    for (JsonNode tagNode : tagsNode) {
                        String tagTitle = tagNode.path("text").asText(null);
                        String tagName = tagNode.path("name").asText(null);
                        String tagIconUrl = tagNode.path("iconURL").asText(null);
                        if (tagTitle != null && tagName != null) {
                            tags.add(Tag.builder().title(tagTitle).name(tagName).iconUrl(tagIconUrl).build());
                        }
                    }
                }

                // Any missing number becomes 0, so a tour with no data gets zero metrics instead
                // of failing.
                int minDurationMinutes = jsonNode.path("time").asInt(0);
                int ascent = jsonNode.path("ascent").asInt(0);
                int descent = jsonNode.path("descent").asInt(0);
                int minAltitude = jsonNode.path("minAltitude").asInt(0);
                int maxAltitude = jsonNode.path("maxAltitude").asInt(0);
                double length = jsonNode.path("length").asDouble(0);

                Metrics metrics = Metrics.builder()
                        .length((int) Math.round(length))
                        .elevation(Elevation.builder()
                                .ascent(ascent)
                                .descent(descent)
                                .minAltitude(minAltitude)
                                .maxAltitude(maxAltitude)
                                .build())
                        .duration(Duration.builder()
                                .minimal(minDurationMinutes)
                                .build())
                        .build();

                // All rating values default to 0 when missing, like the metrics above.
                int stamina = jsonNode.path("condition").asInt(0);
                int difficulty = jsonNode.path("difficulty").asInt(0);
                int experience = jsonNode.path("qualityOfExperience").asInt(0);
                int landscape = jsonNode.path("landscape").asInt(0);
                int technique = jsonNode.path("technique").asInt(0);
                RatingInfo ratingInfo = RatingInfo.builder()
                        .stamina(stamina)
                        .difficulty(difficulty)
                        .experience(experience)
                        .landscape(landscape)
                        .technique(technique)
                        .build();

                // Season stays null when the legacy JSON has no season object; when it has one, a
                // month that is missing or not true becomes NO.
                Season season = null;
                JsonNode seasonNode = jsonNode.path("season");
                if (seasonNode.isObject()) {
                    season = Season.builder()
                            .january(seasonNode.path("jan").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .february(seasonNode.path("feb").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .march(seasonNode.path("mar").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .april(seasonNode.path("apr").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .may(seasonNode.path("may").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .june(seasonNode.path("jun").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .july(seasonNode.path("jul").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .august(seasonNode.path("aug").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .september(seasonNode.path("sep").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .october(seasonNode.path("oct").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .november(seasonNode.path("nov").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .december(seasonNode.path("dec").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .build();
                }

                // Built from a fresh repository item, so any defaults the repository sets are kept
                // unless these setters replace them.
                Tour tour = toursRepository.newItem(null).newBuilder()
                        .title(title)
                        .point(point)
                        .path(path)
                        .bbox(path.getBbox())
                        .category(category)
                        .texts(texts)
                        .properties(tags)
                        .metrics(metrics)
                        .ratingInfo(ratingInfo)
                        .season(season)
                        .meta(Meta.builder().workflow(Meta.WorkflowState.NEW).build())
                        .build();

                // A tour that fails validation is recorded as done, so the same invalid file is
                // not rebuilt on every run.
                if (!tour.isValid()) {
                    importedTours.add(file.getName());
                    mSharedPreferences.edit().putStringSet(KEY_IMPORTED_ROUTING_TOURS, importedTours).apply();
                    continue;
                }

                // Images are created before the tour, so the tour can refer to the images the
                // repository returns.
                tour = extractImages(jsonNode, tour, toursRepository, imagesRepository);

                BaseRequest<Tour> createRequest = toursRepository.create(tour);
                // A null request is treated as a permanent refusal, and the file is recorded so it
                // is not tried again.
                if (createRequest == null) {
                    importedTours.add(file.getName());
                    mSharedPreferences.edit().putStringSet(KEY_IMPORTED_ROUTING_TOURS, importedTours).apply();
                    continue;
                }

                // Blocks until the tour is created; a null result leaves the file unrecorded, so
                // it is retried on the next call.
                Tour createdTour = createRequest.sync();
                if (createdTour != null) {
                    importedTours.add(file.getName());
                    mSharedPreferences.edit().putStringSet(KEY_IMPORTED_ROUTING_TOURS, importedTours).apply();
                }
            } catch (IOException e) {
                // Unlike baskets, a tour file that can't be read or parsed is recorded as done and
                // never tried again.
                e.printStackTrace();
                importedTours.add(file.getName());
                mSharedPreferences.edit().putStringSet(KEY_IMPORTED_ROUTING_TOURS, importedTours).apply();
            }
        }
    }

    /**
     * @return Local archived routing tours (as JSON files)
     */
    private List<File> findRoutingToursToImport() {
        // Read only here and never changed, so no copy is needed, unlike importRoutingTours.
        Set<String> importedTours = mSharedPreferences.getStringSet(KEY_IMPORTED_ROUTING_TOURS, new HashSet<String>());

        List<File> result = new ArrayList<>();
        File toursDirectory = new File(mOA.getContext().getFilesDir(), "Oois");
        // Returns an empty list when Oois is missing, for example after deleteLegacyCache or on an
        // install that never had it.
        if (toursDirectory.exists() && toursDirectory.isDirectory()) {
            File[] files = toursDirectory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Only files named with the routingTour- prefix are tours; other Oois files
                    // are left alone.
                    return file != null && file.getName().startsWith("routingTour-");
                }
            });
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // The exists check drops files removed between listing and this loop.
                    if (file.exists() && !importedTours.contains(file.getName())) {
                        result.add(file);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Creates the legacy tour's local images in the images repository and returns a copy of the
     * tour with those images attached. The tour passed in is returned unchanged when no image
     * could be created.
     */
    private static Tour extractImages(JsonNode jsonNode, Tour tour, ToursRepository toursRepository, ImagesRepository imagesRepository) {
        // The legacy id of the main image; it is matched against each image id below.
        String primaryImageId = jsonNode.path("imageid").asText(null);
        List<Image> images = new ArrayList<>();

        JsonNode imagesNode = jsonNode.path("images");
        if (imagesNode.isObject()) {
            // Legacy images are nested under images.image, and any other shape gives no images.
            JsonNode imageArrayNode = imagesNode.path("image");
            if (imageArrayNode.isArray()) {
                for (JsonNode imageNode : imageArrayNode) {
                    String imageTitle = imageNode.path("title").asText("");
                    String imageId = imageNode.path("id").asText(null);
                    String author = imageNode.path("meta").path("author").asText(null);
                    String source = imageNode.path("meta").path("source").path("name").asText(null);
                    String licenseId = imageNode.path("license").path("id").asText(null);
                    String licenseShort = imageNode.path("license").path("short").asText(null);

                    // The id is needed both as the file location and for matching the main image,
                    // so images without one are dropped.
                    if (imageId == null) {
                        continue;
                    }

                    // The id is read as a URI whose path must be an existing file, so only images
                    // stored on the device are imported.
                    Uri uri = Uri.parse(imageId);
                    if (uri == null || !new File(uri.getPath()).exists()) {
                        // Local images only
                        continue;
                    }

                    Author authorObject = Author.builder().name(author).build();
                    Source sourceObject = Source.builder().name(source).build();
                    // Each meta part below is set only if it is valid, so an author with no name
                    // becomes null instead of an empty object.
                    License license = License.builder().id(licenseId).shortTitle(licenseShort).build();

                    Bundle bundle = new Bundle();
                    // The local URI is handed to the repository's new item through this bundle
                    // key.
                    bundle.putString("image_uri", uri.toString());

                    Image.Builder image = imagesRepository.newItem(bundle).newBuilder()
                            .title(imageTitle)
                            .addRelation(ImageSnippet.Relation.IS_GALLERY)
                            .meta(Meta.builder()
                                    .author(authorObject.isValid() ? authorObject : null)
                                    .source(sourceObject.isValid() ? sourceObject : null)
                                    .license(license.isValid() ? license : null)
                                    .build());

                    // Compared with the legacy id, not the new one, since the images don't exist
                    // in the repository yet.
                    if (imageId.equals(primaryImageId)) {
                        image.addRelation(ImageSnippet.Relation.IS_PRIMARY);
                    }

                    images.add(image.build());
                }
            }
        }

        if (!images.isEmpty()) {
            boolean hasPrimary = false;
            for (Image image : images) {
                if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                    hasPrimary = true;
                    break;
                }
            }

            // With no match, the first image kept becomes primary, so a non-empty gallery always
            // has one primary image.
            if (!hasPrimary) {
                images.set(0, images.get(0).newBuilder()
                        .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                        .build());
            }

            List<Image> createdImages = new ArrayList<>();

            // Images are created one at a time, with a blocking call for each; a null request or
            // result drops that image only.
            for (Image image : images) {
                BaseRequest<Image> createImageRequest = imagesRepository.create(image);
                if (createImageRequest == null) {
                    continue;
                }

                Image createdImage = createImageRequest.sync();
                if (createdImage != null) {
                    createdImages.add(createdImage);
                    if (createdImage.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                        // The relation is read from the created image, so the tour points at the
                        // stored image and not the draft.
                        tour = tour.newBuilder().primaryImage(createdImage).build();
                    }
                }
            }

            // The gallery is set only if at least one image was created, so a total failure leaves
            // the tour's images as they were.
            if (!createdImages.isEmpty()) {
                tour = tour.newBuilder()
                        .images(createdImages)
                        .build();
            }
        }

        // The caller creates this tour in the repository.
        return tour;
    }

    /**
     * Finds a category in the category-tree that matches the supplied identifier.
     *
     * @param categoryId The identifier to look for
     * @param categories The list of categories (usually the favored sports)
     * @return The category or null
     */
    private static Category findCategory(String categoryId, List<CategoryTree> categories) {
        // A null id or an empty list returns null at once, which makes the caller build its
        // fallback category.
        if (categoryId == null || categories == null || categories.isEmpty()) {
            return null;
        }

        // Searches depth-first in list order: each tree is checked itself, then its subcategories,
        // so the first match found wins.
        for (CategoryTree categoryTree : categories) {
            if (categoryTree.getId().equals(categoryId)) {
                return categoryTree;
            }

            if (categoryTree.getCategories() != null && !categoryTree.getCategories().isEmpty()) {
                // The recursion uses the same checks, so a branch with no subcategories ends the
                // search there.
                Category category = findCategory(categoryId, categoryTree.getCategories());
                if (category != null) {
                    return category;
                }
            }
        }

        // Only reached when no node in any branch matches.
        return null;
    }

}
