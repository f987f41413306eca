/*
 * Part of the stand-in for the app's tour API server (see TourApiServer): the small data set that
 * ships in data/ and the lookup, search, filter, paging and category rules that run on it.
 */
package com.zendelix.stubs.tourapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class TourData {

    static final ObjectMapper JSON = new ObjectMapper();

    /** Fields a snippet keeps (display=snippet): the common ones, then the tour-only ones. */
    private static final Set<String> SNIPPET_FIELDS = Set.of("id", "type", "title", "category", "point", "meta",
            "primaryImage", "primaryRegion", "communityInfo", "i18n", "bbox", "labels", "properties", "seals",
            "report", "teaserText", "items",
            "ratingInfo", "metrics", "openState", "isStagesTour", "stageTourInfo", "difficulties",
            "startDateTime", "endDateTime", "goal", "participantsCount", "isRunning", "isStarted", "isFinished",
            "groupState", "participants");

    /** Types that a search without a type looks through. */
    private static final Set<String> SEARCHED_TYPES = Set.of("tour", "poi", "hut", "gastro", "lodging", "event");

    /** Values of the tour filter "difficulty" and the ratingInfo.difficulty each stands for. */
    private static final List<String> DIFFICULTIES = List.of("easy", "moderate", "difficult");

    private final Map<String, ObjectNode> contents = new ConcurrentHashMap<>();
    private final List<String> order = new ArrayList<>();
    private final Map<String, ObjectNode> categories = new HashMap<>();
    private final Map<String, String> parents = new HashMap<>();
    private final ArrayNode categoryTrees;
    final ObjectNode project;

    TourData(Path dir) throws IOException {
        project = (ObjectNode) JSON.readTree(Files.readAllBytes(dir.resolve("project.json")));
        categoryTrees = (ArrayNode) JSON.readTree(Files.readAllBytes(dir.resolve("categories.json"))).get("trees");
        for (JsonNode tree : categoryTrees) {
            indexCategory((ObjectNode) tree, null);
        }
        for (JsonNode ooi : JSON.readTree(Files.readAllBytes(dir.resolve("contents.json"))).get("contents")) {
            put((ObjectNode) ooi);
        }
    }

    private void indexCategory(ObjectNode category, String parent) {
        String id = category.get("id").asText();
        categories.put(id, category);
        if (parent != null) {
            parents.put(id, parent);
        }
        for (JsonNode child : category.path("category")) {
            indexCategory((ObjectNode) child, id);
        }
    }

    /** Adds or replaces an object; a tour's point, bbox and metrics are worked out from its line. */
    synchronized void put(ObjectNode ooi) {
        JsonNode line = ooi.path("geoJson").path("coordinates");
        if (line.size() > 1) {
            measure(ooi, line);
        }
        String id = ooi.get("id").asText();
        if (contents.put(id, ooi) == null) {
            order.add(id);
        }
    }

    ObjectNode get(String id) {
        return contents.get(id);
    }

    /**
     * Audio files given by path (audioInfo.audioFile "/audio/<id>.mp3") are served by the stand-in itself: they
     * take its own address (https://<host>:<port>), known once it listens.
     */
    synchronized void serveAudioFrom(String address) {
        for (String id : order) {
            for (JsonNode image : contents.get(id).path("images")) {
                JsonNode audio = image.path("audioInfo");
                if (audio.path("audioFile").asText().startsWith("/")) {
                    ((ObjectNode) audio).put("audioFile", address + audio.get("audioFile").asText());
                }
            }
        }
    }

    /** Whether an image of the data set has the audio file of this path ("/audio/5102.mp3"). */
    synchronized boolean hasAudio(String path) {
        for (String id : order) {
            for (JsonNode image : contents.get(id).path("images")) {
                if (image.path("audioInfo").path("audioFile").asText().endsWith(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first object that shows the image as its primary image. */
    synchronized ObjectNode withImage(String imageId) {
        for (String id : order) {
            if (imageId.equals(contents.get(id).path("primaryImage").path("id").asText())) {
                return contents.get(id);
            }
        }
        return null;
    }

    /** Whether one of the object's images has audio and is marked for the audio guide. */
    static boolean hasGuideAudio(ObjectNode ooi) {
        for (JsonNode image : ooi.path("images")) {
            if (image.has("audioInfo") && image.path("relations").toString().contains("\"isForAudioGuide\"")) {
                return true;
            }
        }
        return false;
    }

    synchronized boolean remove(String id) {
        order.remove(id);
        return contents.remove(id) != null;
    }

    /** Ids of the objects of a type that a user uploaded or takes part in (a social group's participants). */
    synchronized List<String> owned(String userId, String type) {
        List<String> ids = new ArrayList<>();
        for (String id : order) {
            ObjectNode ooi = contents.get(id);
            if ((userId.equals(ooi.path("owner").asText(null)) || participant(ooi, userId) >= 0)
                    && (type == null || type.equals(ooi.get("type").asText()))) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The index of the user among an object's participants (a social group's), or -1. */
    static int participant(JsonNode ooi, String userId) {
        for (int i = 0; i < ooi.path("participants").size(); i++) {
            if (userId.equals(ooi.path("participants").get(i).path("id").asText())) {
                return i;
            }
        }
        return -1;
    }

    // region lookups

    /**
     * The objects for the given ids in the given display ("snippet" or "verbose"), in the order of
     * the ids; unknown ids, objects of another type than the path's and other users' private
     * uploads are left out.
     */
    List<JsonNode> lookup(List<String> ids, String type, String display, String userId) {
        List<JsonNode> result = new ArrayList<>();
        for (String id : ids) {
            ObjectNode ooi = contents.get(id);
            if (ooi != null && (type == null || type.equals(ooi.get("type").asText()))
                    && (!ooi.path("private").asBoolean() || ooi.get("owner").asText().equals(userId))) {
                ObjectNode out = render(ooi, "snippet".equals(display));
                out.remove("owner");
                out.remove("private");
                result.add(out);
            }
        }
        return result;
    }

    /**
     * Ids of the objects related to one: for "contents" and "allContents" (and no type) the POIs
     * of a tour and the tours that list a POI; for "comments", "reviews" and "questions" the
     * comments written for it (reviews and questions by their label); for "conditions" the
     * conditions that name it. Newest first when sortBy is given.
     */
    List<String> related(String id, String type, String sortBy) {
        List<ObjectNode> found = new ArrayList<>();
        ObjectNode ooi = contents.get(id);
        if (ooi == null) {
            return List.of();
        }
        boolean all = type == null || type.equals("contents") || type.equals("allContents");
        if (all) {
            ooi.path("pois").forEach(p -> {
                if (contents.containsKey(p.path("id").asText())) {
                    found.add(contents.get(p.path("id").asText()));
                }
            });
        }
        List<String> ids;
        synchronized (this) {
            ids = new ArrayList<>(order);
        }
        for (String other : ids) {
            ObjectNode o = contents.get(other);
            if (o == null) {
                continue;
            }
            String kind = o.get("type").asText();
            boolean match;
            if (all) {
                match = kind.equals("tour") && o.path("pois").findValuesAsText("id").contains(id) && !o.has("owner");
            } else if (type.equals("conditions")) {
                match = kind.equals("condition") && o.path("oois").findValuesAsText("id").contains(id);
            } else if (kind.equals("comment") && id.equals(o.path("for").path("id").asText())) {
                List<String> labels = new ArrayList<>();
                o.path("labels").forEach(l -> labels.add(l.asText()));
                match = type.equals("comments") || (type.equals("reviews") && labels.contains("review"))
                        || (type.equals("questions") && labels.contains("question"));
            } else {
                match = false;
            }
            if (match) {
                found.add(o);
            }
        }
        if (sortBy != null) {
            found.sort(Comparator.comparing((ObjectNode o) -> o.path("meta").path("timestamp").path(sortBy).asText()).reversed());
        }
        List<String> out = new ArrayList<>();
        found.forEach(o -> out.add(o.get("id").asText()));
        return out;
    }

    /** The object as the API sends it: references to categories and regions filled in. */
    ObjectNode render(ObjectNode ooi, boolean snippet) {
        ObjectNode out = JSON.createObjectNode();
        ooi.fields().forEachRemaining(field -> {
            if (!snippet || SNIPPET_FIELDS.contains(field.getKey())) {
                out.set(field.getKey(), field.getValue().deepCopy());
            }
        });
        // Stored objects name category and regions by id; uploads carry them as objects, with
        // [null] for an empty list. An uploaded category that the data set lacks is kept as sent.
        if (ooi.has("category")) {
            JsonNode given = ooi.get("category");
            ObjectNode category = categoryObject(idOf(given));
            out.set("category", category.size() == 1 && given.isObject() ? given.deepCopy() : category);
        }
        if (ooi.has("primaryRegion")) {
            out.set("primaryRegion", regionObject(idOf(ooi.get("primaryRegion"))));
        }
        if (out.has("regions")) {
            ArrayNode regions = out.putArray("regions");
            ooi.get("regions").forEach(id -> {
                if (!id.isNull()) {
                    regions.add(regionObject(idOf(id)));
                }
            });
        }
        out.remove("regionType");
        return out;
    }

    private static String idOf(JsonNode node) {
        return node.isObject() ? node.path("id").asText() : node.asText();
    }

    private ObjectNode categoryObject(String id) {
        ObjectNode category = categories.get(id);
        ObjectNode out = JSON.createObjectNode().put("id", id);
        if (category != null) {
            category.fields().forEachRemaining(f -> {
                if (!f.getKey().equals("category") && !f.getKey().equals("routing") && !f.getKey().equals("resolvableViews")) {
                    out.set(f.getKey(), f.getValue());
                }
            });
        }
        return out;
    }

    private ObjectNode regionObject(String id) {
        ObjectNode region = contents.get(id);
        ObjectNode out = JSON.createObjectNode().put("id", id);
        if (region != null) {
            out.put("title", region.path("title").asText()).put("type", region.path("regionType").asText());
        }
        return out;
    }

    // endregion

    // region search and filter

    /**
     * The objects that match the search parameters, best first. Types are the wanted object
     * types (empty: all searched types); query words must all occur in the title, category,
     * region or texts; bbox, regions and categories narrow the area and kind; the tour filters
     * difficulty, length (km), duration (h) and ascent (m) narrow tours. With lat/lng the nearest
     * come first, else title hits, then the data set's order.
     */
    List<ObjectNode> find(Map<String, String> params, Set<String> types) {
        Set<String> wanted = types.isEmpty() ? SEARCHED_TYPES : types;
        List<String> words = words(params.get("query"));
        double[] bbox = numbers(params.get("bbox"), 4);
        Set<String> regions = tokens(params.get("regions"));
        Set<String> categoryIds = withDescendants(tokens(params.get("categories")));
        Set<String> languages = tokens(params.get("fullyTranslatedLangus"));
        double[] near = params.containsKey("lat") && params.containsKey("lng")
                ? new double[]{Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lng"))} : null;

        Map<ObjectNode, Integer> titleHits = new HashMap<>();
        List<ObjectNode> hits = new ArrayList<>();
        List<String> ids;
        synchronized (this) {
            ids = new ArrayList<>(order);
        }
        for (String id : ids) {
            ObjectNode ooi = contents.get(id);
            if (ooi == null || !wanted.contains(ooi.get("type").asText()) || ooi.has("owner")
                    || (bbox != null && !inBox(ooi, bbox))
                    || (!regions.isEmpty() && !inRegions(ooi, regions))
                    || (!categoryIds.isEmpty() && !categoryIds.contains(ooi.path("category").asText()))
                    || (!languages.isEmpty() && !translated(ooi, languages))
                    || !passesTourFilters(ooi, params)) {
                continue;
            }
            String title = normalize(ooi.path("title").asText());
            String text = title + " " + normalize(searchText(ooi));
            if (words.stream().allMatch(text::contains)) {
                titleHits.put(ooi, (int) words.stream().filter(title::contains).count());
                hits.add(ooi);
            }
        }
        Comparator<ObjectNode> best = near != null
                ? Comparator.comparingDouble(o -> RouteFinder.distance(near[0], near[1], lat(o), lon(o)))
                : Comparator.comparing(titleHits::get, Comparator.reverseOrder());
        hits.sort(best);
        return hits;
    }

    /**
     * Regions whose box overlaps the given one ("w,s,e,n"), the one whose box best matches it
     * (overlap over union) first, as id, title, region type and box; at most count (default 10).
     */
    List<ObjectNode> regions(Map<String, String> params) {
        double[] box = numbers(params.get("bbox"), 4);
        if (box == null) {
            throw new IllegalArgumentException("Missing bbox");
        }
        Map<ObjectNode, Double> fit = new HashMap<>();
        for (ObjectNode region : contents.values()) {
            JsonNode b = region.path("bbox");
            if (!"region".equals(region.get("type").asText()) || b.size() != 2) {
                continue;
            }
            double w = Math.max(box[0], b.get(0).get(0).asDouble());
            double s = Math.max(box[1], b.get(0).get(1).asDouble());
            double e = Math.min(box[2], b.get(1).get(0).asDouble());
            double n = Math.min(box[3], b.get(1).get(1).asDouble());
            if (w < e && s < n) {
                double overlap = (e - w) * (n - s);
                double own = (b.get(1).get(0).asDouble() - b.get(0).get(0).asDouble())
                        * (b.get(1).get(1).asDouble() - b.get(0).get(1).asDouble());
                fit.put(region, overlap / ((box[2] - box[0]) * (box[3] - box[1]) + own - overlap));
            }
        }
        List<ObjectNode> out = new ArrayList<>();
        fit.keySet().stream().sorted(Comparator.comparing(fit::get, Comparator.reverseOrder()))
                .limit(Integer.parseInt(params.getOrDefault("count", "10")))
                .forEach(r -> out.add(regionObject(r.get("id").asText()).set("bbox", r.get("bbox"))));
        return out;
    }

    private String searchText(ObjectNode ooi) {
        StringBuilder text = new StringBuilder(categoryObject(ooi.path("category").asText()).path("title").asText());
        ooi.path("texts").forEach(t -> text.append(' ').append(t.asText()));
        ooi.path("regions").forEach(r -> text.append(' ').append(regionObject(r.asText()).path("title").asText()));
        if (ooi.has("primaryRegion")) {
            text.append(' ').append(regionObject(ooi.get("primaryRegion").asText()).path("title").asText());
        }
        return text.toString();
    }

    private boolean inBox(ObjectNode ooi, double[] bbox) {
        JsonNode line = ooi.path("geoJson").path("coordinates");
        if (line.size() == 0) {
            line = JSON.createArrayNode().add(ooi.path("point"));
        }
        for (JsonNode c : line) {
            double lon = c.get(0).asDouble();
            double lat = c.get(1).asDouble();
            if (lon >= bbox[0] && lat >= bbox[1] && lon <= bbox[2] && lat <= bbox[3]) {
                return true;
            }
        }
        return false;
    }

    private boolean inRegions(ObjectNode ooi, Set<String> regions) {
        if (regions.contains(ooi.path("primaryRegion").asText())) {
            return true;
        }
        for (JsonNode r : ooi.path("regions")) {
            if (regions.contains(r.asText())) {
                return true;
            }
        }
        return false;
    }

    private boolean translated(ObjectNode ooi, Set<String> languages) {
        for (JsonNode lang : ooi.path("meta").path("translations")) {
            if (languages.contains(lang.asText())) {
                return true;
            }
        }
        return false;
    }

    private boolean passesTourFilters(ObjectNode ooi, Map<String, String> params) {
        if (!"tour".equals(ooi.get("type").asText())) {
            return true;
        }
        Set<String> difficulty = tokens(params.get("difficulty"));
        if (!difficulty.isEmpty()) {
            int level = ooi.path("ratingInfo").path("difficulty").asInt();
            if (level < 1 || !difficulty.contains(DIFFICULTIES.get(Math.min(level, 3) - 1))) {
                return false;
            }
        }
        JsonNode metrics = ooi.path("metrics");
        return inRange(params.get("length"), metrics.path("length").asDouble() / 1000)
                && inRange(params.get("duration"), metrics.path("duration").path("minimal").asDouble() / 60)
                && inRange(params.get("ascent"), metrics.path("elevation").path("ascent").asDouble());
    }

    /** A range parameter "min..max"; either end may be empty. */
    private static boolean inRange(String range, double value) {
        if (range == null || !range.contains("..")) {
            return true;
        }
        String[] ends = range.split("\\.\\.", -1);
        return (ends[0].isEmpty() || value >= Double.parseDouble(ends[0]))
                && (ends[1].isEmpty() || value <= Double.parseDouble(ends[1]));
    }

    private Set<String> withDescendants(Set<String> ids) {
        Set<String> all = new HashSet<>(ids);
        for (String id : categories.keySet()) {
            for (String p = parents.get(id); p != null; p = parents.get(p)) {
                if (ids.contains(p)) {
                    all.add(id);
                }
            }
        }
        return all;
    }

    /**
     * Chips for a result list: with suggestType=contentType one per object type found, with
     * suggestType=category one per category found; each with its count, the parameter that selects
     * it, and whether that parameter is already set.
     */
    ArrayNode filterSuggestions(List<ObjectNode> hits, Map<String, String> params) {
        boolean byCategory = "category".equals(params.get("suggestType"));
        String name = byCategory ? "categories" : "type";
        Set<String> active = tokens(params.get(name));
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ObjectNode ooi : hits) {
            counts.merge(ooi.path(byCategory ? "category" : "type").asText(), 1, Integer::sum);
        }
        ArrayNode out = JSON.createArrayNode();
        counts.forEach((value, count) -> {
            ObjectNode chip = out.addObject()
                    .put("title", byCategory ? categoryObject(value).path("title").asText() : typeTitle(value))
                    .put("count", String.valueOf(count))
                    .put("isActive", active.contains(value));
            chip.putArray("parameters").addObject().put("name", name).put("value", value)
                    .put("type", byCategory ? "multiValue" : "singleValue");
        });
        return out;
    }

    /** Type-ahead: a "search" entry for the text, then objects whose title has a word starting with it. */
    ArrayNode suggest(Map<String, String> params) {
        ArrayNode out = JSON.createArrayNode();
        String query = params.getOrDefault("query", "").trim();
        if (query.isEmpty()) {
            return out;
        }
        Set<String> types = tokens(params.get("type"));
        int count = Integer.parseInt(params.getOrDefault("count", "10"));
        if (types.isEmpty() || types.contains("search")) {
            out.addObject().put("type", "search").put("title", query);
        }
        String prefix = normalize(query);
        List<String> ids;
        synchronized (this) {
            ids = new ArrayList<>(order);
        }
        for (String id : ids) {
            ObjectNode ooi = contents.get(id);
            if (ooi == null) {
                continue;
            }
            String type = ooi.get("type").asText();
            boolean wanted = types.isEmpty() ? !type.equals("user") : types.contains(type);
            if (out.size() < count && wanted && !ooi.has("owner")
                    && Arrays.stream(normalize(ooi.path("title").asText()).split("[^\\p{L}\\p{N}]+"))
                            .anyMatch(word -> word.startsWith(prefix))) {
                ObjectNode s = out.addObject().put("type", type).put("id", id).put("title", ooi.path("title").asText())
                        .put("subtitle", categoryObject(ooi.path("category").asText()).path("title").asText());
                s.set("point", ooi.get("point"));
                if (ooi.has("bbox")) {
                    s.set("bbox", ooi.get("bbox"));
                }
            }
        }
        return out;
    }

    // endregion

    // region categories, settings, pages

    /** Category trees of the given object types; pruned trees keep only categories that have objects. */
    ArrayNode categoryTrees(Set<String> types, boolean pruned) {
        Set<String> used = new HashSet<>();
        contents.values().forEach(o -> used.add(o.path("category").asText()));
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode tree : categoryTrees) {
            if (types.contains(tree.path("ooiType").asText())) {
                ObjectNode copy = pruned ? prune((ObjectNode) tree, used) : (ObjectNode) tree.deepCopy();
                if (copy != null) {
                    out.add(copy);
                }
            }
        }
        return out;
    }

    private ObjectNode prune(ObjectNode node, Set<String> used) {
        ObjectNode copy = node.deepCopy();
        ArrayNode children = copy.putArray("category");
        for (JsonNode child : node.path("category")) {
            ObjectNode kept = prune((ObjectNode) child, used);
            if (kept != null) {
                children.add(kept);
            }
        }
        return children.size() > 0 || used.contains(node.get("id").asText()) ? copy : null;
    }

    /** The routing tree of tours: each category with its routing settings, or with its nearest ancestor's. */
    ObjectNode routingTree() {
        for (JsonNode tree : categoryTrees) {
            if ("tour".equals(tree.path("ooiType").asText())) {
                return withRouting(tree.deepCopy());
            }
        }
        return null;
    }

    private ObjectNode withRouting(ObjectNode category) {
        category.set("routing", routing(category.get("id").asText()));
        category.path("category").forEach(child -> withRouting((ObjectNode) child));
        return category;
    }

    /** The routing settings of a category or of its nearest ancestor that has them. */
    JsonNode routing(String categoryId) {
        return nearest(categoryId, "routing", JSON.createObjectNode());
    }

    /** The views that the objects of a category, or of its nearest ancestor that names them, offer (none: empty). */
    JsonNode resolvableViews(String categoryId) {
        return nearest(categoryId, "resolvableViews", JSON.createArrayNode());
    }

    /** The field of a category, or of its nearest ancestor that has it (none: the given default). */
    private JsonNode nearest(String categoryId, String field, JsonNode none) {
        for (String id = categoryId; id != null; id = parents.get(id)) {
            ObjectNode category = categories.get(id);
            if (category != null && category.has(field)) {
                return category.get(field);
            }
        }
        return none;
    }

    /** Object types present in the data set, with their titles (users and help pages left out). */
    ArrayNode contentTypes() {
        Set<String> types = new LinkedHashSet<>();
        order.forEach(id -> types.add(contents.get(id).get("type").asText()));
        types.remove("user");
        types.remove("knowledgepage");
        ArrayNode out = JSON.createArrayNode();
        types.forEach(t -> out.addObject().put("name", t).put("title", typeTitle(t)));
        return out;
    }

    private String typeTitle(String type) {
        return project.path("typeTitles").path(type).asText(type);
    }

    /** A project page; a data list with a "query" gets the ids that the query finds now. */
    ObjectNode page(String type) {
        JsonNode page = project.path("pages").path(type);
        if (page.isMissingNode()) {
            return null;
        }
        ObjectNode out = page.deepCopy();
        for (JsonNode section : out.path("basic")) {
            for (JsonNode item : section.path("items")) {
                if (item.has("query")) {
                    Map<String, String> query = new HashMap<>();
                    item.get("query").fields().forEachRemaining(f -> query.put(f.getKey(), f.getValue().asText()));
                    ArrayNode ids = ((ObjectNode) item).putArray("dataIds");
                    find(query, tokens(query.get("type"))).stream()
                            .limit(Integer.parseInt(query.getOrDefault("count", "5")))
                            .forEach(o -> ids.addObject().put("id", o.get("id").asText()));
                    ((ObjectNode) item).remove("query");
                }
            }
        }
        return out;
    }

    // endregion

    // region geometry and helpers

    /**
     * Works out point, bbox and metrics of a tour from its line [lon, lat, alt]: length, ascent,
     * descent, lowest and highest point, and the time, leg by leg the slope length over the speed
     * that the gradient-velocity function of the category's routing settings gives for the leg's
     * gradient (linear between its points, held at the ends), as the app's planner reckons it.
     */
    private void measure(ObjectNode ooi, JsonNode line) {
        JsonNode velocities = velocities(ooi.path("category").asText());
        double length = 0;
        double seconds = 0;
        double ascent = 0;
        double descent = 0;
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        double[] box = {180, 90, -180, -90};
        JsonNode previous = null;
        for (JsonNode c : line) {
            double alt = c.path(2).asDouble();
            min = Math.min(min, alt);
            max = Math.max(max, alt);
            box[0] = Math.min(box[0], c.get(0).asDouble());
            box[1] = Math.min(box[1], c.get(1).asDouble());
            box[2] = Math.max(box[2], c.get(0).asDouble());
            box[3] = Math.max(box[3], c.get(1).asDouble());
            if (previous != null) {
                double flat = RouteFinder.distance(previous.get(1).asDouble(), previous.get(0).asDouble(), c.get(1).asDouble(), c.get(0).asDouble());
                double climb = alt - previous.path(2).asDouble();
                length += flat;
                ascent += Math.max(climb, 0);
                descent += Math.max(-climb, 0);
                if (flat > 0) {
                    seconds += Math.hypot(flat, climb) / (velocity(velocities, climb / flat) / 3.6);
                }
            }
            previous = c;
        }
        ooi.set("point", line.get(0));
        ArrayNode bbox = ooi.putArray("bbox");
        bbox.addArray().add(box[0]).add(box[1]);
        bbox.addArray().add(box[2]).add(box[3]);
        ObjectNode metrics = ooi.putObject("metrics").put("length", (int) Math.round(length));
        metrics.putObject("duration").put("minimal", Math.round(seconds / 60));
        metrics.putObject("elevation").put("ascent", (int) Math.round(ascent)).put("descent", (int) Math.round(descent))
                .put("minAltitude", (int) Math.round(min)).put("maxAltitude", (int) Math.round(max));
    }

    /** The [gradient, km/h] points of a category's routing settings. */
    private JsonNode velocities(String categoryId) {
        try {
            return JSON.readTree(routing(categoryId).path("gvFunction").asText("[[0, 4]]"));
        } catch (IOException e) {
            throw new IllegalStateException("Bad gvFunction of category " + categoryId, e);
        }
    }

    private static double velocity(JsonNode points, double gradient) {
        for (int i = 0; i + 1 < points.size(); i++) {
            double g0 = points.get(i).get(0).asDouble();
            double g1 = points.get(i + 1).get(0).asDouble();
            if (g0 <= gradient && gradient < g1) {
                double v0 = points.get(i).get(1).asDouble();
                return v0 + (points.get(i + 1).get(1).asDouble() - v0) * (gradient - g0) / (g1 - g0);
            }
        }
        JsonNode end = gradient < points.get(0).get(0).asDouble() ? points.get(0) : points.get(points.size() - 1);
        return end.get(1).asDouble();
    }

    static double lat(JsonNode ooi) {
        return ooi.path("point").path(1).asDouble();
    }

    static double lon(JsonNode ooi) {
        return ooi.path("point").path(0).asDouble();
    }

    static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static List<String> words(String query) {
        List<String> words = new ArrayList<>();
        if (query != null) {
            for (String w : normalize(query).split("[^\\p{L}\\p{N}]+")) {
                if (!w.isEmpty()) {
                    words.add(w);
                }
            }
        }
        return words;
    }

    static Set<String> tokens(String value) {
        Set<String> set = new LinkedHashSet<>();
        if (value != null) {
            for (String t : value.split(",")) {
                if (!t.isBlank()) {
                    set.add(t.trim());
                }
            }
        }
        return set;
    }

    private static double[] numbers(String value, int size) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != size) {
            return null;
        }
        double[] out = new double[size];
        for (int i = 0; i < size; i++) {
            out[i] = Double.parseDouble(parts[i]);
        }
        return out;
    }

    // endregion
}
