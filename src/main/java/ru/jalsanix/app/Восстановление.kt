package ru.jalsanix.app

/**
 * Вспомогательная логика восстановления файлов:
 *   - какие файлы ещё не встречались среди уже известных имён;
 *   - какие файлы рабочие, а какие служебные (миниатюры, очищенные копии);
 *   - исходное имя очищенной копии и время для записи.
 */
object Восстановление {

    data class Файл(val имя: String, val время: Long, val размер: Long = 0L)

    /** Служебные файлы, которые не надо показывать/импортировать. */
    fun служебный(имя: String): Boolean {
        val n = имя.lowercase()
        return n.isBlank() ||
            n.startsWith("миниатюра_") || n.startsWith("miniatura_") ||
            n.startsWith("clean-") ||
            n.substringBeforeLast('.', n).let {
                it.endsWith(".clean") || it.endsWith("-clean") || it.endsWith("_clean")
            }
    }

    /** Рабочие непустые файлы, которых нет среди [уже] (без учёта регистра), новые первыми. */
    fun недостающие(файлы: List<Файл>, уже: Collection<String>): List<Файл> {
        // Lowercased once so each file is checked against the set without regard to case.
        val известные = уже.map { it.lowercase() }.toSet()
        return файлы
            .filter { it.имя.isNotBlank() }
            .filter { it.размер > 0 }                                // пустые файлы пропускаем
            .filter { !служебный(it.имя) }
            .filter { it.имя.lowercase() !in известные }
            .sortedByDescending { it.время }
    }

    /**
     * Исходное имя очищенной копии: '<name>_clean.jpg' -> '<name>.jpg',
     * 'clean-<name>...' -> '<name>..'. Для прочих файлов возвращает как есть.
     */
    fun исходноеИмя(имя: String): String {
        val dot = имя.lastIndexOf('.')
        // Example: "a_clean.jpg" gives base "a_clean" and ext ".jpg", so the result is "a.jpg".
        val ext = if (dot > 0) имя.substring(dot) else ""
        val base = if (dot > 0) имя.substring(0, dot) else имя
        // Only one marker is removed, suffixes first: "clean-a_clean.jpg" becomes "clean-a.jpg".
        val stripped = when {
            base.endsWith(".clean") -> base.removeSuffix(".clean")
            base.endsWith("-clean") -> base.removeSuffix("-clean")
            base.endsWith("_clean") -> base.removeSuffix("_clean")
            base.startsWith("clean-") -> base.removePrefix("clean-")
            else -> return имя
        }
        // A name that is only the marker, such as "_clean.jpg", is returned unchanged instead of
        // becoming ".jpg".
        if (stripped.isBlank()) return имя
        return stripped + ext
    }

    /** Время файла или текущее, если таймстамп отсутствует. */
    fun времяДляСтроки(времяФайла: Long, сейчас: Long): Long = if (времяФайла > 0) времяФайла else сейчас
}
