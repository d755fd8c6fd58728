package ru.jalsanix.app

import android.content.Context

/**
 * Хранит выбранные каналы.
 *
 * Выбор хранится двумя наборами:
 *  • "набор"  — ключи выбранных каналов,
 *  • "имена"  — "ключ<TAB>название" всех известных каналов.
 *
 * При каждой загрузке списка выбранные ключи пересчитываются по именам
 * (см. [КаналыЯдро.переселение]).
 */
object ВыборКаналов {
    /**
     * Renaming this file or the keys below loses every saved selection.
     */
    private const val PREFS = "kan707"
    private const val KEY_SET = "набор"
    private const val KEY_CONFIGURED = "настроено"
    private const val KEY_NAMES = "имена"

    /** Сохранённый набор выбранных каналов. */
    fun набор(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_SET, emptySet())?.toSet() ?: emptySet()

    /**
     * Определяет, каков должен быть реальный набор.
     * При первом запуске (ещё не было сохранений) автоматически выбираются
     * все каналы, где пользователь является администратором.
     * Затем набор пересчитывается по именам. */
    fun действующий(ctx: Context, каналы: List<КаналМакса>): Set<String> {
        // An empty list returns the stored set with no auto-select or remapping, so nothing is
        // marked configured or rewritten.
        if (каналы.isEmpty()) return набор(ctx)
        if (!настроено(ctx)) {
            val auto = каналы.filter { it.админ }.map { КаналыЯдро.ключ(it) }.toSet()
            // Saving marks the choice as configured, so auto-select runs only once, even when no
            // admin channel is found.
            запомнить(ctx, auto, каналы)
            return auto
        }
        val set = набор(ctx)
        val names = loadNameMap(ctx)
        val remapped = КаналыЯдро.переселение(каналы, set, names)
        // Если набор после пересчёта изменился — сохраняем
        if (remapped != set) {
            запомнить(ctx, remapped, каналы)
        }
        return remapped
    }

    /** Переключает канал и сохраняет новое состояние. */
    fun переключить(ctx: Context, канал: КаналМакса, каналы: List<КаналМакса>): Set<String> {
        val current = набор(ctx)
        val newSet = КаналыЯдро.переключить(current, канал)
        запомнить(ctx, newSet, каналы)
        return newSet
    }
    /** Был ли выбор уже хоть раз сохранён. */
    fun настроено(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_CONFIGURED, false)

    /** Сохраняет набор и актуальные имена всех каналов. */
    fun запомнить(ctx: Context, набор: Set<String>, каналы: List<КаналМакса>) {
        // объединяем текущие имена с уже сохранёнными (чтобы не потерять каналы, которых сейчас нет в списке);
        // текущие идут первыми и побеждают: у переименованного канала остаётся новое название
        val lines = LinkedHashSet<String>()
        каналы.forEach { lines.add(КаналыЯдро.ключ(it) + "\t" + it.название) }
        lines.addAll(loadRawNames(ctx))
        val merged = HashMap<String, String>()
        lines.forEach { line ->
            val tab = line.indexOf('\t')
            // The line is split at the first tab, so keys cannot hold a tab but titles may. Lines
            // with an empty key or no tab are dropped.
            if (tab > 0) merged.putIfAbsent(line.substring(0, tab), line.substring(tab + 1))
        }
        val nameSet = merged.entries.map { "${it.key}\t${it.value}" }.toSet()

        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(KEY_SET, HashSet(набор))
            .putStringSet(KEY_NAMES, nameSet)
            .putBoolean(KEY_CONFIGURED, true)
            .apply()
    }

    private fun loadRawNames(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_NAMES, emptySet())?.toSet() ?: emptySet()

    private fun loadNameMap(ctx: Context): Map<String, String> {
        val result = HashMap<String, String>()
        loadRawNames(ctx).forEach { line ->
            val tab = line.indexOf('\t')
            if (tab > 0) result[line.substring(0, tab)] = line.substring(tab + 1)
        }
        return result
    }
}
