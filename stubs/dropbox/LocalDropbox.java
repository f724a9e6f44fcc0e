/*
 * Stand-in for the Dropbox API server, which can't be had here: a small HTTP server on 127.0.0.1 that keeps an
 * account's files in a folder and answers, with the JSON the Dropbox SDK parses, the routes the app calls:
 * files/list_folder and list_folder/continue, get_metadata, download, upload, list_folder/get_latest_cursor,
 * list_folder/longpoll, search, create_folder and delete. Requests other than the long poll must carry the
 * account's token. The app reaches it through DBClientFactory.BASE_URL.
 */
package dropbox;

import com.cyrivio.draico.db_v2.DropboxContentHasher;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Serves every route from one in-memory map of entries and a change log, both guarded by the
 * changes lock. It answers far less than the Dropbox API does: cursors are plain counts of
 * changes, and listings never page (has_more is always false), where Dropbox may split a listing
 * into pages.
 */
public class LocalDropbox {
    private final File root;
    private final String token;
    private final HttpServer server;
    /** Every change of the folder, in order: its number is the cursor after it. */
    private final List<String> changes = new ArrayList<String>();
    /** Path (lower case) → what the server knows of a file or folder. */
    private final Map<String, Entry> entries = new TreeMap<String, Entry>();
    private long revisions = 0x100000000L;
    private volatile boolean stopped;

    private static class Entry {
        String display, id, rev, clientModified, serverModified, hash;
        long size;
        boolean folder, deleted;
    }

    /** Serves the folder's files, as the account whose token is given, on a free port of 127.0.0.1. */
    public LocalDropbox(File root, String token) throws IOException {
        this.root = root;
        this.token = token;
        root.mkdirs();
        scan(root);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/2/files/", this::handle);
        server.start();
    }

    /** The base URL to give DBClientFactory.BASE_URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        synchronized (changes) {
            changes.notifyAll();
        }
    }

    /** Files already in the folder are on the server, as last changed on disk. */
    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String path = "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
            try {
                record(path, f.isDirectory(), f.isDirectory() ? null : new Date(f.lastModified()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (f.isDirectory()) scan(f);
        }
    }

    private static String time(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static Date parseTime(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s);
        } catch (Exception e) {
            return new Date();
        }
    }

    private File file(String path) {
        return new File(root, path.substring(1));
    }

    /** Notes a new state of the path: its metadata, a change, and a wake-up for long polls. */
    private Entry record(String path, boolean folder, Date clientModified) throws IOException {
        Entry e;
        synchronized (changes) {
            e = entries.get(path.toLowerCase());
            if (e == null) {
                e = new Entry();
                e.id = "id:" + Integer.toHexString(path.toLowerCase().hashCode()) + Long.toHexString(revisions);
                entries.put(path.toLowerCase(), e);
            }
            e.display = path;
            e.folder = folder;
            e.deleted = false;
            if (!folder) {
                byte[] data = Files.readAllBytes(file(path).toPath());
                MessageDigest hasher = new DropboxContentHasher();
                StringBuilder hex = new StringBuilder();
                for (byte b : hasher.digest(data)) hex.append(String.format("%02x", b));
                e.hash = hex.toString();
                e.size = data.length;
                e.rev = Long.toHexString(revisions++);
                e.clientModified = time(clientModified);
                e.serverModified = time(new Date());
            }
            changes.add(path.toLowerCase());
            changes.notifyAll();
        }
        return e;
    }

    private static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\');
            if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String metadata(Entry e) {
        String common = "\"name\":" + quote(name(e.display)) + ",\"path_lower\":" + quote(e.display.toLowerCase())
                + ",\"path_display\":" + quote(e.display);
        if (e.deleted) return "{\".tag\":\"deleted\"," + common + "}";
        if (e.folder) return "{\".tag\":\"folder\"," + common + ",\"id\":" + quote(e.id) + "}";
        return "{\".tag\":\"file\"," + common + ",\"id\":" + quote(e.id) + ",\"client_modified\":\"" + e.clientModified
                + "\",\"server_modified\":\"" + e.serverModified + "\",\"rev\":\"" + e.rev + "\",\"size\":" + e.size
                + ",\"is_downloadable\":true,\"content_hash\":\"" + e.hash + "\"}";
    }

    /** The fields of a flat JSON object (nested values are skipped). */
    private static Map<String, Object> args(String json) throws IOException {
        Map<String, Object> map = new HashMap<String, Object>();
        if (json == null || json.isEmpty()) return map;
        try (JsonParser p = new JsonFactory().createParser(json)) {
            p.nextToken();
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String field = p.getCurrentName();
                JsonToken t = p.nextToken();
                if (t == JsonToken.START_OBJECT || t == JsonToken.START_ARRAY) p.skipChildren();
                else if (t == JsonToken.VALUE_NUMBER_INT) map.put(field, p.getLongValue());
                else if (t == JsonToken.VALUE_TRUE || t == JsonToken.VALUE_FALSE) map.put(field, p.getBooleanValue());
                else map.put(field, p.getText());
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String json, byte[] body) throws IOException {
        byte[] data = body != null ? body : json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body != null ? "application/octet-stream" : "application/json");
        if (body != null) ex.getResponseHeaders().set("Dropbox-API-Result", json);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static void notFound(HttpExchange ex, String tag) throws IOException {
        send(ex, 409, "{\"error_summary\":\"" + tag + "/not_found/..\",\"error\":{\".tag\":\"" + tag + "\",\"" + tag
                + "\":{\".tag\":\"not_found\"}}}", null);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestURI().getPath().substring("/2/files/".length());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!route.equals("list_folder/longpoll") && !("Bearer " + token).equals(auth)) {
                send(ex, 401, "{\"error_summary\":\"invalid_access_token/..\",\"error\":{\".tag\":\"invalid_access_token\"}}", null);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            Map<String, Object> a = args(arg != null ? arg : new String(body, StandardCharsets.UTF_8));
            String path = (String) a.get("path");
            switch (route) {
                case "list_folder":
                case "list_folder/continue":
                case "list_folder/get_latest_cursor":
                    listFolder(ex, route, a);
                    break;
                case "list_folder/longpoll":
                    longpoll(ex, a);
                    break;
                case "get_metadata": {
                    Entry e = entries.get(path.toLowerCase());
                    if (e == null || e.deleted && !Boolean.TRUE.equals(a.get("include_deleted"))) notFound(ex, "path");
                    else send(ex, 200, metadata(e), null);
                    break;
                }
                case "download": {
                    Entry e = entries.get(path.toLowerCase());
                    if (e == null || e.deleted || e.folder) notFound(ex, "path");
                    else send(ex, 200, metadata(e), Files.readAllBytes(file(e.display).toPath()));
                    break;
                }
                case "upload": {
                    Entry known = entries.get(path.toLowerCase());
                    if (known != null && !known.deleted) path = known.display;
                    // The file is always overwritten, and the mode and autorename arguments are
                    // ignored. Dropbox's default add mode instead answers a conflict, or renames
                    // the upload, when a different file is already at the path.
                    file(path).getParentFile().mkdirs();
                    Files.write(file(path).toPath(), body);
                    Date modified = a.get("client_modified") != null ? parseTime((String) a.get("client_modified")) : new Date();
                    send(ex, 200, metadata(record(path, false, modified)), null);
                    break;
                }
                case "create_folder":
                    // A folder that already exists is recorded again and answered with success,
                    // where Dropbox answers a path conflict.
                    file(path).mkdirs();
                    send(ex, 200, metadata(record(path, true, null)), null);
                    break;
                case "delete": {
                    Entry e = entries.get(path.toLowerCase());
                    if (e == null || e.deleted) {
                        notFound(ex, "path_lookup");
                        break;
                    }
                    String before = metadata(e);
                    file(e.display).delete();
                    synchronized (changes) {
                        e.deleted = true;
                        changes.add(path.toLowerCase());
                        changes.notifyAll();
                    }
                    send(ex, 200, before, null);
                    break;
                }
                case "search": {
                    String query = ((String) a.get("query")).toLowerCase();
                    StringBuilder matches = new StringBuilder();
                    for (Entry e : entries.values()) {
                        // Only names are matched, anywhere in the account, and the path, start,
                        // max_results and mode arguments are ignored. Dropbox limits a search to
                        // the path given and pages its results.
                        if (e.deleted || !name(e.display).toLowerCase().contains(query)) continue;
                        if (matches.length() > 0) matches.append(',');
                        matches.append("{\"match_type\":{\".tag\":\"filename\"},\"metadata\":").append(metadata(e)).append('}');
                    }
                    send(ex, 200, "{\"matches\":[" + matches + "],\"more\":false,\"start\":0}", null);
                    break;
                }
                default:
                    send(ex, 404, "{\"error_summary\":\"unknown route\"}", null);
            }
        } catch (Exception e) {
            send(ex, 500, "{\"error_summary\":" + quote(String.valueOf(e)) + "}", null);
        }
    }

    /** A full listing has every entry, deleted ones too; a cursor's listing has what changed after it. */
    private void listFolder(HttpExchange ex, String route, Map<String, Object> a) throws IOException {
        StringBuilder list = new StringBuilder();
        int cursor;
        synchronized (changes) {
            cursor = changes.size();
            if (route.equals("list_folder/get_latest_cursor")) {
                send(ex, 200, "{\"cursor\":\"" + cursor + "\"}", null);
                return;
            }
            List<String> paths = new ArrayList<String>();
            // A full listing here holds every entry ever recorded, deleted ones included, whatever
            // path, recursive or include_deleted the request gives. Dropbox lists only the folder
            // asked for, its subfolders' contents only when recursive is set, and deleted entries
            // only on request.
            if (route.equals("list_folder")) paths.addAll(entries.keySet());
            else {
                for (String p : changes.subList(Integer.parseInt((String) a.get("cursor")), cursor))
                    if (!paths.contains(p)) paths.add(p);
            }
            for (String p : paths) {
                Entry e = entries.get(p);
                if (list.length() > 0) list.append(',');
                list.append(metadata(e));
            }
        }
        send(ex, 200, "{\"entries\":[" + list + "],\"cursor\":\"" + cursor + "\",\"has_more\":false}", null);
    }

    /** Answers when the folder changes after the cursor, or when the timeout has passed. */
    private void longpoll(HttpExchange ex, Map<String, Object> a) throws IOException {
        int cursor = Integer.parseInt((String) a.get("cursor"));
        long timeout = a.get("timeout") != null ? (Long) a.get("timeout") * 1000 : 30000;
        long end = System.currentTimeMillis() + timeout;
        boolean changed;
        synchronized (changes) {
            while (!(changed = changes.size() > cursor) && System.currentTimeMillis() < end && !stopped) {
                try {
                    changes.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        send(ex, 200, "{\"changes\":" + changed + "}", null);
    }

    /** Starts the server on the folder given, for the token given, and prints its base URL. */
    public static void main(String[] args) throws IOException {
        System.out.println(new LocalDropbox(new File(args[0]), args[1]).url());
    }
}
