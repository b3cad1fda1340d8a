/*
 * Stand-in for the UED APM report server (no package exists), mounted by PlatformServer under /api/appReportRest/.
 * It gives out sessions (sid and report key) and APM ids, answers authenticate, and decodes each report
 * (Base64, gunzip, AES by the session's key, as com.cn21.ued.apm.data.user.ApmUser encodes it) into rows:
 * one map per record ("type=...,key=value,..."), plus its endpoint and sid. Reports of an unknown sid get
 * {"code":-1}; accepted ones {"code":0,"key":...}.
 */
package stubs.platform;

import com.cn21.lib.log.Md5Utils;
import com.cn21.lib.log.UrlEncoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class ReportHandler implements HttpHandler {
    /** The product the app's manifest names (UED_APM_APP_ID / UED_APM_APP_KEY). */
    public static final String PRODUCT_ID = "flowcon-apm", PUBLIC_KEY = "flowcon-apm-key";
    private static final List<String> REPORTS = Arrays.asList("packages", "userEvent", "userBehavior", "customEvent", "httpRecord");
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static final List<Map<String, String>> ROWS = new ArrayList<>();

    /** A copy of the rows received so far. */
    public static List<Map<String, String>> rows() {
        synchronized (ROWS) {
            return new ArrayList<>(ROWS);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), op = path.substring(path.lastIndexOf('/') + 1);
        String reply;
        try (InputStream in = ex.getRequestBody()) {
            reply = answer(op, form(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            reply = "{\"code\":1,\"key\":\"\",\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private String answer(String op, Map<String, String> p) throws Exception {
        if (op.equals("authenticate")) {
            String plain = p.get("appKey") + p.get("time");
            String key = Base64.getEncoder().encodeToString(Md5Utils.md5Hex(plain).getBytes(StandardCharsets.UTF_8));
            boolean ok = plain.equals(new UrlEncoder().decode(p.get("secret"), "UTF-8", key));
            return ok ? json(0, "productId", PRODUCT_ID, "publicKey", PUBLIC_KEY) : json(1);
        }
        if (!REPORTS.contains(op) && !op.equals("session") && !op.equals("requestId")) return null;
        if (!PRODUCT_ID.equals(p.get("productId"))) return json(1);
        if (op.equals("requestId"))
            return json(0, "apmid", Md5Utils.md5Hex(PRODUCT_ID + p.get("deviceId")), "createTime", String.valueOf(System.currentTimeMillis()));
        if (!PUBLIC_KEY.equals(p.get("publicKey"))) return json(1);
        if (op.equals("session")) {
            String sid = UUID.randomUUID().toString().replace("-", ""), key = Md5Utils.md5Hex(sid + System.nanoTime());
            SESSIONS.put(sid, key);
            // strategy 4: upload on any network.
            return json(0, "sid", sid, "key", key, "time", String.valueOf(System.currentTimeMillis()), "strategy", "4");
        }
        String sid = p.get("sid"), key = sid == null ? null : SESSIONS.get(sid);
        if (key == null) return json(-1, "key", "");
        String plain = new UrlEncoder().decode(gunzip(Base64.getDecoder().decode(p.get("data"))), "UTF-8", key);
        List<Map<String, String>> rows = new ArrayList<>();
        for (String record : plain.split("[\t\r\n]+")) {
            if (record.isEmpty() || record.equals("-")) continue;
            Map<String, String> row = new LinkedHashMap<>();
            row.put("endpoint", op);
            row.put("sid", sid);
            for (String pair : record.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) row.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            rows.add(row);
        }
        synchronized (ROWS) {
            ROWS.addAll(rows);
        }
        return json(0, "key", key);
    }

    private static String gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    private static String json(int code, String... pairs) {
        StringBuilder sb = new StringBuilder("{\"code\":").append(code);
        for (int i = 0; i < pairs.length; i += 2)
            sb.append(",\"").append(pairs[i]).append("\":\"").append(pairs[i + 1]).append('"');
        return sb.append('}').toString();
    }
}
