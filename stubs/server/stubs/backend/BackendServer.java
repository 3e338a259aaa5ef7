// Stand-in for the app's HTTP backend (svc2.service.example): serves the update files (app info,
// device list, firmware history), the suitable-firmware answer, the update log and the firmware
// file from a data folder, and keeps every report and uploaded log file in a store folder.
// Answers come from the data files, read on each request; the firmware's MD5 is computed from the
// file unless its entry names one. Every request is printed.
// Usage: BackendServer <port, 0 = any> [data=stubs/data/backend] [store=stubs/data/store]
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendServer {
    private final File data;
    private final File store;
    private final HttpServer server;
    private final AtomicInteger count = new AtomicInteger();

    public BackendServer(int port, File data, File store) throws IOException {
        this.data = data;
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts serving; returns the port. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 1 ? args[1] : "stubs/data/backend");
        File store = new File(args.length > 2 ? args[2] : "stubs/data/store");
        int port = new BackendServer(Integer.parseInt(args[0]), data, store).start();
        System.out.println("backend stand-in on http://127.0.0.1:" + port + ", data " + data + ", store " + store);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " (" + body.length + " bytes)");
        try {
            if (path.startsWith("/mirror_oss/mirror.fr/update/")) {
                send(ex, 200, "application/json", new File(data, "update/" + new File(path).getName()));
            } else if (path.equals("/mirror_admin/product_files/devices/suitable")) {
                send(ex, 200, suitable(ex));
            } else if (path.equals("/gamectrllist/data")) {
                send(ex, 200, updateLog(query(ex).get("json")));
            } else if (path.startsWith("/firmware/")) {
                send(ex, 200, "application/octet-stream", new File(data, "firmware/" + new File(path).getName()));
            } else if (path.startsWith("/mirror_app/access_logs")) {
                send(ex, 200, report(path, body));
            } else if (path.matches("/sage-admin/apps/[^/]+/logs")) {
                send(ex, 200, upload(path.split("/")[3], ex.getRequestHeaders().getFirst("Content-Type"), body));
            } else {
                send(ex, 404, "{\"errorCode\":\"404\",\"errorMessage\":\"no such path\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{\"errorCode\":\"500\",\"errorMessage\":\"" + e + "\"}");
        }
    }

    /**
     * The firmware entry of suitable.json for the asked vid and pid, flat and without an errorCode,
     * with the file's URL and MD5 added; else the data file's noMatch answer.
     */
    private String suitable(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        JsonObject all = readJson("suitable.json").getAsJsonObject();
        for (JsonElement e : all.getAsJsonArray("firmware")) {
            JsonObject fw = e.getAsJsonObject().deepCopy();
            if (!q.get("vid").equals(fw.remove("vid").getAsString()) || !q.get("pid").equals(fw.remove("pid").getAsString())) {
                continue;
            }
            String name = fw.remove("file").getAsString();
            byte[] bytes = Files.readAllBytes(new File(data, "firmware/" + name).toPath());
            String md5 = md5(bytes);
            fw.addProperty("imgFileUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + "/firmware/" + name);
            if (!fw.has("imgMd5Value")) {
                fw.addProperty("imgMd5Value", md5);
            }
            System.out.println("  firmware " + name + ": " + bytes.length + " bytes, md5 " + md5 + ", served md5 " + fw.get("imgMd5Value").getAsString());
            return fw.toString();
        }
        return all.get("noMatch").toString();
    }

    /** Answers a getUpdateLog command from update-log.json, one page of each list with its count. */
    private String updateLog(String json) throws IOException {
        JsonObject cmd = new JsonParser().parse(json).getAsJsonObject();
        System.out.println("  " + cmd);
        JsonObject log = readJson("update-log.json").getAsJsonObject();
        if (!"getUpdateLog".equals(cmd.get("cmd").getAsString())) {
            return log.get("unknownCmd").toString();
        }
        int limit = cmd.get("limit").getAsInt();
        int from = (cmd.get("page").getAsInt() - 1) * limit;
        JsonObject answer = new JsonObject();
        answer.add("errorCode", log.get("errorCode"));
        answer.add("errorMessage", log.get("errorMessage"));
        for (String list : new String[]{"apps", "devices"}) {
            JsonArray entries = log.getAsJsonArray(list);
            JsonArray page = new JsonArray();
            for (int i = from; i < entries.size() && i < from + limit; i++) {
                page.add(entries.get(i));
            }
            JsonObject part = new JsonObject();
            part.addProperty("count", entries.size());
            part.add("data", page);
            answer.add(list, part);
        }
        return answer.toString();
    }

    /** Keeps a posted report as reports/<n>-<kind>.json. */
    private String report(String path, byte[] body) throws IOException {
        String kind = path.equals("/mirror_app/access_logs") ? "access" : new File(path).getName();
        File file = new File(store, "reports/" + System.currentTimeMillis() + "-" + count.incrementAndGet() + "-" + kind + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        System.out.println("  stored " + file + ": " + new String(body, StandardCharsets.UTF_8));
        return "{\"errorCode\":\"OK\",\"errorMessage\":\"\"}";
    }

    /** Keeps each "files" part of a multipart upload as logs/<appName>/<file name>. */
    private String upload(String appName, String contentType, byte[] body) throws IOException {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int files = 0;
        for (int at = indexOf(body, boundary, 0); at >= 0; ) {
            int next = indexOf(body, boundary, at + boundary.length);
            int start = indexOf(body, headEnd, at);
            if (next < 0 || start < 0) {
                break;
            }
            String head = new String(body, at, start - at, StandardCharsets.UTF_8);
            int name = head.indexOf("filename=\"");
            if (head.contains("name=\"files\"") && name >= 0) {
                String fileName = new File(head.substring(name + 10, head.indexOf('"', name + 10))).getName();
                File file = new File(store, "logs/" + new File(appName).getName() + "/" + fileName);
                file.getParentFile().mkdirs();
                // the part's content ends with the CRLF before the next boundary
                Files.write(file.toPath(), java.util.Arrays.copyOfRange(body, start + 4, next - 2));
                System.out.println("  stored " + file + " (" + file.length() + " bytes)");
                files++;
            }
            at = next;
        }
        return files > 0 ? "{\"errorCode\":\"OK\",\"errorMessage\":\"\"}" : "{\"errorCode\":\"400\",\"errorMessage\":\"no files\"}";
    }

    private JsonElement readJson(String name) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        System.out.println("  -> " + status + " " + json);
        write(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "{\"errorCode\":\"404\",\"errorMessage\":\"no such file\"}");
            return;
        }
        System.out.println("  -> " + status + " " + file + " (" + file.length() + " bytes)");
        write(ex, status, type, Files.readAllBytes(file.toPath()));
    }

    // A fixed-length body: the answer carries its real Content-Length and no Content-Encoding.
    private static void write(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
