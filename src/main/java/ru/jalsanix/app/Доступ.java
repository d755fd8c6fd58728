/*
 * Keeps a device's registration with a remote service and its access token in one private
 * SharedPreferences file, and talks to that service over HTTP. контекст must be called before
 * anything else, because every read or write goes through prefs(), which throws until a context is
 * set. завести registers the device and stores its id, secret, link and one-day deadline;
 * проверитьСтатус then polls /status, updates the stored confirmation flag, wipes all stored data
 * on a revoked or unknown answer and fetches a token once approved. токен serves a cached token
 * until it is within five minutes of expiry and otherwise issues a new one through /token.
 */
package ru.jalsanix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class Доступ {
    /**
     * Base URL that every request path (/register, /status, /token) is appended to, either
     * directly or through адрес.
     */
    private static final String ENDPOINT = АдресСервера.адрес("https://service.example/api/device");
    /**
     * The status strings below match what the server sends in its "status" field; разборСтатуса
     * maps them one to one, and привязка uses the same "unknown" and "denied" values as literals.
     */
    public static final String ЖДЁМ = "pending";
    /**
     * A cached token counts as usable only while more than 300000 ms (five minutes) of its
     * lifetime remain.
     */
    private static final long TOKEN_MARGIN_MS = 300000L;
    public static final String НЕИЗВЕСТНО = "unknown";
    public static final String НЕТ_СВЯЗИ = "offline";
    public static final String ОТКАЗ = "denied";
    public static final String ОТОЗВАНО = "revoked";
    public static final String ПОДТВЕРЖДЕНО = "approved";
    private static final String PREFS_NAME = "\u0434\u043e\u0441\u0442\u0443\u043f_\u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430";
    /**
     * The application context is stored rather than the caller's context, so an Activity passed in
     * is not kept alive by this static field.
     */
    private static Context appContext;

    public static void контекст(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Central precondition: every accessor except those wrapped in try/catch fails with
     * IllegalStateException if контекст was never called.
     */
    private static SharedPreferences prefs() {
        Context contextOrNull = appContext;
        if (contextOrNull != null) {
            return contextOrNull.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        throw new IllegalStateException("\u0414\u043e\u0441\u0442\u0443\u043f.\u043a\u043e\u043d\u0442\u0435\u043a\u0441\u0442(this) \u043d\u0435 \u0432\u044b\u0437\u0432\u0430\u043d");
    }

    /**
     * Three outcomes: one value when no device id is stored, another when the confirmation flag is
     * true, and a third otherwise; готово compares against the same literal as the flag-true
     * branch.
     */
    public static String состояние() {
        SharedPreferences p = prefs();
        if (p.getString("device_id", "").isEmpty()) {
            return "\u043d\u0435\u0442";
        }
        return p.getBoolean("\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e", false) ? "\u0433\u043e\u0442\u043e\u0432\u043e" : "\u0436\u0434\u0451\u043c";
    }

    public static boolean готово() {
        return "\u0433\u043e\u0442\u043e\u0432\u043e".equals(состояние());
    }

    /**
     * Returns "" instead of throwing when no context is set, so callers can treat "not registered"
     * and "not initialised" alike.
     */
    public static String идентификатор() {
        try {
            String deviceId = prefs().getString("device_id", "");
            return deviceId == null ? "" : deviceId;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Unlike the accessors around it, this read is not guarded, so it throws if контекст was not
     * called.
     */
    public static String ссылка() {
        SharedPreferences p = prefs();
        return p.getString("\u0441\u0441\u044b\u043b\u043a\u0430", "");
    }

    /**
     * 0 means no deadline is stored or the preferences could not be read.
     */
    public static long срокПривязки() {
        try {
            return prefs().getLong("bind_until", 0L);
        } catch (Exception e) {
            return 0L;
        }
    }

    public static String ссылкаЖивая() {
        String bindLink = ссылка();
        if (bindLink == null || bindLink.isEmpty()) {
            return "";
        }
        // An empty link is returned whenever Привязка judges the stored deadline expired,
        // even if a link is saved.
        if (Привязка.INSTANCE.жива(срокПривязки(), System.currentTimeMillis(), 600000L)) {
            return bindLink;
        }
        return "";
    }

    public static String устройствоИд() {
        try {
            String deviceId = prefs().getString("device_id", "");
            return deviceId == null ? "" : deviceId;
        } catch (Exception e) {
            return "";
        }
    }

    public static String секретУстройства() {
        try {
            String deviceSecret = prefs().getString("device_secret", "");
            return deviceSecret == null ? "" : deviceSecret;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A null query yields the bare endpoint; the query is appended as is, so callers must include
     * the leading slash and do their own URL encoding.
     */
    public static String адрес(String query) {
        return ENDPOINT + (query == null ? "" : query);
    }

    /**
     * The link and deadline are written together or not at all: a null or empty link, or a
     * deadline of 0 or below, leaves storage untouched.
     */
    public static void сохранитьПривязку(String link, long bindUntil) {
        if (link != null && !link.isEmpty() && bindUntil > 0L) {
            prefs().edit().putString("\u0441\u0441\u044b\u043b\u043a\u0430", link).putLong("bind_until", bindUntil).apply();
        }
    }

    /**
     * Non-positive deadlines are ignored, so this cannot be used to clear the deadline; забытьСрок
     * does that.
     */
    public static void сохранитьСрок(long bindUntil) {
        if (bindUntil > 0L) {
            prefs().edit().putLong("bind_until", bindUntil).apply();
        }
    }

    public static void забытьСрок() {
        prefs().edit().remove("bind_until").apply();
    }

    /**
     * Returns null whenever the answer is unknown for network reasons (exception or an unexpected
     * HTTP code), so callers must tell null apart from a parsed result. No network call is made
     * when no device id is stored.
     */
    public static Привязка.Сведения привязка() {
        try {
            String deviceId = устройствоИд();
            if (deviceId.isEmpty()) {
                return new Привязка.Сведения("unknown", 0L, false);
            }
            // запросСОтветом is used here rather than request because it does not throw on HTTP
            // errors, which lets 401 and 403 be turned into a "denied" result.
            HttpResponse response = запросСОтветом(адрес("/status?device_id=" + URLEncoder.encode(deviceId, "UTF-8")), null);
            if (response.код != 403 && response.код != 401) {
                if (response.код == 200) {
                    return Привязка.INSTANCE.разборСтатусаПривязки(response.тело);
                }
                android.util.Log.w("\u041c\u043e\u0438\u041a\u0430\u043d\u0430\u043b\u044b", "\u043f\u0440\u0438\u0432\u044f\u0437\u043a\u0430: \u0441\u0435\u0440\u0432\u0435\u0440 \u043e\u0442\u0432\u0435\u0442\u0438\u043b HTTP " + response.код);
                return null;
            }
            return new Привязка.Сведения("denied", 0L, false);
        } catch (Exception e) {
            android.util.Log.w("\u041c\u043e\u0438\u041a\u0430\u043d\u0430\u043b\u044b", "\u043f\u0440\u0438\u0432\u044f\u0437\u043a\u0430: \u0441\u0442\u0430\u0442\u0443\u0441 \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d \u2014 " + e);
            return null;
        }
    }

    /**
     * Falls back to "manufacturer model" when the stored name is missing, blank or unreadable,
     * including when контекст was never called, since that exception is swallowed.
     */
    public static String имяУстройства() {
        String name = "";
        try {
            name = prefs().getString("\u0438\u043c\u044f", "");
        } catch (Exception e) {
        }
        return (name == null || name.trim().isEmpty()) ? (Build.MANUFACTURER + " " + Build.MODEL).trim() : name;
    }

    /**
     * Same effect as сбросить, but failures are logged instead of propagated.
     */
    public static void забытьУстройство() {
        try {
            prefs().edit().clear().apply();
        } catch (Exception e) {
            android.util.Log.w("\u041c\u043e\u0438\u041a\u0430\u043d\u0430\u043b\u044b", "\u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0431\u044b\u0442\u044c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e: " + e);
        }
    }

    /**
     * Registers at most once: if a device id is already stored, it returns the stored link
     * (possibly "") without contacting the server.
     */
    public static String завести() throws Exception {
        SharedPreferences prefs = prefs();
        if (!prefs.getString("device_id", "").isEmpty()) {
            String bindLink = prefs.getString("\u0441\u0441\u044b\u043b\u043a\u0430", "");
            return bindLink.isEmpty() ? "" : bindLink;
        }
        String name = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        // request throws on any HTTP code of 400 or above, so nothing is stored when registration
        // is refused.
        String response = request(ENDPOINT + "/register", "name=" + URLEncoder.encode(name, "UTF-8"));
        JSONObject json = new JSONObject(response);
        // Fields missing from the reply are stored as ""; a missing device_id therefore leaves the
        // device unregistered and the next call registers again.
        prefs.edit()
            .putString("device_id", json.optString("device_id", ""))
            .putString("device_secret", json.optString("device_secret", ""))
            .putString("\u0441\u0441\u044b\u043b\u043a\u0430", json.optString("bind_url", ""))
            .putString("\u0438\u043c\u044f", name)
            .putBoolean("\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e", false)
            .putLong("bind_until", (System.currentTimeMillis() / 1000L) + 86400L)
            .apply();
        return json.optString("bind_url", "");
    }

    /**
     * Blank input or a reply that is not a JSON object maps to offline; any status other than
     * approved, pending or revoked maps to unknown, so {"status":"denied"} yields "unknown".
     */
    public static String разборСтатуса(String statusResponse) {
        if (statusResponse == null || statusResponse.trim().isEmpty()) {
            return НЕТ_СВЯЗИ;
        }
        Object parsed = Json.разобрать(statusResponse);
        if (!(parsed instanceof Map)) {
            return НЕТ_СВЯЗИ;
        }
        String status = Json.строка(Json.объект(statusResponse), "status");
        if (ПОДТВЕРЖДЕНО.equals(status)) {
            return ПОДТВЕРЖДЕНО;
        }
        if (ЖДЁМ.equals(status)) {
            return ЖДЁМ;
        }
        if (ОТОЗВАНО.equals(status)) {
            return ОТОЗВАНО;
        }
        return НЕИЗВЕСТНО;
    }

    /**
     * Unknown counts as still needing confirmation alongside pending, so a fresh or unrecognised
     * device is sent back to the confirmation step.
     */
    public static boolean нужноПодтверждение(String status) {
        return ЖДЁМ.equals(status) || НЕИЗВЕСТНО.equals(status);
    }

    public static boolean можноОтправлять(String status) {
        return ПОДТВЕРЖДЕНО.equals(status);
    }

    /**
     * Network and HTTP failures all end in the catch and return offline; a 403 also clears the
     * confirmation flag inside request before that happens.
     */
    public static String проверитьСтатус() {
        try {
            SharedPreferences p = prefs();
            String deviceId = p.getString("device_id", "");
            if (deviceId.isEmpty()) {
                return НЕИЗВЕСТНО;
            }
            String response = request(ENDPOINT + "/status?device_id=" + URLEncoder.encode(deviceId, "UTF-8"), null);
            String status = разборСтатуса(response);
            if (ПОДТВЕРЖДЕНО.equals(status)) {
                // The flag is saved before the token fetch, so a failed fetch is only logged and
                // the result stays approved.
                p.edit().putBoolean("\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e", true).apply();
                try {
                    токен();
                } catch (Exception e) {
                    android.util.Log.w("\u041c\u043e\u0438\u041a\u0430\u043d\u0430\u043b\u044b", "\u0441\u0442\u0430\u0442\u0443\u0441 approved, \u043d\u043e \u0442\u043e\u043a\u0435\u043d \u043d\u0435 \u0432\u044b\u0434\u0430\u043d: " + e);
                }
                return ПОДТВЕРЖДЕНО;
            }
            if (ОТОЗВАНО.equals(status) || НЕИЗВЕСТНО.equals(status)) {
                // Revoked and unknown both wipe the id, secret, link, token and deadline, so the
                // next завести registers a new device.
                p.edit().clear().apply();
                return НЕИЗВЕСТНО;
            }
            // Every remaining status, in practice pending, resets the flag so a device that was
            // approved earlier is no longer treated as ready.
            p.edit().putBoolean("\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e", false).apply();
            return ЖДЁМ;
        } catch (Exception e) {
            android.util.Log.w("\u041c\u043e\u0438\u041a\u0430\u043d\u0430\u043b\u044b", "\u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0441\u0442\u0430\u0442\u0443\u0441\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430: " + e);
            return НЕТ_СВЯЗИ;
        }
    }

    public static boolean проверить() {
        return ПОДТВЕРЖДЕНО.equals(проверитьСтатус());
    }

    /**
     * Retries only on offline; any other result returns at once. attempts of 0 or less still makes
     * one call. With 3 attempts that all fail, it makes three calls and sleeps 600 ms after each,
     * about 1.8 s in total.
     */
    public static String проверитьСтатусУпорно(int attempts) {
        String status = НЕТ_СВЯЗИ;
        for (int i = 0; i < Math.max(1, attempts); i++) {
            status = проверитьСтатус();
            if (!НЕТ_СВЯЗИ.equals(status)) {
                return status;
            }
            try {
                Thread.sleep(600L);
            } catch (InterruptedException e) {
                return status;
            }
        }
        return status;
    }

    public static String токен() throws Exception {
        SharedPreferences p = prefs();
        long expires = p.getLong("\u0442\u043e\u043a\u0435\u043d_\u0434\u043e", 0L);
        String token = p.getString("\u0442\u043e\u043a\u0435\u043d", "");
        // Example: a token expiring in four minutes gives 240000 ms remaining, which is not above
        // 300000, so a new one is issued.
        if (!token.isEmpty() && expires - System.currentTimeMillis() > TOKEN_MARGIN_MS) {
            return token;
        }
        return issueToken();
    }

    /**
     * Always goes to the server, skipping the expiry check in токен.
     */
    public static String токенСвежий() throws Exception {
        return issueToken();
    }

    public static void сброситьТокен() {
        SharedPreferences p = prefs();
        p.edit().remove("\u0442\u043e\u043a\u0435\u043d").remove("\u0442\u043e\u043a\u0435\u043d_\u0434\u043e").apply();
    }

    /**
     * Requires both id and secret to be stored; otherwise it throws before making any request.
     */
    private static String issueToken() throws Exception {
        SharedPreferences p = prefs();
        String deviceId = p.getString("device_id", "");
        String deviceSecret = p.getString("device_secret", "");
        if (deviceId.isEmpty() || deviceSecret.isEmpty()) {
            throw new Exception("\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u043d\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043e \u2014 \u043e\u0442\u043a\u0440\u043e\u0439 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0438 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438 \u0435\u0433\u043e \u0432 Telegram");
        }
        String response = request(ENDPOINT + "/token", "device_id=" + URLEncoder.encode(deviceId, "UTF-8") + "&device_secret=" + URLEncoder.encode(deviceSecret, "UTF-8"));
        JSONObject json = new JSONObject(response);
        String token = json.optString("access_token", "");
        if (token.isEmpty()) {
            throw new Exception("\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u0432\u044b\u0434\u0430\u043b \u0434\u043e\u0441\u0442\u0443\u043f \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0443");
        }
        // The server's lifetime in seconds is capped at 3600: expires_in 7200 gives 3600000 ms,
        // and a missing field also gives 3600000 ms.
        long expires = Math.min(json.optLong("expires_in", 3600L), 3600L) * 1000L;
        p.edit().putString("\u0442\u043e\u043a\u0435\u043d", token).putLong("\u0442\u043e\u043a\u0435\u043d_\u0434\u043e", System.currentTimeMillis() + expires).apply();
        return token;
    }

    public static void сбросить() {
        SharedPreferences p = prefs();
        p.edit().clear().apply();
    }

    /**
     * Result of запросСОтветом: the HTTP status and the response body, which is never null.
     */
    public static final class HttpResponse {
        public final int код;
        public final String тело;

        public HttpResponse(int код, String тело) {
            this.код = код;
            this.тело = тело == null ? "" : тело;
        }
    }

    /**
     * Never throws for HTTP error codes; for codes of 400 or above it reads the error stream
     * instead. Lines are joined without separators, so newlines in the body are lost. Only
     * transport failures are rethrown, after being recorded with Диагностика.
     */
    public static HttpResponse запросСОтветом(String url, String postData) throws Exception {
        long started = System.currentTimeMillis();
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (postData != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(postData.getBytes("UTF-8"));
                out.flush();
                out.close();
            }
            int code = connection.getResponseCode();
            // getErrorStream can return null when there is no error body, which leaves the body
            // empty.
            InputStream inputStream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            StringBuilder body = new StringBuilder();
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
                reader.close();
            }
            Диагностика.запрос(appContext, url, code, System.currentTimeMillis() - started);
            return new HttpResponse(code, body.toString());
        } catch (Exception failure) {
            Диагностика.запросНеДошёл(appContext, url, failure, System.currentTimeMillis() - started);
            throw failure;
        } finally {
            // Runs on every path, including after a rethrown failure, so no connection is left
            // open.
            connection.disconnect();
        }
    }

    /**
     * Same transfer as запросСОтветом, but any code of 400 or above becomes an exception whose
     * message starts with "HTTP " followed by the code and body, and a 403 also clears the
     * confirmation flag.
     */
    private static String request(String url, String postData) throws Exception {
        long started = System.currentTimeMillis();
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (postData != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(postData.getBytes("UTF-8"));
                out.flush();
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            StringBuilder result = new StringBuilder();
            if (stream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
            }
            Диагностика.запрос(appContext, url, code, System.currentTimeMillis() - started);
            if (code >= 400) {
                if (code == 403) {
                    // A 403 on any request through this helper marks the device as no longer
                    // confirmed, even when the caller catches the exception.
                    prefs().edit().putBoolean("\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e", false).apply();
                }
                throw new Exception("HTTP " + code + " " + result);
            }
            return result.toString();
        } catch (Exception e) {
            // HTTP error responses are already recorded above as completed requests
            if (!(e instanceof java.net.ProtocolException) && (e.getMessage() == null || !e.getMessage().startsWith("HTTP "))) {
                // Only failures that did not come from the HTTP error branch are recorded as
                // failed requests, so a 403 is not logged twice.
                Диагностика.запросНеДошёл(appContext, url, e, System.currentTimeMillis() - started);
            }
            throw e;
        } finally {
            connection.disconnect();
        }
    }

}
