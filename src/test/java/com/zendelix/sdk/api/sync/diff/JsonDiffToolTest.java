/*
 * Checks the three-way merge of JSON objects that carry timestamps. The literals use single
 * quotes, which json() swaps for double quotes before Jackson parses them.
 */
package com.zendelix.sdk.api.sync.diff;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

import java.util.Collections;

public class JsonDiffToolTest {

    private final ObjectMapper mMapper = new ObjectMapper();

    private JsonWithTimestamp json(String json, String timestamp) throws Exception {
        return new JsonWithTimestamp((ObjectNode) mMapper.readTree(json.replace('\'', '"')), timestamp);
    }

    @Test
    public void threeWayMergeKeepsBothSidesChangesAndTheNewerOfConflictingOnes() throws Exception {
        JsonWithTimestamp base = json("{'title':'A','length':1,'tags':['x']}", "2024-01-01T00:00:00.000Z");
        JsonWithTimestamp local = json("{'title':'A local','length':1,'tags':['x','y']}", "2024-01-02T00:00:00.000Z");
        JsonWithTimestamp server = json("{'title':'A server','length':2,'tags':['x']}", "2024-01-03T00:00:00.000Z");

        // Against the base, local changed the title and added tag y; the server changed the title
        // and the length. The tag comes from local, the length from the server, and the
        // conflicting title from the server, whose timestamp is newer. The merged timestamp is the
        // server's.
        MergeResult merged = JsonDiffTool.threeWayMerge(local, base, server, Collections.emptySet());

        assertEquals(mMapper.readTree("{\"title\":\"A server\",\"length\":2,\"tags\":[\"x\",\"y\"]}"), merged.getJson());
        assertEquals("2024-01-03T00:00:00.000Z", merged.getTimestamp());
    }
}
