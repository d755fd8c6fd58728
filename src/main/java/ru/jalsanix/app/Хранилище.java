/*
 * Keeps media files in an app-private folder named by ПАПКА and hands them out as content URIs
 * under the authority from authority(). сохранить writes a stream into a new file and returns its
 * URI; путь maps such a URI back to a File, and размер, есть, удалить and вГалерею all rely on it.
 * вГалерею copies a stored file into the shared gallery, through MediaStore on Android 10 and
 * later or into the public Movies directory before that. безопасноеИмя and свободноеИмя choose
 * file names, and mimeПоИмени infers a type from an extension.
 */
package ru.jalsanix.app;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Хранилище роликов в папке приложения. Наружу файлы отдаются
 * ссылками FileProvider, в галерею копируются через MediaStore.
 */
public class Хранилище {
  private static final String PREFS = "pintsave";
  private static final String EXPORT_KEY = "экспортировано";

  /** Папка роликов внутри каталога приложения. */
  public static final String ПАПКА = "video";

  /**
   * Prefers the external app-specific directory and falls back to internal storage when that is
   * null. The folder is created on each call if it is missing, and a failed mkdirs is not
   * reported.
   */
  public static File каталог(Context context) {
    File base = context.getExternalFilesDir(null);
    if (base == null) base = context.getFilesDir();
    File folder = new File(base, ПАПКА);
    if (!folder.exists()) folder.mkdirs();
    return folder;
  }

  /**
   * адрес builds URIs with this authority and наше checks for it, so the two stay consistent.
   */
  public static String authority(Context context) {
    return context.getPackageName() + ".files";
  }

  /** Ссылка на файл для сторонних приложений через FileProvider. */
  public static Uri адрес(Context context, File file) {
    return FileProvider.getUriForFile(context, authority(context), file);
  }

  /** Ссылка относится к нашему FileProvider. */
  public static boolean наше(Context context, String uri) {
    // The trailing slash stops a longer authority that only starts with ours, such as one ending
    // in .files2, from matching.
    return uri != null && uri.startsWith("content://" + authority(context) + "/");
  }

  /** Находит файл по нашей ссылке или возвращает null. */
  public static File путь(Context context, String uri) {
    if (!наше(context, uri)) return null;
    String path = Uri.parse(uri).getPath();
    if (path == null) return null;
    int slash = path.lastIndexOf('/');
    if (slash >= 0) path = path.substring(slash + 1);
    String name = Uri.decode(path);
    File file = new File(каталог(context), name);
    if (file.isFile()) return file;
    // Запасной вариант: папка во внутренней памяти.
    file = new File(new File(context.getFilesDir(), ПАПКА), name);
    if (file.isFile()) return file;
    // Иначе сверяем ссылку каждого файла папки.
    File[] listed = каталог(context).listFiles();
    if (listed != null) {
      for (File candidate : listed) {
        if (адрес(context, candidate).toString().equals(uri)) return candidate;
      }
    }
    return null;
  }

  /**
   * Записывает поток в новый файл и отдаёт ссылку на него. Поток
   * закрывается всегда, недописанный файл удаляется.
   */
  public static String сохранить(Context context, String name, String mime, InputStream in) throws Exception {
    // The name is sanitised and then made unique, so an existing file is never overwritten.
    File file = свободноеИмя(каталог(context), безопасноеИмя(name));
    boolean saved = false;
    String result;
    try {
      long total = 0;
      FileOutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[65536];
        int read;
        // Copying stops at the first read that returns no bytes.
        while ((read = in.read(buffer)) > 0) {
          out.write(buffer, 0, read);
          total += read;
        }
        out.flush();
      } finally {
        try { out.close(); } catch (Exception ignored) {}
      }
      // An empty result counts as failure; the exception goes to the catch below, which deletes
      // the file.
      if (total <= 0) throw new Exception("Ничего не скачалось: пустой файл");
      // saved is set before адрес, so an exception from адрес still propagates but leaves the
      // written file in place.
      saved = true;
      result = адрес(context, file).toString();
    } catch (Throwable e) {
      // The input stream is closed on both the failure path and the success path, so callers must
      // not reuse it.
      try { in.close(); } catch (Exception ignored) {}
      if (!saved) {
        try { file.delete(); } catch (Exception ignored) {}
      }
      throw e;
    }
    try { in.close(); } catch (Exception ignored) {}
    return result;
  }

  /**
   * Returns 0 for URIs that are not ours or whose file is gone, so есть is false for missing files
   * and for zero-length files alike.
   */
  public static long размер(Context context, String uri) {
    File file = путь(context, uri);
    return file != null && file.isFile() ? file.length() : 0;
  }

  public static boolean есть(Context context, String uri) {
    return размер(context, uri) > 0;
  }

  /** Удаляет файл и отдаёт освобождённый размер, либо -1. */
  public static long удалить(Context context, String uri) {
    // Returns -1 when the URI can't be resolved, delete throws, or the file still exists
    // afterwards. Otherwise it returns the length measured before deletion, which is 0 for an
    // empty file.
    File file = путь(context, uri);
    if (file == null) return -1;
    long length = file.length();
    boolean deleted;
    try {
      deleted = file.delete();
    } catch (Exception e) {
      return -1;
    }
    return deleted && !file.exists() ? length : -1;
  }

  /** Непустые файлы в папке роликов. */
  public static List<File> файлы(Context context) {
    List<File> result = new ArrayList<>();
    File[] listed = каталог(context).listFiles();
    if (listed == null) return result;
    for (File file : listed) {
      // Directories and zero-length files are skipped, so занято and очистить never count or
      // delete empty files.
      if (file.isFile() && file.length() > 0) result.add(file);
    }
    return result;
  }

  public static long занято(Context context) {
    long total = 0;
    for (File file : файлы(context)) total += file.length();
    return total;
  }

  /** Удаляет все ролики и отдаёт освобождённый объём. */
  public static long очистить(Context context) {
    long freed = 0;
    for (File file : файлы(context)) {
      long length = file.length();
      // Only deletions confirmed by the file no longer existing add to the freed total.
      if (file.delete() && !file.exists()) freed += length;
    }
    return freed;
  }

  /** Копирует ролик в галерею и отдаёт ссылку на копию. */
  public static String вГалерею(Context context, String uri, String name) throws Exception {
    File file = путь(context, uri);
    if (file == null || !file.isFile() || file.length() <= 0) {
      throw new Exception("файла больше нет на телефоне");
    }
    // A blank name falls back to the stored file's name. The type comes from the extension alone,
    // so an unknown extension is treated as video/mp4 and goes to the video collection.
    String fileName = безопасноеИмя(name == null || name.trim().isEmpty() ? file.getName() : name);
    String type = mimeПоИмени(fileName);
    boolean video = type.startsWith("video/");
    // From Android 10 the entry is inserted with is_pending set to 1, which hides it until the
    // copy finishes and the flag is cleared. On any failure before that point, the half-made entry
    // is deleted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentValues values = new ContentValues();
      values.put("_display_name", fileName);
      values.put("mime_type", type);
      values.put("relative_path",
          (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/Мои каналы");
      values.put("is_pending", 1);
      Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
          : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      Uri item = context.getContentResolver().insert(collection, values);
      if (item == null) throw new Exception("галерея не приняла файл");
      boolean done = false;
      try {
        OutputStream out = context.getContentResolver().openOutputStream(item);
        if (out == null) throw new Exception("галерея не открыла запись");
        try {
          copy(file, out);
        } finally {
          try { out.close(); } catch (Exception ignored) {}
        }
        ContentValues ready = new ContentValues();
        ready.put("is_pending", 0);
        context.getContentResolver().update(item, ready, null, null);
        done = true;
        return item.toString();
      } catch (Throwable e) {
        if (!done) {
          try { context.getContentResolver().delete(item, null, null); } catch (Exception ignored) {}
        }
        throw e;
      }
    }
    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
        "Мои каналы");
    if (!folder.exists() && !folder.mkdirs()) {
      throw new Exception("не удалось создать папку в галерее");
    }
    File target = свободноеИмя(folder, fileName);
    OutputStream out = new FileOutputStream(target);
    try {
      copy(file, out);
    } finally {
      try { out.close(); } catch (Exception ignored) {}
    }
    MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, new String[]{type}, null);
    return Uri.fromFile(target).toString();
  }

  /**
   * Flushes but does not close target; the callers close it in their own finally blocks.
   */
  private static void copy(File source, OutputStream target) throws Exception {
    InputStream in = new java.io.FileInputStream(source);
    try {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = in.read(buffer)) > 0) target.write(buffer, 0, read);
      target.flush();
    } finally {
      try { in.close(); } catch (Exception ignored) {}
    }
  }

  /** MIME из ContentResolver, иначе по имени файла. */
  public static String mime(Context context, String uri, String fallbackName) {
    // An empty type, or any exception from parsing or from the resolver, falls back to guessing
    // from fallbackName.
    try {
      String type = context.getContentResolver().getType(Uri.parse(uri));
      if (type != null && !type.isEmpty()) return type;
    } catch (Exception ignored) {}
    return mimeПоИмени(fallbackName);
  }

  public static String mimeПоИмени(String name) {
    // Uses the lower-cased text after the last dot, so Clip.MOV gives video/quicktime. A name
    // without a dot, mp4, or any unlisted extension gives video/mp4.
    String text = name == null ? "" : name.toLowerCase(Locale.ROOT);
    int dot = text.lastIndexOf('.');
    String ext = dot >= 0 ? text.substring(dot + 1) : "";
    switch (ext) {
      case "mov": return "video/quicktime";
      case "m4v": return "video/x-m4v";
      case "webm": return "video/webm";
      case "png": return "image/png";
      case "jpg":
      case "jpeg": return "image/jpeg";
      case "gif": return "image/gif";
      case "webp": return "image/webp";
      default: return "video/mp4";
    }
  }

  /** Картинка ли это по расширению имени. */
  public static boolean картинкаПоИмени(String name){
    return mimeПоИмени(name).startsWith("image/");
  }

  /** Заменяет запрещённые знаки и укорачивает имя до 120 байт. */
  public static String безопасноеИмя(String name) {
    // Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
    // pipe and line breaks with underscores.
    String clean = name == null
        ? "" : name.trim().replaceAll("[\\\\/:*?\"<>|\\n\\r]", "_");
    if (clean.isEmpty()) clean = "jalsanix_" + System.currentTimeMillis();
    // Drops one character at a time from the end until the UTF-8 encoding fits in 120 bytes.
    // Two-byte letters such as Cyrillic allow about 60 characters, and a long name can lose its
    // extension this way.
    while (clean.length() > 1
        && clean.getBytes(StandardCharsets.UTF_8).length > 120) {
      clean = clean.substring(0, clean.length() - 1);
    }
    // Leading and trailing dots and whitespace are stripped after truncation; if nothing is left,
    // a timestamped name is used instead.
    clean = clean.replaceAll("^[.\\s]+", "").replaceAll("[.\\s]+$", "").trim();
    return clean.isEmpty() ? "jalsanix_" + System.currentTimeMillis() : clean;
  }

  /** Свободное имя в папке: при совпадении добавляет " (n)". */
  public static File свободноеИмя(File dir, String name) {
    File candidate = new File(dir, name);
    if (!candidate.exists()) return candidate;
    // Only a dot after the first character marks an extension, so .hidden counts as a base name.
    // For clip.mp4 the method tries clip (1).mp4, clip (2).mp4 and so on up to 999, then falls
    // back to a timestamped name with the same extension.
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name;
    String ext = dot > 0 ? name.substring(dot) : "";
    for (int i = 1; i < 1000; i++) {
      candidate = new File(dir, base + " (" + i + ")" + ext);
      if (!candidate.exists()) return candidate;
    }
    return new File(dir, "jalsanix_" + System.currentTimeMillis() + ext);
  }

}
