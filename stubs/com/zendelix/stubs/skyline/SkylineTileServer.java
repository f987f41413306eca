/*
 * Stand-in for the skyline's label tile server (labeltiles.example/live/<tile>.VRDT, an SQLite file
 * of markers) and height tile server (height.tiles.example/hm/<tile>.vrzh, a zip of a JSON header
 * and an image whose RGB565 pixels carry the heights). Those servers can't be had here. This one
 * listens on 127.0.0.1 only, over HTTPS with the tour API stand-in's key (tourapi/data), and builds
 * each requested tile from the markers in data/markers.json: a label tile holds the markers inside
 * its one-degree cell, a height tile samples a terrain made of a 500 m plain with a smooth hill
 * under every marker, rising to the marker's elevation. Start: SkylineTileServer [port] (default
 * 8444), from the project's base directory, or set -Dskyline.data=<dir>.
 */
package com.zendelix.stubs.skyline;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SkylineTileServer {

    private static final Pattern LABEL_TILE = Pattern.compile("/live/labelTile(-?[0-9.]+)x(-?[0-9.]+)\\.VRDT");
    private static final Pattern HEIGHT_TILE = Pattern.compile("/hm/(heighttile\\[(-?[0-9.]+)\\]x\\[(-?[0-9.]+)\\])\\.vrzh");
    /** Height tiles cover 0.2 degrees, sampled every 0.002 degrees (about 200 m north-south). */
    private static final double HEIGHT_TILE_SIZE = 0.2, HEIGHT_STEP = 0.002;
    private static final double PLAIN = 500, HILL_RADIUS_M = 2500;

    private final JsonNode markers;
    private final HttpsServer server;
    private int requests = 0;

    public SkylineTileServer(int port, Path dataDir) throws Exception {
        markers = new ObjectMapper().readTree(dataDir.resolve("markers.json").toFile());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dataDir.resolve("../../tourapi/data/tourapi-server.p12"))) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stand-in".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized int getRequestCount() {
        return requests;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        synchronized (this) {
            requests++;
        }
        String path = URLDecoder.decode(exchange.getRequestURI().getPath(), "UTF-8");
        byte[] body = null;
        try {
            Matcher m = LABEL_TILE.matcher(path);
            if (m.matches()) {
                body = labelTile(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
            }
            m = HEIGHT_TILE.matcher(path);
            if (m.matches()) {
                body = heightTile(m.group(1), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The markers of the one-degree cell with the given south-west corner, as an SQLite file. */
    public byte[] labelTile(double lat0, double lon0) throws IOException {
        File file = File.createTempFile("labeltile", ".sqlite");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL("CREATE TABLE Markers (SourceId INTEGER, Cname TEXT, Latitude REAL, Longitude REAL, Uuid TEXT,"
                    + " Type INTEGER, Numfield REAL, Numfield2 REAL, Numfield3 REAL)");
            db.execSQL("CREATE TABLE Translations (SourceId INTEGER, LanguageCode TEXT, KKey TEXT, VValue TEXT)");
            int id = 0;
            for (JsonNode marker : markers) {
                double lat = marker.get("lat").asDouble(), lon = marker.get("lon").asDouble();
                id++;
                if (lat < lat0 || lat >= lat0 + 1 || lon < lon0 || lon >= lon0 + 1) {
                    continue;
                }
                db.execSQL("INSERT INTO Markers VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{id,
                        marker.get("name").asText(), lat, lon, "marker-" + id, marker.get("type").asInt(),
                        marker.path("size").asDouble(marker.get("ele").asDouble()), 0.0, 0.0});
            }
        } finally {
            db.close();
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    /** Heights of the terrain at a point: the plain, or the highest hill that reaches there. */
    double terrainHeight(double lat, double lon) {
        double height = PLAIN;
        for (JsonNode marker : markers) {
            double dLat = Math.toRadians(lat - marker.get("lat").asDouble());
            double dLon = Math.toRadians(lon - marker.get("lon").asDouble()) * Math.cos(Math.toRadians(lat));
            double distance = 6371000 * Math.sqrt(dLat * dLat + dLon * dLon);
            double hill = PLAIN + (marker.get("ele").asDouble() - PLAIN) * Math.exp(-Math.pow(distance / HILL_RADIUS_M, 2));
            height = Math.max(height, hill);
        }
        return height;
    }

    /**
     * A zip of key.info (grid header, x along latitude, y along longitude) and key.img, a PNG whose
     * 5-6-5 colour bits hold 10000 + 4 * height.
     */
    private byte[] heightTile(String key, double lat0, double lon0) throws IOException {
        int n = (int) Math.round(HEIGHT_TILE_SIZE / HEIGHT_STEP) + 1;
        int[] rgb = new int[n * n];
        for (int row = 0; row < n; row++) {
            for (int col = 0; col < n; col++) {
                int v = (int) Math.round(10000 + 4 * terrainHeight(lat0 + col * HEIGHT_STEP, lon0 + row * HEIGHT_STEP));
                // 16 bits split as the reader joins them: 5 bits red, 6 green, 5 blue
                int r = (v >> 11) & 0x1f, g = (v >> 5) & 0x3f, b = v & 0x1f;
                rgb[row * n + col] = (r << 19) | (g << 10) | (b << 3);
            }
        }
        String info = "{\"start_x\":" + lat0 + ",\"start_y\":" + lon0 + ",\"end_x\":" + (lat0 + HEIGHT_TILE_SIZE)
                + ",\"end_y\":" + (lon0 + HEIGHT_TILE_SIZE) + ",\"step_x\":" + HEIGHT_STEP + ",\"step_y\":" + HEIGHT_STEP
                + ",\"country\":0,\"uses_gps_coordinates\":true}";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(key + ".info"));
            zip.write(info.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(key + ".img"));
            zip.write(png(rgb, n, n));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** An RGB PNG of the given pixels, written plainly so no colour is changed on the way. */
    private static byte[] png(int[] rgb, int width, int height) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int c = rgb[y * width + x];
                raw.write((c >> 16) & 0xff);
                raw.write((c >> 8) & 0xff);
                raw.write(c & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8444;
        Path data = Paths.get(System.getProperty("skyline.data", "stubs/com/zendelix/stubs/skyline/data"));
        SkylineTileServer server = new SkylineTileServer(port, data);
        server.start();
        System.out.println("Skyline tile stand-in on https://127.0.0.1:" + server.getPort());
    }
}
