/*
 * Turns loosely shaped JSON channel data into a list of КаналМакса values and provides the helpers
 * a channel picker uses on that list. разобрать accepts several JSON layouts and reads each record
 * through parseRecord, which tries alternative key names. It then merges duplicates in two passes,
 * first by platform and id and then by platform and normalized title. A selection is held as a set
 * of "platform|id" strings built by ключ; переключить, отмеченные and переселение all read or
 * rebuild that set. группировать and the text helpers prepare display groups and status lines, and
 * появились and пропали compare two snapshots.
 */
package ru.jalsanix.app

object КаналыЯдро {

    const val ТЕЛЕГРАМ = "telegram"
    const val МАКС = "max"

    const val ПУСТО =
        "Добавь бота в канал — он появится здесь сам"

    /**
     * The checks run in order, so an explicit no-rights flag wins over everything else, and
     * unknown rights show as pending even when админ is true.
     */
    fun состояние(канал: КаналМакса): String = when {
        канал.явноНетПрав -> "нет прав"
        !канал.праваИзвестны -> "проверяем…"
        канал.админ -> "подключён"
        else -> "бот не админ"
    }

    fun платформаСловами(платформа: String): String = when {
        платформа == ТЕЛЕГРАМ -> "Телеграм"
        платформа == МАКС -> "Макс"
        else -> "Другая площадка"
    }

    fun строкаСостояния(канал: КаналМакса): String =
        "${платформаСловами(канал.платформа)} · ${состояние(канал)}"

    /**
     * For example, a Telegram channel with id 42 gives "telegram|42", and the same id on Max gives
     * a different key.
     */
    fun ключ(канал: КаналМакса): String = "${канал.платформа}|${канал.ид}"

    fun отмечен(канал: КаналМакса, набор: Set<String>): Boolean =
        набор.contains(ключ(канал))

    fun переключить(набор: Set<String>, канал: КаналМакса): Set<String> {
        val s = ключ(канал)
        // Returns a new set and leaves the input unchanged, so calling it twice with the same
        // channel restores the original set.
        return if (набор.contains(s)) набор - s else набор + s
    }

    /**
     * Only admin channels are returned, so a key stays in the set but drops out of this list while
     * the bot lacks admin rights.
     */
    fun отмеченные(каналы: List<КаналМакса>, набор: Set<String>): List<КаналМакса> =
        каналы.filter { it.админ && набор.contains(ключ(it)) }

    fun переселение(
        каналы: List<КаналМакса>,
        набор: Set<String>,
        имена: Map<String, String>
    ): Set<String> {
        if (набор.isEmpty()) return набор
        val знакомые = каналы.map { ключ(it) }.toSet()
        val итог = mutableSetOf<String>()
        for (старый in набор) {
            if (старый in знакомые) {
                итог.add(старый)
                continue
            }
            // An unknown key with no remembered name in имена is dropped from the result rather
            // than kept.
            val имя = имена[старый] ?: continue
            // Matches on the platform prefix of the old key and on the normalized title. For
            // example, old "max|7" named " My  Chan" maps to a Max channel titled "my chan". If no
            // channel matches, the old key is kept.
            val найдено = каналы.firstOrNull {
                it.платформа == старый.substringBefore('|') && normalizedName(it.название) == normalizedName(имя)
            }
            итог.add(найдено?.let { ключ(it) } ?: старый)
        }
        return итог
    }

    fun буква(название: String): String =
        название.trim().firstOrNull()?.uppercase() ?: "?"

    fun группировать(каналы: List<КаналМакса>): List<ГруппаКаналов> {
        val порядок = listOf(МАКС, ТЕЛЕГРАМ)
        // Any platform other than the two known ones falls into the "" group, which
        // платформаСловами labels "Другая площадка".
        fun платформаГруппы(c: КаналМакса) = if (c.платформа == МАКС || c.платформа == ТЕЛЕГРАМ) {
            c.платформа
        } else ""
        val сгруппировано = каналы.groupBy(::платформаГруппы)
        // Groups follow the fixed order Max, Telegram, then others, and absent groups are skipped.
        // Channels are sorted newest добавлен first, with ties broken alphabetically regardless of
        // case.
        return (порядок + listOf("")).mapNotNull { ключ ->
            val группа = сгруппировано[ключ] ?: return@mapNotNull null
            if (группа.isEmpty()) return@mapNotNull null
            val название = "${платформаСловами(ключ)} · ${группа.size}"
            ГруппаКаналов(
                ключ,
                название,
                группа.sortedWith(compareByDescending<КаналМакса> { it.добавлен }.thenBy { it.название.lowercase() })
            )
        }
    }

    fun разобрать(текст: String): List<КаналМакса> {
        if (текст.isBlank()) return emptyList()
        // If Json.разобрать returns null, the result is an empty list.
        val корень = Json.разобрать(текст) ?: return emptyList()
        val записи = mutableListOf<Map<String, Any?>>()

        when (корень) {
            is List<*> -> {
                for (элемент in корень) {
                    if (элемент is Map<*, *>) записи.add(@Suppress("UNCHECKED_CAST") (элемент as Map<String, Any?>))
                }
            }
            is Map<*, *> -> {
                val объект = корень as Map<String, Any?>
                // The first non-null value of channels, items or list is used. If that value is
                // not a list, the object itself is read as a map of records.
                val массив = объект["channels"] ?: объект["items"] ?: объект["list"]
                when (массив) {
                    is List<*> -> {
                        for (элемент in массив) {
                            if (элемент is Map<*, *>) записи.add(@Suppress("UNCHECKED_CAST") (элемент as Map<String, Any?>))
                        }
                    }
                    else -> {
                        for ((ключ, значение) in объект) {
                            if (значение is Map<*, *>) {
                                val запись = @Suppress("UNCHECKED_CAST") (значение as Map<String, Any?>)
                                // A numeric key is stored as __id. firstLong checks __id last, so
                                // an id field inside the record takes precedence.
                                val idИзКлюча = if (ключ is String) ключ.toLongOrNull() else null
                                if (idИзКлюча != null) {
                                    записи.add(запись + mapOf("__id" to idИзКлюча))
                                } else {
                                    записи.add(запись)
                                }
                            }
                        }
                    }
                }
            }
        }

        // LinkedHashMap keeps the first-seen order of channels through both merge passes.
        val каналы = LinkedHashMap<String, КаналМакса>()
        for (запись in записи) {
            val канал = parseRecord(запись) ?: continue
            val ключ = "${канал.платформа}|${канал.ид}"
            val существующий = каналы[ключ]
            каналы[ключ] = if (существующий == null) канал else mergeChannels(существующий, канал)
        }
        // Склеиваем каналы с одинаковым названием на одной площадке
        val унифицированые = LinkedHashMap<String, КаналМакса>()
        for (канал in каналы.values) {
            // The second pass merges channels with different ids but the same normalized title on
            // one platform. The merged entry keeps the id of the fresher record.
            val ключ = "${канал.платформа}|${normalizedName(канал.название)}"
            val существующий = унифицированые[ключ]
            унифицированые[ключ] = if (существующий == null) канал else mergeChannels(существующий, канал)
        }
        return унифицированые.values.toList()
    }

    fun появились(было: List<КаналМакса>, стало: List<КаналМакса>): List<КаналМакса> {
        val старые = было.map { it.ид to it.платформа }.toSet()
        return стало.filter { (it.ид to it.платформа) !in старые }
    }

    fun пропали(было: List<КаналМакса>, стало: List<КаналМакса>): List<КаналМакса> {
        val новые = стало.map { it.ид to it.платформа }.toSet()
        return было.filter { (it.ид to it.платформа) !in новые }
    }

    private fun parseRecord(record: Map<String, Any?>): КаналМакса? {
        val название = firstString(record, "title", "name", "название", "title_ru")
        // Records without a non-blank title are skipped entirely.
        if (название.isBlank()) return null
        val id = firstLong(record, "id", "chat_id", "chatId", "__id")
        val статусПрав = firstString(record, "статус", "status", "state", "права").lowercase()
        val нетПрав = статусПрав == "no_rights" || статусПрав == "нет прав" || статусПрав == "none" || статусПрав == "права_нет"
        // Rights count as known if any admin key holds a non-null value or if a status string is
        // present.
        val известно = hasAnyKey(record, "is_admin", "admin", "isAdmin", "бот_админ") || статусПрав.isNotBlank()
        // When no id can be read (0), the id is built from the hash of the title plus the raw
        // platform field, so the same record gets the same id on every parse.
        return КаналМакса(
            if (id == 0L) (название + "|" + firstString(record, "platform")).hashCode().toLong() else id,
            название,
            firstBoolean(record, "is_admin", "admin", "isAdmin", "бот_админ"),
            известно,
            firstLong(record, "seen_at", "seenAt", "updated_at", "updatedAt", "ts"),
            parsePlatform(record),
            firstLong(record, "added_at", "addedAt", "добавлен"),
            нетПрав,
            firstString(record, "avatar", "avatar_url", "avatarUrl", "photo", "photo_url", "icon")
        )
    }

    private fun parsePlatform(record: Map<String, Any?>): String {
        val p = firstString(record, "platform", "площадка", "type_platform").lowercase()
        // Anything not recognised as Telegram, including an empty value, is treated as Max.
        return if (p == "telegram" || p == "telegram_bot" || p == "tg" || p == "телеграм") ТЕЛЕГРАМ else МАКС
    }

    /**
     * For example, "  Мой   Канал " becomes "мой канал".
     */
    private fun normalizedName(название: String): String =
        название.trim().lowercase().replace(Regex("\\s+"), " ")

    private fun mergeChannels(а: КаналМакса, б: КаналМакса): КаналМакса {
        // On equal свежесть, а wins. Admin and known flags are ORed, no-rights holds only if
        // neither side is admin, and the avatar falls back to whichever side has one.
        val лучше = if (б.свежесть > а.свежесть) б else а
        val адм = а.админ || б.админ
        val известно = а.праваИзвестны || б.праваИзвестны
        val нетПрав = (а.явноНетПрав || б.явноНетПрав) && !а.админ && !б.админ
        val добавлен = maxOf(а.добавлен, б.добавлен)
        return лучше.copy(
            название = лучше.название,
            админ = адм,
            праваИзвестны = известно,
            добавлен = добавлен,
            явноНетПрав = нетПрав,
            аватар = if (лучше.аватар.isNotBlank()) лучше.аватар else if (а.аватар.isNotBlank()) а.аватар else б.аватар
        )
    }

    private fun firstString(record: Map<String, Any?>, vararg ключи: String): String {
        for (k in ключи) {
            val v = record[k]
            // Blank strings are skipped and the first usable value is returned trimmed; if none is
            // found, the result is "".
            if (v is String && v.isNotBlank()) return v.trim()
        }
        return ""
    }

    private fun firstLong(record: Map<String, Any?>, vararg ключи: String): Long {
        for (k in ключи) {
            val v = record[k]
            // Numbers are converted with toLong, so fractions are truncated. Unparsable strings
            // fall through to the next key, and the result is 0 if no key yields a value.
            when (v) {
                is Number -> return v.toLong()
                is String -> v.trim().toLongOrNull()?.let { return it }
            }
        }
        return 0L
    }

    /**
     * A key that is present but holds null counts as absent.
     */
    private fun hasAnyKey(record: Map<String, Any?>, vararg ключи: String): Boolean =
        ключи.any { record.containsKey(it) && record[it] != null }

    private fun firstBoolean(record: Map<String, Any?>, vararg ключи: String): Boolean {
        for (k in ключи) {
            val v = record[k]
            // A Boolean or Number decides at once, even when false. A string can only return true;
            // any other string moves on to the next key.
            when (v) {
                is Boolean -> return v
                is Number -> return v.toLong() != 0L
                is String -> if (v.equals("true", true) || v == "1" || v.equals("да", true)) return true
            }
        }
        return false
    }
}
