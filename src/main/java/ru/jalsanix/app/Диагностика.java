package ru.jalsanix.app;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Свой журнал работы приложения — файл {@code log.txt}.
 *
 * <p>Дни считаются по МСК. Когда в файле записи прошлого дня или он
 * перевалил за {@value #ПРЕДЕЛ_БАЙТ} байт, он переезжает в {@code log-<дата>.txt}
 * и дальше пишется новый. Старые {@code log-*.txt} удаляются,
 * когда станут старше {@value #ДНЕЙ_ХРАНИТЬ} дней.
 *
 * <p>Каждая запись открывает файл, при надобности переносит его,
 * дописывается одной строкой и закрывает файл.
 * Ошибки при работе с файлом проглатывает.
 */
public final class Диагностика {

    /** Имя текущего файла. */
    public static final String ФАЙЛ = "log.txt";
    /** Сколько дней хранить прошлые файлы. */
    public static final int ДНЕЙ_ХРАНИТЬ = 7;

    /**
     * The limit is 1 048 576 bytes. It is checked before the append, so the file can exceed it by
     * one line.
     */
    private static final long ПРЕДЕЛ_БАЙТ = 1024L * 1024L;
    private static final TimeZone МСК = TimeZone.getTimeZone("Europe/Moscow");
    private static final int ПОДРОБНОСТИ_ЗНАКОВ = 400;

    /** Шаблоны секретов, которые вычищаются из подробностей. */
    private static final Pattern P_BEARER =
            Pattern.compile("(?i)(bearer\\s+)[^\\s,;]+");
    private static final Pattern P_TOKEN = Pattern.compile(
            "(?i)((?:token|токен|access_token|device_secret|секрет)\\s*[=:]\\s*)[^\\s,;&]+");
    private static final Pattern P_PNT = Pattern.compile("\\bpnt1[0-9A-Za-z._-]{6,}");
    private static final Pattern P_HEX32 = Pattern.compile("\\b[0-9a-fA-F]{32,}\\b");

    private Диагностика() {}

    /** Время по МСК в виде {@code yyyy-MM-dd HH:mm:ss}. */
    public static String время(long at) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(МСК);
        return f.format(new Date(at));
    }

    /** День по МСК в виде {@code yyyy-MM-dd}. */
    public static String дата(long at) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(МСК);
        return f.format(new Date(at));
    }

    /** Отметка времени по МСК в виде {@code yyyy-MM-dd HH:mm МСК}. */
    public static String отметка(long at) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(МСК);
        return f.format(new Date(at)) + " МСК";
    }

    /** Папка журнала; создаёт её при надобности. */
    public static File папка(Context context) {
        File dir = context.getFilesDir();
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Текущий файл журнала. */
    public static File файл(Context context) {
        return new File(папка(context), ФАЙЛ);
    }

    /**
     * Одна строка журнала: время по МСК · категория · очищенные подробности.
     */
    public static String строка(long at, String категория, String подробности) {
        StringBuilder s = new StringBuilder()
                .append(время(at)).append(" МСК")
                .append(" · ").append(категория);
        if (подробности != null && !подробности.trim().isEmpty()) {
            s.append(" · ").append(чисто(подробности));
        }
        return s.toString();
    }

    /**
     * Дописать строку в файл и продублировать в logcat. Ошибки файла наружу не бросает.
     * Перед записью при надобности переносит файл и удаляет старые.
     */
    public static synchronized void записать(Context context, String категория, String подробности) {
        // A null context or an empty category writes nothing.
        if (context == null || категория == null || категория.isEmpty()) return;
        try {
            File dir = папка(context);
            File журнал = new File(dir, ФАЙЛ);
            // Rotate before writing. After a move the new file starts empty and gets a header.
            ротация(dir, журнал, дата(System.currentTimeMillis()));
            // Новый или пустой файл начинается с шапки «продолжение».
            if (!журнал.isFile() || журнал.length() == 0L) {
                дописать(журнал, шапка("продолжение"));
            }
            String строка = строка(System.currentTimeMillis(), категория, подробности) + "\n";
            FileOutputStream out = new FileOutputStream(журнал, true);
            try {
                out.write(строка.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } finally {
                out.close();
            }
            Log.i("МоиКаналы", "диагностика: " + строка.trim());
        } catch (Exception e) {
            Log.w("МоиКаналы", "журнал диагностики не записался: " + e);
        }
    }

    /** Запрос с ответом: адрес без параметров · код ответа · длительность. */
    public static void запрос(Context context, String адрес, int статус, long мс) {
        // Everything after the first "?" is dropped, so query parameters never reach the file:
        // "/a?t=1" becomes "/a". Negative durations are shown as 0.
        записать(context, "запрос",
                (адрес == null ? "" : адрес.split("\\?", 2)[0]) + " · код " + статус + " · "
                + Math.max(0L, мс) + " мс");
    }

    /** Запрос без ответа: адрес без параметров · код ошибки · длительность · причина словами. */
    public static void запросНеДошёл(Context context, String адрес, Throwable e, long мс) {
        записать(context, "запрос",
                (адрес == null ? "" : адрес.split("\\?", 2)[0])
                + " · ответа нет (" + код(e) + ") · "
                + Math.max(0L, мс) + " мс · " + словами(e));
    }

    /** Отметка запуска в файле — шапка «запуск». */
    public static synchronized void старт(Context context) {
        if (context == null) return;
        try {
            File dir = папка(context);
            File журнал = new File(dir, ФАЙЛ);
            ротация(dir, журнал, дата(System.currentTimeMillis()));
            // The header is always appended, even to a non-empty file.
            дописать(журнал, шапка("запуск"));
        } catch (Exception e) {
            Log.w("МоиКаналы", "журнал диагностики не открылся: " + e);
        }
    }

    /** Строка-отметка в файле: версия, модель телефона, версия Android, время по МСК. */
    public static String шапка(String причина) {
        return "===== " + причина
                + " · " + подписьСборки()
                + " · " + модельТелефона()
                + " · Android " + Build.VERSION.SDK_INT
                + " · " + время(System.currentTimeMillis()) + " МСК =====\n";
    }

    private static void дописать(File файл, String строка) throws Exception {
        FileOutputStream out = new FileOutputStream(файл, true);
        try {
            out.write(строка.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } finally {
            out.close();
        }
    }

    /** Версия сборки — для шапки. */
    public static String подписьСборки() {
        return Метрики.версия();
    }

    /** Модель телефона: «Производитель Модель». */
    public static String модельТелефона() {
        String m = (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER) + " "
                + (Build.MODEL != null ? Build.MODEL : "");
        return m.trim();
    }

    /**
     * Переезд {@code log.txt} в {@code log-<его день>.txt}, когда текущий файл
     * перевалил за {@value #ПРЕДЕЛ_БАЙТ} байт или в нём записи прошлого дня.
     * При переезде по размеру к дате добавляется {@code -HHmm}, при занятом имени — номер.
     */
    public static void ротация(File dir, File журнал, String сегодня) {
        // A missing or empty file is never moved.
        boolean есть = журнал.isFile() && журнал.length() > 0;
        String день = есть ? деньФайла(журнал) : "";
        // If the first line has no timestamp, the day is empty, and such a file moves only by
        // size.
        boolean старыйДень = !день.isEmpty() && !день.equals(сегодня);
        boolean перевалил = есть && журнал.length() > ПРЕДЕЛ_БАЙТ;
        if (есть && (старыйДень || перевалил)) {
            // A size-based move on the same day appends the Moscow time as HHmm. At 14:05 the name
            // gets "-1405", so several moves in one day get distinct names.
            String деньПереезда = старыйДень ? день : (сегодня + "-" + время(System.currentTimeMillis()).substring(11, 16).replace(":", ""));
            File куда = new File(dir, "log-" + деньПереезда + ".txt");
            // Tries the base name, then suffixes -1 through -49. The last candidate is used even
            // if it exists, and a failed rename is only logged.
            int номер = 1;
            while (куда.exists() && номер < 50) {
                куда = new File(dir, "log-" + деньПереезда + "-" + номер + ".txt");
                номер++;
            }
            if (!журнал.renameTo(куда)) {
                Log.w("МоиКаналы", "журнал диагностики: ротация не удалась");
            }
        }
        // Old files are pruned on every call, whether or not a move happened.
        удалитьСтарые(dir);
    }

    /** День из первой строки файла или пустая строка, если его там нет. */
    public static String деньФайла(File файл) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(файл), StandardCharsets.UTF_8));
            String первая = br.readLine();
            if (первая == null) return "";
            // формат строки: "<дата> <время> МСК · <категория>" или
            // "===== <причина> · <приложение> · <Android> · <дата> <время> МСК ====="
            Matcher m = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}) \\d{2}:\\d{2}:\\d{2}").matcher(первая);
            if (m.find()) return m.group(1);
            return "";
        } catch (Exception ignored) {
            return "";
        } finally {
            try { if (br != null) br.close(); } catch (Exception ignored) {}
        }
    }

    /** Удалить {@code log-*.txt} старше {@value #ДНЕЙ_ХРАНИТЬ} дней. */
    public static void удалитьСтарые(File dir) {
        // 7 × 86 400 000 = 604 800 000 ms.
        long пороги = System.currentTimeMillis() - (long) ДНЕЙ_ХРАНИТЬ * 24 * 60 * 60 * 1000;
        File[] все = dir.listFiles();
        if (все == null) return;
        for (File f : все) {
            String имя = f.getName();
            if (!имя.startsWith("log-") || !имя.endsWith(".txt")) continue;
            // Age is judged by modification time, not by the date in the file name.
            if (f.lastModified() < пороги) {
                try { f.delete(); } catch (Exception ignored) {}
            }
        }
    }

    /** Все строки текущего файла по порядку. */
    public static List<String> прочитать(Context context) {
        List<String> строки = new ArrayList<>();
        try {
            File f = файл(context);
            if (!f.isFile()) return строки;
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = br.readLine()) != null) строки.add(line);
            } finally {
                br.close();
            }
        } catch (Exception e) {
            Log.w("МоиКаналы", "журнал диагностики не прочитан: " + e);
        }
        return строки;
    }

    /** Журнальные файлы: <b>log.txt</b> и все {@code log-*.txt}, старые первыми. */
    public static List<File> файлы(Context context) {
        List<File> result = new ArrayList<>();
        File dir = папка(context);
        File[] все = dir.listFiles();
        if (все == null) return result;
        // Старые первыми — так при чтении всех подряд строки идут по порядку.
        Arrays.sort(все, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : все) {
            String имя = f.getName();
            // Filtering happens after sorting, so the old-to-new order is kept.
            if (имя.equals(ФАЙЛ) || (имя.startsWith("log-") && имя.endsWith(".txt"))) {
                result.add(f);
            }
        }
        return result;
    }

    /** Вычищает токены и секреты, склеивает строки и обрезает до {@value #ПОДРОБНОСТИ_ЗНАКОВ} знаков. */
    public static String чисто(String s) {
        if (s == null) return "";
        try {
            // Replacement keeps the captured prefix and masks the value: "token=abc" becomes
            // "token=***".
            s = P_BEARER.matcher(s).replaceAll("$1***");
            s = P_TOKEN.matcher(s).replaceAll("$1***");
            s = P_PNT.matcher(s).replaceAll("pnt1***");
            // Any run of 32 or more hex digits is masked, even one that is not a secret.
            s = P_HEX32.matcher(s).replaceAll("***");
        } catch (Exception ignored) {}
        // Line breaks are flattened so one entry stays one line for line-based reading and the
        // first-line day lookup.
        s = s.replace('\n', ' ').replace('\r', ' ').trim();
        // The result can be 401 characters including the ellipsis.
        if (s.length() > ПОДРОБНОСТИ_ЗНАКОВ) s = s.substring(0, ПОДРОБНОСТИ_ЗНАКОВ) + "…";
        return s;
    }

    /** Короткий очищенный отрывок, не длиннее 120 знаков. */
    public static String обрывок(String text) {
        if (text == null) return "";
        String s = чисто(text.trim());
        // чисто has already cut to 400 characters, so this yields at most 121 characters.
        if (s.length() > 120) s = s.substring(0, 120) + "…";
        return s;
    }

    /** Короткий код ошибки. */
    public static String код(Throwable e) {
        return Метрики.код(e);
    }

    /** Понятная строка об ошибке для журнала. */
    public static String словами(Throwable e) {
        if (e == null) return "без причины";
        // Only these codes get fixed wording. Others fall back to the message or, if there is
        // none, the class name.
        String код = Метрики.код(e);
        if ("no_net".equals(код)) return "нет связи с сервером";
        if ("timeout".equals(код)) return "сервер не ответил вовремя";
        if ("no_access".equals(код)) return "нет доступа к файлу";
        if ("no_file".equals(код)) return "файла больше нет";
        if ("no_space".equals(код)) return "на телефоне мало места";
        if ("tls".equals(код)) return "ошибка защищённого соединения";
        String msg = e.getMessage() == null ? "" : e.getMessage().replace('\n', ' ');
        if (msg.isEmpty()) return e.getClass().getSimpleName();
        // The message is cut to 160 characters before masking, so a secret split at the cut may
        // not match a pattern.
        if (msg.length() > 160) msg = msg.substring(0, 160);
        return чисто(msg);
    }
}
