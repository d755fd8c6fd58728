/*
 * Sends requests to one HTTP service rooted at BASE: multipart uploads of a video with form
 * fields, chat messages with attached files, batch publishing, and small form or query calls that
 * confirm, cancel, resolve share links, link a bot chat and read queue state. Each call opens its
 * own HttpURLConnection and writes its body by hand through writeField, writeFile or writePart.
 * Most calls that expect a text reply end in readResponse, which reads the whole reply,
 * disconnects and turns codes of 400 and above into an IOException whose message starts with "HTTP
 * <code>". publishBatch depends on that prefix to decide on its single retry with a new token.
 */
package ru.jalsanix.app;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Uploader {

    /**
     * Root for every endpoint constant below; it is the value АдресСервера.адрес returns for the
     * literal shown, fixed once when the class loads.
     */
    public static final String BASE = АдресСервера.адрес("https://service.example/api/pintsave");
    public static final String PUBLISH_URL = BASE + "/publish";
    public static final String PUBLISH_BATCH_URL = BASE + "/publish_batch";
    public static final String LINK_URL = BASE + "/link";
    public static final String CONFIRM_URL = BASE + "/confirm";
    public static final String CANCEL_URL = BASE + "/cancel";
    public static final String CHAT_URL = BASE + "/chat";
    public static final String PUBLISH_TG_URL = BASE + "/publish_tg";
    public static final String QUEUE_STATUS_URL = BASE + "/queue_status";
    public static final String SOURCE_URL = BASE + "/source";
    public static final String DEVICE_URL = BASE + "/device";
    public static final String BOT_USERNAME = "example_uploader_bot";

    /**
     * Written only by доступ() in this class and empty until that first call; volatile so a value
     * stored on one thread is visible to others.
     */
    public static volatile String TOKEN = "";

    // Берёт токен доступа и запоминает его в TOKEN.
    public static String доступ() throws Exception {
        TOKEN = Доступ.токен();
        return TOKEN;
    }

    /**
     * The overloads fill in defaults in a chain: publishAt 0 sends no publish_at field, length 0
     * selects chunked mode, and an empty chatIds sends no chat_ids field.
     */
    public static String upload(String url, String token, String title, String description, InputStream video, String fileName) throws Exception {
        return upload(url, token, title, description, 0L, video, fileName);
    }

    public static String upload(String url, String token, String title, String description, long publishAt, InputStream video, String fileName) throws Exception {
        return upload(url, token, title, description, publishAt, video, fileName, 0L);
    }

    public static String upload(String url, String token, String title, String description, long publishAt, InputStream video, String fileName, long length) throws Exception {
        return upload(url, token, title, description, publishAt, video, fileName, length, "");
    }

    // chat_ids — необязательный параметр.
    public static String upload(String url, String token, String title, String description, long publishAt, InputStream video, String fileName, long length, String chatIds) throws Exception {
        // Each request builds a new boundary, "----PintSave" followed by the millisecond clock; it
        // only has to stay the same within this one body.
        String boundary = "----PintSave" + System.currentTimeMillis();
        // The fields and the file part header are buffered in memory so that their exact byte
        // count is known before the fixed length is set; the video itself is never buffered.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        writeField(head, boundary, "title", title);
        writeField(head, boundary, "description", description);
        // Отложенная публикация.
        if (publishAt > 0) {
            writeField(head, boundary, "publish_at", String.valueOf(publishAt));
        }
        if (chatIds != null && !chatIds.isEmpty()) {
            writeField(head, boundary, "chat_ids", chatIds);
        }
        // writeField calls getBytes on the value, so title, description and token must not be
        // null.
        writeField(head, boundary, "token", token);

        head.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
        head.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n").getBytes("UTF-8"));
        // The content type is always video/mp4, whatever fileName says, and the raw video bytes
        // follow straight after this blank line.
        head.write("Content-Type: video/mp4\r\n\r\n".getBytes("UTF-8"));

        // The CRLF ends the file part, then the closing boundary with its trailing "--" ends the
        // body.
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(180000);
        // длина известна — фиксированная, иначе chunked
        if (length > 0) {
            // Worked example: a head of 500 bytes, length 10000000 and a 13-digit clock give a
            // 25-character boundary, a tail of 4+25+4 = 33 bytes, and a total of 10000533. In
            // fixed-length mode HttpURLConnection throws if the bytes written differ from this
            // total, so the stream must yield exactly length bytes.
            conn.setFixedLengthStreamingMode(head.size() + length + tail.length);
        } else {
            // Used when length is 0 or negative; the body goes out in 64 KiB chunks with no
            // Content-Length.
            conn.setChunkedStreamingMode(64 * 1024);
        }

        OutputStream out = conn.getOutputStream();
        head.writeTo(out);
        byte[] buf = new byte[8192];
        int n;
        while ((n = video.read(buf)) > 0) out.write(buf, 0, n);
        out.write(tail);
        out.flush();
        out.close();

        return readResponse(conn);
    }

    /**
     * No streaming mode is set here, so HttpURLConnection holds the whole body, attached files
     * included, in memory before it sends it.
     */
    public static String chatUpload(String text, String video, List<FilePart> files) throws Exception {
        String boundary = "----PintSave" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(CHAT_URL).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(180000);

        OutputStream out = conn.getOutputStream();
        writeField(out, boundary, "text", text);
        writeField(out, boundary, "target", video);
        // The token is fetched while the body is being written, which also updates TOKEN.
        writeField(out, boundary, "token", доступ());
        // Each file stream is read to its end but not closed here.
        for (FilePart f : files) writeFile(out, boundary, "files", f);
        // writeFile already ends every part with a CRLF, so the closing boundary needs no leading
        // CRLF, unlike the tail in upload.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.flush();
        out.close();

        return readResponse(conn);
    }

    // Подтверждение черновика по draft_id.
    public static String confirm(String draftId) throws Exception {
        // No timeouts are set here, so the connection uses the platform defaults.
        HttpURLConnection conn = (HttpURLConnection) new URL(CONFIRM_URL).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        OutputStream out = conn.getOutputStream();
        // Both values are URL-encoded so that '&' or '=' inside them cannot split the form body.
        out.write(("draft_id=" + URLEncoder.encode(draftId, "UTF-8")
                + "&token=" + URLEncoder.encode(доступ(), "UTF-8")).getBytes("UTF-8"));
        out.flush();
        out.close();
        return readResponse(conn);
    }

    // Отмена записи в очереди по её id; возвращает статус от сервера.
    public static String cancel(String draftId) throws Exception {
        // A null or blank id fails before any network access.
        if (draftId == null || draftId.trim().isEmpty()) {
            throw new java.io.IOException("нет id записи в очереди");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(CANCEL_URL).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);

        OutputStream out = conn.getOutputStream();
        // The id is trimmed before encoding, so " 42 " is sent as id=42.
        out.write(("id=" + URLEncoder.encode(draftId.trim(), "UTF-8")
                + "&token=" + URLEncoder.encode(доступ(), "UTF-8")).getBytes("UTF-8"));
        out.flush();
        out.close();

        // readResponse has already thrown for codes of 400 and above, so only 2xx and 3xx bodies
        // reach the JSON parsing.
        String body = readResponse(conn);
        try {
            JSONObject o = new JSONObject(body);
            // Worked cases: {"ok":true} with no status returns "cancelled";
            // {"ok":false,"error":"x"} throws IOException("x"); {"ok":false} throws the default
            // message; a body that is not JSON throws with the body appended. The IOException
            // thrown inside the try is not a JSONException, so the catch does not replace it.
            if (o.optBoolean("ok", false)) return o.optString("status", "cancelled");
            String err = o.optString("error", "");
            throw new java.io.IOException(err.isEmpty() ? "сервер не отменил запись" : err);
        } catch (JSONException e) {
            throw new java.io.IOException("сервер ответил непонятно: " + body);
        }
    }

    // Результат запроса файла по share-ссылке: код ответа, поток файла или текст ошибки.
    public static class Резолв {
        public final int код;
        public final InputStream поток;
        public final long длина;
        public final String тип;
        public final String ошибка;

        public Резолв(int code, InputStream stream, long length, String contentType, String error) {
            this.код = code;
            this.поток = stream;
            this.длина = length;
            // Null content type and error text become empty strings, so readers never have to
            // check for null.
            this.тип = contentType == null ? "" : contentType;
            this.ошибка = error == null ? "" : error;
        }

        /**
         * True only for a 2xx code with an open stream; error results carry a null stream and fail
         * this test.
         */
        public boolean ok() {
            return код >= 200 && код < 300 && поток != null;
        }
    }

    /**
     * On codes of 400 and above it returns a result with no stream and with up to 16 KiB of the
     * error body instead of throwing. Otherwise the caller receives the open response stream and
     * must close it.
     */
    public static Резолв resolve(String shareUrl) throws Exception {
        // A null link is sent as an empty url parameter.
        String clean = shareUrl == null ? "" : shareUrl.trim();
        HttpURLConnection conn = (HttpURLConnection)
                new URL(BASE + "/resolve?url=" + URLEncoder.encode(clean, "UTF-8")
                        + "&token=" + URLEncoder.encode(доступ(), "UTF-8")).openConnection();
        conn.setConnectTimeout(15000);
        // In HttpURLConnection a read timeout of 0 means no limit, so a long download is never cut
        // off by the timeout.
        conn.setReadTimeout(0);
        int code;
        try {
            code = conn.getResponseCode();
        } catch (Exception e) {
            // A connection failure releases the connection before the exception is rethrown.
            conn.disconnect();
            throw e;
        }
        if (code >= 400) {
            String err = readLimitedString(conn.getErrorStream());
            conn.disconnect();
            // A length of -1 marks the length as unknown.
            return new Резолв(code, null, -1, "", err);
        }
        long len = -1;
        try {
            String cl = conn.getHeaderField("Content-Length");
            // A missing or non-numeric Content-Length keeps len at -1, because the parse error is
            // swallowed.
            if (cl != null && !cl.trim().isEmpty()) len = Long.parseLong(cl.trim());
        } catch (Exception ignored) {}
        return new Резолв(code, conn.getInputStream(), len, conn.getContentType(), "");
    }

    /**
     * Returns "" for a null stream or any read error and always closes the stream it is given.
     */
    private static String readLimitedString(InputStream in) {
        if (in == null) return "";
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            int limit = 16 * 1024;
            // The size is checked before each read, so nothing is read past the limit. Example: a
            // 20000-byte body read in 4096-byte blocks stops after four reads at exactly 16384
            // bytes; at 16000 bytes, a further 4096-byte read would keep only 384 of them.
            while (bo.size() < limit && (n = in.read(buf)) > 0) {
                bo.write(buf, 0, Math.min(n, limit - bo.size()));
            }
            // A cut in the middle of a multi-byte character decodes to a replacement character.
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
    }

    // Находит ссылку в тексте и запрашивает у сервера поток файла по ней.
    public static InputStream resolveStream(String text) throws Exception {
        Matcher m = Pattern.compile("https?://[^\\s\"'<>]+").matcher(text);
        String url = m.find() ? m.group() : text;
        HttpURLConnection conn = (HttpURLConnection)
                new URL(BASE + "/resolve?url=" + URLEncoder.encode(url, "UTF-8")
                        + "&token=" + URLEncoder.encode(доступ(), "UTF-8")).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(0);
        int code = conn.getResponseCode();
        if (code >= 400) {
            InputStream es = conn.getErrorStream();
            // Only the first line of the error body goes into the exception message.
            String msg = es != null ? new BufferedReader(new InputStreamReader(es, "UTF-8")).readLine() : "";
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + msg);
        }
        // The caller owns the returned stream, and the connection stays open until that stream is
        // closed.
        return conn.getInputStream();
    }

    // Создаёт связку с ботом; возвращает link_token.
    public static String createLink() throws Exception {
        // A POST with no body; the request is actually sent when readResponse asks for the
        // response code.
        HttpURLConnection conn = (HttpURLConnection) new URL(LINK_URL).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        JSONObject r = new JSONObject(readResponse(conn));
        // getString throws JSONException if the reply has no link_token.
        return r.getString("link_token");
    }

    // Возвращает chat_id, если связка подтверждена (status=linked), иначе null.
    public static String linkStatus(String linkToken) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(LINK_URL + "/" + linkToken).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        // Unlike readResponse, error bodies are parsed here too, so a status JSON sent with a 4xx
        // code gives null instead of an exception.
        InputStream es = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(es != null ? es : conn.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        conn.disconnect();
        JSONObject r = new JSONObject(sb.toString());
        if ("linked".equals(r.optString("status"))) {
            String chatId = r.optString("chat_id");
            // org.json optString returns the text "null" for a JSON null, hence the explicit check
            // besides the empty check.
            if (chatId != null && !chatId.equals("null") && !chatId.isEmpty()) return chatId;
        }
        return null;
    }

    // ---------- Публикация в Telegram-канал ----------

    // Отправка в Telegram-канал через сервер. chat_id — выбранный канал.
    // Видео льётся потоком.
    public static String publishTg(String chatId, String title, String description, long publishAt, InputStream video,
                                   String fileName, String contentType, long length) throws Exception {
        // Built like upload, but it sends chat_id instead of a token, uses the caller's content
        // type and has a longer 300-second read timeout.
        String boundary = "----PintSave" + System.currentTimeMillis();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        writeField(head, boundary, "title", title);
        writeField(head, boundary, "description", description);
        writeField(head, boundary, "chat_id", chatId);
        if (publishAt > 0) writeField(head, boundary, "publish_at", String.valueOf(publishAt));
        head.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
        head.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n").getBytes("UTF-8"));
        head.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));

        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(PUBLISH_TG_URL).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(300000);
        if (length > 0) {
            // The same rule as in upload applies: in fixed-length mode the stream must yield
            // exactly length bytes.
            conn.setFixedLengthStreamingMode(head.size() + length + tail.length);
        } else {
            conn.setChunkedStreamingMode(64 * 1024);
        }
        OutputStream out = conn.getOutputStream();
        head.writeTo(out);
        byte[] buf = new byte[8192];
        int n;
        while ((n = video.read(buf)) > 0) out.write(buf, 0, n);
        out.write(tail);
        out.flush();
        out.close();
        return readResponse(conn);
    }

    public static String publishTg(String chatId, String title, String description, InputStream video,
                                   String fileName, String contentType) throws Exception {
        // With publishAt 0 there is no scheduled time, and with length 0 the body is sent chunked.
        return publishTg(chatId, title, description, 0, video, fileName, contentType, 0);
    }

    /**
     * Returns the raw status code of a GET without reading the body, or -1 on any failure; the
     * connection is always released.
     */
    public static int probePublishBatch() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(PUBLISH_BATCH_URL).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            return conn.getResponseCode();
        } catch (Exception e) {
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // Источник файлов пакета; открывается заново при каждой попытке отправки.
    public static interface ИсточникФайлов {
        /**
         * Each call must return new, unread streams, because publishBatchOnce closes every stream
         * it is handed.
         */
        List<FilePart> открыть() throws Exception;
    }

    /**
     * Exactly one retry: only when the IOException message starts with "HTTP 401" or "HTTP 403".
     * Such messages come from readResponse or from the upload-failure path in publishBatchOnce. A
     * second failure, or any other exception, goes to the caller.
     */
    public static String publishBatch(String queue, ИсточникФайлов supplier) throws Exception {
        String token = Доступ.токенСвежий();
        try {
            // The files are opened before the request starts, so an IOException from the supplier
            // also reaches the catch, but it is retried only if its message matches.
            return publishBatchOnce(token, queue, supplier.открыть());
        } catch (IOException e) {
            if (!isAccessDenied(e)) throw e;
            Log.w("МоиКаналы", "publish_batch: отказ доступа, беру новый токен и повторяю");
            // Токен отвергнут — сбрасываем его, берём новый и повторяем один раз.
            Доступ.сброситьТокен();
            return publishBatchOnce(Доступ.токенСвежий(), queue, supplier.открыть());
        }
    }

    private static boolean isAccessDenied(IOException e) {
        // A null message counts as empty and never triggers a retry.
        String msg = e.getMessage() == null ? "" : e.getMessage();
        return msg.startsWith("HTTP 401") || msg.startsWith("HTTP 403");
    }

    public static String publishBatchOnce(String token, String queue, List<FilePart> videos) throws Exception {
        // queue must be the text of a JSON object; "token" is set in it, replacing any existing
        // key, and the result is sent as the "payload" field.
        JSONObject head = new JSONObject(queue);
        head.put("token", token);
        queue = head.toString();
        String boundary = "----PintSave" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(PUBLISH_BATCH_URL).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(600000);   // 10 мин
        try {
            OutputStream out = conn.getOutputStream();
            writeField(out, boundary, "payload", queue);
            byte[] buf = new byte[8192];
            // Each stream is closed right after its part is written, whether or not the write
            // succeeded.
            for (FilePart f : videos) {
                try {
                    writePart(out, boundary, "files", f, buf, false);
                } finally {
                    try { f.stream.close(); } catch (Exception ignored) {}
                }
            }
            // With close set, only the final boundary is written, so the null FilePart is never
            // used.
            writePart(out, boundary, "", null, buf, true);
            out.flush();
            out.close();
        } catch (IOException e) {
            // Files not reached yet are closed too: a retry opens every file again.
            for (FilePart f : videos) try { f.stream.close(); } catch (Exception ignored) {}
            // Заливка оборвалась: если сервер уже ответил кодом ошибки —
            // отдаём его как HTTP-ошибку, иначе пробрасываем исходную.
            int code = safeResponseCode(conn);
            conn.disconnect();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " тело пакета не принято", e);
            }
            // With no HTTP error code available (for example a timeout or -1), the original
            // exception is rethrown unchanged.
            throw e;
        }
        return readResponse(conn);
    }

    // Пишет границу и (если часть не последняя) заголовок и содержимое файла.
    // Последняя часть с флагом close просто закрывает multipart-тело.
    private static void writePart(OutputStream out, String boundary, String field, FilePart f, byte[] buf,
                                  boolean close) throws IOException {
        // The buffer comes from the caller, so one buffer serves every file in a batch.
        if (close) {
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            return;
        }
        out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
        out.write(("Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + f.name + "\"\r\n").getBytes("UTF-8"));
        out.write(("Content-Type: " + f.contentType + "\r\n\r\n").getBytes("UTF-8"));
        int n;
        while ((n = f.stream.read(buf)) > 0) out.write(buf, 0, n);
        out.write("\r\n".getBytes("UTF-8"));
    }

    // Код ответа или -1, если его не удалось прочитать.
    private static int safeResponseCode(HttpURLConnection conn) {
        try {
            // Any failure to get a code, including the connection being unusable, gives -1.
            return conn.getResponseCode();
        } catch (Exception e) {
            return -1;
        }
    }

    // Состояние очереди на сервере.
    public static String queueStatus() throws Exception {
        // The token goes in the query string; the reply is returned as raw text.
        String url = QUEUE_STATUS_URL + "?token=" + URLEncoder.encode(доступ(), "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(40000);
        return readResponse(conn);
    }

    // Сервис жив, если GET /chat вернул код ниже 500.
    public static boolean сервисЖив() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(CHAT_URL).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            // Any real HTTP reply below 500 counts as alive, so 404 gives true and 502 gives
            // false; -1 from a malformed reply and any exception give false.
            return code > 0 && code < 500;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public static String sourceLookup(String url, int count) throws Exception {
        // count is sent as the limit parameter without any range check.
        String addr = SOURCE_URL + "?url=" + URLEncoder.encode(url, "UTF-8")
                + "&limit=" + count + "&token=" + URLEncoder.encode(доступ(), "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(addr).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(180000);
        return readResponse(conn);
    }

    // ---------- multipart ----------

    public static class FilePart {
        /**
         * The stream can be read only once; the multipart writers read it to its end.
         */
        public final String name;
        public final String contentType;
        public final InputStream stream;

        public FilePart(String name, String contentType, InputStream stream) {
            this.name = name;
            this.contentType = contentType;
            this.stream = stream;
        }
    }

    /**
     * Writes the same bytes as writePart without the close flag, but allocates its own buffer for
     * each file.
     */
    private static void writeFile(OutputStream out, String boundary, String field, FilePart f) throws IOException {
        out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
        out.write(("Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + f.name + "\"\r\n").getBytes("UTF-8"));
        out.write(("Content-Type: " + f.contentType + "\r\n\r\n").getBytes("UTF-8"));
        byte[] buf = new byte[8192];
        int n;
        while ((n = f.stream.read(buf)) > 0) out.write(buf, 0, n);
        out.write("\r\n".getBytes("UTF-8"));
    }

    private static void writeField(OutputStream out, String boundary, String name, String value) throws IOException {
        out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
        out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
        // The value is written as raw UTF-8 with no escaping.
        out.write(value.getBytes("UTF-8"));
        out.write("\r\n".getBytes("UTF-8"));
    }

    private static String readResponse(HttpURLConnection conn) throws IOException {
        // Calling getResponseCode sends the request if it has not been sent yet, including any
        // buffered body.
        int code = conn.getResponseCode();
        InputStream es = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(es != null ? es : conn.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        conn.disconnect();
        // The "HTTP <code> " prefix is what isAccessDenied matches, so the format must stay the
        // same.
        if (code >= 400) throw new IOException("HTTP " + code + " " + sb);
        return sb.toString();
    }
}
