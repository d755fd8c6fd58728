/*
 * Uploads the diagnostic journal files to a server in chunks, resuming each file from a byte
 * offset stored in SharedPreferences. Scheduling goes through WorkManager, with a unique daily
 * periodic request and a unique one-time request, both for ВыгрузкаРабота. отправить runs one
 * upload at a time under a static lock. sendInternal checks the network, device id and token, then
 * walks the files from Диагностика, reads up to 256 KiB per chunk, gzips larger chunks and POSTs
 * each one. The outcome text is kept in preferences for состояние, and offsets are saved after
 * every accepted chunk.
 */
package ru.jalsanix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/** Выгрузка журнала диагностики на сервер. Выгрузка каждые сутки. */
public final class ВыгрузкаЖурнала {
    /**
     * Endpoint that every chunk is POSTed to; the same string is passed to Диагностика when each
     * request is logged.
     */
    public static final String АДРЕС = АдресСервера.адрес("https://journal.example/api/tel/journal");
    /**
     * 86,400,000 ms; отправитьЕслиПора does nothing while the last upload that sent data is
     * younger than this.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    /**
     * 60,000 ms minimum gap between attempts, measured from the time sendInternal stores at its
     * start.
     */
    private static final long ATTEMPT_INTERVAL_MS = 60L * 1000L;

    /**
     * Preference file holding "отправлено_до" (time of the last upload that sent data),
     * "последний_итог" (last result text), "последняя_попытка" (last attempt time) and "смещения"
     * (a JSON map from file name to bytes already sent).
     */
    private static final String PREFS = "выгрузка_журнала";
    /**
     * 262,144 bytes, the most raw bytes read for one request, measured before compression.
     */
    private static final int CHUNK_BYTES = 256 * 1024;
    /**
     * Chunks shorter than 2048 bytes are sent without gzip.
     */
    private static final int COMPRESS_MIN_BYTES = 2048;
    /**
     * Unique work names make repeated enqueues replace or update one request instead of stacking
     * copies.
     */
    private static final String ONE_TIME_WORK_NAME = "журнал-сейчас";
    private static final String PERIODIC_WORK_NAME = "журнал-сутки";
    /**
     * The whole upload runs while holding this lock, so calls to отправить from different threads
     * run one after another.
     */
    private static final Object LOCK = new Object();

    /**
     * True only while a thread is inside the locked section of отправить; the finally block clears
     * it even when sendInternal throws.
     */
    private static volatile boolean inProgress;

    private ВыгрузкаЖурнала() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Builds a status line for display. If a successful upload exists and the last result is a
     * failure, both are shown, e.g. "не отправлен: … · ранее отправлен до <отметка>". With nothing
     * stored, it returns "ещё не отправлялся".
     */
    public static String состояние(Context context) {
        SharedPreferences prefs = prefs(context);
        long till = prefs.getLong("отправлено_до", 0L);
        String last = prefs.getString("последний_итог", "");
        if (till > 0L) {
            String ok = "отправлен до " + Диагностика.отметка(till);
            if (last != null && last.startsWith("не отправлен")) {
                return last + " · ранее " + ok;
            }
            return ok;
        }
        return last == null || last.isEmpty() ? "ещё не отправлялся" : last;
    }

    /**
     * Returns 0 until an upload has sent at least one chunk.
     */
    public static long отправленДо(Context context) {
        return prefs(context).getLong("отправлено_до", 0L);
    }

    /**
     * Tries to enqueue with the given context. If that throws, the same enqueue is retried once on
     * the main looper with the application context, and a second failure is only logged.
     */
    public static void запланировать(Context context) {
        if (context == null) {
            return;
        }
        try {
            enqueuePeriodic(context);
        } catch (Exception error) {
            postToMain(() -> {
                try {
                    enqueuePeriodic(context.getApplicationContext());
                } catch (Exception ignored) {
                    Log.w("МоиКаналы", "расписание выгрузки журнала не поставлено");
                }
            });
        }
    }

    /**
     * Daily request that needs a connected network, with linear backoff starting at one minute.
     * UPDATE keeps an already-enqueued job of the same name and applies these settings to it
     * rather than adding a second one.
     */
    private static void enqueuePeriodic(Context app) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                ВыгрузкаРабота.class, 24L, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1L, TimeUnit.MINUTES)
                .addTag("диагностика")
                .build();
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    /**
     * Same fallback pattern as запланировать, but for a single immediate run.
     */
    public static void отправитьСейчас(Context context) {
        if (context == null) {
            return;
        }
        try {
            enqueueOneTime(context);
        } catch (Exception error) {
            postToMain(() -> {
                try {
                    enqueueOneTime(context.getApplicationContext());
                } catch (Exception ignored) {
                    Log.w("МоиКаналы", "разовая выгрузка журнала не поставлена");
                }
            });
        }
    }

    /**
     * REPLACE cancels a pending run with this name, so rapid repeated calls collapse into the
     * newest request.
     */
    private static void enqueueOneTime(Context app) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ВыгрузкаРабота.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1L, TimeUnit.MINUTES)
                .addTag("диагностика")
                .build();
        WorkManager.getInstance(app).enqueueUniqueWork(
                ONE_TIME_WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * If posting to the main looper throws, the action runs on the calling thread instead, so it
     * is never silently dropped.
     */
    private static void postToMain(Runnable action) {
        try {
            new Handler(Looper.getMainLooper()).post(action);
        } catch (Exception error) {
            action.run();
        }
    }

    /**
     * Throttles on two clocks. Example: an upload 23 h ago returns at once. An upload 25 h ago
     * with an attempt 30 s ago also returns. An upload 25 h ago with an attempt 2 min ago enqueues
     * a run. Errors are logged and swallowed.
     */
    public static void отправитьЕслиПора(Context context) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences prefs = prefs(context);
            long till = prefs.getLong("отправлено_до", 0L);
            long attempt = prefs.getLong("последняя_попытка", 0L);
            long now = System.currentTimeMillis();
            if (till > 0L && now - till < DAY_MS) {
                return;
            }
            if (attempt > 0L && now - attempt < ATTEMPT_INTERVAL_MS) {
                return;
            }
            отправитьСейчас(context);
        } catch (Exception error) {
            Log.w("МоиКаналы", "проверка выгрузки журнала: " + error);
        }
    }

    /**
     * A null context fails without asking for retry. Any Throwable from sendInternal is turned
     * into a failed result with retry requested, and is also written to preferences and the
     * diagnostic log.
     */
    public static Итог отправить(Context context) {
        if (context == null) {
            return new Итог(false, "журнал недоступен", -1, false);
        }
        synchronized (LOCK) {
            if (inProgress) {
                return new Итог(false, "отправка уже идёт", -1, false);
            }
            inProgress = true;
            try {
                return sendInternal(context.getApplicationContext());
            } catch (Throwable error) {
                String message = "не отправлен: " + Диагностика.словами(error);
                saveResult(context, message, false);
                Диагностика.записать(context, "выгрузка журнала", message);
                return new Итог(false, message, -1, true);
            } finally {
                inProgress = false;
            }
        }
    }

    private static Итог sendInternal(Context context) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        // Stored before any check so that attempts which fail early still throttle
        // отправитьЕслиПора.
        prefs.edit().putLong("последняя_попытка", now).apply();

        // No usable network is reported as retryable.
        if (!hasNetwork(context)) {
            String message = "не отправлен: нет связи — уйдёт сам, как только связь появится";
            saveResult(context, message, false);
            return new Итог(false, message, -1, true);
        }

        String id = Доступ.идентификатор();
        // A null id is normalized to empty. An empty id means the device is not yet registered,
        // which is not retryable.
        if (id == null || id.isEmpty()) {
            id = "";
        }
        if (id.isEmpty()) {
            String message = "не отправлен: устройство ещё не подключено к серверу";
            saveResult(context, message, false);
            return new Итог(false, message, -1, false);
        }
        String token;
        try {
            // A token failure is retryable, unlike a missing id.
            token = Доступ.токен();
        } catch (Exception error) {
            String message = "не отправлен: нет доступа устройства (" + Диагностика.словами(error) + ")";
            saveResult(context, message, false);
            return new Итог(false, message, -1, true);
        }

        // Offsets are loaded once and updated in place throughout the loop below.
        JSONObject offsets = loadOffsets(context);
        List<File> files = Диагностика.файлы(context);
        // No files counts as success with code 200, but отправлено_до is not moved.
        if (files.isEmpty()) {
            String message = "журнала пока нет";
            saveResult(context, message, false);
            return new Итог(true, message, 200, false);
        }

        int sentCode = -1;
        int chunks = 0;
        long bytes = 0L;
        for (File file : files) {
            String name = file.getName();
            long size = file.length();
            long offset = offsets.optLong(name, 0L);
            // A stored offset beyond the current length means the file shrank or was recreated, so
            // it is resent from byte 0. Example: offset 5,000 with a size of 1,200 restarts at 0.
            if (offset > size) {
                offset = 0L;
            }
            while (offset < size) {
                // Example: size 600,000 and offset 524,288 give min(262,144, 75,712) = 75,712
                // bytes.
                int wanted = (int) Math.min(CHUNK_BYTES, size - offset);
                byte[] chunk = readChunk(file, offset, wanted);
                // A read error or an empty read abandons this file for the run without moving its
                // offset; the next file is still processed.
                if (chunk == null || chunk.length == 0) {
                    break;
                }
                int code;
                try {
                    code = postChunk(context, token, id, file.getName(), chunk);
                } catch (Exception error) {
                    String message = "не отправлен: " + Диагностика.словами(error);
                    saveOffsets(context, offsets);
                    saveResult(context, message, false);
                    Диагностика.записать(context, "выгрузка журнала", message
                            + " · " + name + " с байта " + offset);
                    return new Итог(false, message, -1, true);
                }
                // Only exactly 200 counts as accepted. 5xx and 429 ask for retry, while codes such
                // as 401 or 404 return with retry false.
                if (code != 200) {
                    String message = "не отправлен: сервер ответил код " + code;
                    saveOffsets(context, offsets);
                    saveResult(context, message, false);
                    Диагностика.записать(context, "выгрузка журнала", message + " · " + name);
                    return new Итог(false, message, code, code >= 500 || code == 429);
                }
                // The offset is persisted after each accepted chunk, so an interrupted run resends
                // at most the chunk that was in flight.
                offset = offset + chunk.length;
                putOffset(offsets, name, offset);
                saveOffsets(context, offsets);
                chunks++;
                bytes = bytes + chunk.length;
                sentCode = code;
            }
        }
        // Drops offsets for names no longer listed, so a later file with the same name starts from
        // 0.
        removeMissing(context, offsets, files);

        // No chunk was sent, meaning every file was already fully uploaded. sentCode is still -1
        // here, so 200 is reported.
        if (chunks == 0) {
            String message = "изменений нет — журнал уже отправлен";
            saveResult(context, message, true);
            return new Итог(true, message, sentCode == -1 ? 200 : sentCode, false);
        }

        // Only a run that sent data moves отправлено_до, which restarts the daily wait in
        // отправитьЕслиПора.
        long till = System.currentTimeMillis();
        prefs.edit()
                .putLong("отправлено_до", till)
                .putString("последний_итог", "отправлен до " + Диагностика.отметка(till)).apply();
        String message = "отправлен до " + Диагностика.отметка(till) + " · " + bytes + " Б";
        Диагностика.записать(context, "выгрузка журнала", message);
        return new Итог(true, message, 200, false);
    }

    /**
     * Write failures are swallowed so that storing the text never replaces the upload outcome.
     */
    private static void saveResult(Context context, String value, boolean sent) {
        try {
            prefs(context).edit().putString("последний_итог", value).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Example: a 1,500-byte chunk goes out raw, while a 3,000-byte chunk is gzipped and marked
     * with Content-Encoding. Connect and read timeouts are 15 s and 30 s. The response body is
     * read only for logging, and the duration is recorded through Диагностика. Exceptions are
     * logged and rethrown, so sendInternal decides about retry.
     */
    private static int postChunk(Context context, String token, String deviceId, String fileName,
                                  byte[] rawChunk) throws Exception {
        byte[] chunk = rawChunk;
        boolean gzip = chunk.length >= COMPRESS_MIN_BYTES;
        if (gzip) {
            chunk = gzip(chunk);
        }
        long started = System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(АДРЕС).openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("X-Device-Id", deviceId);
            connection.setRequestProperty("X-Journal-File", fileName);
            if (gzip) {
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            OutputStream output = connection.getOutputStream();
            try {
                output.write(chunk);
                output.flush();
            } finally {
                output.close();
            }
            int code = connection.getResponseCode();
            // For codes of 400 and above the body is on the error stream; HttpURLConnection's
            // getInputStream throws for those codes.
            String body = readStream(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            Диагностика.запрос(context, АДРЕС, code, System.currentTimeMillis() - started);
            if (code != 200) {
                Log.w("МоиКаналы", "журнал: HTTP " + code + " " + body);
            }
            return code;
        } catch (Exception error) {
            Диагностика.запросНеДошёл(context, АДРЕС, error, System.currentTimeMillis() - started);
            throw error;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * finish writes the gzip trailer before the buffer is copied out; without it the output would
     * be an incomplete stream.
     */
    private static byte[] gzip(byte[] raw) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(buffer);
        try {
            gzip.write(raw);
            gzip.finish();
        } finally {
            gzip.close();
        }
        return buffer.toByteArray();
    }

    /**
     * skip may skip fewer bytes than asked, so it loops until offset is reached, stopping if a
     * step returns 0. Reading also loops, because read can return short counts. Example: wanted
     * 262,144 with 10,000 bytes left returns an exact 10,000-byte array. Any exception returns
     * null.
     */
    private static byte[] readChunk(File file, long offset, int wanted) {
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            long skipped = 0L;
            while (skipped < offset) {
                long step = input.skip(offset - skipped);
                if (step <= 0L) {
                    break;
                }
                skipped = skipped + step;
            }
            byte[] buffer = new byte[wanted];
            int total = 0;
            while (total < wanted) {
                int read = input.read(buffer, total, wanted - total);
                if (read <= 0) {
                    break;
                }
                total = total + read;
            }
            if (total == wanted) {
                return buffer;
            }
            byte[] exact = new byte[total];
            System.arraycopy(buffer, 0, exact, 0, total);
            return exact;
        } catch (Exception error) {
            Log.w("МоиКаналы", "кусок журнала не прочитан: " + error);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * A missing or unparsable value yields an empty map, which makes every file resend from byte
     * 0.
     */
    private static JSONObject loadOffsets(Context context) {
        try {
            String raw = prefs(context).getString("смещения", "");
            if (raw != null && !raw.isEmpty()) {
                return new JSONObject(raw);
            }
        } catch (Exception ignored) {
        }
        return new JSONObject();
    }

    private static void putOffset(JSONObject offsets, String name, long offset) {
        try {
            offsets.put(name, offset);
        } catch (Exception ignored) {
        }
    }

    private static void saveOffsets(Context context, JSONObject offsets) {
        try {
            prefs(context).edit().putString("смещения", offsets.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Stale names are collected first and removed afterwards, so the iterator from keys() is not
     * disturbed by removal. Offsets are rewritten only if something was removed.
     */
    private static void removeMissing(Context context, JSONObject offsets, List<File> files) {
        try {
            java.util.List<String> names = new java.util.ArrayList<>();
            for (File file : files) {
                names.add(file.getName());
            }
            java.util.Iterator<String> keys = offsets.keys();
            java.util.List<String> stale = new java.util.ArrayList<>();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!names.contains(key)) {
                    stale.add(key);
                }
            }
            boolean changed = false;
            for (String key : stale) {
                offsets.remove(key);
                changed = true;
            }
            if (changed) {
                saveOffsets(context, offsets);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Requires an active network that advertises INTERNET capability. A missing manager, no active
     * network or any exception gives false.
     */
    private static boolean hasNetwork(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            android.net.Network current = manager.getActiveNetwork();
            if (current == null) {
                return false;
            }
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(current);
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Lines are joined with no separator, and a read error returns whatever was read so far; the
     * result is used only in log messages.
     */
    private static String readStream(InputStream stream) {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
        } catch (Exception ignored) {
        }
        return builder.toString();
    }

    /**
     * Result of one upload: ок for success, текст for the message, код for the HTTP code or -1
     * when no response was obtained, and повторить for whether retrying makes sense. Example: a
     * 503 reply gives ок false, код 503, повторить true.
     */
    public static final class Итог {
        public final boolean ок;
        public final String текст;
        public final int код;
        public final boolean повторить;

        Итог(boolean success, String message, int code, boolean retry) {
            this.ок = success;
            this.текст = message;
            this.код = code;
            this.повторить = retry;
        }
    }
}
