/*
 * Tests ПотокГлавной rows without UI, as СписокРоликов creates them from the accepted-videos
 * queue. A video is accepted, the list picks it up, and the test waits for ГОТОВО. Then it
 * approves, schedules or cancels the row and checks the step, the note and the stub's records.
 * Network state is switched with `сеть()`, whose callbacks let a waiting row continue.
 */
package ru.jalsanix.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Строка ленты, как её создаёт список, против заглушки сервера. */
@RunWith(RobolectricTestRunner::class)
class ПотокГлавнойTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var список: СписокРоликов

    /**
     * This class has no rule, so setup does the same work itself: `подтвердитьУстройство` starts
     * the stub and confirms the device, and the network is turned on before the list is built.
     */
    @Before fun подготовить() {
        подтвердитьУстройство(ctx)
        сеть(ctx, true)
        список = СписокРоликов(ctx)
    }

    private fun готоваяСтрока(имя: String, подпись: String = ""): ПотокГлавной {
        принятыйРолик(ctx, имя, подпись)
        список.подхватитьПринятые()
        // Each test accepts exactly one video, so the first row is the one just picked up.
        val п = список.строки.first()
        ждать { п.шаг == ПотокГлавной.Шаг.ГОТОВО }
        return п
    }

    @Test fun принятыйФайлПолучаетОписание() {
        val п = готоваяСтрока("летний_закат.mp4", "Снято вчера на даче")
        // The description is the title from the file name, then the caption, then a fixed closing
        // sentence.
        assertEquals(listOf("«летний закат» — новое видео на канале. Снято вчера на даче " +
            "Подписывайтесь, чтобы не пропустить следующее!"), п.варианты.toList())
    }

    @Test fun публикацияПодтверждаетсяИПопадаетВСделано() {
        val п = готоваяСтрока("рецепт.mp4")
        п.одобрить()
        ждать { п.шаг == ПотокГлавной.Шаг.ОПУБЛИКОВАНО }
        assertTrue(п.пост, п.пост.startsWith(Заглушка.запустить() + "/post/"))
        assertEquals(200, Заглушка.открыть(п.пост).first)
        val запись = Опубликованные.прочитать(ctx).single()
        assertEquals(п.пост, запись.пост)
        assertEquals("рецепт.mp4", запись.имя)
    }

    @Test fun отменаПланаСнимаетЗаписьССервера() {
        val п = готоваяСтрока("на_завтра.mp4")
        // A time three hours ahead makes approval schedule the post instead of publishing it. The
        // server record is "waiting" before the cancel and "cancelled" after it.
        п.задатьВремя(System.currentTimeMillis() + 3 * 3600_000L)
        п.одобрить()
        ждать { п.шаг == ПотокГлавной.Шаг.ЗАПЛАНИРОВАНО }
        val запись = п.очередьId
        assertEquals("waiting", Подтверждение.спросить(запись).статус)
        п.отменитьПлан()
        ждать { п.шаг == ПотокГлавной.Шаг.ГОТОВО }
        assertEquals("cancelled", Подтверждение.спросить(запись).статус)
        assertTrue(п.заметка.startsWith("План отменён"))
    }

    @Test fun безСетиЖдётИУходитКогдаСетьВернулась() {
        val п = готоваяСтрока("без_сети.mp4")
        сеть(ctx, false)
        п.одобрить()
        // Without a network, approval does not fail. The row stays ГОТОВО with `ждётСети` set.
        // Turning the network back on calls the registered callbacks, and the row publishes.
        assertTrue(п.ждётСети && п.шаг == ПотокГлавной.Шаг.ГОТОВО)
        сеть(ctx, true)
        ждать { п.шаг == ПотокГлавной.Шаг.ОПУБЛИКОВАНО }
    }
}
