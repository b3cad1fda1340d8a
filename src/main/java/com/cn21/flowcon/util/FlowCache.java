/*
 * Persists the app's login token, cached system config, per-user proxy monitor data, order lists,
 * unsupported-app list, pay mode, daily flags and version markers in one private SharedPreferences
 * file, serialising objects to JSON with Gson. Most per-user entries are keyed by appending the
 * token's phone id to a fixed prefix, so several accounts can coexist in the same file. Every
 * method catches its own exceptions and logs them, returning null, false, -1 or 0 instead of
 * throwing. Writes go through an editor and apply(), so in-memory reads see them at once while the
 * disk write happens asynchronously. The login token is the only value that passes through
 * UrlEncoder with a caller-supplied key, so loadUser, saveUser and clearUser must be given the
 * same encryptKey to see each other's data.
 */
package com.cn21.flowcon.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cn21.flowcon.model.AppConfig;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.flowcon.service.OrderProxyMonitor;
import com.cn21.lib.log.Logger;
import com.cn21.lib.log.UrlEncoder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 本地缓存，存储用户、系统配置、订单等信息
 */
public final class FlowCache {
    /* 缓存所用的 SharedPreferences 文件名 */
    private static final String FLOW_CONTROL_PREFERENCES = "FLOW_CONTROL_PREFERENCES";
    /* 最后一次成功的获取系统配置信息的内容  */
    private static final String KEY_CONFIG = "key_config";
    /* 最后一次成功的获取系统配置信息的时间  */
    private static final String KEY_CONFIG_TIME = "key_config_time";
    /* 用户本地缓存数据  */
    private static final String KEY_USER = "key_user";
    /* 代理监控数据本地缓存  */
    private static final String KEY_USER_MONITOR = "key_user_monitor_";
    /* 用户操作数据本地缓存key  */
    private static final String KEY_USER_ACTION = "key_user_action";
    /* 用户最后一次打开vpn的意愿  */
    private static final String KEY_VPN_LAST_OPEN = "key_vpn_last_open";
    /* 每日标志数据本地缓存  */
    private static final String KEY_TIME_FLAG = "key_time_flag";
    /* 不提示的新版本信息本地缓存  */
    private static final String KEY_VERSION = "key_version";
    /* 用户的旧有意义订单列表 */
    private static final String KEY_LAST_ORDER = "key_last_order";
    /* 用户的待续订订单列表 */
    private static final String KEY_RENEW_ORDER = "key_renew_order";
    /* 当前流量计费模式 */
    private static final String KEY_PAY_MODE = "key_pay_mode";
    /* 不支持应用列表 */
    private static final String KEY_NOT_SUPPORT = "key_not_support";
    /* 当前版本号 */
    private static final String KEY_CURRENT_VERSION = "key_current_version";

    /**
     * Single preferences file shared by every method; all keys below live side by side in it.
     */
    private final SharedPreferences prefs;

    public FlowCache(Context context) {
        // MODE_PRIVATE restricts the file to this app; the same file name is used by every
        // instance, so separate FlowCache objects read and write the same data.
        prefs = context.getSharedPreferences(FLOW_CONTROL_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * 从本地缓存读取用户信息
     *
     * @return 用户信息，如果没有则返回 null
     */
    public LoginToken loadUser(String encryptKey) {
        // Stays null when nothing is stored, and the outer catch also returns null, so callers
        // cannot tell "never saved" from "failed to decode".
        LoginToken loginUser = null;

        try {
            String userJson = prefs.getString(KEY_USER, null);

            if (userJson == null) {
                Logger.logDebug("从本地缓存读取到用户信息为空");
            } else {
                //需要解密
                UrlEncoder urlEncoder = new UrlEncoder();
                // The stored string is what saveUser produced with UrlEncoder.encode, so this only
                // yields usable JSON when the same encryptKey is passed here.
                userJson = urlEncoder.decode(userJson, "UTF-8", encryptKey);
                loginUser = new Gson().fromJson(userJson, LoginToken.class);
                //如果手机号为空，则从json的mobile字段中取
                try {
                    // The decoded JSON is parsed a second time as a plain JSONObject so a field
                    // the Gson model may not map ("mobile") can be read directly.
                    JSONObject userJsonObj = new JSONObject(userJson);
                    // Only fills phoneId when Gson left it empty; a non-empty phoneId from the
                    // JSON is kept as is.
                    if (loginUser != null && TextUtils.isEmpty(loginUser.getPhoneId())) {
                        String mobileString = userJsonObj.optString("mobile");
                        loginUser.setPhoneId(mobileString);
                    }
                } catch (Exception e) {
                    // Failure here is swallowed on purpose so that a token already parsed by Gson
                    // is still returned, just without the phone id fallback.
                    Logger.ignoreException(e);
                }
            }
        } catch (Exception e) {
            Logger.logWithException("从缓存读取用户信息失败", e);
            return null;
        }

        return loginUser;
    }


    /**
     * 保存用户信息到缓存。信息不为空就直接覆盖原信息，信息为空就清除
     *
     * @param loginUser 用户信息
     */
    public void saveUser(LoginToken loginUser, String encryptKey) {
        try {
            SharedPreferences.Editor editor = prefs.edit();

            // A null token clears the entry instead of writing "null", which is how callers log a
            // user out.
            if (loginUser != null) {
                String userJson = new Gson().toJson(loginUser, LoginToken.class);

                UrlEncoder urlEncoder = new UrlEncoder();
                // Encoded with the caller's key before storing; loadUser reverses this with
                // UrlEncoder.decode and the same key.
                userJson = urlEncoder.encode(userJson, "UTF-8", encryptKey);

                editor.putString(KEY_USER, userJson);
            } else {
                editor.remove(KEY_USER);
            }

            editor.apply();
        } catch (Exception e) {
            Logger.logWithException("用户信息保存到缓存失败：", e);
            //ignore
        }
    }

    /**
     * 清除用户信息缓存。如果信息为空就尝试获取，获取到了再清除
     *
     * @param loginUser 用户信息
     */
    public void clearUser(LoginToken loginUser, String encryptKey) {
        // When no token is passed, one is loaded first; if the stored value cannot be decoded with
        // encryptKey, loadUser returns null and the entry below is left in place.
        if (loginUser == null) {
            loginUser = loadUser(encryptKey);
        }

        if (loginUser != null) {
            try {
                SharedPreferences.Editor editor = prefs.edit();
                // Only the token entry is removed; per-user keys such as monitor data, orders or
                // pay mode stay in the file.
                editor.remove(KEY_USER);
                editor.apply();
            } catch (Exception e) {
                Logger.logWithException("清空用户信息缓存失败", e);
                //ignore
            }
        }
    }

    /**
     * 从用户缓存中读取代理监控信息
     */
    public OrderProxyMonitor loadProxyMonitor(LoginToken loginUser) {
        OrderProxyMonitor monitor = null;
        try {
            // Without a non-empty phone id there is no key to read, so the method returns null
            // without touching the preferences.
            String phoneId = (loginUser == null) ? null : loginUser.getPhoneId();
            if (!TextUtils.isEmpty(phoneId)) {
                // KEY_USER_MONITOR already ends with an underscore, so the key is the prefix plus
                // the phone id with no extra separator, e.g. "key_user_monitor_abc".
                String proxyJson = prefs.getString(KEY_USER_MONITOR + phoneId, null);
                if (proxyJson != null) {
                    monitor = new Gson().fromJson(proxyJson, new TypeToken<OrderProxyMonitor>() {
                    }.getType());
                }
            }
        } catch (Exception e) {
            //获取本地监控信息出错
            Logger.logWithException("从缓存读取代理监控数据失败", e);
        }
        return monitor;
    }

    /**
     * 写入用户代理监控缓存
     */
    public void saveProxyMonitor(LoginToken loginUser, OrderProxyMonitor monitor) {
        try {
            String phoneId = (loginUser == null) ? null : loginUser.getPhoneId();
            // Same guard as loadProxyMonitor: a null token or empty phone id writes nothing, so
            // data is never stored under a shared key.
            if (!TextUtils.isEmpty(phoneId)) {
                SharedPreferences.Editor editor = prefs.edit();
                if (monitor == null) {
                    editor.remove(KEY_USER_MONITOR + phoneId);
                } else {
                    // Complex map key serialization makes Gson write maps whose keys are objects
                    // as arrays of key/value pairs rather than using the keys' toString().
                    editor.putString(KEY_USER_MONITOR + phoneId, new com.google.gson.GsonBuilder().enableComplexMapKeySerialization().create().toJson(monitor, new TypeToken<OrderProxyMonitor>() {
                    }.getType()));
                }
                editor.apply();
            }
        } catch (Exception e) {
            Logger.logWithException("代理监控数据写入缓存失败", e);
        }
    }

    /**
     * 从缓存中读取系统配置
     *
     * @return 系统配置
     */
    public AppConfig loadConfig() {
        AppConfig config = null;
        try {
            String configJson = prefs.getString(KEY_CONFIG, null);
            // An empty or missing value yields null, so callers treat the config as absent.
            if (!TextUtils.isEmpty(configJson)) {
                config = new Gson().fromJson(configJson, AppConfig.class);
                //系统配置如果不是今天的就需要更新
                String configLastDate = prefs.getString(KEY_CONFIG_TIME, null);
                // needUpdate is derived by comparing the saved day string with today's, so a
                // config saved on an earlier day (or with no saved day) is returned but flagged
                // for refresh; one saved today is not.
                config.setNeedUpdate((configLastDate == null) || !TextUtils.equals(DateUtil.formatToday(), configLastDate));
            }
        } catch (Exception e) {
            Logger.logWithException("从缓存读取系统配置失败", e);
        }
        return config;
    }

    /**
     * 把系统配置写入缓存
     *
     * @param config 系统配置
     */
    public void saveConfig(AppConfig config) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            if (config == null) {
                editor.remove(KEY_CONFIG);
                // Both keys are removed in the same editor so a config never survives without its
                // date, which would otherwise force needUpdate true.
                editor.remove(KEY_CONFIG_TIME);
            } else {
                editor.putString(KEY_CONFIG, new Gson().toJson(config, AppConfig.class));
                // Stamping the date in the same apply() as the config is what lets loadConfig
                // decide freshness.
                editor.putString(KEY_CONFIG_TIME, DateUtil.formatToday());
            }
            editor.apply();
        } catch (Exception e) {
            Logger.logWithException("把系统配置写入缓存失败", e);
        }
    }

    /**
     * 将用户对某类信息的操作类型保存到本地
     *
     * @param userAction 用户操作类型
     */
    public void saveUserAction(int userAction, boolean isTrue) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            // The action code is appended without a separator, e.g. action 5 uses
            // "key_user_action5"; this value is shared by all users.
            editor.putBoolean(KEY_USER_ACTION + userAction, isTrue);
            editor.apply();
        } catch (Exception e) {
            Logger.logWithException("保存用户操作记录失败", e);
        }
    }

    /**
     * 读取用户对某类信息的操作类型
     *
     * @return 用户操作类型
     */
    public boolean loadUserAction(int userAction) {
        boolean isUserAction = false;
        try {
            // Defaults to true when the action was never saved; only an exception leaves the false
            // initial value.
            isUserAction = prefs.getBoolean(KEY_USER_ACTION + userAction, true);
        } catch (Exception e) {
            Logger.logWithException("读取用户操作记录失败", e);
        }
        return isUserAction;
    }

    /**
     * 判断用户最后一次打开vpn的意愿
     *
     * @return true表示上次打开了，false表示上次关闭了
     */
    public boolean loadVpnDesire(LoginToken loginToken) {
        boolean isTrue = false;
        try {
            String phoneId = (loginToken == null) ? null : loginToken.getPhoneId();
            // String concatenation turns a null token or null phone id into the text "null", so
            // such calls share the key "key_vpn_last_open_null".
            isTrue = prefs.getBoolean(KEY_VPN_LAST_OPEN + "_" + phoneId, false);
        } catch (Exception e) {
            Logger.logWithException("读取用户打开vpn意愿失败", e);
        }
        return isTrue;
    }

    /**
     * 设置用户最后一次打开vpn的意愿
     */
    public void saveVpnDesire(LoginToken loginToken, boolean desire) {
        try {
            String phoneId = (loginToken == null) ? null : loginToken.getPhoneId();
            SharedPreferences.Editor editor = prefs.edit();
            // Uses the same key scheme as loadVpnDesire, including the "null" suffix when there is
            // no token or phone id.
            editor.putBoolean(KEY_VPN_LAST_OPEN + "_" + phoneId, desire);
            editor.apply();
        } catch (Exception e) {
            Logger.logWithException("设置用户打开vpn意愿失败", e);
        }
    }

    /**
     * 设置需要标记最后时间的类型为当前时间
     *
     * @param timeFlagType 标记的时间类型
     * @param loginToken   用户信息
     */
    public void saveTimeFlag(int timeFlagType, LoginToken loginToken) {
        try {
            // A missing token maps to the fixed suffix "未知", but a token whose phone id is null
            // still concatenates as "null", so those two cases use different keys.
            String phoneId = (loginToken == null) ? "未知" : loginToken.getPhoneId();
            SharedPreferences.Editor editor = prefs.edit();
            // Key combines type and user, e.g. type 3 for phone id "abc" gives
            // "key_time_flag3_abc", and the value is today's date string.
            editor.putString(KEY_TIME_FLAG + timeFlagType + "_" + phoneId, DateUtil.formatToday());
            editor.apply();
        } catch (Exception e) {
            Logger.logWithException("设置当前时间配置失败", e);
        }
    }

    /**
     * 判断之前保存的时间类型是否为当前日期
     *
     * @param timeFlagType 时间类型
     * @param loginToken   用户信息
     */
    public boolean isTimeFlagToday(int timeFlagType, LoginToken loginToken) {
        boolean isTimeFlagToday = false;
        try {
            String phoneId = (loginToken == null) ? "未知" : loginToken.getPhoneId();
            String timeFlagDate = prefs.getString(KEY_TIME_FLAG + timeFlagType + "_" + phoneId, null);
            // True only when a date was stored and equals today's formatted date exactly; a date
            // from an earlier day or a missing entry gives false.
            if (timeFlagDate != null && (TextUtils.equals(DateUtil.formatToday(), timeFlagDate))) {
                isTimeFlagToday = true;
            }
        } catch (Exception e) {
            Logger.logWithException("读取当前时间配置失败", e);
        }
        return isTimeFlagToday;
    }

    /**
     * 设置不提示的新版本信息
     */
    public void saveIgnoredVersion(int newVersion, String expireDate) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            // Packs both values into one string separated by "|", e.g. version 25 with expireDate
            // "D" is stored as "25|D"; a null expireDate becomes "null" in the text.
            editor.putString(KEY_VERSION, newVersion + "|" + expireDate);
            editor.apply();
        } catch (Exception e) {
            Logger.logWithException("设置不提示新版本失败", e);
        }
    }

    /**
     * 获取不提示的新版本信息
     * <p>
     * 返回null表示未设置过，否则格式为 versionNo|expireDate
     */
    public String loadIgnoredVersion() {
        String version = null;
        try {
            // Returned raw; splitting on "|" is left to the caller.
            version = prefs.getString(KEY_VERSION, null);
        } catch (Exception e) {
            Logger.logWithException("读取不提示新版本信息失败", e);
        }
        return version;
    }

    /**
     * 将用户的旧有意义订单列表数据存入缓存中
     */
    public void saveLastOrders(LoginToken loginToken, List<OrderPackageEntity> orders) {
        try {
            String phoneId = loginToken == null ? null : loginToken.getPhoneId();
            // Writes nothing without a phone id, so loadLastOrders with a null or empty id finds
            // no entry and returns null.
            if (!TextUtils.isEmpty(phoneId)) {
                SharedPreferences.Editor editor = prefs.edit();
                if (orders != null) {
                    // The explicit List type token keeps element type information so
                    // loadLastOrders can rebuild OrderPackageEntity objects rather than generic
                    // maps.
                    editor.putString(KEY_LAST_ORDER + "_" + phoneId, new Gson().toJson(orders, new TypeToken<List<OrderPackageEntity>>() {
                    }.getType()));
                } else {
                    editor.remove(KEY_LAST_ORDER + "_" + phoneId);
                }
                editor.apply();
            }
        } catch (Exception e) {
            Logger.logWithException("把旧有意义订单列表写入缓存失败", e);
        }
    }

    /**
     * 从缓存中读取用户的旧有意义订单列表
     */
    public List<OrderPackageEntity> loadLastOrders(LoginToken loginToken) {
        try {
            String phoneId = loginToken == null ? null : loginToken.getPhoneId();
            // No phone id check here; a null id forms the key "key_last_order_null", which
            // saveLastOrders never writes, so the result is null.
            String ordersString = prefs.getString(KEY_LAST_ORDER + "_" + phoneId, null);
            if (ordersString != null) {
                return new Gson().fromJson(ordersString, new TypeToken<List<OrderPackageEntity>>() {
                }.getType());
            }
        } catch (Exception e) {
            Logger.logWithException("从缓存读取旧有意义列表失败", e);
        }
        return null;
    }

    /**
     * 将用户的待续订订单列表数据存入缓存中
     */
    public void saveRenewOrders(LoginToken loginToken, List<OrderPackageEntity> orders) {
        try {
            String phoneId = loginToken == null ? null : loginToken.getPhoneId();
            if (!TextUtils.isEmpty(phoneId)) {
                SharedPreferences.Editor editor = prefs.edit();
                if (orders != null) {
                    // Serialised as ArrayList, matching the type token used in loadRenewOrders.
                    editor.putString(KEY_RENEW_ORDER + "_" + phoneId, new Gson().toJson(orders, new TypeToken<ArrayList<OrderPackageEntity>>() {
                    }.getType()));
                } else {
                    editor.remove(KEY_RENEW_ORDER + "_" + phoneId);
                }
                editor.apply();
            }
        } catch (Exception e) {
            Logger.logWithException("把待续订订单列表写入缓存失败", e);
        }
    }

    /**
     * 从缓存中读取用户的待续订订单列表
     */
    public List<OrderPackageEntity> loadRenewOrders(LoginToken loginToken) {
        try {
            String phoneId = loginToken == null ? null : loginToken.getPhoneId();
            // As in loadLastOrders, a missing phone id produces a key that saveRenewOrders never
            // writes, so null is returned.
            String ordersString = prefs.getString(KEY_RENEW_ORDER + "_" + phoneId, null);
            if (ordersString != null) {
                return new Gson().fromJson(ordersString, new TypeToken<ArrayList<OrderPackageEntity>>() {
                }.getType());
            }
        } catch (Exception e) {
            Logger.logWithException("从缓存读取待续订列表失败", e);
        }
        return null;
    }

    /**
     * 记录当前用户的流量计费模式
     *
     * @param loginToken 用户信息
     * @param payMode    流量计费模式
     */
    public void savePayMode(LoginToken loginToken, int payMode) {
        try {
            String phoneId = (loginToken == null) ? null : loginToken.getPhoneId();
            // Without a phone id the mode is not stored, so loadPayMode keeps returning -1 for
            // that case.
            if (!TextUtils.isEmpty(phoneId)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(KEY_PAY_MODE + "_" + phoneId, payMode);
                editor.apply();
            }
        } catch (Exception e) {
            Logger.logWithException("设置当前时间配置失败", e);
        }
    }

    /**
     * 读取当前用户的流量计费模式，未设置时返回 -1
     */
    public int loadPayMode(LoginToken loginToken) {
        int payMode = -1;
        try {
            String phoneId = (loginToken == null) ? null : loginToken.getPhoneId();
            // -1 is both the default for a missing key and the value left when reading throws.
            payMode = prefs.getInt(KEY_PAY_MODE + "_" + phoneId, -1);
        } catch (Exception e) {
            Logger.logWithException("读取当前时间配置失败", e);
        }
        return payMode;
    }

    /**
     * 将不支持应用列表本地缓存
     *
     * @param loginToken 当前用户
     * @param notSupport 不支持应用数据
     */
    public void saveNotSupportApps(LoginToken loginToken, List<LocalAppEntity> notSupport) {
        try {
            String phoneId = (loginToken == null) ? null : loginToken.getPhoneId();
            // Nothing is written without a phone id; a null list removes the user's entry instead
            // of storing "null".
            if (!TextUtils.isEmpty(phoneId)) {
                SharedPreferences.Editor editor = prefs.edit();
                if (notSupport != null) {
                    editor.putString(KEY_NOT_SUPPORT + "_" + phoneId, new Gson().toJson(notSupport, new TypeToken<ArrayList<LocalAppEntity>>() {
                    }.getType()));
                } else {
                    editor.remove(KEY_NOT_SUPPORT + "_" + phoneId);
                }
                editor.apply();
            }
        } catch (Exception e) {
            Logger.logWithException("把不支持应用列表写入缓存失败", e);
        }
    }

    /**
     * 读取已缓存的不支持应用列表
     *
     * @param loginToken 当前用户
     * @return 不支持应用列表
     */
    public List<LocalAppEntity> loadNotSupportApps(LoginToken loginToken) {
        try {
            String phoneId = (loginToken == null) ? null : loginToken.getPhoneId();
            // A missing phone id or absent entry gives null, so callers must handle null and not
            // just an empty list.
            String ordersString = prefs.getString(KEY_NOT_SUPPORT + "_" + phoneId, null);
            if (ordersString != null) {
                return new Gson().fromJson(ordersString, new TypeToken<ArrayList<LocalAppEntity>>() {
                }.getType());
            }
        } catch (Exception e) {
            Logger.logWithException("从缓存读取不支持应用列表失败", e);
        }
        return null;
    }

    /**
     * 记录当前版本号
     */
    public void saveCurrentVersion(int versionCode) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            // Stored once for the whole file, not per user.
            editor.putInt(KEY_CURRENT_VERSION, versionCode);
            editor.apply();
        } catch (Exception e) {
            Logger.logWithException("设置当前版本号失败", e);
        }
    }

    /**
     * 读取当前版本号
     */
    public int loadCurrentVersion() {
        int versionCode = 0;
        try {
            // 0 means no version has been recorded yet, or reading failed.
            versionCode = prefs.getInt(KEY_CURRENT_VERSION, 0);
        } catch (Exception e) {
            Logger.logWithException("读取当前版本号失败", e);
        }
        return versionCode;
    }
}
