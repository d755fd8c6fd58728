/*
 * Keeps a telemetry journal as one JSON object per line in a private file, and posts batches from
 * its head to a server. Events are written by событие, удалениеПослеПубликации and агент through
 * дописать, which trims the file when it grows too large. отправитьЕслиПора, also triggered by a
 * network callback, starts a background thread that posts the oldest lines and deletes them on
 * HTTP 200. The class lock guards appends, trims and deletions, and the static trim counter lets
 * deletion allow for a trim that ran while a batch was in flight. Summaries come either from the
 * server or from the local journal via EventStats.
 */
package ru.jalsanix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Метрики {

    /**
     * Used both as the POST target for batches and as the base for the /summary request.
     */
    private static final String АДРЕС = АдресСервера.адрес("https://telemetry.example/api/tel");
    private static final String PREFS = "метрики";
    /**
     * Batch limits: at most 200 parsed events, and the byte limit of 59,392 bytes is checked
     * before each line is added, so a batch can pass it by one line.
     */
    private static final int МАКС_СОБЫТИЙ = 200;
    private static final int МАКС_БАЙТ = 58 * 1024;
    /**
     * Lines kept when дописать trims a journal that has grown past 1,500,000 bytes.
     */
    private static final int ХРАНИТЬ_НЕ_БОЛЬШЕ = 5000;
    /**
     * 600,000 ms, the minimum gap between send attempts.
     */
    private static final long ПАУЗА_МС = 10 * 60 * 1000L;
    private static final long БЫСТРЫЙ_ОТВЕТ_МС = 15_000L;
    /** Сколько строк с головы журнала срезала обрезка за всё время: отправка вычитает их из пачки. */
    private static long обрезаноСтрок = 0;
    /**
     * Static, so the start event is written at most once per process.
     */
    private static volatile boolean стартБыл = false;
    /**
     * Set under the class lock before the sender thread starts and cleared in that thread's
     * finally block, so a new send cannot begin until the previous one ends.
     */
    private static volatile boolean отправкаИдёт = false;
    /**
     * Set only after registration succeeds, so a failed registration can be retried on a later
     * call.
     */
    private static volatile boolean сетьСлушаем = false;

    private Метрики() {}

    /**
     * Creates the directory on demand, so the journal file can be opened for append even on the
     * first write.
     */
    private static File файл(Context ctx) {
        File dir = new File(ctx.getFilesDir(), PREFS);
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "события.jsonl");
    }

    private static SharedPreferences настройки(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The filter keeps letters, digits and ./+_- so "2.69" passes unchanged and the result is
     * "2.69/82".
     */
    public static String версия() {
        String v = "2.69".replaceAll("[^0-9A-Za-z./+_-]", "");
        return v + "/82";
    }

    /**
     * Prefers Доступ.идентификатор() reduced to safe characters and cut to 64; if that is null or
     * leaves nothing, a random id stored under "dev" keeps the device stable across sends.
     */
    private static String устройство(Context ctx) {
        String id = Доступ.идентификатор();
        if (id != null && !id.isEmpty()) {
            String чисто = id.replaceAll("[^A-Za-z0-9_.:-]", "");
            if (!чисто.isEmpty()) return чисто.substring(0, Math.min(64, чисто.length()));
        }
        SharedPreferences p = настройки(ctx);
        String x = p.getString("dev", "");
        if (x == null || x.isEmpty()) {
            byte[] r = new byte[8];
            new SecureRandom().nextBytes(r);
            StringBuilder sb = new StringBuilder();
            // Java formats a byte as unsigned two-digit hex here, so 8 bytes always give 16
            // characters.
            for (byte b : r) sb.append(String.format("%02x", b));
            x = sb.toString();
            p.edit().putString("dev", x).apply();
        }
        return x;
    }

    /**
     * Order matters: class-name checks run before the generic IOException/Connect test, so a
     * SocketTimeoutException gives "timeout" and an SSLHandshakeException gives "tls" rather than
     * "no_net"; the message is lowercased first, so "Timed Out" also matches.
     */
    public static String код(Throwable t) {
        if (t == null) return "other";
        String m = t.getMessage() == null ? "" : t.getMessage().toLowerCase();
        String name = t.getClass().getSimpleName();
        if (name.contains("UnknownHost")) return "no_net";
        if (name.contains("Security")) return "no_access";
        if (name.contains("FileNotFound")) return "no_file";
        if (name.contains("SocketTimeout") || m.contains("timeout") || m.contains("timed out")) return "timeout";
        if (m.contains("enospc") || m.contains("no space") || m.contains("space left")
                || m.contains("недостаточно места")) return "no_space";
        if (name.contains("SSL") || m.contains("ssl") || m.contains("certificate")) return "tls";
        if (name.contains("IOException") || name.contains("Connect")) return "no_net";
        // Reached only for classes not caught above, e.g. a RuntimeException with message "HTTP
        // 503 busy" becomes "http_503".
        String http = httpКод(m);
        if (http != null) return http;
        return "other";
    }

    /**
     * Takes the digits right after the first "http " in the lowercased message: "http 404: not
     * found" gives "http_404", while "http error" gives null.
     */
    private static String httpКод(String msg) {
        int i = msg.indexOf("http ");
        if (i < 0) return null;
        String rest = msg.substring(i + 5).trim();
        StringBuilder n = new StringBuilder();
        for (int k = 0; k < rest.length() && Character.isDigit(rest.charAt(k)); k++) n.append(rest.charAt(k));
        return n.length() == 0 ? null : "http_" + n;
    }

    public static void старт(Context ctx) {
        if (стартБыл) return;
        стартБыл = true;
        событие(ctx, "start", null, null, "", null, "");
    }

    /**
     * Null or empty optional fields are left out of the line; a null context or an empty event
     * name writes nothing.
     */
    public static void событие(Context ctx, String e, Boolean ok, Integer ms, String code,
                               Double mb, String target) {
        if (ctx == null || e == null || e.isEmpty()) return;
        try {
            JSONObject o = new JSONObject();
            o.put("t", System.currentTimeMillis());
            o.put("e", e);
            if (ok != null) o.put("ok", ok.booleanValue());
            // Clamped to 0..3,600,000 ms: -5 becomes 0 and 5,000,000 becomes 3,600,000.
            if (ms != null) o.put("ms", Math.max(0, Math.min(ms.intValue(), 3600_000)));
            if (code != null && !code.isEmpty()) o.put("code", code.replaceAll("[^A-Za-z0-9_.:-]", ""));
            // Rounded to two decimals: 3.14159 → 314.159 → 314 → 3.14.
            if (mb != null) o.put("mb", Math.round(mb.doubleValue() * 100.0) / 100.0);
            if (target != null && !target.isEmpty()) o.put("target", target);
            дописать(ctx, o);
        } catch (Exception m) {
            Log.w("Метрики", "событие не записано: " + m);
        }
    }

    public static void удалениеПослеПубликации(Context ctx, long bytes, String taskId,
                                               String target, boolean ok, String code) {
        if (ctx == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("t", System.currentTimeMillis());
            o.put("e", "deleted_after_publish");
            o.put("ok", ok);
            // Size fields appear only for a positive byte count; 5,242,880 bytes gives mb 5.0.
            if (bytes > 0) {
                o.put("bytes", bytes);
                o.put("mb", Math.round((bytes / 1048576.0) * 100.0) / 100.0);
            }
            if (taskId != null && !taskId.isEmpty()) {
                // Both filtered copies are identical, so the substring bound always fits; the id
                // is cut to 64 characters.
                o.put("id", taskId.replaceAll("[^A-Za-z0-9_.:-]", "")
                        .substring(
                                0,
                                Math.min(
                                        64,
                                        taskId.replaceAll("[^A-Za-z0-9_.:-]", "").length())));
            }
            if (target != null && !target.isEmpty()) o.put("target", target);
            // Unlike событие, the code is written here without character filtering.
            if (code != null && !code.isEmpty()) o.put("code", code);
            дописать(ctx, o);
        } catch (Exception m) {
            Log.w("Метрики", "deleted_after_publish не записан: " + m);
        }
    }

    public static void агент(Context ctx, int ms, boolean fast) {
        if (ctx == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("t", System.currentTimeMillis());
            o.put("e", "agent_ask");
            // Same 0..3,600,000 ms clamp as событие.
            o.put("ms", Math.max(0, Math.min(ms, 3600_000)));
            o.put("fast", fast);
            дописать(ctx, o);
        } catch (Exception m) {
            Log.w("Метрики", "agent_ask не записан: " + m);
        }
    }

    /**
     * Holds the class lock, the same one used by the send, trim-count snapshot and head deletion,
     * so an append never interleaves with rewriting the file. A failed write loses only this
     * event.
     */
    private static synchronized void дописать(Context ctx, JSONObject o) {
        File f = файл(ctx);
        if (f.length() > 1_500_000L) обрезать(f, ХРАНИТЬ_НЕ_БОЛЬШЕ);
        try (FileOutputStream os = new FileOutputStream(f, true)) {
            os.write((o.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
        } catch (Exception m) {
            Log.w("Метрики", "журнал не записан: " + m);
        }
    }

    /**
     * Blank lines are skipped, so line positions here and in удалитьПервые count the same
     * non-blank lines. A read error returns the lines read so far.
     */
    private static List<String> прочитатьСтроки(File f) {
        List<String> out = new ArrayList<>();
        if (!f.exists()) return out;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            String s;
            while ((s = r.readLine()) != null) {
                if (!s.trim().isEmpty()) out.add(s);
            }
        } catch (Exception m) {
            Log.w("Метрики", "журнал не прочитан: " + m);
        }
        return out;
    }

    /**
     * Opens without append, truncating the file before writing the new contents.
     */
    private static void записатьСтроки(File f, List<String> строки) {
        try (FileOutputStream os = new FileOutputStream(f, false)) {
            for (String s : строки) os.write((s + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception m) {
            Log.w("Метрики", "журнал не переписан: " + m);
        }
    }

    /**
     * Keeps the newest lines and adds the dropped count to обрезаноСтрок: 5,300 lines with a limit
     * of 5,000 keeps the last 5,000 and adds 300.
     */
    private static void обрезать(File f, int сколько) {
        List<String> all = прочитатьСтроки(f);
        if (all.size() <= сколько) return;
        записатьСтроки(f, new ArrayList<>(all.subList(all.size() - сколько, all.size())));
        обрезаноСтрок += all.size() - сколько;
    }

    /**
     * Requires the active network to report INTERNET capability; any exception counts as no
     * network.
     */
    private static boolean естьСеть(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return false;
        }
    }

    // synchronized: the network callback and the main thread may both call this at once, and
    // only one of them may pass the отправкаИдёт check.
    public static synchronized void отправитьЕслиПора(Context ctx) {
        if (ctx == null) return;
        if (отправкаИдёт) return;
        Context app = ctx.getApplicationContext();
        if (!естьСеть(app)) {
            Log.d("Метрики", "сети нет — журнал ждёт");
            return;
        }
        // With no stored time (0) the first send goes ahead at once.
        long now = System.currentTimeMillis();
        long last = настройки(app).getLong("последняя_отправка", 0L);
        if (last > 0 && now - last < ПАУЗА_МС) return;
        отправкаИдёт = true;
        // Stored before the thread runs, so even a failed send waits the full ten minutes before
        // the next try.
        настройки(app).edit().putLong("последняя_отправка", now).apply();
        // Network I/O runs off the calling thread and uses the application context.
        new Thread(() -> {
            try {
                отправить(app);
            } catch (Exception e) {
                Log.w("Метрики", "отправка не прошла: " + e);
            } finally {
                отправкаИдёт = false;
            }
        }, "метрики-отправка").start();
    }

    /**
     * Snapshots the journal, takes a batch from its head, posts it, and deletes those head lines
     * only on HTTP 200; any other response leaves them for a later attempt.
     */
    private static void отправить(Context ctx) throws Exception {
        File f = файл(ctx);
        List<String> все;
        long обрезаноДо;
        // The snapshot and the trim count are read together, under the lock that appends hold.
        synchronized (Метрики.class) {
            все = прочитатьСтроки(f);
            обрезаноДо = обрезаноСтрок;
        }
        if (все.isEmpty()) return;

        // Take a batch from the head of the journal; unparsable lines are counted too so they get dropped.
        JSONArray ev = new JSONArray();
        List<Integer> взятые = new ArrayList<>();
        int взято = 0, байты = 0;
        // Lines that fail to parse are counted for deletion but not toward the event or byte
        // limits.
        for (int i = 0; i < все.size() && взято < МАКС_СОБЫТИЙ && байты < МАКС_БАЙТ; i++) {
            String s = все.get(i);
            try {
                ev.put(new JSONObject(s));
                взятые.add(i); взято++;
                байты += s.getBytes(StandardCharsets.UTF_8).length;
            } catch (Exception bad) {
                взятые.add(i);
            }
        }
        if (взятые.isEmpty()) return;
        int сколькоУбрать = взятые.size();
        // A head made only of unparsable lines is dropped without any request.
        if (ev.length() == 0) { удалитьПервые(f, сколькоУбрать, обрезаноДо); return; }

        JSONObject тело = new JSONObject();
        тело.put("dev", устройство(ctx));
        тело.put("ver", версия());
        тело.put("events", ev);
        // The token from Доступ is sent as a bearer credential on every batch.
        String key = Доступ.токен();

        long с = System.currentTimeMillis();
        HttpURLConnection c = (HttpURLConnection) new URL(АДРЕС).openConnection();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(20_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Authorization", "Bearer " + key);
            byte[] out = тело.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = c.getOutputStream()) { os.write(out); os.flush(); }
            int код = c.getResponseCode();
            // For codes 400 and up the body is read from the error stream.
            String ответ = прочитать(код >= 400 ? c.getErrorStream() : c.getInputStream());
            Log.i("Метрики", "отправка: событий " + ev.length() + " → HTTP " + код + " " + ответ);
            // The request is recorded in diagnostics whatever the status, and a thrown exception
            // is recorded too before it is rethrown to the thread's handler.
            Диагностика.запрос(ctx, АДРЕС, код, System.currentTimeMillis() - с);
            if (код == 200) удалитьПервые(f, сколькоУбрать, обрезаноДо);
        } catch (Exception e) {
            Диагностика.запросНеДошёл(ctx, АДРЕС, e, System.currentTimeMillis() - с);
            throw e;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Joins the lines without separators; a null stream yields an empty string.
     */
    private static String прочитать(InputStream in) throws Exception {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String s; while ((s = r.readLine()) != null) sb.append(s);
        }
        return sb.toString();
    }

    private static synchronized void удалитьПервые(File f, int сколько, long обрезаноДо) {
        // The batch was the head of the journal. A trim since the snapshot has already removed
        // that many head lines, so only the rest of the batch is left to delete; counting them
        // again would delete newer, unsent lines.
        сколько -= (int) Math.min(сколько, обрезаноСтрок - обрезаноДо);
        List<String> all = прочитатьСтроки(f);
        // If the journal now has no more lines than the batch, it is emptied.
        if (сколько >= all.size()) записатьСтроки(f, new ArrayList<>());
        else записатьСтроки(f, new ArrayList<>(all.subList(сколько, all.size())));
    }

    /**
     * Registers once for default-network changes; each onAvailable triggers a throttled send
     * attempt with the context given here.
     */
    public static synchronized void слушатьСеть(Context ctx) {
        if (сетьСлушаем) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network n) { отправитьЕслиПора(ctx); }
            });
            сетьСлушаем = true;
        } catch (Exception e) {
            Log.w("Метрики", "слушатель сети не подключён: " + e);
        }
    }

    /**
     * Sends a GET, since no method is set, passing дней unchanged. Returns null on any non-200
     * status or failure, otherwise the server JSON tagged with "source":"server".
     */
    public static JSONObject сводкаСервера(Context ctx, int дней) {
        try {
            String key = Доступ.токен();
            long с = System.currentTimeMillis();
            HttpURLConnection c = (HttpURLConnection)
                    new URL(АДРЕС + "/summary?days=" + дней).openConnection();
            try {
                c.setConnectTimeout(15_000);
                c.setReadTimeout(20_000);
                c.setRequestProperty("Authorization", "Bearer " + key);
                int код = c.getResponseCode();
                String body = прочитать(код >= 400 ? c.getErrorStream() : c.getInputStream());
                Диагностика.запрос(ctx, АДРЕС + "/summary", код, System.currentTimeMillis() - с);
                if (код != 200) return null;
                JSONObject o = new JSONObject(body);
                o.put("source", "server");
                return o;
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            Log.w("Метрики", "сводка сервера недоступна: " + e);
            return null;
        }
    }

    /**
     * Days are clamped to 1..90, e.g. 7 days gives a window start of now minus 604,800,000 ms.
     * Lines that fail to parse are skipped, and ok, ms and mb are set only when present.
     */
    public static JSONObject местнаяСводка(Context ctx, int дней) {
        int n = Math.max(1, Math.min(дней, 90));
        long now = System.currentTimeMillis();
        long since = now - n * 86_400_000L;
        List<EventStats.Event> events = new ArrayList<>();
        for (String line : прочитатьСтроки(файл(ctx))) {
            try {
                JSONObject o = new JSONObject(line);
                EventStats.Event ev = new EventStats.Event();
                ev.t = o.optLong("t", 0L);
                ev.e = o.optString("e", "");
                if (o.has("ok")) ev.ok = o.optBoolean("ok");
                if (o.has("ms")) ev.ms = o.optInt("ms");
                ev.code = o.optString("code", "");
                if (o.has("mb")) ev.mb = o.optDouble("mb");
                ev.target = o.optString("target", "");
                events.add(ev);
            } catch (Exception ignored) {}
        }
        EventStats.Summary s = EventStats.посчитать(events, since, now + 1);
        try {
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("days", n);
            r.put("source", "local");
            r.put("events", s.events);
            r.put("starts", s.starts);

            JSONObject dl = new JSONObject();
            dl.put("total", s.downloads);
            dl.put("ok", s.downloadsOk);
            dl.put("fail", s.downloadsFail);
            dl.put("median_ms", s.medianDownloadMs);
            dl.put("avg_mb", s.avgMb);
            r.put("downloads", dl);

            JSONObject pu = new JSONObject();
            pu.put("total", s.publishes);
            pu.put("ok", s.publishesOk);
            pu.put("fail", s.publishesFail);
            JSONObject bt = new JSONObject();
            // Each target's array holds successes at index 0 and failures at index 1.
            for (java.util.Map.Entry<String, int[]> e : s.byTarget.entrySet()) {
                JSONObject t = new JSONObject();
                t.put("ok", e.getValue()[0]);
                t.put("fail", e.getValue()[1]);
                bt.put(e.getKey(), t);
            }
            pu.put("by_target", bt);
            r.put("publishes", pu);

            JSONObject ag = new JSONObject();
            ag.put("asks", s.asks);
            ag.put("median_ms", s.medianAskMs);
            r.put("agent", ag);

            JSONArray err = new JSONArray();
            for (EventStats.ErrorCount ec : s.topErrors) {
                JSONObject o = new JSONObject();
                o.put("code", ec.code);
                o.put("n", ec.n);
                err.put(o);
            }
            r.put("errors", err);
            r.put("share", s.share());
            r.put("decided", s.decided);
            r.put("successful", s.successful);
            return r;
        } catch (Exception e) {
            // A failure while building the summary returns an empty object rather than null.
            return new JSONObject();
        }
    }
}
