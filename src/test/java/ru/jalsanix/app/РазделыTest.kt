package ru.jalsanix.app

import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Разделы «Сделано» и «Каналы» через MainActivity против заглушки. */
@RunWith(RobolectricTestRunner::class)
class РазделыTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val порядок: RuleChain =
        RuleChain.outerRule(ССервером { принятыйРолик(it, "сделано.mp4") }).around(compose)

    private fun открытоПриложением() = shadowOf(compose.activity.application).nextStartedActivity

    @Test fun опубликованныйПостВСделано() {
        compose.дождаться("новое видео на канале")
        compose.onNodeWithText(Подписи.ОПУБЛИКОВАТЬ).performClick()
        compose.дождаться(Подписи.ОТКРЫТЬ_ПОСТ)
        compose.onNodeWithContentDescription("Сделано").performClick()
        compose.onNodeWithText("сделано.mp4").assertExists()
        compose.onNodeWithText("Опубликовано: Макс").assertExists()
        compose.onNodeWithText("файл в приложении", substring = true).assertExists()
        compose.onNodeWithText(Подписи.ОТКРЫТЬ_ПОСТ).performClick()
        assertTrue(открытоПриложением().dataString!!.startsWith(Заглушка.запустить() + "/post/"))
    }

    @Test fun каналыПоМессенджерамИВыбор() {
        compose.onNodeWithContentDescription("Каналы").performClick()
        compose.дождаться("Мастерская у дома")
        compose.onNodeWithText("Макс · 2").assertExists()
        compose.onNodeWithText("Телеграм · 2").assertExists()
        compose.onNodeWithText("Макс · нет прав").assertExists()
        // при первой загрузке выбраны каналы, где бот админ
        val строка = ПотокГлавной(compose.activity, "проба")
        assertEquals("в 3 канала", строка.подписьКаналов())
        compose.onNodeWithContentDescription("Мастерская у дома").assertIsOn().performClick()
        compose.onNodeWithContentDescription("Мастерская у дома").assertIsOff()
        assertEquals("в 2 канала", строка.подписьКаналов())
        compose.onAllNodesWithContentDescription(Подписи.ДОБАВИТЬ_КАНАЛ).onFirst().performClick()
        val бот = открытоПриложением()
        assertEquals(Intent.ACTION_VIEW, бот.action)
        assertEquals(КаналыБоты.ссылка("max"), бот.dataString)
    }
}
