/* Stand-in for the GarsaTro API server (api/2), which can't be had here: it serves, from a data
 * folder of files, the endpoints the app calls (GarsaTroAPI builds every URL). */
package com.garsatro.apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A local stand-in for the GarsaTro API, listening on 127.0.0.1. Every answer comes from files
 * in a data folder laid out as follows ({@code <dt>} is a device type: {@code ap1}, {@code ap2}
 * or {@code at}):
 * <pre>
 * accounts/&lt;account&gt;/account.json                       {"email", "user", "mixpanelId"}: the login of the account
 * accounts/&lt;account&gt;/projects/&lt;project&gt;/app.json          the project's entry in the project list
 * accounts/&lt;account&gt;/projects/&lt;project&gt;/icon.png          the project icon
 * accounts/&lt;account&gt;/projects/&lt;project&gt;/released.json     the released snapshot id, a bare JSON string
 * accounts/&lt;account&gt;/projects/&lt;project&gt;/snapshots/&lt;snapshot&gt;/&lt;dt&gt;.json, else any.json   its ProjectData
 * accounts/&lt;account&gt;/projects/&lt;project&gt;/snapshots/&lt;snapshot&gt;/assets/{1x,2x}/&lt;asset path&gt;
 * accounts/&lt;account&gt;/projects/&lt;project&gt;/wd/&lt;dt&gt;.json, else any.json                    working draft's ProjectData
 * accounts/&lt;account&gt;/projects/&lt;project&gt;/wd/assets/{1x,2x}/&lt;asset path&gt;
 * </pre>
 * ProjectData files hold {@code app}, {@code sections} and {@code files} without a {@code success}
 * key: a snapshot's data is served as it is, a working draft's with {@code "success": true} added.
 * URL paths, under {@code /api/2/} (GET only; anything else is 404):
 * <pre>
 * login?email=E&amp;pass=P&amp;version=2                  {"success":true,"account",...} for the account whose e-mail is E
 * &lt;account&gt;/apps/&lt;dt&gt;                               {"success":true,"apps":[every app.json]}
 * app/&lt;account&gt;/&lt;project&gt;                             released.json
 * app/&lt;account&gt;/&lt;project&gt;/&lt;snapshot&gt;/&lt;dt&gt;                the snapshot's data
 * app/&lt;account&gt;/&lt;project&gt;/&lt;snapshot&gt;/{1x,2x}/&lt;path&gt;    a snapshot asset (path percent- or form-decoded)
 * &lt;account&gt;/&lt;project&gt;/wd/&lt;dt&gt;                          the working draft's data
 * &lt;account&gt;/&lt;project&gt;/asset/{1x,2x}/&lt;path&gt;              a working-draft asset
 * &lt;account&gt;/&lt;project&gt;/icon                             icon.png
 * </pre>
 * The password is not checked: the sign-in service is not rebuilt.
 */
public class ApiStubServer {
    private static final String API_PREFIX = "/api/2/";
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final List<String> DEVICE_TYPES = Arrays.asList("ap1", "ap2", "at");
    private static final List<String> SCALES = Arrays.asList("1x", "2x");
    private static final Map<String, String> CONTENT_TYPES = new HashMap<>();

    static {
        CONTENT_TYPES.put("json", "application/json");
        CONTENT_TYPES.put("js", "application/javascript");
        CONTENT_TYPES.put("css", "text/css");
        CONTENT_TYPES.put("svg", "image/svg+xml");
        CONTENT_TYPES.put("ttf", "font/ttf");
        CONTENT_TYPES.put("otf", "font/otf");
        CONTENT_TYPES.put("mp3", "audio/mpeg");
        CONTENT_TYPES.put("mp4", "video/mp4");
        CONTENT_TYPES.put("pdf", "application/pdf");
    }

    private final File mDataDir;
    private final int mRequestedPort;
    private final Gson mGson = new Gson();
    private HttpServer mServer;

    /**
     * @param dataDir the data folder (see the class comment)
     * @param port    the port to listen on, 0 for any free one
     */
    public ApiStubServer(File dataDir, int port) {
        mDataDir = dataDir.getAbsoluteFile();
        mRequestedPort = port;
    }

    /** Starts listening on 127.0.0.1. */
    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mRequestedPort), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                // A malformed URL or data file
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        mServer.start();
    }

    /** Stops listening. */
    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** @return the port it listens on (the one it got when started with port 0) */
    public int getPort() {
        return mServer != null ? mServer.getAddress().getPort() : mRequestedPort;
    }

    /** @return the API host for {@code GarsaTroAPI.setApiHost}, e.g. {@code http://127.0.0.1:8080} */
    public String getApiHost() {
        return "http://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith(API_PREFIX)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String rest = path.substring(API_PREFIX.length());
        String[] s = rest.split("/", -1);
        int n = s.length;
        File project = n >= 3 ? file("accounts", s["app".equals(s[0]) ? 1 : 0], "projects",
                s["app".equals(s[0]) ? 2 : 1]) : null;
        byte[] body = null;
        String type = JSON_TYPE;
        if ("app".equals(s[0]) && n >= 6 && SCALES.contains(s[4])) {
            File asset = asset(file(project, "snapshots", s[3], "assets", s[4]), rest, 5);
            body = read(asset);
            type = contentType(asset);
        } else if ("app".equals(s[0]) && n == 5 && DEVICE_TYPES.contains(s[4])) {
            body = read(data(file(project, "snapshots", s[3]), s[4]));
        } else if ("app".equals(s[0]) && n == 3) {
            body = read(file(project, "released.json"));
        } else if (n >= 5 && "asset".equals(s[2]) && SCALES.contains(s[3])) {
            File asset = asset(file(project, "wd", "assets", s[3]), rest, 4);
            body = read(asset);
            type = contentType(asset);
        } else if (n == 4 && "wd".equals(s[2]) && DEVICE_TYPES.contains(s[3])) {
            byte[] data = read(data(file(project, "wd"), s[3]));
            if (data != null) {
                JsonObject draft = new JsonObject();
                draft.addProperty("success", true);
                for (Map.Entry<String, JsonElement> e : parse(data).getAsJsonObject().entrySet()) {
                    draft.add(e.getKey(), e.getValue());
                }
                body = json(draft);
            }
        } else if (n == 3 && "icon".equals(s[2])) {
            body = read(file(project, "icon.png"));
            type = "image/png";
        } else if (n == 3 && "apps".equals(s[1]) && DEVICE_TYPES.contains(s[2])) {
            body = projectList(file("accounts", s[0], "projects"));
        } else if (n == 1 && "login".equals(s[0])) {
            body = login(query(exchange.getRequestURI().getRawQuery(), "email"));
        }
        if (body == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, type, body);
        }
    }

    /** The login answer for the account whose account.json has this e-mail. */
    private byte[] login(String email) throws IOException {
        JsonObject answer = new JsonObject();
        File[] accounts = file("accounts").listFiles();
        for (File account : accounts != null ? accounts : new File[0]) {
            byte[] data = read(new File(account, "account.json"));
            JsonObject login = data != null ? parse(data).getAsJsonObject() : null;
            if (login != null && login.has("email") && login.get("email").getAsString().equals(email)) {
                answer.addProperty("success", true);
                answer.addProperty("account", account.getName());
                answer.add("user", login.get("user"));
                answer.add("mixpanelId", login.get("mixpanelId"));
                return json(answer);
            }
        }
        answer.addProperty("success", false);
        answer.addProperty("error", "Unknown e-mail or password");
        return json(answer);
    }

    /** The project list of an account: every project's app.json. */
    private byte[] projectList(File projectsDir) throws IOException {
        if (projectsDir == null || !projectsDir.isDirectory()) {
            return null;
        }
        File[] projects = projectsDir.listFiles();
        Arrays.sort(projects);
        JsonArray apps = new JsonArray();
        for (File project : projects) {
            byte[] app = read(new File(project, "app.json"));
            if (app != null) {
                apps.add(parse(app));
            }
        }
        JsonObject list = new JsonObject();
        list.addProperty("success", true);
        list.add("apps", apps);
        return json(list);
    }

    /** The ProjectData file of a device type, else any.json. */
    private File data(File dir, String deviceType) {
        File data = file(dir, deviceType + ".json");
        return data != null && data.isFile() ? data : file(dir, "any.json");
    }

    /** The asset file named by what follows the {@code skip}-th slash of the raw API path. */
    private File asset(File scaleDir, String rest, int skip) throws UnsupportedEncodingException {
        int at = 0;
        for (int i = 0; i < skip; i++) {
            at = rest.indexOf('/', at) + 1;
        }
        return file(scaleDir, URLDecoder.decode(rest.substring(at), "UTF-8").split("/", -1));
    }

    private File file(String... parts) {
        return file(mDataDir, parts);
    }

    /** A file under the data folder, or null for an empty, "." or ".." part (or a null parent). */
    private static File file(File parent, String... parts) {
        File f = parent;
        for (String part : parts) {
            if (f == null || part.isEmpty() || ".".equals(part) || "..".equals(part)
                    || part.indexOf('\\') >= 0) {
                return null;
            }
            f = new File(f, part);
        }
        return f;
    }

    private static byte[] read(File f) throws IOException {
        return f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    private static String contentType(File f) {
        String name = f != null ? f.getName() : "";
        String type = CONTENT_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH));
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        return type != null ? type : "application/octet-stream";
    }

    private static String query(String rawQuery, String key) throws UnsupportedEncodingException {
        for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0]) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static JsonElement parse(byte[] data) {
        return new JsonParser().parse(new String(data, StandardCharsets.UTF_8));
    }

    private byte[] json(JsonElement element) {
        return mGson.toJson(element).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Serves a data folder until the process is ended.
     *
     * @param args optional: the data folder (default {@code stubs/api-data}), the port (default 0: any free one)
     */
    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/api-data");
        if (!new File(dataDir, "accounts").isDirectory()) {
            System.err.println("No accounts/ folder in " + dataDir);
            System.exit(2);
        }
        ApiStubServer server = new ApiStubServer(dataDir, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        server.start();
        System.out.println("GarsaTro API stand-in serving " + dataDir + " at " + server.getApiHost() + API_PREFIX);
    }
}
