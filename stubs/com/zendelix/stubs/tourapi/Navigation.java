/*
 * Part of the stand-in for the app's tour API server (see TourApiServer): the navigation route that the
 * navigation hosts (w0..w3 of the host the SDK names, map/v1/navigation) give for a tour, or for a posted
 * line. It is worked out from the line: cut into legs at its bends, with a crossing (sign, speech and the
 * channels that show it) at the start, at each bend and at the finish, and the speed to reckon with.
 */
package com.zendelix.stubs.tourapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Navigation {

    /** A change of heading of at least this many degrees is a turn. */
    private static final double TURN = 40;
    /** Crossings lie at least this far apart, and from start and finish (m). */
    private static final double GAP = 60;
    /** Points closer than this to the one before are dropped (m). */
    private static final double SAME = 1;
    /** Legs get a point at least every this many metres, as the matching of locations to them expects. */
    private static final double STEP = 20;

    private static final String[] COMPASS = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};

    private Navigation() {
    }

    /** The coordinates [lon, lat, alt] of a GeoJSON line, feature or feature collection, joined. */
    static List<JsonNode> coordinates(JsonNode geoJson) {
        List<JsonNode> out = new ArrayList<>();
        geoJson.path("features").forEach(f -> out.addAll(coordinates(f)));
        if (geoJson.has("geometry")) {
            out.addAll(coordinates(geoJson.get("geometry")));
        }
        if ("LineString".equals(geoJson.path("type").asText())) {
            geoJson.path("coordinates").forEach(out::add);
        }
        return out;
    }

    /**
     * The navigation route along the line: a crossing point feature at the start, a line feature for
     * each leg and a crossing at each bend and at the finish; the speed (km/h) goes into its settings.
     */
    static ObjectNode route(List<JsonNode> line, boolean reverse, double speed, String profile) {
        List<double[]> points = new ArrayList<>();
        for (JsonNode c : line) {
            double[] p = {c.get(1).asDouble(), c.get(0).asDouble(), c.path(2).asDouble()};
            double[] q = points.isEmpty() ? p : points.get(points.size() - 1);
            int steps = (int) Math.ceil(distance(q, p) / STEP);
            for (int s = 1; s < steps; s++) {
                points.add(new double[]{q[0] + (p[0] - q[0]) * s / steps, q[1] + (p[1] - q[1]) * s / steps,
                        q[2] + (p[2] - q[2]) * s / steps});
            }
            if (points.isEmpty() || distance(q, p) >= SAME) {
                points.add(p);
            }
        }
        if (points.size() < 2) {
            throw new IllegalArgumentException("No line to navigate along");
        }
        if (reverse) {
            Collections.reverse(points);
        }
        double[] along = new double[points.size()];
        for (int i = 1; i < points.size(); i++) {
            along[i] = along[i - 1] + distance(points.get(i - 1), points.get(i));
        }

        ObjectNode collection = TourData.JSON.createObjectNode().put("type", "FeatureCollection");
        collection.putObject("settings").put("speed", speed).put("profile", profile);
        ArrayNode features = collection.putArray("features");
        double heading = bearing(points.get(0), points.get(1));
        crossing(features, points.get(0), "start", 0, "Start of the route",
                "Head " + COMPASS[(int) Math.round(heading / 45) % 8], null);
        int legStart = 0;
        double last = 0;
        for (int i = 1; i < points.size() - 1; i++) {
            double turn = ((bearing(points.get(i), points.get(i + 1)) - bearing(points.get(i - 1), points.get(i)) + 540) % 360) - 180;
            if (Math.abs(turn) >= TURN && along[i] - last >= GAP && along[along.length - 1] - along[i] >= GAP) {
                leg(features, points, legStart, i);
                String side = turn > 0 ? "right" : "left";
                double size = Math.abs(turn);
                String code = size < 60 ? side + "45" : size < 120 ? side + "90" : size < 170 ? side + "135" : "turnaround";
                String words = size < 60 ? "turn slightly " + side : size < 120 ? "turn " + side
                        : size < 170 ? "turn sharply " + side : "turn around";
                crossing(features, points.get(i), code, (int) Math.round(turn), capitalized(words),
                        capitalized(words), "In {value}, " + words);
                legStart = i;
                last = along[i];
            }
        }
        leg(features, points, legStart, points.size() - 1);
        crossing(features, points.get(points.size() - 1), "finish", 0, "Destination",
                "You have reached your destination", "In {value}, you reach your destination");
        return collection;
    }

    private static void leg(ArrayNode features, List<double[]> points, int from, int to) {
        ObjectNode feature = features.addObject().put("type", "Feature");
        ArrayNode coordinates = feature.putObject("geometry").put("type", "LineString").putArray("coordinates");
        for (double[] p : points.subList(from, to + 1)) {
            coordinates.addArray().add(p[1]).add(p[0]).add(Math.round(p[2]));
        }
        feature.putObject("properties").put("type", "way");
    }

    private static void crossing(ArrayNode features, double[] p, String code, int angle, String signText,
                                 String atCrossing, String beforeCrossing) {
        ObjectNode feature = features.addObject().put("type", "Feature");
        feature.putObject("geometry").put("type", "Point").putArray("coordinates").add(p[1]).add(p[0]).add(Math.round(p[2]));
        ObjectNode announcement = feature.putObject("properties").put("type", "crossing").put("angle", angle)
                .putObject("announcement");
        announcement.putObject("sign").put("code", code).put("text", signText);
        ObjectNode speech = announcement.putObject("speech").put("atCrossing", atCrossing);
        if (beforeCrossing != null) {
            speech.put("beforeCrossing", beforeCrossing);
        }
        announcement.putArray("outputChannels").add("map").add("ui").add("speech").add("watch");
    }

    private static String capitalized(String words) {
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    private static double distance(double[] a, double[] b) {
        return RouteFinder.distance(a[0], a[1], b[0], b[1]);
    }

    /** Initial bearing from a to b, degrees clockwise from north in [0, 360). */
    private static double bearing(double[] a, double[] b) {
        double p1 = Math.toRadians(a[0]);
        double p2 = Math.toRadians(b[0]);
        double dl = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
