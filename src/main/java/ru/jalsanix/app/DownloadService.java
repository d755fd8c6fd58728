/*
 * Receives videos in the background from one of three start requests: a link to download, a token
 * that yields a prepared package of files, or a single content uri to copy. onStartCommand either
 * flips the static pause and cancel flags or hands the intent to startLink, startPackage or
 * startCopy. Each of those resets the shared progress fields on the calling thread, goes
 * foreground with a progress notification, starts a ticker thread and then copies on its own
 * worker thread. Each worker reads through a FilterInputStream that counts bytes, waits while
 * paused and throws on cancel, which drives прогресс and показать to redraw the notification and
 * broadcast ACTION_PROGRESS. Outcomes go out as ACTION_COPY_DONE broadcasts, and заданий counts
 * live jobs so that only the last one to finish, in заданиеКончилось, stops the ticker, clears the
 * flags and stops the service.
 */
package ru.jalsanix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Фоновый приём видео: копия одного файла по uri, пакета файлов по токену или скачивание
 * по ссылке — с прогрессом, паузой и отменой в шторке.
 */
public class DownloadService extends Service {
    /**
     * Long extra; onStartCommand treats only values above zero as a package request, because a
     * missing extra reads as the default 0.
     */
    public static final String EXTRA_COPY_TOKEN = "copy_token";
    /**
     * Used both as the start extra for a link job and as the extra that carries the failed link on
     * the broadcast built by отказать.
     */
    public static final String EXTRA_LINK_URL = "ссылка";
    /**
     * The source uri is passed as a string and parsed with Uri.parse before startCopy receives it.
     */
    public static final String EXTRA_COPY_URI = "copy_uri";
    public static final String EXTRA_COPY_NAME = "copy_name";

    /** Широковещательная «прогресс скачивания». */
    public static final String ACTION_PROGRESS = "ru.jalsanix.app.COPY_PROGRESS";
    /**
     * Sent by разослать; each job's first broadcast carries -1, and it stays -1 while no total is
     * known.
     */
    public static final String EXTRA_PERCENT = "процент";     // int, либо -1
    /**
     * Filled from принятоБайт, or from the explicit count that показать receives.
     */
    public static final String EXTRA_BYTES = "прочитано";     // long
    /**
     * Read from всегоБайт at the moment of the broadcast, so it shows whatever total the current
     * job has set, or -1.
     */
    public static final String EXTRA_TOTAL = "всего";         // long, либо -1

    /** Широковещательная «приём закончен» — с результатом, ошибкой или отменой. */
    public static final String ACTION_COPY_DONE = "ru.jalsanix.app.COPY_DONE";
    public static final String EXTRA_NAME = "имя";
    public static final String EXTRA_SIZE = "размер";
    public static final String EXTRA_URI = "получившийся_uri";
    /**
     * Holds the text from человеческаяОшибка or from отказать, not the raw exception.
     */
    public static final String EXTRA_ERROR = "ошибка";
    /**
     * Only ever put as true, and only on the broadcasts sent after a cancelled job.
     */
    public static final String EXTRA_CANCELLED = "отменено";
    /** Отказ при приёме по ссылке; сама ссылка — в {@link #EXTRA_LINK_URL}. */
    public static final String EXTRA_LINK_FAILED = "отказ_ссылки";
    /**
     * Set on success broadcasts from link and package jobs; the single-uri copy leaves it out.
     */
    public static final String EXTRA_FROM_SHARE = "из_шаринга";

    /** Кнопка «Пауза» в шторке — приём встаёт на паузу. */
    public static final String ACTION_PAUSE = "ru.jalsanix.app.COPY_PAUSE";
    /** Приём идёт дальше с того же места. */
    public static final String ACTION_RESUME = "ru.jalsanix.app.COPY_RESUME";
    /** Отмена приёма. */
    public static final String ACTION_CANCEL = "ru.jalsanix.app.COPY_CANCEL";

    /**
     * Id of the live progress notification. Result and error notifications use NOTIF_ID + 1, so
     * the cancel in заданиеКончилось does not remove them.
     */
    private static final int NOTIF_ID = 1;
    /** Прочитано байтов. */
    private volatile long принятоБайт = 0;

    /** Идёт ли сейчас приём. */
    public static volatile boolean running = false;
    /** Сколько заданий идёт сразу: второе видео может прийти, пока принимается первое. */
    private int заданий = 0;

    /**
     * Default channel id; канал may replace it with CH + "_2" and keeps the choice in preferences.
     */
    private static final String CH = "pintsave_dl";
    /**
     * Read by builder for every notification; each job start refreshes it from канал() before it
     * goes foreground.
     */
    private volatile String каналId = CH;
    /** Под каким заголовком пойдёт живая строка прогресса — имя файла и число файлов. */
    private volatile String имяШторки = "";
    /**
     * Passed with имяШторки to Шторка.заголовок; 1 for a link or single copy, the file count for a
     * package.
     */
    private volatile int файловШторки = 1;
    /** Когда начался приём — от него считается прошедшее время. */
    private volatile long началоПриёма = 0;

    /** Уже известная длина файла — по ней строится процент. -1, если она неизвестна. */
    private volatile long всегоБайт = -1;
    /** Крутится ли ещё тикер, что обновляет шторку, даже когда байты молчат. */
    private volatile boolean тикать = false;
    /**
     * Ticker of the current job; replaced at each job start and interrupted by заданиеКончилось.
     */
    private Thread тикер;
    /** Шторка обновляется не чаще раза в полсекунды. */
    private static final long ШАГ_ОБНОВЛЕНИЯ_МС = 500;
    /**
     * Guarded by the synchronized прогресс. Each start resets it to 0, so the first real percent
     * is drawn at once.
     */
    private long последнееОбновление = 0;
    /** Последний посчитанный процент, -1 — неизвестен. */
    private volatile int текущийПроцент = -1;

    /**
     * Нажата ли «Пауза» — поток копии смотрит на это и встаёт. Volatile, потому что флаг
     * выставляет один поток, а читает фоновый (сама копия).
     */
    public static volatile boolean paused = false;
    /** Нажата ли «Отмена» — копия бросает писать. */
    public static volatile boolean cancelled = false;

    /** Ссылка, которая сейчас скачивается. */
    private volatile String ссылкаСейчас = "";

    /**
     * Byte count for link and package jobs, fed only by учестьПакет; it becomes принятоБайт on
     * every counted read.
     */
    private volatile long пакетПринято = 0;
    /**
     * Total for учестьПакет; 0 or -1 means no percent is computed and only bytes are shown.
     */
    private volatile long пакетВсего = -1;

    /** Сказать сервису что-то — пауза, продолжить, отмена. */
    public static void команда(Context context, String action) {
        // Флаги меняем сразу, не дожидаясь запуска службы.
        if (ACTION_PAUSE.equals(action)) paused = true;
        if (ACTION_RESUME.equals(action)) paused = false;
        if (ACTION_CANCEL.equals(action)) cancelled = true;
        // The action is also delivered as a start command, and onStartCommand only sets the same
        // flags for it without touching the running job.
        try {
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(action);
            context.startService(intent);
        } catch (Exception e) {
            // startService can throw, for example when a background start is refused; the flags
            // above are already set by then, so only the delivery is lost.
            Log.w("МоиКаналы", "команда приёму не ушла: " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; it offers no binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Доступ.контекст(this);
        // With no intent there is no job to run, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String действие = intent.getAction();
        // Кнопки в шторке шлют сервису своё — текущую работу это не сбрасывает.
        if (ACTION_PAUSE.equals(действие)) { paused = true; return START_NOT_STICKY; }
        if (ACTION_RESUME.equals(действие)) { paused = false; return START_NOT_STICKY; }
        // Cancel also clears paused so that a reader stuck in a pause loop leaves it and hits the
        // cancel throw.
        if (ACTION_CANCEL.equals(действие)) { cancelled = true; paused = false; return START_NOT_STICKY; }

        // Новое задание пришло — старые метки паузы и отмены больше не про него.
        // Флаги статические, переживают работу сервиса, их надо явно сбрасывать.
        paused = false;
        cancelled = false;

        // Видео пришло ссылкой — скачиваем сами.
        String ссылка = intent.getStringExtra(EXTRA_LINK_URL);
        // The order of these checks sets the priority: a link wins over a token, and a token wins
        // over a uri, when several extras arrive together.
        if (ссылка != null && !ссылка.trim().isEmpty()) {
            startLink(ссылка.trim());
            return START_NOT_STICKY;
        }

        // Пакет файлов, переданный по токену.
        long token = intent.getLongExtra(EXTRA_COPY_TOKEN, 0);
        // Zero or negative, including a missing extra, falls through to the single-uri path.
        if (token > 0) {
            startPackage(token);
            return START_NOT_STICKY;
        }

        // Одиночный файл по uri.
        String uriStr = intent.getStringExtra(EXTRA_COPY_URI);
        // Nothing usable to copy; the service stops without going foreground.
        if (uriStr == null || uriStr.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The name may be null here; the worker builds a fallback name.
        startCopy(Uri.parse(uriStr), intent.getStringExtra(EXTRA_COPY_NAME));
        return START_NOT_STICKY;
    }

    private void startCopy(Uri источник, String имяВход) {
        // running stays true from here until the last running worker's finally block.
        synchronized (this) { заданий++; }
        running = true;
        // Shared progress fields are reset for the new job; всегоБайт is set later by the worker
        // once the source size is known.
        текущийПроцент = -1;
        принятоБайт = 0;
        последнееОбновление = 0;
        имяШторки = имяВход != null ? имяВход : "";
        файловШторки = 1;
        // Время идёт с самого запуска, ещё до первого байта.
        началоПриёма = System.currentTimeMillis();
        тикать = true;
        // Start time for the duration reported to Метрики, measured with длительность.
        final long пуск = System.currentTimeMillis();
        Метрики.событие(this, "download_start", null, null, "", null, "");

        // The channel must be settled before builder is used, or the foreground notification would
        // go to a stale id.
        каналId = канал();
        // -1 draws an indeterminate bar until a percent is known.
        startForeground(NOTIF_ID, уведомлениеПрогресса(-1));
        // Тикер гасится сам, едва приём закончится.
        тикер = запуститьТикер();
        // Initial broadcast with percent -1 and 0 bytes, so listeners see the job begin before any
        // data flows.
        разослать(-1, 0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = имяВход != null ? имяВход : "";
                try {
                    // Empty name becomes "видео_<millis>.mp4"; a name without a dot such as "clip"
                    // becomes "clip.mp4", while "clip.mov" is kept.
                    if (name.trim().isEmpty()) name = "видео_" + System.currentTimeMillis() + ".mp4";
                    if (!name.contains(".")) name = name + ".mp4";

                    // Size from размерИсточника; -1 or 0 turns off percent in учесть, and only
                    // bytes are counted.
                    long всего = размерИсточника(источник);
                    всегоБайт = всего;
                    Диагностика.записать(DownloadService.this, "копирование начато",
                            name + " · " + (всего > 0 ? всего + " Б" : "размер неизвестен")
                                    + " · из ссылки");
                    InputStream in = getContentResolver().openInputStream(источник);
                    if (in == null) throw new Exception("выбранный файл не открывается");
                    // Неизвестный размер — пишем поток и показываем байты без процентов.
                    InputStream измеряемый = new FilterInputStream(in) {
                        // Bytes that have passed through this stream; было holds the last percent
                        // drawn, so прогресс runs only on a change.
                        private long прошло = 0;
                        private int было = -1;

                        /** На паузе копия встаёт прямо здесь, внутри чтения. */
                        private void ждать() throws IOException {
                            // Polls every 200 ms while paused; an interrupt ends the wait early
                            // and returns to reading.
                            while (paused && !cancelled) {
                                try { Thread.sleep(200); }
                                catch (InterruptedException e) { return; }
                            }
                            // Сказали отмену — бросаем, исключение прерывает запись.
                            if (cancelled) throw new IOException("приём отменён");
                        }

                        private void учесть(int сколько) throws IOException {
                            // Runs before the count check, so even the end-of-stream read honours
                            // pause and cancel.
                            ждать();
                            if (сколько <= 0) return;
                            прошло += сколько;
                            принятоБайт = прошло;
                            if (всего <= 0) return;
                            // Whole percent by integer division: 5 MiB read of a 20 MiB total
                            // gives 25.
                            int процент = (int) (прошло * 100 / всего);
                            текущийПроцент = процент;
                            // Only a changed percent reaches прогресс, which further limits
                            // redraws to one per 500 ms.
                            if (процент != было) {
                                было = процент;
                                прогресс(процент);
                            }
                        }

                        @Override public int read() throws IOException {
                            int b = super.read();
                            if (b >= 0) учесть(1);
                            return b;
                        }

                        @Override public int read(byte[] buf, int off, int len) throws IOException {
                            int сколько = super.read(buf, off, len);
                            учесть(сколько);
                            return сколько;
                        }
                    };

                    // The provider's type is kept only when it is a video type; otherwise it is
                    // guessed from the file name.
                    String type = getContentResolver().getType(источник);
                    String mime = (type != null && type.startsWith("video/"))
                            ? type : Хранилище.mimeПоИмени(name);
                    // сохранить pulls all data through the counting stream, so pause and cancel
                    // take effect inside its reads.
                    String uri = Хранилище.сохранить(DownloadService.this, name, mime, измеряемый);
                    // Size is read back from the stored result; an empty result counts as failure
                    // and goes to the catch below.
                    long размер = Хранилище.размер(DownloadService.this, uri);
                    if (размер <= 0) {
                        throw new Exception("файл пустой — видео не скачалось");
                    }

                    // The result goes out through notifySafe on NOTIF_ID + 1, so it stays after
                    // the live notification is removed.
                    Notification done = builder()
                            .setContentTitle("Мои каналы")
                            .setContentText("Видео принято: " + name)
                            .setStyle(new Notification.BigTextStyle().bigText(
                                    "Видео принято: " + name + ". Пишу описание…"))
                            .setAutoCancel(true)
                            .build();
                    notifySafe(done);

                    // Size in MiB: 52428800 bytes gives 50.0.
                    Метрики.событие(DownloadService.this, "download", true,
                            длительность(пуск), "", размер / 1_048_576.0, "");
                    Диагностика.записать(DownloadService.this, "копирование завершено",
                            name + " · " + размер + " Б · " + длительность(пуск) + " мс");
                    Intent doneIntent = new Intent(ACTION_COPY_DONE);
                    doneIntent.putExtra(EXTRA_URI, uri);
                    doneIntent.putExtra(EXTRA_NAME, name);
                    doneIntent.putExtra(EXTRA_SIZE, размер);
                    DownloadService.this.sendBroadcast(doneIntent);
                } catch (Exception e) {
                    Log.e("МоиКаналы", "приём файла по «Поделиться»: " + e, e);

                    // Cancel is checked first because a cancel surfaces as the IOException thrown
                    // from ждать, which would otherwise be reported as an error.
                    if (cancelled) {
                        Метрики.событие(DownloadService.this, "download_cancel",
                                null, длительность(пуск), "", null, "вручную");
                        Intent cancel = new Intent(ACTION_COPY_DONE);
                        cancel.putExtra(EXTRA_CANCELLED, true);
                        DownloadService.this.sendBroadcast(cancel);
                    } else {
                        Метрики.событие(DownloadService.this, "download", false,
                                длительность(пуск), Метрики.код(e), null, "");
                        String понятно = человеческаяОшибка(e);
                        Диагностика.записать(DownloadService.this, "копирование не удалось",
                                name + " · код " + Метрики.код(e) + " · " + понятно);
                        notifyError("Видео не принято: " + понятно);
                        Intent fail = new Intent(ACTION_COPY_DONE);
                        fail.putExtra(EXTRA_ERROR, понятно);
                        DownloadService.this.sendBroadcast(fail);
                    }
                } finally {
                    // Runs on success, error and cancel alike, so the job count always drops.
                    заданиеКончилось();
                }
            }
        }).start();
    }

    /** Скачать видео по ссылке. */
    private void startLink(final String ссылка) {
        // Запоминаем, какая ссылка сейчас качается.
        ссылкаСейчас = ссылка;
        // Link progress runs through учестьПакет, so the package counters are reset here as well
        // as the single-copy ones.
        synchronized (this) { заданий++; }
        running = true;
        текущийПроцент = -1;
        принятоБайт = 0;
        пакетПринято = 0;
        пакетВсего = -1;
        всегоБайт = -1;
        // Заголовок шторки — домен ссылки, а не вся ссылка.
        String домен = СсылкаПриёма.INSTANCE.домен(ссылка);
        // A domain that cannot be found falls back to the word "ссылка" as the title.
        имяШторки = домен.isEmpty() ? "ссылка" : домен;
        файловШторки = 1;
        последнееОбновление = 0;
        началоПриёма = System.currentTimeMillis();
        тикать = true;
        final long пуск = System.currentTimeMillis();
        Метрики.событие(this, "download_start", null, null, "ссылка", null, "");
        каналId = канал();
        startForeground(NOTIF_ID, уведомлениеПрогресса(-1));

        тикер = запуститьТикер();
        разослать(-1, 0);

        if (домен.isEmpty()) домен = "ссылка";
        // Registers the link job with ПриёмСейчас under the domain name; заданиеКончилось later
        // calls закончить on it.
        ПриёмСейчас.INSTANCE.начать(DownloadService.this,
                Collections.singletonList(домен), 0);
        final String какЗвать = домен;

        new Thread(new Runnable() {
            @Override
            public void run() {
                long момент = System.currentTimeMillis();
                // The file name is built from the domain and the current moment.
                String name = СсылкаПриёма.INSTANCE.имяФайла(какЗвать, момент);
                String reason = "";
                try {
                    // Up to two resolve attempts; see резолверСПовтором.
                    Uploader.Резолв r = резолверСПовтором(ссылка);
                    // A refused resolve is reported through отказать; the return still passes
                    // through finally, so the job count drops.
                    if (!r.ok()) {
                        reason = СсылкаПриёма.INSTANCE.причина(r.код, r.ошибка, ссылка);
                        отказать(reason, r.код, r.ошибка);
                        return;
                    }
                    // The resolver's length drives both the broadcast total and the package total
                    // that учестьПакет divides by.
                    всегоБайт = r.длина;
                    пакетВсего = r.длина;

                    String mime = (r.тип != null && r.тип.startsWith("video/"))
                            ? r.тип : Хранилище.mimeПоИмени(name);
                    Диагностика.записать(DownloadService.this, "копирование начато",
                            name + " · " + (r.длина > 0 ? r.длина + " Б" : "размер неизвестен")
                                    + " · из ссылки " + какЗвать);

                    // Первые байты запоминаем — по ним видно, видео ли пришло.
                    final byte[] голова = new byte[512];
                    // One-element array so the anonymous stream can update the count.
                    final int[] головаПрочитана = {0};
                    final long забралиМс = System.currentTimeMillis();
                    InputStream измеряемый = new FilterInputStream(r.поток) {
                        private void запомнить(byte[] buf, int off, int len) {
                            // Copies only until the buffer is full: a 300-byte read fills 300,
                            // then a 400-byte read adds only 212.
                            if (len <= 0 || головаПрочитана[0] >= голова.length) return;
                            int влезет = Math.min(len, голова.length - головаПрочитана[0]);
                            System.arraycopy(buf, off, голова, головаПрочитана[0], влезет);
                            головаПрочитана[0] += влезет;
                        }

                        @Override public int read() throws IOException {
                            int b = super.read();
                            // The single byte is wrapped in a one-byte array so the same copying
                            // code applies.
                            if (b >= 0) { запомнить(new byte[]{(byte) b}, 0, 1);
                                    учестьПакет(1); }
                            return b;
                        }

                        @Override public int read(byte[] buf, int off, int len)
                                throws IOException {
                            int сколько = super.read(buf, off, len);
                            if (сколько > 0) запомнить(buf, off, сколько);
                            // Called even with -1, so pause and cancel are still checked on the
                            // final read.
                            учестьПакет(сколько);
                            return сколько;
                        }
                    };

                    String uri = Хранилище.сохранить(DownloadService.this, name, mime, измеряемый);
                    long размер = Хранилище.размер(DownloadService.this, uri);
                    if (размер <= 0) {
                        throw new Exception("файл пустой — видео не скачалось");
                    }

                    // Decided from the head bytes and the stored size together.
                    if (СсылкаПриёма.INSTANCE.похожеНаВидео(голова, головаПрочитана[0], размер)) {
                        Диагностика.записать(DownloadService.this, "скачано",
                                размер + " Б за " + String.format(Locale.ROOT, "%.1f",
                                        Math.max(0.1, (System.currentTimeMillis() - забралиМс) / 1000.0))
                                        .replace('.', ',') + " с · " + name + " · " + какЗвать);
                        ЖурналПриёма.записать(DownloadService.this, "видео принято по ссылке",
                                name + " · " + размер + " Б · " + uri);
                        // The source link is recorded with the accepted file.
                        Принятые.добавить(DownloadService.this, name, uri, размер, "", ссылка);

                        Метрики.событие(DownloadService.this, "download", true,
                                длительность(пуск), "ссылка", размер / 1_048_576.0, "");

                        Intent done = new Intent(ACTION_COPY_DONE);
                        done.putExtra(EXTRA_URI, uri);
                        done.putExtra(EXTRA_NAME, name);
                        done.putExtra(EXTRA_SIZE, размер);
                        done.putExtra(EXTRA_FROM_SHARE, true);
                        sendBroadcast(done);
                    } else {
                        // Пришло не видео (например, страница) — файл убираем и отказываем.
                        Хранилище.удалить(DownloadService.this, uri);
                        String неВидео = "Ссылка не дала видео: сервер прислал страницу, а не ролик."
                                + " Попробуйте ещё раз позже. (получено " + размер + " Б)";
                        отказать(неВидео, r.код, "");
                    }
                } catch (Exception e) {
                    // A cancel makes учестьПакет throw, so the job ends up here and reports a
                    // cancel rather than an error.
                    if (cancelled) {
                        Метрики.событие(DownloadService.this, "download_cancel",
                                null, длительность(пуск), "ссылка", null, "вручную");
                        Диагностика.записать(DownloadService.this, "скачивание отменено",
                                "по ссылке " + какЗвать);
                        Intent cancelIntent = new Intent(ACTION_COPY_DONE);
                        cancelIntent.putExtra(EXTRA_CANCELLED, true);
                        sendBroadcast(cancelIntent);
                    } else {
                        Метрики.событие(DownloadService.this, "download", false,
                                длительность(пуск), Метрики.код(e), null, "ссылка");
                        // reason is filled only on the resolver-refusal path; otherwise the
                        // exception is turned into readable text.
                        String причина = reason.isEmpty() ? человеческаяОшибка(e) : reason;
                        отказать(причина, -1, "");
                    }
                } finally {
                    // Always lowers the job count, including after отказать and the early return.
                    заданиеКончилось();
                }
            }
        }).start();
    }

    /** Резолв ссылки с одним повтором через 2 с — если сервер не ответил или ответил 5xx. */
    private Uploader.Резолв резолверСПовтором(String ссылка) throws Exception {
        // Keeps the last exception so it can be rethrown after the second attempt.
        Exception беда = null;
        for (int попытка = 1; попытка <= 2; попытка++) {
            // Cancel is checked before each attempt, so a cancel during the wait stops the retry.
            if (cancelled) throw new Exception("приём отменён");
            try {
                Uploader.Резолв r = Uploader.resolve(ссылка);
                Диагностика.записать(this, "резолвер",
                        "код " + r.код + (r.длина > 0
                                ? " · " + r.длина + " Б" : " · размер неизвестен"));
                // Any code below 500, including 4xx, is returned at once; the caller's ok()
                // decides whether it is usable.
                if (r.код < 500) return r;
                // A second 5xx is returned as it is rather than thrown.
                if (попытка == 2) return r;
            } catch (Exception e) {
                беда = e;
                Диагностика.записать(this, "резолвер",
                        "ответа нет · " + Диагностика.словами(беда));
                // A second failure with no answer propagates to the worker's catch.
                if (попытка == 2) throw беда;
            }
            // A 2 s pause separates the two attempts; an interrupt is treated as a cancel.
            try { Thread.sleep(2000); } catch (InterruptedException e) {
                throw new Exception("приём отменён");
            }
        }
        throw беда == null ? new Exception("сервер не ответил") : беда;
    }

    /** Отказ при приёме по ссылке: журналы, уведомление и широковещательная с ошибкой. */
    private void отказать(String причина, int код, String ошибка) {
        // An empty reason is replaced by a general hint, so the user never sees a blank error.
        if (причина == null || причина.trim().isEmpty()) {
            причина = "Ссылка не дала видео. Попробуйте прямую ссылку на ролик.";
        }
        // Logged with duration 0 and code "link_failed", apart from the metric the worker's catch
        // sends.
        Метрики.событие(this, "download", false, 0, "link_failed", null, "");
        // The code is appended only when positive and the error only when it is not blank, through
        // Диагностика.обрывок.
        Диагностика.записать(this, "отказ",
                причина + (код > 0 ? " · код " + код : "")
                        + (ошибка != null && !ошибка.trim().isEmpty()
                        ? " · " + Диагностика.обрывок(ошибка) : ""));
        ЖурналПриёма.записать(this, "видео не принято", "по ссылке · " + причина);
        // ссылкаСейчас is still set here because заданиеКончилось clears it only in the worker's
        // finally, which runs after this.
        String домен = СсылкаПриёма.INSTANCE.домен(ссылкаСейчас);
        ПриёмСейчас.INSTANCE.сбой(this, домен.isEmpty() ? "ссылка" : домен, ссылкаСейчас, причина);
        notifyError("Видео не принято: " + причина);
        // The failure broadcast carries the link itself along with the error text.
        Intent fail = new Intent(ACTION_COPY_DONE);
        fail.putExtra(EXTRA_ERROR, причина);
        fail.putExtra(EXTRA_LINK_FAILED, true);
        fail.putExtra(EXTRA_LINK_URL, ссылкаСейчас);
        sendBroadcast(fail);
    }

    /** Принять пакет файлов, оставленный по токену. */
    private void startPackage(final long token) {
        // The package is taken once by token; after that it is held only in these locals.
        final List<ПередачаПриёма.Файл> файлы;
        final String подпись;
        ПередачаПриёма.Пакет пакет = null;
        // A failure to take the package is logged and treated like a missing package below.
        try {
            пакет = ПередачаПриёма.взять(token);
        } catch (Exception e) {
            Log.e("МоиКаналы", "пакет приёма не забрался: " + e, e);
        }
        // Missing or empty package: reports the loss and stops without going foreground or raising
        // the job count.
        if (пакет == null || пакет.items == null || пакет.items.isEmpty()) {
            ЖурналПриёма.записать(this, "не принято", "пакет файлов не найден");
            Метрики.событие(this, "download", false, 0, "package_lost", null, "");
            Диагностика.записать(this, "копирование не удалось",
                    "пакет открытых файлов потерян — приложение-отправитель закрыло доступ");
            // Tells ПриёмСейчас the job is over, since no worker will reach заданиеКончилось for
            // it.
            ПриёмСейчас.INSTANCE.закончить(this);
            notifyError("Видео не принято: файл не открылся. Приложение-отправитель закрыло доступ"
                    + " — попробуйте поделиться ещё раз.");
            stopSelf();
            return;
        }
        файлы = пакет.items;
        подпись = пакет.caption;

        // Job count and shared state are set only after the package is known to have files.
        synchronized (this) { заданий++; }
        running = true;
        текущийПроцент = -1;
        принятоБайт = 0;
        пакетПринято = 0;
        // Starts at 0 so the loop below can add known sizes.
        пакетВсего = 0;
        файловШторки = файлы.size();
        // Title starts with the first file's name and follows each file as the loop advances.
        имяШторки = файлы.get(0).name != null ? файлы.get(0).name : "";
        // Известные размеры складываем; если хоть один неизвестен — общего нет.
        началоПриёма = System.currentTimeMillis();
        // Sizes 10 and 20 give 30; sizes 10 and -1 give -1, so progress shows bytes only.
        for (ПередачаПриёма.Файл f : файлы) {
            if (f.size <= 0) { пакетВсего = -1; break; }
            пакетВсего += f.size;
        }
        последнееОбновление = 0;
        тикать = true;
        // The broadcast total equals the package total.
        всегоБайт = пакетВсего;
        final long пуск = System.currentTimeMillis();
        Метрики.событие(this, "download_start", null, null, "", null, "");

        каналId = канал();
        startForeground(NOTIF_ID, уведомлениеПрогресса(-1));
        тикер = запуститьТикер();
        разослать(-1, 0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Names of accepted files and "name: reason" lines for failed ones, shown in the
                // summary.
                List<String> принялиИмена = new ArrayList<>();
                List<String> несли = new ArrayList<>();
                int принято = 0;
                int упало = 0;
                try {
                    for (int i = 0; i < файлы.size(); i++) {
                        // Cancel is checked before each file; a cancel in the middle of a file
                        // arrives as an exception from учестьПакет instead.
                        if (cancelled) break;
                        ПередачаПриёма.Файл item = файлы.get(i);
                        String name = item.name != null ? item.name : "";
                        String type = item.type;
                        if (name.trim().isEmpty()) name = "видео_" + System.currentTimeMillis() + ".mp4";
                        if (!name.contains(".")) name = name + ".mp4";

                        long начатоЭтот = System.currentTimeMillis();
                        // Title now names the current file, while the count stays at the package
                        // size.
                        имяШторки = name;
                        файловШторки = файлы.size();
                        Диагностика.записать(DownloadService.this, "копирование начато",
                                name + " · тип " + (type != null ? type : "нет") + " · "
                                        + (item.size > 0 ? item.size + " Б" : "размер неизвестен"));

                        try {
                            String mime = (type != null && type.startsWith("video/"))
                                    ? type : Хранилище.mimeПоИмени(name);

                            // Поток из двух половин: уже прочитанная голова файла и остальное.
                            InputStream in;
                            // An open descriptor is preferred, then a file on disk; without either
                            // this file fails on its own.
                            if (item.fd != null) {
                                in = new ParcelFileDescriptor.AutoCloseInputStream(item.fd);
                            } else if (item.file != null && item.file.isFile()) {
                                in = new FileInputStream(item.file);
                            } else {
                                throw new Exception("файл приёма пропал");
                            }
                            // Head bytes read earlier are replayed first, so the stored file
                            // starts with them and continues from the open stream.
                            if (item.head != null && item.head.length > 0) {
                                in = new SequenceInputStream(
                                        new ByteArrayInputStream(item.head), in);
                            }

                            // Считаем то, что реально протекло.
                            InputStream измеряемый = new FilterInputStream(in) {
                                @Override public int read() throws IOException {
                                    int b = super.read();
                                    if (b >= 0) учестьПакет(1);
                                    return b;
                                }
                                @Override public int read(byte[] buf, int off, int len)
                                        throws IOException {
                                    int сколько = super.read(buf, off, len);
                                    учестьПакет(сколько);
                                    return сколько;
                                }
                            };

                            // Each file is saved separately but counted toward the shared package
                            // total.
                            String uri = Хранилище.сохранить(DownloadService.this, name, mime, измеряемый);
                            long размер = Хранилище.размер(DownloadService.this, uri);
                            if (размер <= 0) {
                                throw new Exception("файл пустой — видео не принято");
                            }
                            // Временный файл больше не нужен.
                            if (item.file != null) try { item.file.delete(); } catch (Exception ignored) { }
                            // Every file is recorded with the package caption.
                            Принятые.добавить(DownloadService.this, name, uri, размер, подпись);
                            Метрики.событие(DownloadService.this, "download", true,
                                    длительность(начатоЭтот), "", размер / 1_048_576.0, "");
                            ЖурналПриёма.записать(DownloadService.this, "видео принято",
                                    name + " · " + размер + " Б · " + uri);
                            Диагностика.записать(DownloadService.this, "копирование завершено",
                                    name + " · " + размер + " Б · "
                                            + (System.currentTimeMillis() - начатоЭтот) + " мс");

                            // A done broadcast goes out per file, not once for the package.
                            Intent done = new Intent(ACTION_COPY_DONE);
                            done.putExtra(EXTRA_URI, uri);
                            done.putExtra(EXTRA_NAME, name);
                            done.putExtra(EXTRA_SIZE, размер);
                            done.putExtra(EXTRA_FROM_SHARE, true);
                            sendBroadcast(done);
                            принято++;
                            принялиИмена.add(name);
                        } catch (Exception e) {
                            // A failure counts, is logged, and releases this item's descriptor and
                            // temporary file before the loop moves on.
                            упало++;
                            // Один поломанный файл не останавливает остальные.
                            Log.e("МоиКаналы", "файл из «Поделиться» не принят: " + e, e);
                            Метрики.событие(DownloadService.this, "download", false,
                                    длительность(начатоЭтот), Метрики.код(e), null, "");
                            Диагностика.записать(DownloadService.this, "копирование не удалось",
                                    name + " · код " + Метрики.код(e) + " · "
                                            + человеческаяОшибка(e));
                            ЖурналПриёма.записать(DownloadService.this, "видео не принято",
                                    name + " · " + человеческаяОшибка(e));
                            несли.add(name + ": " + человеческаяОшибка(e));
                            if (item.fd != null) try { item.fd.close(); } catch (Exception ignored) { }
                            if (item.file != null) try { item.file.delete(); } catch (Exception ignored) { }
                        }
                    }

                    // After a cancel no summary is shown; files already accepted stay saved, and
                    // the finally below still runs.
                    if (cancelled) {
                        Метрики.событие(DownloadService.this, "download_cancel",
                                null, длительность(пуск), "", null, "вручную");
                        Intent cancelIntent = new Intent(ACTION_COPY_DONE);
                        cancelIntent.putExtra(EXTRA_CANCELLED, true);
                        sendBroadcast(cancelIntent);
                        return;
                    }
                    // Summary of the whole package in a single notification.
                    показатьИтог(принято, упало, принялиИмена, несли);
                } finally {
                    заданиеКончилось();
                }
            }
        }).start();
    }

    /**
     * Конец одного задания. Тикер, шторку, флаги и саму службу гасит только последнее из идущих,
     * под тем же замком, что и {@link #показать}.
     */
    private synchronized void заданиеКончилось() {
        // With two jobs running, the first to finish leaves the count at 1 and returns; only the
        // last one tears down.
        if (--заданий > 0) return;
        // Order matters: тикать drops under the lock that показать holds, so a tick in flight has
        // already drawn and any later one returns; the interrupt wakes the ticker from its sleep.
        // Only then is the live notification removed, so it is not drawn again after cancel.
        тикать = false;
        Thread t = тикер;
        if (t != null) t.interrupt();
        тикер = null;
        // Static flags are cleared so the next job does not inherit a pause or a cancel.
        running = false;
        paused = false;
        cancelled = false;
        // Only link jobs set it; cleared after отказать has used it for the domain and broadcast.
        ссылкаСейчас = "";
        // Ends the ПриёмСейчас record for the finished job.
        ПриёмСейчас.INSTANCE.закончить(this);
        // Removes the foreground state together with its notification; the cancel below also
        // covers a notification redrawn by notify.
        stopForeground(true);
        // Убираем живое уведомление с прогрессом.
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Exception ignored) { }
        // The service stops only once no job is left.
        stopSelf();
    }

    /** Итог пакета строкой в шторке. */
    private void показатьИтог(int принято, int упало, List<String> имена, List<String> беды) {
        String заголовок;
        // One success and no failures gives "Принято видео"; 2 successes and 1 failure give
        // "Принято: 2 из 3 видео".
        if (принято == 0) заголовок = "Видео не принято";
        else if (принято == 1 && упало == 0) заголовок = "Принято видео";
        else if (упало == 0) заголовок = "Принято: " + принято + " видео";
        else заголовок = "Принято: " + принято + " из " + (принято + упало) + " видео";
        // Successes get ✓ lines and failures ✗ lines, in that order, one per line.
        StringBuilder список = new StringBuilder();
        for (String n : имена) {
            if (список.length() > 0) список.append('\n');
            список.append("✓ ").append(n);
        }
        for (String b : беды) {
            if (список.length() > 0) список.append('\n');
            список.append("✗ ").append(b);
        }
        Notification.Builder b = builder()
                .setContentTitle("Мои каналы")
                .setContentText(заголовок)
                .setAutoCancel(true);
        // The expanded text is set only when there is something to list.
        if (список.length() > 0) {
            b.setStyle(new Notification.BigTextStyle().bigText(заголовок + "\n" + список));
        }
        // По нажатию — главное окно, если хоть что-то принято.
        if (принято > 0) b.setContentIntent(открытьГлавную());
        notifySafe(b.build());
    }

    /**
     * Request code NOTIF_ID keeps this activity intent apart from the one with code 0 in
     * уведомлениеПрогресса.
     */
    private PendingIntent открытьГлавную() {
        Intent intent = new Intent(this, MainActivity.class);
        return PendingIntent.getActivity(this, NOTIF_ID, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shared by the link and package streams: waits while paused, throws on cancel, then counts
     * bytes and computes the percent.
     */
    private void учестьПакет(int сколько) throws IOException {
        // На паузе поток чтения встаёт здесь.
        while (paused && !cancelled) {
            // Polls every 200 ms; an interrupt leaves the wait and goes on to the cancel check.
            try { Thread.sleep(200); } catch (InterruptedException e) { return; }
        }
        if (cancelled) throw new IOException("приём отменён");
        if (сколько <= 0) return;
        пакетПринято += сколько;
        принятоБайт = пакетПринято;
        // Unknown total: bytes are counted but no percent is drawn; the ticker still shows
        // progress.
        if (пакетВсего <= 0) return;
        // 15 MB read of a 60 MB total gives 25.
        int процент = (int) (пакетПринято * 100 / пакетВсего);
        // Clamped because more data can arrive than the declared total.
        if (процент > 100) процент = 100;
        // Repeats of the same percent are skipped before the throttled прогресс.
        if (процент == текущийПроцент) return;
        текущийПроцент = процент;
        прогресс(процент);
    }

    /** Не чаще раза в полсекунды, кроме 100 %. */
    private synchronized void прогресс(int процент) {
        long сейчас = System.currentTimeMillis();
        // Updates closer than 500 ms apart are dropped, but 100 always passes so the end is drawn:
        // updates at 0 and 300 ms draw only the first.
        if (сейчас - последнееОбновление < ШАГ_ОБНОВЛЕНИЯ_МС && процент < 100) return;
        последнееОбновление = сейчас;
        // A negative percent is broadcast as -1, meaning unknown.
        показать(процент, процент < 0 ? -1 : процент, принятоБайт);
    }

    /** Рисует шторку и рассылает прогресс. */
    private synchronized void показать(int проценты, int широковещательный, long прочитано) {
        // Shares the lock with заданиеКончилось, so a call after teardown draws nothing.
        if (!тикать) return;
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(NOTIF_ID, уведомлениеПрогресса(проценты));
        } catch (Exception e) {
            Log.w("МоиКаналы", "прогресс в шторку не ушёл: " + e);
        }
        // Every drawn update is also broadcast with the same byte count.
        разослать(широковещательный, прочитано);
    }

    private void разослать(int широковещательный, long прочитано) {
        Intent p = new Intent(ACTION_PROGRESS);
        p.putExtra(EXTRA_PERCENT, широковещательный);
        p.putExtra(EXTRA_BYTES, прочитано);
        // The total comes from shared state, not from the caller.
        p.putExtra(EXTRA_TOTAL, всегоБайт);
        sendBroadcast(p);
    }

    /**
     * Обновлятель шторки — перерисовывает её раз в полсекунды, даже когда байтов не пришло.
     * Гаснет, едва сброшен {@link #тикать} или поток прерван.
     */
    private Thread запуститьТикер() {
        // The redraw carries the elapsed time, so the notification changes even while no bytes
        // arrive.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (тикать) {
                    try {
                        // The interrupt from заданиеКончилось ends this sleep and stops the
                        // thread.
                        Thread.sleep(ШАГ_ОБНОВЛЕНИЯ_МС);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Checked again after waking, because the job may have ended during the sleep.
                    if (!тикать) return;
                    // Redraws with the latest percent and bytes the readers have published.
                    показать(текущийПроцент, текущийПроцент, принятоБайт);
                }
            }
        });
        t.setName("прогресс-скачивания");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Узнаёт размер файла разными способами — не все отдают. */
    private long размерИсточника(Uri uri) {
        // Asks the descriptor first; its length can be unknown, in which case the provider's SIZE
        // column is queried next.
        long size = -1;
        try (AssetFileDescriptor afd = getContentResolver()
                .openAssetFileDescriptor(uri, "r")) {
            if (afd != null) size = afd.getLength();
        } catch (Exception ignored) { }
        // Any positive length is taken at once.
        if (size > 0) return size;
        try (Cursor c = getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                long s = c.getLong(0);
                // Only a positive column value is accepted.
                if (s > 0) return s;
            }
        } catch (Exception ignored) { }
        // -1 or whatever non-positive length the descriptor gave; the caller treats both as
        // unknown.
        return size;
    }

    /** Понятный текст ошибки: обрыв связи и нехватка места — своими словами. */
    private static String человеческаяОшибка(Exception e) {
        // Matches lowercase substrings of the message; a null message becomes empty text.
        String m = e.getMessage() != null ? e.getMessage() : "";
        String н = m.toLowerCase();
        // Connection drops and truncated downloads share one message.
        if (н.contains("unexpected end of stream") || н.contains("не целиком")
                || н.contains("connection reset") || н.contains("broken pipe")) {
            return "Скачалось не целиком: связь оборвалась. Попробуйте ещё раз — огрызок удалён,"
                    + " место он не занимает.";
        }
        // Matches the no-space error text.
        if (н.contains("enospc") || н.contains("no space")) {
            return "На телефоне нет места для этого видео.";
        }
        // Otherwise the raw message is shown, which may be empty.
        return m;
    }

    /**
     * Error text goes into the expanded style; a null text gets the short fallback.
     */
    private void notifyError(String text) {
        notifySafe(builder()
                .setContentTitle("Мои каналы")
                .setContentText("Не удалось принять видео")
                .setStyle(new Notification.BigTextStyle()
                        .bigText(text != null ? text : "Не удалось принять видео"))
                .setAutoCancel(true)
                .build());
    }

    private void notifySafe(Notification notif) {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Every result and error uses this one slot, so a newer one replaces the last.
            if (nm != null) nm.notify(NOTIF_ID + 1, notif);
        } catch (Exception e) {
            Log.e("МоиКаналы", "Не показалось уведомление: " + e, e);
        }
    }

    private Notification.Builder builder() {
        // Builds against the current channel id on Android O and above; older versions have no
        // channels.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, каналId)
                : new Notification.Builder(this);
        // The download-done system icon is used for every notification here.
        return b.setSmallIcon(android.R.drawable.stat_sys_download_done);
    }

    /** Шторка во время приёма: заголовок, строка хода, шкала и кнопки паузы и отмены. */
    private Notification уведомлениеПрогресса(int процент) {
        // Tapping the live notification opens the main activity.
        PendingIntent tap = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Elapsed time since the job started, 0 while no start time is set.
        long сколько = началоПриёма <= 0 ? 0L : System.currentTimeMillis() - началоПриёма;
        String заголовок = Шторка.INSTANCE.заголовок(имяШторки, файловШторки);
        String строкаВремени = Шторка.INSTANCE.текст(
                процент, принятоБайт, всегоБайт, сколько, paused);
        Notification.Builder b = builder()
                .setContentTitle(заголовок)
                .setContentText(строкаВремени)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(заголовок + "\n" + строкаВремени))
                .setContentIntent(tap)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setProgress(100, процент < 0 ? 0 : процент, процент < 0);
        Icon значок = Icon.createWithResource(this, android.R.drawable.stat_sys_download_done);
        // The button label and its action follow the current pause state: Resume while paused,
        // Pause otherwise.
        b.addAction(new Notification.Action.Builder(значок,
                Шторка.INSTANCE.кнопкаПаузы(paused),
                команда(paused ? ACTION_RESUME : ACTION_PAUSE, 21)).build());
        b.addAction(new Notification.Action.Builder(значок, "Отмена",
                команда(ACTION_CANCEL, 22)).build());
        return b.build();
    }

    /** У каждого действия свой код запроса — без него PendingIntent у двух кнопок один на двоих. */
    private PendingIntent команда(String action, int код) {
        // FLAG_UPDATE_CURRENT refreshes the action of an intent that already exists for that
        // request code.
        return PendingIntent.getService(this, код,
                new Intent(this, DownloadService.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private String канал() {
        // Before Android O channels do not exist, so the constant is returned without setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return CH;
        SharedPreferences p = getSharedPreferences("pintsave", MODE_PRIVATE);
        String id = p.getString("канал_скачивания_id", "");
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Without a manager the stored id is reused, or CH when none is stored.
        if (nm == null) return id.isEmpty() ? CH : id;

        // Важность канала сменить нельзя: заглушённый канал заменяем новым.
        if (!id.isEmpty()) {
            // The stored channel is reused only while its importance is still at least default.
            NotificationChannel c = nm.getNotificationChannel(id);
            if (c != null && c.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT) return id;
        }
        // If CH is missing or still loud, it is created if absent and stored as the choice.
        NotificationChannel orig = nm.getNotificationChannel(CH);
        if (orig == null || orig.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT) {
            создатьКанал(CH, nm);
            p.edit().putString("канал_скачивания_id", CH).apply();
            return CH;
        }
        // The user has turned CH down, so a new channel is made and CH is deleted to stop it
        // showing in settings.
        String fresh = CH + "_2";
        создатьКанал(fresh, nm);
        try { nm.deleteNotificationChannel(CH); } catch (Exception ignored) { }
        p.edit().putString("канал_скачивания_id", fresh).apply();
        return fresh;
    }

    private void создатьКанал(String id, NotificationManager nm) {
        // An existing channel is left alone, since its importance cannot be raised again.
        if (nm.getNotificationChannel(id) != null) return;
        NotificationChannel ch = new NotificationChannel(id,
                "Скачивания",
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Прогресс приёма видео, которым поделились");
        ch.setShowBadge(false);
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);
    }

    private static int длительность(long с) {
        // A backward clock jump is clamped to 0.
        long ms = System.currentTimeMillis() - с;
        if (ms < 0) ms = 0;
        // Не больше часа.
        return (int) Math.min(ms, 3_600_000L);
    }


}
