/*
 * Checks that SDK objects keep their values when read and written through the shared plain and
 * validating mappers. The test JSON is written with single quotes, which json() turns into real
 * JSON. The class setup registers the snippet mixin once before any test runs, and the snippet
 * tests read snippets through it. Most tests read with the validating mapper, which drops objects
 * missing required fields. They write back with the plain mapper and read again to show that the
 * type and values survive. The last test builds a tour path from edit GeoJSON.
 */
package com.zendelix.sdk.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner;
import com.zendelix.sdk.objects.geojson.edit.EditGeoJsonConverter;
import com.zendelix.sdk.objects.geojson.edit.InputType;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetMixin;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Tour;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Reading and writing the SDK objects through the shared mappers, on JSON written for the test. */
public class ObjectsJsonTest {

    /**
     * Holds id, title and ooiType; validatingMapperDropsObjectsWithoutRequiredFields shows that
     * the same object without ooiType reads as null.
     */
    private static final String CATEGORY = "{'id':'8011','title':'Hiking','ooiType':'tour'}";

    /**
     * Replaces every single quote, so a value in the test strings can hold no apostrophe;
     * {'id':'1'} becomes {"id":"1"}.
     */
    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    @BeforeClass
    public static void registerSnippetMixin() {
        // as the app does at its start (OAApplication)
        ObjectMappers.getSharedMapper().addMixIn(OoiSnippet.class, OoiSnippetMixin.class);
        // Both mappers get the mixin because the snippet test writes with the plain mapper and
        // reads back with the validating one.
        ObjectMappers.getSharedValidatingMapper().addMixIn(OoiSnippet.class, OoiSnippetMixin.class);
    }

    @Test
    public void tourIsReadAndWrittenBack() throws Exception {
        ObjectMapper validating = ObjectMappers.getSharedValidatingMapper();
        // The target is the abstract OoiDetailed; the cast below to Tour relies on 'type':'tour'
        // choosing the subtype.
        OoiDetailed ooi = validating.readValue(json("{'id':'1001','type':'tour','title':'Fichtelberg loop',"
                + "'category':" + CATEGORY + ",'point':[12.97,50.42],"
                + "'geoJson':{'type':'LineString','coordinates':[[12.97,50.42,915],[12.96,50.43,1010],[12.95,50.43,1217]]}}"),
            OoiDetailed.class);
        Tour tour = (Tour) ooi;
        assertEquals("Fichtelberg loop", tour.getTitle());
        assertEquals("Hiking", tour.getCategory().getTitle());
        // A point array is [longitude, latitude], so 50.42, its second element, is the latitude.
        assertEquals(50.42, tour.getPoint().getLatitude(), 1e-9);
        // Each of the three LineString positions becomes one joined coordinate, and the third
        // number of each is its altitude.
        assertEquals(3, tour.getGeoJson().joinedCoordinates().size());

        // The plain mapper's output must still carry the type and required fields, or the
        // validating read below would not yield a Tour.
        String written = ObjectMappers.getSharedMapper().writeValueAsString(tour);
        Tour again = (Tour) validating.readValue(written, OoiDetailed.class);
        assertEquals("1001", again.getId());
        // 1217 is the altitude of the third position, so altitudes survive the round trip.
        assertEquals(1217, again.getGeoJson().joinedCoordinates().get(2).getAltitude(), 1e-9);
    }

    @Test
    public void poiIsRead() throws Exception {
        OoiDetailed ooi = ObjectMappers.getSharedValidatingMapper().readValue(json("{'id':'2001','type':'poi',"
            + "'title':'Summit house','category':{'id':'9001','title':'Hut','ooiType':'poi'},'point':[12.954,50.429]}"),
            OoiDetailed.class);
        // 'type':'poi' selects Poi for the same OoiDetailed target.
        assertTrue(ooi instanceof Poi);
        assertEquals("Summit house", ooi.getTitle());
        assertEquals(12.954, ooi.getPoint().getLongitude(), 1e-9);
    }

    @Test
    public void snippetListDropsInvalidSnippetsAndReadsOtherSnippetData() throws Exception {
        // The three contents are a valid tour, a poi with no title, and an other snippet whose
        // data names its own type, segmentPoint.
        String answer = json("{'header':{'status':'ok'},'answer':{'contents':["
            + "{'id':'1001','type':'tour','title':'Loop','category':" + CATEGORY + ",'point':[12.97,50.42]},"
            + "{'id':'2001','type':'poi','category':{'id':'9001','title':'Hut','ooiType':'poi'},'point':[12.95,50.43]},"
            + "{'id':'s1','type':'other','title':'Via point','point':[12.96,50.43],"
            + "'data':{'type':'segmentPoint','segmentId':'seg-1','exists':true}}]}}");
        // The anonymous TypeReference keeps the generic answer type; get() then returns the
        // answer's contents list.
        List<OoiSnippet> snippets = ObjectMappers.getSharedValidatingMapper()
            .<Response<ContentsAnswer<OoiSnippet>, OoiSnippet>>readValue(answer,
                new TypeReference<Response<ContentsAnswer<OoiSnippet>, OoiSnippet>>() {})
            .get();

        // the POI has no title, so it is not valid and left out
        assertEquals(2, snippets.size());
        // The snippets that remain keep their order from the answer.
        assertEquals("1001", snippets.get(0).getId());
        // The data's 'type':'segmentPoint' makes it a SegmentPointSnippetData, which the cast
        // below needs.
        OtherSnippetData data = ((OtherSnippet) snippets.get(1)).getData();
        assertEquals(OtherSnippetData.Type.SEGMENT_POINT, data.getType());
        assertTrue(((SegmentPointSnippetData) data).exists());

        // the data's type is written, so it reads back as the same kind
        String written = ObjectMappers.getSharedMapper().writeValueAsString(snippets.get(1));
        // The read targets the base OoiSnippet, so only the written type fields can restore
        // OtherSnippet and its data kind.
        OoiSnippet again = ObjectMappers.getSharedValidatingMapper().readValue(written, OoiSnippet.class);
        assertEquals(OtherSnippetData.Type.SEGMENT_POINT, ((OtherSnippet) again).getData().getType());
    }

    @Test
    public void communityResultHoldsTheEnvelopesAnswer() throws Exception {
        CommunityResult<IdListAnswer> result = ObjectMappers.getSharedValidatingMapper().readValue(
            json("{'header':{'status':'ok'},'answer':{'contents':[{'id':'11'},{'id':'12'}],'numFound':2,'startIndex':0}}"),
            new TypeReference<CommunityResult<IdListAnswer>>() {});
        // A successful envelope gives no error.
        assertNull(result.getError());
        // getData() is the answer itself; its ids come from contents in order.
        assertEquals(List.of("11", "12"), result.getData().getIds());
        // get() wraps the single answer, so it has one entry although the answer holds two ids.
        assertEquals(1, result.get().size());

        // A result with null data and an error gives an empty get(), not a list holding null.
        CommunityResult<Object> notLoggedIn = new CommunityResult<>(null, CommunityResult.Error.NOT_LOGGED_IN);
        assertTrue(notLoggedIn.get().isEmpty());
    }

    @Test
    public void validatingMapperDropsObjectsWithoutRequiredFields() throws Exception {
        ObjectMapper validating = ObjectMappers.getSharedValidatingMapper();
        // Without ooiType the validating mapper returns null instead of throwing.
        assertNull(validating.readValue(json("{'id':'8011','title':'Hiking'}"), Category.class));
        assertEquals("Hiking", validating.readValue(json(CATEGORY), Category.class).getTitle());

        // The string is left unclosed so that each case below can close it, with or without an
        // icon.
        String banner = "{'title':'Your routes','text':'Import them','bgColor':'#123456','isTextColorLight':true";
        assertNull(validating.readValue(json(banner + "}"), ViewRangerBanner.class));
        ViewRangerBanner full = validating.readValue(json(banner + ",'icon':{'name':'route'}}"), ViewRangerBanner.class);
        assertTrue(full.getTextColorLight());
        assertEquals("route", full.getIcon().getName());

        // other snippets need their data
        assertNull(validating.readValue(json("{'id':'s1','type':'other','title':'Via point','point':[12.96,50.43]}"),
            OoiSnippet.class));
    }

    @Test
    public void objectsEqualByLocalIdAreOneSetEntry() throws Exception {
        // The first object has a server id and a localId, the second only the localId.
        IdObject synced = ObjectMappers.getSharedMapper().readValue(json("{'id':'5001','localId':'pois:1'}"), IdObject.class);
        IdObject local = ObjectMappers.getSharedMapper().readValue(json("{'localId':'pois:1'}"), IdObject.class);
        // They compare equal and hash alike by localId despite the differing id, so the set holds
        // one entry.
        assertEquals(synced, local);
        assertEquals(1, new HashSet<>(Arrays.asList(synced, local)).size());
    }

    @Test
    public void editGeoJsonBecomesOneManualSegmentPerFeature() throws Exception {
        // The collection holds two LineString features that share the point [12.96,50.43].
        ObjectNode geoJson = (ObjectNode) ObjectMappers.getSharedMapper().readTree(json("{'type':'FeatureCollection','features':["
            + "{'type':'Feature','properties':{},'geometry':{'type':'LineString','coordinates':[[12.97,50.42],[12.96,50.43]]}},"
            + "{'type':'Feature','properties':{},'geometry':{'type':'LineString','coordinates':[[12.96,50.43],[12.95,50.43]]}}]}"));
        TourPath path = EditGeoJsonConverter.asPath(geoJson);
        assertEquals(2, path.getSegments().size());
        // Each feature becomes its own segment marked MANUAL; index 1 is the second feature.
        assertEquals(InputType.MANUAL, path.getSegments().get(1).getMeta().getInputType());
        // The path's point is the first feature's first coordinate [12.97,50.42], giving latitude
        // 50.42.
        assertEquals(50.42, path.getPoint().getLatitude(), 1e-9);
        assertTrue(path.isValid());

        // Input that is not a FeatureCollection gives null, not an empty path.
        assertNull(EditGeoJsonConverter.asPath((ObjectNode) ObjectMappers.getSharedMapper().readTree("{\"type\":\"Nothing\"}")));
    }
}
