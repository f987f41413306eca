/*
 * Stand-in for the tour API's project lists (api/v2/project/<id>/lists/<selection>: the lists the project
 * recommends, its top lists and the trending ones), whose lists it serves as contents of type list. That
 * service can't be had here. The lists are in data/lists.json: each names the objects it holds (items), the
 * selections it is part of, and how often it was starred; the top lists are the most starred first.
 */
package com.zendelix.stubs.tourapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ProjectLists {

    private final List<ObjectNode> lists = new ArrayList<>();

    /** Reads the lists and adds them to the data set's contents. */
    ProjectLists(Path dir, TourData data) throws IOException {
        for (JsonNode list : TourData.JSON.readTree(Files.readAllBytes(dir.resolve("lists.json"))).get("lists")) {
            ObjectNode ooi = ((ObjectNode) list).deepCopy();
            ooi.put("type", "list");
            lists.add(ooi);
            ObjectNode served = ooi.deepCopy();
            served.remove("selections");
            data.put(served);
        }
    }

    /** The ids of the lists in a selection ("top": all, most starred first), or null for an unknown selection. */
    List<String> ids(String selection) {
        List<ObjectNode> found = new ArrayList<>();
        switch (selection) {
            case "top":
                found.addAll(lists);
                found.sort(Comparator.comparingInt((ObjectNode l) -> l.path("communityInfo").path("starredCount").asInt()).reversed());
                break;
            case "recommended":
            case "trending":
                lists.stream().filter(l -> l.path("selections").toString().contains("\"" + selection + "\"")).forEach(found::add);
                break;
            default:
                return null;
        }
        List<String> ids = new ArrayList<>();
        found.forEach(l -> ids.add(l.get("id").asText()));
        return ids;
    }
}
