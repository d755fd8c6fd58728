/*
 * Exercises the settings screen of MainActivity against the stub, with a confirmed device and one
 * seeded video. Theme checks draw the whole window into a bitmap and read one background pixel,
 * which needs native graphics mode. Persistence is checked by recreating the activity and reading
 * the screen again. Other tests cover the warning before delete-after-publish, publishing refused
 * when Max is switched off, and a log upload landing in the stub's journal folder.
 */
package ru.jalsanix.app

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** «Настройки» через MainActivity против заглушки. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class НастройкиTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val порядок: RuleChain =
        RuleChain.outerRule(ССервером { принятыйРолик(it, "настройки.mp4") }).around(compose)

    /**
     * The settings tab is found by its content description in the bottom bar.
     */
    private fun вНастройки() = compose.onNodeWithContentDescription("Настройки").performClick()

    /** Цвет фона экрана: точка над нижней панелью, где ничего не нарисовано. */
    private fun фон(): Int {
        // The test waits for idle so that the recomposition after a theme click is drawn before
        // the pixel is read.
        compose.waitForIdle()
        val вид = compose.activity.window.decorView
        val картинка = android.graphics.Bitmap.createBitmap(вид.width, вид.height, android.graphics.Bitmap.Config.ARGB_8888)
        вид.draw(android.graphics.Canvas(картинка))
        // The point is 8 px from the right edge and 90 px from the bottom. `getPixel` returns ARGB
        // as an Int, so the expected Long literals are converted with `toInt()`.
        return картинка.getPixel(вид.width - 8, вид.height - 90)
    }

    @Test fun темаПерекрашиваетИСохраняется() {
        вНастройки()
        compose.onNodeWithText("Светлая").performClick()
        assertEquals(0xFFF2F4F9.toInt(), фон())
        // `recreate()` rebuilds the activity from scratch. The same colour afterwards means the
        // theme choice was stored, not only held in composition state.
        compose.activityRule.scenario.recreate()
        assertEquals(0xFFF2F4F9.toInt(), фон())
        compose.onNodeWithText("Тёмная").performClick()
        assertEquals(0xFF0B1220.toInt(), фон())
    }

    @Test fun удалениеПослеПубликацииСПредупреждением() {
        вНастройки()
        // The switch does not turn on directly: a warning comes first, and only «Включить»
        // confirms.
        compose.onNodeWithContentDescription("Удалять после публикации").performClick()
        compose.onNodeWithText(УдалениеПослеПубликации.ПРЕДУПРЕЖДЕНИЕ).assertExists()
        compose.onNodeWithText("Включить").performClick()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithContentDescription("Удалять после публикации").assertIsOn()
        // The setting is checked twice: once as the switch state in the recreated UI, and once as
        // the stored value read through `УдалениеПослеПубликации`.
        assertTrue(УдалениеПослеПубликации.включено(compose.activity))
    }

    @Test fun безМаксаПубликацияОтказывает() {
        // The card must be described first so that «Опубликовать» exists when the test returns to
        // «Сейчас».
        compose.дождаться("новое видео на канале")
        вНастройки()
        compose.onNodeWithContentDescription("Публикация в Макс").performClick()
        compose.onNodeWithContentDescription("Сейчас").performClick()
        compose.onNodeWithText(Подписи.ОПУБЛИКОВАТЬ).performClick()
        compose.дождаться("Публикация в Макс выключена в настройках.")
    }

    @Test fun журналУходитИСтрокаГоворитКогда() {
        вНастройки()
        // суточная выгрузка уходит сразу при старте; «Отправить журнал» шлёт то, что записано после
        compose.дождаться("отправлен до ")
        Диагностика.записать(compose.activity, "проверка", "строка перед кнопкой")
        compose.onNodeWithText("Отправить журнал").performClick()
        // The stub stores received logs under journal/<device id>/log.txt.
        val журнал = File(Заглушка.папка, "journal/${Доступ.устройствоИд()}/log.txt")
        // `ждать` keeps pumping the main looper while the upload runs in the background, until the
        // line written before the button press appears in the file.
        ждать { журнал.readText().contains("строка перед кнопкой") }
        compose.дождаться("отправлен до ")
    }
}
