/*
 * Converts model objects to and from Jackson ObjectNodes for local storage, with special handling
 * for Tour and Track. The constructor copies the shared and shared-validating mappers and
 * registers mixins that route Tour and Track through the custom serializers and deserializers. On
 * write, the serializers move the nested path (and, for Track, rawGeoJson) out of the object and
 * store it as a JSON string in a field named from LOCAL_DB_FIELD_TEMPLATE. On read, the
 * deserializers remove that string field, parse it and put the parsed object back before
 * converting the node; fromJson() picks the plain or validating copy, asJson() uses the plain one,
 * and the snippet methods use the shared mapper directly.
 */
package com.zendelix.sdk.api.sync;

import static com.zendelix.sdk.api.ObjectMappers.getSharedMapper;
import static com.zendelix.sdk.api.ObjectMappers.getSharedValidatingMapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @exclude
 */
class DbJson {
    /**
     * Formatted with a key to name the string field holding nested JSON, e.g. KEY_PATH gives
     * "local_db_field_path".
     */
    private static final String LOCAL_DB_FIELD_TEMPLATE = "local_db_field_%s";

    /**
     * Key used for a Tour's path, both for the stored string field and for the field it is
     * restored to.
     */
    private static final String KEY_TRACK = "track";

    private static final String KEY_PATH = "path";
    private static final String KEY_RAW_GEO_JSON = "rawGeoJson";

    /**
     * Copy of the shared mapper with TourMixin and TrackMixin; registering mixins on a copy leaves
     * the shared instance unchanged.
     */
    private final ObjectMapper mMapper;
    /**
     * Validating counterpart, using the validating deserializers for Tour and Track and the same
     * serializers.
     */
    private final ObjectMapper mValidatingMapper;

    /**
     * Empty holder class: Jackson applies its annotations to Track, so mMapper writes Track with
     * DbJsonTrackSerializer and reads it with the non-validating deserializer.
     */
    @SuppressWarnings("unused")
    @JsonSerialize(using = DbJsonTrackSerializer.class)
    @JsonDeserialize(using = DbJsonTrackDeserializer.class)
    private static class TrackMixin {
    }

    /**
     * Same as TrackMixin but reads Track with the validating deserializer; registered on
     * mValidatingMapper.
     */
    @SuppressWarnings("unused")
    @JsonSerialize(using = DbJsonTrackSerializer.class)
    @JsonDeserialize(using = DbJsonValidatingTrackDeserializer.class)
    private static class ValidatingTrackMixin {
    }

    @SuppressWarnings("FieldCanBeLocal")
    private abstract static class BaseDbJsonTrackDeserializer extends StdDeserializer<Track> {

        /**
         * Mapper for the final node-to-Track conversion. It does not carry the mixins added in the
         * DbJson constructor, so that conversion does not re-enter this deserializer.
         */
        private ObjectMapper mWrappedMapper;

        BaseDbJsonTrackDeserializer(boolean validating) {
            super(Track.class);
            mWrappedMapper = validating ? getSharedValidatingMapper() : getSharedMapper();
        }

        @Override
        @Nullable
        @SuppressWarnings("deprecation")
        public Track deserialize(JsonParser parser, DeserializationContext context)
                throws IOException {
            ObjectCodec oc = parser.getCodec();
            JsonNode trackNode = oc.readTree(parser);

            // A non-object token, such as an array, yields null instead of a Track.
            if (!trackNode.isObject()) {
                return null;
            }
            ObjectNode trackObjectNode = (ObjectNode) trackNode;

            {
                // remove() both reads the string field and drops it, so the storage-only field
                // name never reaches the Track conversion.
                JsonNode pathNodeLocalDbField = trackObjectNode.remove(String.format(Locale.ENGLISH, LOCAL_DB_FIELD_TEMPLATE, KEY_PATH));
                if (pathNodeLocalDbField != null && pathNodeLocalDbField.isTextual()) {
                    TourPath tourPath = null;
                    try {
                        // Nested values are always parsed with the validating mapper, regardless
                        // of which mapper converts the Track itself.
                        tourPath = getSharedValidatingMapper().readValue(pathNodeLocalDbField.textValue(), TourPath.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // If parsing failed the stack trace is printed and path is set to a null POJO,
                    // so the Track ends up without a path.
                    trackObjectNode.putPOJO(KEY_PATH, tourPath);
                }
            }

            {
                JsonNode rawGeoJsonNodeLocalDbField = trackObjectNode.remove(String.format(Locale.ENGLISH, LOCAL_DB_FIELD_TEMPLATE, KEY_RAW_GEO_JSON));
                if (rawGeoJsonNodeLocalDbField != null && rawGeoJsonNodeLocalDbField.isTextual()) {
                    try {
                        GeoJson rawGeoJson = getSharedValidatingMapper().readValue(rawGeoJsonNodeLocalDbField.textValue(), GeoJson.class);
                        // Unlike path, rawGeoJson is only put back when parsing succeeds; on
                        // failure the key is simply absent.
                        trackObjectNode.putPOJO(KEY_RAW_GEO_JSON, rawGeoJson);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return mWrappedMapper.convertValue(trackObjectNode, Track.class);
        }
    }

    private static class DbJsonTrackDeserializer extends BaseDbJsonTrackDeserializer {

        DbJsonTrackDeserializer() {
            super(false);
        }
    }

    private static class DbJsonValidatingTrackDeserializer extends BaseDbJsonTrackDeserializer {

        DbJsonValidatingTrackDeserializer() {
            super(true);
        }
    }

    private static class DbJsonTrackSerializer extends StdSerializer<Track> {

        private ObjectMapper mWrappedMapper = getSharedMapper();

        DbJsonTrackSerializer() {
            super(Track.class);
        }

        @Override
        public void serializeWithType(Track track,
                                      JsonGenerator gen,
                                      SerializerProvider serializers,
                                      TypeSerializer typeSer) throws IOException {
            // Delegates so no type id is written even when polymorphic typing is active; the
            // stored form always has the plain shape produced by serialize().
            serialize(track, gen, serializers);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void serialize(Track track, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // Stays null when the track has no path or writing it fails; it is still passed to
            // set() below.
            String trackPath = null;
            {
                TourPath tmpPath = track.getPath();
                if (tmpPath != null) {
                    try {
                        trackPath = mWrappedMapper.writeValueAsString(tmpPath);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Example: a Track with path P becomes a copy with path cleared and a field
            // local_db_field_path holding P as a JSON string.
            Track writeData = track.newBuilder()
                    .path(null)
                    .set(String.format(Locale.ENGLISH, LOCAL_DB_FIELD_TEMPLATE, KEY_PATH), trackPath)
                    .build();

            // Checked on writeData, which still holds the original rawGeoJson because only path
            // was cleared so far.
            if (writeData.getRawGeoJson() != null) {
                try {
                    String rawGeoJson = mWrappedMapper.writeValueAsString(writeData.getRawGeoJson());
                    if (rawGeoJson != null) {

                        // re-create with new values
                        writeData = writeData.newBuilder()
                                .rawGeoJson(null)
                                .set(String.format(Locale.ENGLISH, LOCAL_DB_FIELD_TEMPLATE, KEY_RAW_GEO_JSON), rawGeoJson)
                                .build();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Converted with the mixin-free shared mapper, then written as a plain object node.
            gen.writeObject(mWrappedMapper.convertValue(writeData, ObjectNode.class));
        }
    }

    @SuppressWarnings("unused")
    @JsonSerialize(using = DbJsonTourSerializer.class)
    @JsonDeserialize(using = DbJsonTourDeserializer.class)
    private static class TourMixin {
    }

    @SuppressWarnings("unused")
    @JsonSerialize(using = DbJsonTourSerializer.class)
    @JsonDeserialize(using = DbJsonValidatingTourDeserializer.class)
    private static class ValidatingTourMixin {
    }

    @SuppressWarnings("FieldCanBeLocal")
    private abstract static class BaseDbJsonTourDeserializer extends StdDeserializer<Tour> {

        /**
         * Same role as in the Track deserializer: a mapper without this class's mixins for the
         * final conversion.
         */
        private ObjectMapper mWrappedMapper;

        BaseDbJsonTourDeserializer(boolean validating) {
            super(Tour.class);
            mWrappedMapper = validating ? ObjectMappers.getSharedValidatingMapper() : ObjectMappers.getSharedMapper();
        }

        @Override
        @Nullable
        @SuppressWarnings("deprecation")
        public Tour deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            ObjectCodec oc = parser.getCodec();
            JsonNode tourNode = oc.readTree(parser);

            if (!tourNode.isObject()) {
                return null;
            }
            ObjectNode tourObjectNode = (ObjectNode) tourNode;

            {
                // A Tour's path string is read from local_db_field_track and restored under the
                // track key, matching what DbJsonTourSerializer writes.
                JsonNode trackNodeLocalDbField = tourObjectNode.remove(String.format(Locale.ENGLISH, LOCAL_DB_FIELD_TEMPLATE, KEY_TRACK));
                if (trackNodeLocalDbField != null && trackNodeLocalDbField.isTextual()) {
                    TourPath tourTrack = null;
                    try {
                        tourTrack = ObjectMappers.getSharedValidatingMapper().readValue(trackNodeLocalDbField.textValue(), TourPath.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // On a parse failure a null POJO is put, leaving the tour without that value.
                    tourObjectNode.putPOJO(KEY_TRACK, tourTrack);
                }
            }

            return mWrappedMapper.convertValue(tourObjectNode, Tour.class);
        }
    }

    private static class DbJsonTourDeserializer extends BaseDbJsonTourDeserializer {

        DbJsonTourDeserializer() {
            super(false);
        }
    }

    private static class DbJsonValidatingTourDeserializer extends BaseDbJsonTourDeserializer {

        DbJsonValidatingTourDeserializer() {
            super(true);
        }
    }

    private static class DbJsonTourSerializer extends StdSerializer<Tour> {

        private ObjectMapper mWrappedMapper = ObjectMappers.getSharedMapper();

        DbJsonTourSerializer() {
            super(Tour.class);
        }

        @Override
        public void serializeWithType(Tour value,
                                      JsonGenerator gen,
                                      SerializerProvider serializers,
                                      TypeSerializer typeSer) throws IOException {
            // Same delegation as for Track: no type id, plain shape only.
            serialize(value, gen, serializers);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void serialize(Tour tour, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // Serialized path string; stays null when the tour has no path or writing fails, and
            // is stored under local_db_field_track.
            String path = null;
            {
                TourPath tmpPath = tour.getPath();
                if (tmpPath != null) {
                    try {
                        path = mWrappedMapper.writeValueAsString(tmpPath);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                }
            }

            // re-create with new values
            Tour writeData = tour.newBuilder()
                    .path(null)
                    .set(String.format(Locale.ENGLISH, LOCAL_DB_FIELD_TEMPLATE, KEY_TRACK), path)
                    .build();

            gen.writeObject(mWrappedMapper.convertValue(writeData, ObjectNode.class));
        }
    }

    /**
     * Mixins are added to copies so the shared mappers, also used inside the serializers and
     * deserializers, keep their default handling of Tour and Track.
     */
    DbJson() {
        mMapper = getSharedMapper().copy()
                .addMixIn(Tour.class, TourMixin.class)
                .addMixIn(Track.class, TrackMixin.class);

        mValidatingMapper = getSharedValidatingMapper().copy()
                .addMixIn(Tour.class, ValidatingTourMixin.class)
                .addMixIn(Track.class, ValidatingTrackMixin.class);
    }

    @SuppressWarnings({"TypeParameterUnusedInFormals"})
    @Nullable
    <T> T fromJson(@NonNull ObjectNode jsonNode, @NonNull Class<T> modelClass) {
        // Defaults to the non-validating mapper.
        return fromJson(jsonNode, modelClass, false);
    }

    @Nullable
    <T> T fromJson(@NonNull ObjectNode jsonNode, @NonNull Class<T> modelClass, boolean validating) {
        // Validating picks the mapper whose Tour and Track deserializers convert through the
        // shared validating mapper; nested path and geometry strings are parsed with validation
        // either way.
        if (validating) {
            return mValidatingMapper.convertValue(jsonNode, modelClass);
        }
        return mMapper.convertValue(jsonNode, modelClass);
    }

    @NonNull
    ObjectNode asJson(@NonNull Object object) {
        // Always the non-validating copy; output matches mValidatingMapper for Tour and Track
        // since both register the same serializers.
        return mMapper.convertValue(object, ObjectNode.class);
    }

    @NonNull
    List<ObjectNode> asJsons(List<? extends OoiDetailed> ooiDetailedList) {
        List<ObjectNode> jsonNodes = new ArrayList<>();
        // Keeps input order; an empty list gives an empty list, and a null list throws at the
        // loop.
        for (OoiDetailed ooiDetailed : ooiDetailedList) {
            jsonNodes.add(asJson(ooiDetailed));
        }
        return jsonNodes;
    }

    @NonNull
    ObjectNode asSnippetJson(@NonNull OoiDetailed ooiDetailed) {
        // Converts through the shared mapper, not mMapper, so the Tour and Track mixins play no
        // part in snippet output.
        OoiSnippet snippet = ooiDetailed.asSnippet();
        return getSharedMapper().convertValue(snippet, ObjectNode.class);
    }

    @NonNull
    List<ObjectNode> asSnippetJson(@NonNull List<? extends OoiDetailed> ooiDetailedList) {
        List<OoiSnippet> snippets = new ArrayList<>();
        for (OoiDetailed ooiDetailed : ooiDetailedList) {
            snippets.add(ooiDetailed.asSnippet());
        }
        // Converts the whole snippet list in one call; the anonymous TypeReference keeps the
        // List<ObjectNode> element type at runtime.
        return getSharedMapper().convertValue(snippets, new TypeReference<List<ObjectNode>>() {
        });
    }
}
