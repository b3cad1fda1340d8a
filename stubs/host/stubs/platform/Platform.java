/*
 * Stand-in for the carrier platform server (no package exists): its data (platform.json), accounts,
 * access tokens, orders and the business rules behind every endpoint. Served over HTTP by PlatformServer.
 */
package stubs.platform;

import com.cn21.lib.log.Md5Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class Platform {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final long FOREVER = LocalDateTime.of(2099, 12, 31, 23, 59, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

    /** An error answer: resCode, resMsg and an optional detail. */
    static class Fail extends RuntimeException {
        final int code;
        final JsonElement detail;

        Fail(int code, String msg) {
            this(code, msg, null);
        }

        Fail(int code, String msg, JsonElement detail) {
            super(msg);
            this.code = code;
            this.detail = detail;
        }
    }

    public static class Account {
        public final String mobile, province, openId;
        public boolean trialTaken;

        Account(String mobile, String province) {
            this.mobile = mobile;
            this.province = province;
            this.openId = Md5Utils.md5Hex("open|" + mobile);
        }
    }

    /** A stored order; read its fields, change it only through Platform. Times are epoch ms (0 = none). */
    public static class Order {
        public String orderId, mobile, packageId, dynamicKey, payInfo, bindApps = "", bindAppNames = "", usedDay;
        public int status, payChannel = -1, remainedRebindNum, refundStatus = 1;
        public long createTime, payTime, finishTime, closeTime, refundTime, endTime, exhaustTime, usedBytes, dayUsedBytes;
        public final List<String[]> bindLogs = new ArrayList<>();
        JsonObject pkg;

        public long totalKB() {
            return lng(pkg, "packageSize");
        }

        public long remainingBytes() {
            return Math.max(0, totalKB() * 1024 - usedBytes);
        }
    }

    final JsonObject data;
    final String appId, appSecret;
    String base = "http://127.0.0.1:18760", host = "127.0.0.1", proxyHost;
    int proxyPort;
    private long clockOffset;
    private int seq;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>(); // token -> {mobile, expiry ms}
    private final Map<String, Order> orders = new LinkedHashMap<>();
    /** The app API by the last path segment without ".do" (getOrderKey is signed differently: not here). */
    final Map<String, Function<Map<String, String>, JsonElement>> endpoints = new HashMap<>();

    Platform(JsonObject data) {
        this.data = data;
        appId = str(data, "appId");
        appSecret = str(data, "appSecret");
        JsonObject proxy = data.getAsJsonObject("proxy");
        proxyHost = System.getProperty("flowcon.proxy.host", str(proxy, "domain"));
        proxyPort = Integer.getInteger("flowcon.proxy.port", num(proxy, "port"));
        endpoints.put("userLogin", this::userLogin);
        endpoints.put("logout", this::logout);
        endpoints.put("getSysParams", this::getSysParams);
        endpoints.put("checkUpdate", this::checkUpdate);
        endpoints.put("getDynamicMenu", this::getDynamicMenu);
        endpoints.put("getAllOrderApps", this::getAllOrderApps);
        endpoints.put("getRecommendList", this::getRecommendList);
        endpoints.put("getPackageList", this::getPackageList);
        endpoints.put("getPackageInfo", this::getPackageInfo);
        endpoints.put("orderPackage", this::orderPackage);
        endpoints.put("payNotify", this::payNotify);
        endpoints.put("cancelOrder", this::cancelOrder);
        endpoints.put("getOrderList", this::getOrderList);
        endpoints.put("getOrderDetail", this::getOrderDetail);
        endpoints.put("bindApp", this::bindApp);
    }

    // ---- public API for the VPN proxy stand-in and for tests ----

    public synchronized void setProxy(String host, int port) {
        proxyHost = host;
        proxyPort = port;
    }

    /** Moves the server clock (token expiry, payment timeout, order end) forward by ms. */
    public synchronized void advanceClock(long ms) {
        clockOffset += ms;
    }

    /** The sign-in stand-in's token for a mobile number, as userLogin.do accepts it. */
    public String openToken(String mobile) {
        return "ct." + mobile + "." + Md5Utils.md5Hex(mobile + appSecret);
    }

    public synchronized Order order(String orderId) {
        Order o = orders.get(orderId);
        if (o != null) refresh(o);
        return o;
    }

    public synchronized int orderStatus(String orderId) {
        Order o = order(orderId);
        return o == null ? -1 : o.status;
    }

    public synchronized List<Order> orders(String mobile) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.mobile.equals(mobile)) list.add(order(o.orderId));
        }
        return list;
    }

    /**
     * The proxy's dynamic auth: user "orderId|appPackage", password md5Hex(orderId|dynamicKey|originHost);
     * true only for an active order with flow left that binds that app.
     */
    public synchronized boolean checkProxyAuth(String user, String password, String originHost) {
        int bar = user == null ? -1 : user.indexOf('|');
        Order o = bar < 0 ? null : order(user.substring(0, bar));
        return o != null && o.status == 3 && o.remainingBytes() > 0
                && split(o.bindApps).contains(user.substring(bar + 1))
                && Md5Utils.md5Hex(o.orderId + "|" + o.dynamicKey + "|" + originHost).equals(password);
    }

    /** {total, used, remaining} of an order in KB, or null for an unknown order. */
    public synchronized long[] flowFigures(String orderId) {
        Order o = order(orderId);
        return o == null ? null : new long[]{o.totalKB(), o.usedBytes / 1024, o.remainingBytes() / 1024};
    }

    /** Counts proxied bytes against an order; at exhaustion it becomes status 6. Returns the bytes left. */
    public synchronized long addUsedBytes(String orderId, long bytes) {
        Order o = order(orderId);
        if (o == null) return 0;
        o.usedBytes += bytes;
        o.dayUsedBytes += bytes;
        if (o.status == 3 && o.remainingBytes() == 0) {
            o.status = 6;
            o.exhaustTime = now();
        }
        return o.remainingBytes();
    }

    /** Logs a mobile number in as userLogin.do would and returns the access token. */
    public synchronized String issueToken(String mobile) {
        JsonObject login = userLogin(Collections.singletonMap("openToken", openToken(mobile)));
        return str(login, "accessToken");
    }

    // ---- accounts and tokens ----

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    String time(long ms) {
        return ms <= 0 ? "" : TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()));
    }

    /** The caller's account from accessToken (or openId for getOrderKey); 10014 when required and missing. */
    Account user(Map<String, String> p, boolean required) {
        String token = p.get("accessToken");
        Account account = null;
        if (token != null) {
            Object[] t = tokens.get(token);
            if (t != null && (Long) t[1] > now()) account = accounts.get((String) t[0]);
            else tokens.remove(token);
        } else if (p.get("openId") != null) {
            for (Account a : accounts.values()) if (a.openId.equals(p.get("openId"))) account = a;
        }
        if (account == null && required) throw new Fail(10014, "用户未登录或登录已失效");
        return account;
    }

    void checkRegion(Account a) {
        if (a != null && !strings(data.get("supportedProvinces")).contains(a.province))
            throw new Fail(10006, a.province + "用户暂不支持订购专属流量");
    }

    JsonObject userLogin(Map<String, String> p) {
        String[] parts = p.getOrDefault("openToken", "").split("\\.");
        String mobile = parts.length == 3 ? parts[1] : "";
        if (!mobile.matches("1\\d{10}") || !strings(data.get("telecomPrefixes")).contains(mobile.substring(0, 3)))
            throw new Fail(10002, "手机号码无效或非电信号码");
        if (!parts[0].equals("ct") || !openToken(mobile).equals(p.get("openToken")))
            throw new Fail(10004, "认证失败，请重新登录");
        Account a = accounts.computeIfAbsent(mobile, m -> new Account(m,
                data.getAsJsonArray("provinceByDigit").get(m.charAt(3) - '0').getAsString()));
        String token = UUID.randomUUID().toString().replace("-", "");
        int life = num(data, "tokenLifetimeSeconds");
        tokens.put(token, new Object[]{mobile, now() + life * 1000L});
        return put(new JsonObject(), "accessToken", token, "phoneId", mobile, "expiresIn", life,
                "provinceName", a.province, "operator", 1, "isTakeNoviceExperience", a.trialTaken ? 1 : 0);
    }

    JsonElement logout(Map<String, String> p) {
        user(p, true);
        tokens.remove(p.get("accessToken"));
        return null;
    }

    // ---- configuration, version, discovery ----

    String fill(String s) {
        return s.replace("{base}", base).replace("{host}", host);
    }

    JsonObject getSysParams(Map<String, String> p) {
        Account a = user(p, false);
        JsonObject r = new JsonObject();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("config").entrySet()) {
            JsonElement v = e.getValue();
            if (e.getKey().equals("FC@systemAnnouncement")) {
                JsonObject n = v.getAsJsonObject().deepCopy();
                DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
                LocalDate today = LocalDateTime.ofInstant(Instant.ofEpochMilli(now()), ZoneId.systemDefault()).toLocalDate();
                n.addProperty("starttime", f.format(today.atStartOfDay()));
                n.addProperty("endtime", f.format(today.plusDays(n.remove("days").getAsLong()).atStartOfDay()));
                v = n;
            }
            if (e.getKey().equals("FC@isTrialPackage")) r.addProperty(e.getKey(), v.getAsBoolean() && (a == null || !a.trialTaken));
            else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) r.addProperty(e.getKey(), fill(v.getAsString()));
            else if (v.isJsonPrimitive()) r.add(e.getKey(), v);
            else r.addProperty(e.getKey(), fill(v.toString()));
        }
        return r;
    }

    JsonObject checkUpdate(Map<String, String> p) {
        int current = intParam(p, "version");
        JsonObject v = data.getAsJsonObject("version");
        if (num(v, "versionNo") <= current) return null;
        return put(new JsonObject(), "updateType", current < num(v, "minVersionNo") ? 2 : num(v, "updateType"),
                "versionNo", v.get("versionNo"), "versionName", v.get("versionName"), "updateDesc", v.get("updateDesc"),
                "downloadUrl", base + "/apk/flowcon-" + str(v, "versionName") + ".apk");
    }

    JsonObject getDynamicMenu(Map<String, String> p) {
        JsonArray all = data.getAsJsonArray("founds");
        JsonArray page = new JsonArray();
        for (int i : page(all.size(), p)) {
            JsonObject f = all.get(i).getAsJsonObject().deepCopy();
            page.add(put(f, "href", fill(str(f, "href")), "logoUrl", base + "/img/found/" + str(f, "id") + ".png"));
        }
        return put(new JsonObject(), "totalNums", all.size(), "founds", page);
    }

    // ---- packages ----

    JsonObject app(String pkgName) {
        for (JsonElement e : data.getAsJsonArray("apps"))
            if (e.getAsJsonObject().get("appPackageName").getAsString().equals(pkgName)) return e.getAsJsonObject();
        return null;
    }

    JsonObject pkg(String id) {
        for (JsonElement e : data.getAsJsonArray("packages"))
            if (e.getAsJsonObject().get("packageId").getAsString().equals(id)) return e.getAsJsonObject();
        throw new Fail(10008, "流量包不存在");
    }

    boolean covers(JsonObject pkg, String app) {
        List<String> apps = strings(pkg.get("apps"));
        return app(app) != null && (apps.contains("*") || apps.contains(app));
    }

    /** The package as FlowPackageEntity keys (type 2 with its fixed apps), plus orderStatus/orderUserNums/minDiscount. */
    JsonObject pkgJson(JsonObject pkg, Account a) {
        JsonObject r = pkg.deepCopy();
        r.remove("apps");
        r.remove("baseOrders");
        if (num(pkg, "packageType") == 2) {
            List<String> apps = strings(pkg.get("apps"));
            put(r, "bindApps", String.join("|", apps), "bindAppNames", String.join("|", names(apps)));
        }
        int status = 0;
        long count = lng(pkg, "baseOrders");
        for (Order o : orders.values()) {
            if (!o.packageId.equals(str(pkg, "packageId"))) continue;
            count++;
            if (a != null && o.mobile.equals(a.mobile) && refresh(o).status >= 1 && o.status <= 3) status = o.status;
        }
        return put(r, "orderStatus", status, "orderUserNums", count, "minDiscount", discount(pkg));
    }

    double discount(JsonObject pkg) {
        double normal = dbl(pkg, "normalPrice");
        return normal <= 0 ? 10 : Math.round(dbl(pkg, "salePrice") * 100 / normal) / 10.0;
    }

    /** One item of getAllOrderApps/getRecommendList: the package with raw appPackageName/appName/logoUrl lists. */
    JsonObject listItem(JsonObject pkg, List<String> apps, Account a) {
        JsonObject r = pkgJson(pkg, a);
        List<String> logos = new ArrayList<>();
        for (String app : apps) logos.add(base + "/img/app/" + app + ".png");
        put(r, "appPackageName", String.join("|", apps), "appName", String.join("|", names(apps)),
                "logoUrl", String.join("|", logos), "privilegeInfo", str(pkg, "promotion"),
                "minDiscountDesc", dbl(r, "minDiscount") >= 10 ? "原价" : dbl(r, "minDiscount") + "折");
        if (num(pkg, "packageType") != 2) {
            int status = 0;
            for (Order o : orders.values())
                if (a != null && o.mobile.equals(a.mobile) && refresh(o).status <= 3 && split(o.bindApps).contains(apps.get(0)))
                    status = o.status;
            r.addProperty("orderStatus", status);
        }
        return r;
    }

    /** The cheapest ordinary (non-trial, non-combined) package for one app, or null. */
    JsonObject bestFor(String app) {
        JsonObject best = null;
        for (JsonElement e : data.getAsJsonArray("packages")) {
            JsonObject p = e.getAsJsonObject();
            if (num(p, "packageType") != 2 && num(p, "userLevel") == 0 && covers(p, app)
                    && (best == null || dbl(p, "salePrice") < dbl(best, "salePrice"))) best = p;
        }
        return best;
    }

    JsonObject getAllOrderApps(Map<String, String> p) {
        Account a = user(p, true);
        checkRegion(a);
        JsonArray items = new JsonArray(), black = new JsonArray();
        for (String app : split(p.get("appPackageName"))) {
            JsonObject best = bestFor(app);
            if (best != null) items.add(listItem(best, Collections.singletonList(app), a));
            else black.add(put(new JsonObject(), "appPackageName", app));
        }
        return put(new JsonObject(), "orderApps", items, "blackListApps", black);
    }

    JsonObject getRecommendList(Map<String, String> p) {
        Account a = user(p, true);
        checkRegion(a);
        JsonArray lazys = new JsonArray(), recommend = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("packages")) {
            JsonObject pkg = e.getAsJsonObject();
            if (num(pkg, "packageType") == 2) lazys.add(listItem(pkg, strings(pkg.get("apps")), a));
        }
        for (JsonElement e : data.getAsJsonArray("apps")) {
            JsonObject app = e.getAsJsonObject();
            JsonObject best = bestFor(str(app, "appPackageName"));
            if (app.get("recommend").getAsBoolean() && best != null)
                recommend.add(listItem(best, Collections.singletonList(str(app, "appPackageName")), a));
        }
        return put(new JsonObject(), "combinedLazys", lazys, "recommendApps", recommend);
    }

    JsonArray getPackageList(Map<String, String> p) {
        Account a = user(p, false);
        checkRegion(a);
        List<String> apps = split(p.get("appPackageName"));
        for (String app : apps) if (app(app) == null) throw new Fail(10006, "所选应用暂不支持专属流量：" + app);
        JsonArray r = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("packages")) {
            JsonObject pkg = e.getAsJsonObject();
            boolean fits = num(pkg, "packageType") != 2 && apps.size() <= num(pkg, "maxBindApps")
                    && !(num(pkg, "userLevel") == 1 && a != null && a.trialTaken);
            for (String app : apps) fits &= covers(pkg, app);
            if (fits) r.add(pkgJson(pkg, a));
        }
        return r;
    }

    JsonObject getPackageInfo(Map<String, String> p) {
        return pkgJson(pkg(p.getOrDefault("packageId", "")), user(p, false));
    }

    // ---- orders ----

    Order refresh(Order o) {
        long now = now();
        if (o.status == 1 && now > o.createTime + lng(data, "payTimeoutMinutes") * 60000) {
            o.status = 8;
            o.closeTime = o.createTime + lng(data, "payTimeoutMinutes") * 60000;
        }
        if ((o.status == 3 || o.status == 2) && now > o.endTime) o.status = 5;
        if (!time(now).substring(0, 10).equals(o.usedDay)) {
            o.usedDay = time(now).substring(0, 10);
            o.dayUsedBytes = 0;
        }
        return o;
    }

    Order own(Account a, Map<String, String> p) {
        Order o = orders.get(p.getOrDefault("orderId", ""));
        if (o == null || !o.mobile.equals(a.mobile)) throw new Fail(10010, "订单不存在");
        return refresh(o);
    }

    /** Activation (free packages have no pay time): monthly packages end with their last month, trial ones after FC@isTrialDays. */
    void activate(Order o) {
        long now = now();
        o.status = 3;
        o.finishTime = now;
        LocalDate day = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()).toLocalDate();
        int months = num(o.pkg, "effectiveDuration");
        LocalDate last = num(o.pkg, "userLevel") == 1
                ? day.plusDays(num(data.getAsJsonObject("config"), "FC@isTrialDays") - 1)
                : day.withDayOfMonth(1).plusMonths(months).minusDays(1);
        o.endTime = months <= 0 ? FOREVER : last.atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    void bind(Order o, List<String> apps) {
        o.bindApps = String.join("|", apps);
        o.bindAppNames = String.join("|", names(apps));
        o.dynamicKey = UUID.randomUUID().toString().replace("-", "");
        if (!apps.isEmpty()) o.bindLogs.add(new String[]{o.bindAppNames, time(now())});
    }

    JsonArray bindResults(List<String> apps, int status, String msg) {
        JsonArray r = new JsonArray();
        for (String app : apps) {
            boolean known = app(app) != null;
            r.add(put(new JsonObject(), "appPackageName", app, "appName", names(Collections.singletonList(app)).get(0),
                    "bindStatus", known ? status : 0, "bindStatusMsg", known ? msg : "应用暂不支持"));
        }
        return r;
    }

    String payInfo(Order o) {
        JsonObject pay = data.getAsJsonObject("pay");
        String fee = String.format("%.2f", dbl(o.pkg, "salePrice"));
        String nonce = Md5Utils.md5Hex(o.orderId + now()).substring(0, 16), s;
        switch (o.payChannel) {
            case 7:
                s = "partner=\"" + str(pay, "alipayPartner") + "\"&out_trade_no=\"" + o.orderId
                        + "\"&subject=\"" + str(o.pkg, "packageName") + "\"&total_fee=\"" + fee + "\"";
                return s + "&sign_type=\"MD5\"&sign=\"" + Md5Utils.md5Hex(s + appSecret) + "\"";
            case 13:
                s = "appid=" + str(pay, "wxAppId") + "&partnerid=" + str(pay, "wxPartnerId")
                        + "&prepayid=wx" + o.orderId + "&noncestr=" + nonce + "&timestamp=" + now() / 1000;
                return s + "&sign=" + Md5Utils.md5Hex(s + appSecret).toUpperCase();
            default:
                s = "MERCHANTID=" + str(pay, "bestpayMerchant") + "&ORDERSEQ=" + o.orderId + "&ORDERAMOUNT=" + fee;
                return s + "&MAC=" + Md5Utils.md5Hex(s + appSecret).toUpperCase();
        }
    }

    JsonObject orderPackage(Map<String, String> p) {
        Account a = user(p, true);
        checkRegion(a);
        JsonObject pkg = pkg(p.getOrDefault("packageId", ""));
        int channel = intParam(p, "payChannel");
        boolean free = dbl(pkg, "salePrice") <= 0;
        if (!free && !split(str(data.getAsJsonObject("config"), "FC@payChannel")).contains(String.valueOf(channel)))
            throw new Fail(10015, "不支持该支付方式");
        Order o;
        if (p.get("orderId") != null) {
            o = own(a, p);
            if (o.status != 1 || !o.packageId.equals(str(pkg, "packageId")))
                throw new Fail(10011, "订单当前状态不能支付");
        } else {
            List<String> apps = num(pkg, "packageType") == 2 ? strings(pkg.get("apps")) : split(p.get("appPackageName"));
            for (String app : apps) if (!covers(pkg, app)) throw new Fail(10006, "应用暂不支持该流量包：" + app);
            if (apps.size() > num(pkg, "maxBindApps"))
                throw new Fail(10012, "最多可绑定" + num(pkg, "maxBindApps") + "个应用");
            if (num(pkg, "userLevel") == 1 && a.trialTaken) throw new Fail(10013, "新手体验包每位用户限领一次");
            for (Order old : orders.values())
                if (num(pkg, "isMultiplyOrder") == 2 && old.mobile.equals(a.mobile) && old.packageId.equals(str(pkg, "packageId"))
                        && (refresh(old).status == 2 || old.status == 3)) throw new Fail(10013, "该流量包不能重复订购");
            o = new Order();
            o.orderId = String.format("FC%s%04d", time(now()).replaceAll("\\D", ""), ++seq);
            o.mobile = a.mobile;
            o.pkg = pkg;
            o.packageId = str(pkg, "packageId");
            o.createTime = now();
            o.status = 1;
            o.remainedRebindNum = num(pkg, "maxRebindNum");
            o.usedDay = time(now()).substring(0, 10);
            bind(o, apps);
            orders.put(o.orderId, o);
        }
        if (free) {
            activate(o);
            if (num(pkg, "userLevel") == 1) a.trialTaken = true;
        } else {
            o.payChannel = channel;
            o.payInfo = payInfo(o);
        }
        return put(new JsonObject(), "orderId", o.orderId, "orderTime", time(o.createTime), "endTime", time(o.endTime),
                "payInfo", free ? "" : o.payInfo, "bindResult", bindResults(split(o.bindApps), 1, free ? "绑定成功" : "支付成功后生效"));
    }

    JsonElement payNotify(Map<String, String> p) {
        Order o = own(user(p, true), p);
        if (o.status != 1) throw new Fail(10011, "订单不是待支付状态");
        if (intParam(p, "payChannel") != o.payChannel) throw new Fail(10005, "支付方式与订单不符");
        o.payTime = now();
        activate(o);
        return null;
    }

    JsonElement cancelOrder(Map<String, String> p) {
        Order o = own(user(p, true), p);
        if (o.status != 1) throw new Fail(10011, "只有待支付的订单可以取消");
        o.status = 7;
        o.closeTime = now();
        return null;
    }

    JsonObject orderJson(Order o) {
        JsonObject r = pkgJson(o.pkg, null);
        r.remove("orderUserNums");
        r.remove("minDiscount");
        return put(r, "orderId", o.orderId, "orderTime", time(o.createTime), "endTime", time(o.endTime),
                "orderStatus", o.status, "flowBalance", o.remainingBytes() / 1024, "dayUsedFlow", o.dayUsedBytes / 1024,
                "flowExhaustTime", time(o.exhaustTime), "remainedRebindNum", o.remainedRebindNum,
                "privilegeInfoJson", o.pkg.get("promotionJson").toString(), "bindApps", o.bindApps, "bindAppNames", o.bindAppNames);
    }

    JsonObject getOrderList(Map<String, String> p) {
        Account a = user(p, true);
        int filter = intParam(p, "orderFilter");
        List<Order> mine = new ArrayList<>();
        for (Order o : orders(a.mobile)) {
            int s = o.status;
            if (filter == 0 || (filter == 1 && (s == 2 || s == 3)) || (filter == 2 && s == 1) || (filter == 3 && s >= 4)) mine.add(0, o);
        }
        JsonArray page = new JsonArray();
        for (int i : page(mine.size(), p)) {
            page.add(put(orderJson(mine.get(i)), "salePrice", String.format("%.2f", dbl(mine.get(i).pkg, "salePrice"))));
        }
        return put(new JsonObject(), "totalNums", mine.size(), "orders", page);
    }

    JsonObject getOrderDetail(Map<String, String> p) {
        Order o = own(user(p, true), p);
        JsonArray logs = new JsonArray();
        for (String[] log : o.bindLogs) logs.add(put(new JsonObject(), "bindAppNames", log[0], "bindTime", log[1]));
        return put(orderJson(o), "createTime", time(o.createTime), "payTime", time(o.payTime), "finishTime", time(o.finishTime),
                "refundTime", time(o.refundTime), "closeTime", time(o.closeTime), "refundStatus", o.refundStatus,
                "payChannel", o.payChannel, "bindLogs", logs);
    }

    JsonArray bindApp(Map<String, String> p) {
        Order o = own(user(p, true), p);
        List<String> apps = split(p.get("appPackageName"));
        if (o.status != 2 && o.status != 3) throw new Fail(10011, "订单当前状态不能绑定应用");
        if (num(o.pkg, "packageType") == 2) throw new Fail(10011, "组合包的应用不能更换");
        if (apps.isEmpty() || apps.size() > num(o.pkg, "maxBindApps"))
            throw new Fail(10012, "最多可绑定" + num(o.pkg, "maxBindApps") + "个应用");
        for (String app : apps)
            if (!covers(o.pkg, app)) throw new Fail(10006, "应用暂不支持该流量包", bindResults(apps, 0, "绑定失败"));
        boolean change = !o.bindApps.isEmpty() && !split(o.bindApps).equals(apps);
        if (change && o.remainedRebindNum <= 0) throw new Fail(10012, "换绑次数已用完");
        if (change) o.remainedRebindNum--;
        if (change || o.bindApps.isEmpty()) bind(o, apps);
        return bindResults(apps, 1, "绑定成功");
    }

    /** getOrderKey.do: the caller's valid orders (or the one asked for) with proxy address, key and flow. */
    JsonObject getOrderKey(Map<String, String> p) {
        Account a = user(p, true);
        JsonArray list = new JsonArray();
        for (Order o : orders(a.mobile)) {
            if ((o.status != 2 && o.status != 3) || (p.get("orderId") != null && !o.orderId.equals(p.get("orderId")))) continue;
            List<String> urls = new ArrayList<>(), sizes = new ArrayList<>();
            for (String app : split(o.bindApps)) {
                urls.add(base + "/apk/" + app + ".apk");
                sizes.add((PlatformServer.appApk(app, num(app(app), "apkKB")).length + 1023) / 1024 + "KB");
            }
            list.add(put(orderJson(o), "flowPackageId", o.packageId, "domain", proxyHost, "port", String.valueOf(proxyPort),
                    "dynamicKey", o.dynamicKey, "orderKey", o.dynamicKey, "maxBindNum", num(o.pkg, "maxBindApps"),
                    "appDownUrl", String.join("|", urls), "appFileSize", String.join("|", sizes)));
        }
        return put(new JsonObject(), "orders", list);
    }

    // ---- helpers ----

    /** Adds key/value pairs (JSON elements, numbers, booleans, strings) to o. */
    static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], (String) v);
        }
        return o;
    }

    static int num(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    static long lng(JsonObject o, String key) {
        return o.get(key).getAsLong();
    }

    static double dbl(JsonObject o, String key) {
        return o.get(key).getAsDouble();
    }

    static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    static List<String> split(String s) {
        List<String> r = new ArrayList<>();
        if (s != null) for (String x : s.split("\\|")) if (!x.isEmpty()) r.add(x);
        return r;
    }

    static List<String> strings(JsonElement array) {
        List<String> r = new ArrayList<>();
        for (JsonElement e : array.getAsJsonArray()) r.add(e.getAsString());
        return r;
    }

    List<String> names(List<String> apps) {
        List<String> r = new ArrayList<>();
        for (String app : apps) r.add(app(app) == null ? app : app(app).get("appName").getAsString());
        return r;
    }

    static int intParam(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            throw new Fail(10005, "参数错误：" + key);
        }
    }

    /** Indexes of page pageNo (from 1) of size pageSize over total items. */
    static int[] page(int total, Map<String, String> p) {
        int no = intParam(p, "pageNo"), size = intParam(p, "pageSize");
        if (no < 1 || size < 1) throw new Fail(10005, "分页参数错误");
        int from = Math.min(total, (no - 1) * size), to = Math.min(total, from + size);
        int[] r = new int[to - from];
        for (int i = 0; i < r.length; i++) r[i] = from + i;
        return r;
    }
}
