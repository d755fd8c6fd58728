package ru.jalsanix.app

/** Сохраняет миниатюру в файл; при успехе возвращает его путь, иначе пустую строку. */
internal class SaveThumbnailLambda(private val t: ПотокГлавной, private val найден: String) {
    /**
     * An empty string, not null, signals that the thumbnail was not saved.
     */
    operator fun invoke(): String =
        if (КадрВидео.сохранитьМиниатюру(t.ctx, найден, t.файлМиниатюры)) t.файлМиниатюры.absolutePath else ""
}
