package ru.jalsanix.app

import android.os.ParcelFileDescriptor
import java.io.File
import kotlin.jvm.JvmStatic

/** Слот для одного пакета файлов: кладётся с получением номера и забирается по этому номеру. */
object ПередачаПриёма {

    /** Пакет файлов с подписью. */
    class Пакет(@JvmField val items: List<Файл>, @JvmField val caption: String)

    class Файл(
        @JvmField val name: String,
        @JvmField val type: String,
        @JvmField val fd: ParcelFileDescriptor?,
        @JvmField val file: File?,
        @JvmField val head: ByteArray,
        @JvmField val size: Long
    )

    /**
     * Only one package is held. A new положить replaces the earlier one, closing its descriptors
     * if nobody took it, and only the newest token can take it.
     */
    private var pending: Пакет? = null
    private var token: Long = 0

    @JvmStatic
    @Synchronized
    fun положить(п: Пакет): Long {
        забыть()
        token += 1
        pending = п
        return token
    }

    /** Отдать пакет, если номер совпадает с последним выданным; слот при этом освобождается. */
    @JvmStatic
    @Synchronized
    fun взять(номер: Long): Пакет? {
        val current = pending
        // A token of 0, an older token, or an empty slot gives null, so a package can be taken
        // once.
        if (номер <= 0 || current == null || номер != token) {
            return null
        }
        // After this the caller owns the descriptors, and забыть will no longer close them.
        pending = null
        return current
    }

    /** Закрыть дескрипторы файлов оставшегося пакета и очистить слот. */
    @JvmStatic
    @Synchronized
    fun забыть() {
        // Each close failure is ignored on its own so the other files still close. The slot is
        // always cleared.
        try {
            val current = pending
            if (current != null) {
                for (value in current.items) {
                    try {
                        if (value.fd != null) {
                            value.fd.close()
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (_: Exception) {
        }
        pending = null
    }
}
