/*
 * Part of the stand-in for the app's tour API server (see TourApiServer): routing between two
 * points and elevation lookups, worked out on the way network formed by the data set's tour lines.
 */
package com.zendelix.stubs.tourapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

final class RouteFinder {

    /** Points closer than this are one node of the network (m). */
    private static final double SAME_NODE = 30;
    /** Nodes of different lines closer than this are joined (m). */
    private static final double JUNCTION = 150;
    /** A waypoint farther than this from the network is routed in a straight line (m). */
    private static final double SNAP = 2000;
    /** Spacing of the points of a straight leg (m). */
    private static final double STEP = 100;

    private final List<double[]> nodes = new ArrayList<>();
    private final List<Map<Integer, Double>> edges = new ArrayList<>();

    RouteFinder(Collection<? extends JsonNode> lines) {
        List<int[]> lineNodes = new ArrayList<>();
        for (JsonNode line : lines) {
            int previous = -1;
            for (JsonNode c : line) {
                int node = node(c.get(1).asDouble(), c.get(0).asDouble(), c.path(2).asDouble());
                if (previous >= 0 && previous != node) {
                    join(previous, node);
                }
                previous = node;
            }
        }
        for (int a = 0; a < nodes.size(); a++) {
            for (int b = a + 1; b < nodes.size(); b++) {
                if (!edges.get(a).containsKey(b) && distance(a, b) < JUNCTION) {
                    join(a, b);
                }
            }
        }
    }

    private int node(double lat, double lon, double alt) {
        for (int i = 0; i < nodes.size(); i++) {
            if (distance(nodes.get(i)[0], nodes.get(i)[1], lat, lon) < SAME_NODE) {
                return i;
            }
        }
        nodes.add(new double[]{lat, lon, alt});
        edges.add(new HashMap<>());
        return nodes.size() - 1;
    }

    private void join(int a, int b) {
        double d = distance(a, b);
        edges.get(a).put(b, d);
        edges.get(b).put(a, d);
    }

    /**
     * The route from one point to the other as a GeoJSON feature collection with one line
     * [lon, lat, alt] and its length, ascent and descent: along the shortest way of the network
     * when both ends lie near it, else straight.
     */
    ObjectNode route(double fromLat, double fromLon, double toLat, double toLon) {
        List<double[]> points = new ArrayList<>();
        points.add(new double[]{fromLat, fromLon, elevation(fromLat, fromLon)});
        int a = nearest(fromLat, fromLon);
        int b = nearest(toLat, toLon);
        List<Integer> way = a >= 0 && b >= 0
                && distance(nodes.get(a)[0], nodes.get(a)[1], fromLat, fromLon) < SNAP
                && distance(nodes.get(b)[0], nodes.get(b)[1], toLat, toLon) < SNAP ? shortestWay(a, b) : null;
        if (way != null) {
            way.forEach(n -> points.add(nodes.get(n)));
        }
        points.add(new double[]{toLat, toLon, elevation(toLat, toLon)});

        ArrayNode coordinates = TourData.JSON.createArrayNode();
        double length = 0;
        double ascent = 0;
        double descent = 0;
        double[] last = null;
        for (double[] p : densify(points)) {
            if (last != null) {
                double d = distance(last[0], last[1], p[0], p[1]);
                if (d < 1) {
                    continue;
                }
                length += d;
                ascent += Math.max(p[2] - last[2], 0);
                descent += Math.max(last[2] - p[2], 0);
            }
            coordinates.addArray().add(round(p[1], 5)).add(round(p[0], 5)).add(Math.round(p[2]));
            last = p;
        }
        ObjectNode collection = TourData.JSON.createObjectNode().put("type", "FeatureCollection");
        ObjectNode feature = collection.putArray("features").addObject().put("type", "Feature");
        feature.putObject("geometry").put("type", "LineString").set("coordinates", coordinates);
        feature.putObject("properties").put("length", Math.round(length))
                .put("ascent", Math.round(ascent)).put("descent", Math.round(descent));
        return collection;
    }

    /** Legs longer than STEP get points in between, their heights taken from the network. */
    private List<double[]> densify(List<double[]> points) {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            if (i > 0) {
                double[] q = points.get(i - 1);
                int steps = (int) (distance(q[0], q[1], p[0], p[1]) / STEP);
                for (int s = 1; s < steps; s++) {
                    double lat = q[0] + (p[0] - q[0]) * s / steps;
                    double lon = q[1] + (p[1] - q[1]) * s / steps;
                    out.add(new double[]{lat, lon, elevation(lat, lon)});
                }
            }
            out.add(p);
        }
        return out;
    }

    private List<Integer> shortestWay(int from, int to) {
        double[] cost = new double[nodes.size()];
        int[] previous = new int[nodes.size()];
        Arrays.fill(cost, Double.MAX_VALUE);
        Arrays.fill(previous, -1);
        cost[from] = 0;
        PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> Double.compare(x[1], y[1]));
        queue.add(new double[]{from, 0});
        while (!queue.isEmpty()) {
            double[] head = queue.poll();
            int n = (int) head[0];
            if (head[1] > cost[n]) {
                continue;
            }
            if (n == to) {
                List<Integer> way = new ArrayList<>();
                for (int i = to; i >= 0; i = previous[i]) {
                    way.add(0, i);
                }
                return way;
            }
            for (Map.Entry<Integer, Double> e : edges.get(n).entrySet()) {
                double c = cost[n] + e.getValue();
                if (c < cost[e.getKey()]) {
                    cost[e.getKey()] = c;
                    previous[e.getKey()] = n;
                    queue.add(new double[]{e.getKey(), c});
                }
            }
        }
        return null;
    }

    /** Height at a point: inverse-distance weighted from the four nearest network points. */
    double elevation(double lat, double lon) {
        double[][] best = new double[4][];
        double[] bestDistance = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        for (double[] n : nodes) {
            double d = distance(n[0], n[1], lat, lon);
            for (int k = 0; k < 4; k++) {
                if (d < bestDistance[k]) {
                    System.arraycopy(bestDistance, k, bestDistance, k + 1, 3 - k);
                    System.arraycopy(best, k, best, k + 1, 3 - k);
                    bestDistance[k] = d;
                    best[k] = n;
                    break;
                }
            }
        }
        double weights = 0;
        double sum = 0;
        for (int k = 0; k < 4 && best[k] != null; k++) {
            if (bestDistance[k] < 1) {
                return best[k][2];
            }
            double w = 1 / (bestDistance[k] * bestDistance[k]);
            weights += w;
            sum += w * best[k][2];
        }
        return weights > 0 ? sum / weights : 0;
    }

    private int nearest(double lat, double lon) {
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < nodes.size(); i++) {
            double d = distance(nodes.get(i)[0], nodes.get(i)[1], lat, lon);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    private double distance(int a, int b) {
        return distance(nodes.get(a)[0], nodes.get(a)[1], nodes.get(b)[0], nodes.get(b)[1]);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static double round(double value, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(value * f) / f;
    }
}
