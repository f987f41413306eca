/*
 * Stand-in for the tour API's avalanche report service (api/v2/project/<id>/avalanche/regions and the reports
 * it names, served as contents of type avalancheReport). That service can't be had here. The regions and their
 * daily reports are in data/avalanche.json; each report is dated by its age in days (daysAgo), counted back from
 * the time the stand-in starts, so the current report is today's and the others make up the region's history.
 */
package com.zendelix.stubs.tourapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Avalanche {

    private final List<String> regionIds = new ArrayList<>();

    /** Reads the regions, dates their reports and adds each region's report to the data set's contents. */
    Avalanche(Path dir, TourData data) throws IOException {
        Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        for (JsonNode region : TourData.JSON.readTree(Files.readAllBytes(dir.resolve("avalanche.json"))).get("regions")) {
            ObjectNode ooi = ((ObjectNode) region).deepCopy();
            ooi.put("type", "avalancheReport");
            List<JsonNode> days = new ArrayList<>();
            ooi.remove("days").forEach(days::add);
            // the newest report is the current one, the older ones its history, newest first
            days.sort(Comparator.comparingInt(day -> day.path("daysAgo").asInt()));
            ArrayNode history = ooi.putArray("history");
            for (JsonNode day : days) {
                Instant created = now.minus(Duration.ofDays(day.path("daysAgo").asInt()));
                ObjectNode report = TourData.JSON.createObjectNode();
                report.set("texts", day.path("texts"));
                report.set("dangers", day.path("dangers"));
                report.putObject("valid").put("createdAt", created.toString()).put("validFrom", created.toString())
                        .put("validTo", created.plus(Duration.ofDays(1)).toString());
                if (ooi.has("report")) {
                    history.add(report);
                } else {
                    ooi.set("report", report);
                }
            }
            data.put(ooi);
            regionIds.add(ooi.get("id").asText());
        }
    }

    /** The ids of the regions that have a report, in the data's order. */
    List<String> regionIds() {
        return regionIds;
    }
}
