/*
 * Stand-in for the carrier platform server (no package exists): a JDK HTTP server on 127.0.0.1 that checks
 * each request's sign, decodes its paras and answers the app API (/vpn/api/...), getOrderKey.do for the VPN,
 * the web pages the app opens, images and the APK files. The data and rules live in Platform.
 */
package stubs.platform;

import com.cn21.lib.log.HashUtil;
import com.cn21.lib.log.Md5Utils;
import com.cn21.lib.log.UrlEncoder;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PlatformServer {
    public static final int DEFAULT_PORT = 18760;
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static PlatformServer current;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Platform platform;

    private PlatformServer(int port) throws IOException {
        platform = new Platform(loadData());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        platform.base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::page);
        http.createContext("/vpn/api/", this::api);
        http.createContext("/api/", this::orderKey);
        http.createContext("/apk/", this::apkFile);
        http.createContext("/img/", this::image);
        http.createContext("/weixinshare/", this::sharePage);
        http.createContext("/api/appReportRest/", new ReportHandler());
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port), replacing one already running. */
    public static synchronized PlatformServer start(int port) throws IOException {
        stop();
        current = new PlatformServer(port);
        return current;
    }

    public static synchronized void stop() {
        if (current != null) {
            current.http.stop(0);
            current.pool.shutdownNow();
            current = null;
        }
    }

    /** The running server, or null. */
    public static synchronized PlatformServer current() {
        return current;
    }

    /** The running server's state (see Platform's public methods), or null. */
    public static synchronized Platform platform() {
        return current == null ? null : current.platform;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return platform.base;
    }

    /** Port from args[0], else system property flowcon.platform.port, else 18760. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("flowcon.platform.port", DEFAULT_PORT);
        // The server's dispatcher thread keeps the JVM running.
        System.out.println("Platform stand-in listening on " + start(port).baseUrl());
    }

    /** platform.json from the class path, else the file given by -Dflowcon.platform.data, else the source tree. */
    static JsonObject loadData() throws IOException {
        InputStream in = PlatformServer.class.getResourceAsStream("platform.json");
        if (in == null) {
            File f = new File(System.getProperty("flowcon.platform.data", "stubs/host/stubs/platform/platform.json"));
            in = Files.newInputStream(f.toPath());
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    // ---- wire format ----

    /** Form fields of the query string and body; values are taken raw (split on '&', then the first '='). */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (Map.Entry<String, String> e : fields(query).entrySet()) {
                try {
                    f.put(e.getKey(), URLDecoder.decode(e.getValue(), "UTF-8"));
                } catch (IllegalArgumentException bad) {
                    f.put(e.getKey(), e.getValue());
                }
            }
        }
        f.putAll(fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        return f;
    }

    static Map<String, String> fields(String s) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String part : s.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) f.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return f;
    }

    /** Checks appId and sign of an envelope and returns the decoded inner params. */
    Map<String, String> open(Map<String, String> f, boolean vpnSign) {
        String paras = f.getOrDefault("paras", ""), expected;
        if (!platform.appId.equals(f.get("appId"))) throw new Platform.Fail(10001, "应用ID无效");
        if (vpnSign) {
            expected = Md5Utils.md5Hex(f.get("appId") + f.get("clientType") + f.get("format") + paras + platform.appSecret);
        } else {
            expected = HashUtil.toHex(HashUtil.hashWithKey(f.get("appId") + f.get("clientType") + f.get("format")
                    + f.get("version") + f.get("deviceId") + f.get("os") + f.get("appDownChannel") + paras, platform.appSecret));
        }
        if (!expected.equalsIgnoreCase(f.getOrDefault("sign", ""))) throw new Platform.Fail(10001, "签名错误");
        try {
            return paras.isEmpty() ? new HashMap<>() : fields(new UrlEncoder().decode(paras, "UTF-8",
                    Md5Utils.digest(platform.appSecret.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new Platform.Fail(10001, "参数解密失败");
        }
    }

    static String envelope(int code, String msg, JsonElement detail) {
        JsonObject r = new JsonObject();
        r.addProperty("resCode", code);
        r.addProperty("resMsg", msg);
        if (detail != null) r.add("detail", detail);
        return new GsonBuilder().disableHtmlEscaping().serializeNulls().create().toJson(r);
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void sendHtml(HttpExchange ex, int status, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
        send(ex, status, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- handlers ----

    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
        if (path.startsWith("/vpn/api/common/")) {
            page(ex);
            return;
        }
        try {
            Map<String, String> p = open(form(ex), false);
            if (name.equals("appDetail")) {
                appDetail(ex, p);
                return;
            }
            if (name.equals("packageQuery")) {
                packageQuery(ex, p);
                return;
            }
            Function<Map<String, String>, JsonElement> endpoint = platform.endpoints.get(name);
            if (endpoint == null) {
                send(ex, 404, "application/json;charset=utf-8", envelope(404, "无此接口", null).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonElement detail;
            synchronized (platform) {
                detail = endpoint.apply(p);
            }
            sendJson(ex, envelope(10000, "成功", detail));
        } catch (Platform.Fail f) {
            sendJson(ex, envelope(f.code, f.getMessage(), f.detail));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, envelope(10099, "平台内部错误", null));
        }
    }

    /** getOrderKey.do (VpnApiClient's path /api/v1/0/getOrderKey.do), signed the VPN way. */
    private void orderKey(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().endsWith("/getOrderKey.do")) {
            sendHtml(ex, 404, "404", "没有这个页面");
            return;
        }
        try {
            Map<String, String> p = open(form(ex), true);
            synchronized (platform) {
                sendJson(ex, envelope(10000, "成功", platform.getOrderKey(p)));
            }
        } catch (Platform.Fail f) {
            sendJson(ex, envelope(f.code, f.getMessage(), f.detail));
        }
    }

    /** "My mobile traffic": the caller's orders and their flow, as HTML (errors as the JSON envelope). */
    private void packageQuery(HttpExchange ex, Map<String, String> p) throws IOException {
        StringBuilder b = new StringBuilder();
        synchronized (platform) {
            Platform.Account a = platform.user(p, true);
            b.append("<p>手机号码：").append(a.mobile).append("　归属地：").append(a.province).append("</p><table border=\"1\">")
                    .append("<tr><th>流量包</th><th>状态</th><th>总量(KB)</th><th>已用(KB)</th><th>剩余(KB)</th><th>到期</th></tr>");
            for (Platform.Order o : platform.orders(a.mobile)) {
                if (o.status < 2 || o.status > 3) continue;
                long[] f = platform.flowFigures(o.orderId);
                b.append("<tr><td>").append(Platform.str(o.pkg, "packageFullName")).append("</td><td>")
                        .append(o.status == 3 ? "生效中" : "处理中").append("</td><td>").append(f[0]).append("</td><td>")
                        .append(f[1]).append("</td><td>").append(f[2]).append("</td><td>").append(platform.time(o.endTime)).append("</td></tr>");
            }
        }
        sendHtml(ex, 200, "我的手机流量", b.append("</table>").toString());
    }

    /** FC@appDetail: an app's page with the packages that cover it (signed envelope in the query). */
    private void appDetail(HttpExchange ex, Map<String, String> p) throws IOException {
        String app = p.getOrDefault("appPackageName", "");
        StringBuilder b = new StringBuilder("<ul>");
        String title;
        synchronized (platform) {
            JsonObject info = platform.app(app);
            title = info == null ? app : Platform.str(info, "appName");
            if (info == null) b.append("<li>该应用暂不支持专属流量</li>");
            for (JsonElement e : platform.data.getAsJsonArray("packages")) {
                JsonObject pkg = e.getAsJsonObject();
                if (info != null && platform.covers(pkg, app)) b.append("<li>").append(Platform.str(pkg, "packageFullName"))
                        .append("　").append(Platform.dbl(pkg, "salePrice")).append("元</li>");
            }
        }
        sendHtml(ex, 200, title, b.append("</ul>").toString());
    }

    /** Plain pages: /jsp/... (and the feedback page), titled from platform.json "pages". */
    private void page(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String file = path.substring(path.lastIndexOf('/') + 1).split("&")[0];
        JsonElement page = platform.data.getAsJsonObject("pages").get(file);
        if (page == null) {
            sendHtml(ex, 404, "404", "没有这个页面：" + path);
        } else {
            String tab = form(ex).get("tab");
            sendHtml(ex, 200, page.getAsJsonArray().get(0).getAsString(), "<p>" + platform.fill(page.getAsJsonArray().get(1).getAsString())
                    + "</p>" + (tab == null ? "" : "<p>问题分类：" + tab + "</p>"));
        }
    }

    /** The order share page: the package, its apps, numbers and sharer from the link's query, and the app's download. */
    private void sharePage(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex);
        if (q.get("packageFullName") == null) {
            sendHtml(ex, 404, "404", "没有要分享的流量包");
            return;
        }
        StringBuilder b = new StringBuilder("<p>流量包：").append(html(q.get("packageName"))).append("</p><p>专属应用：")
                .append(html(String.join("、", q.getOrDefault("bindAppNames", "").split("\\|")))).append("</p>")
                .append("<p>流量：").append(html(q.get("size"))).append("，价格：").append(html(q.get("price")))
                .append("（原价").append(html(q.get("normalPrice"))).append("）</p>");
        if (q.get("promotion") != null) b.append("<p>").append(html(q.get("promotion"))).append("</p>");
        if (q.get("mobile") != null) b.append("<p>分享人：").append(html(q.get("mobile"))).append("（").append(html(q.get("province"))).append("）</p>");
        String version = Platform.str(platform.data.getAsJsonObject("version"), "versionName");
        b.append("<a href=\"").append(platform.base).append("/apk/flowcon-").append(version).append(".apk\">下载客户端领取</a>");
        sendHtml(ex, 200, html(q.get("packageFullName")), b.toString());
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A solid square PNG whose colour comes from the path (app logos, discovery icons, share logo). */
    private void image(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.endsWith(".png")) {
            sendHtml(ex, 404, "404", path);
            return;
        }
        byte[] png = FILES.computeIfAbsent(path, k -> {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            int rgb = Integer.parseInt(Md5Utils.md5Hex(k).substring(0, 6), 16);
            for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
        ranged(ex, "image/png", png);
    }

    /**
     * A real Android package named after the file, made by the machine's aapt from a manifest (package, version
     * code and name) and a payload asset of about kb KB; computed when first asked, the same bytes on every call.
     */
    static byte[] apk(String name, String packageName, int versionCode, String versionName, int kb) {
        return FILES.computeIfAbsent("/apk/" + name + ".apk", k -> {
            try {
                Path dir = Files.createTempDirectory("apk");
                Files.createDirectories(dir.resolve("assets"));
                Files.write(dir.resolve("AndroidManifest.xml"), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\""
                        + versionName + "\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
                byte[] filler = new byte[kb * 1024];
                new Random(name.hashCode()).nextBytes(filler);
                Files.write(dir.resolve("assets/payload.bin"), filler);
                Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir.resolve("AndroidManifest.xml").toString(),
                        "-A", dir.resolve("assets").toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                        "-F", dir.resolve("out.apk").toString()).redirectErrorStream(true).start();
                String log = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (aapt.waitFor() != 0) throw new IllegalStateException("aapt: " + log);
                byte[] apk = Files.readAllBytes(dir.resolve("out.apk"));
                try (java.util.stream.Stream<Path> files = Files.walk(dir)) {
                    files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
                return apk;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** An app's package file: named after the app's package, version 1. */
    static byte[] appApk(String app, int kb) {
        return apk(app, app, 1, "1.0", kb);
    }

    private void apkFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring("/apk/".length()).replaceAll("\\.apk$", "");
        JsonObject version = platform.data.getAsJsonObject("version");
        JsonObject app = platform.app(name);
        if (name.equals("flowcon-" + Platform.str(version, "versionName"))) {
            ranged(ex, "application/vnd.android.package-archive", apk(name, "com.cn21.flowcon", Platform.num(version, "versionNo"),
                    Platform.str(version, "versionName"), Platform.num(version, "apkKB")));
        } else if (app != null && path.endsWith(".apk")) {
            ranged(ex, "application/vnd.android.package-archive", appApk(name, Platform.num(app, "apkKB")));
        } else {
            sendHtml(ex, 404, "404", "没有这个文件：" + path);
        }
    }

    /** Serves bytes with Content-Length, Accept-Ranges and a single "Range: bytes=a-b" (206/416); HEAD sends headers only. */
    static void ranged(HttpExchange ex, String type, byte[] body) throws IOException {
        int from = 0, to = body.length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, body.length - Integer.parseInt(m.group(2)));
            } else {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from >= body.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = to - from + 1;
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(status, length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, from, length);
        }
    }
}
