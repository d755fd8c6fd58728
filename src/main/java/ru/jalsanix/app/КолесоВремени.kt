/*
 * Shows a themed 24-hour time picker preset to the given start, or to Таймер.поУмолчанию of now
 * when the start is zero or negative. It returns the chosen hour and minute as today's
 * milliseconds through the callback.
 */
package ru.jalsanix.app

import android.app.TimePickerDialog
import android.content.Context

/**
 * Системное колесо времени. Берёт/отдаёт миллисекунды.
 */
object КолесоВремени {

    /**
     * Открыть колесо. Без заданного начала — время по
     * умолчанию от текущего.
     */
    fun открыть(ctx: Context, началоМс: Long,
              onВыбрать: (Long) -> Unit) {
        val сейчас = System.currentTimeMillis()
        val база = if (началоМс > 0L) началоМс
        else Таймер.поУмолчанию(сейчас)
        // The result is computed from the clock at the moment of choosing, not from сейчас
        // captured on opening.
        TimePickerDialog(ctx, R.style.ТемаКолесаВремени,
            TimePickerDialog.OnTimeSetListener { _, час, минута ->
                onВыбрать(Таймер.сегодняВ(
                    час, минута, System.currentTimeMillis()))
            },
            Таймер.час(база),
            Таймер.минута(база), true).apply {
            setTitle("Во сколько опубликовать")
        }.show()
    }
}
