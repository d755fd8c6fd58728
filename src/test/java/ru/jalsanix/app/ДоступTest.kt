package ru.jalsanix.app

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Строка «Доступ к серверу»: подтверждение ссылкой, новый код и его предел. */
@RunWith(RobolectricTestRunner::class)
class ДоступTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    // ссылки заглушки живут сутки, как по умолчанию
    @get:Rule val порядок: RuleChain =
        RuleChain.outerRule(ССервером(подтвердить = false)).around(compose)

    @Test fun отОжиданияКПодтверждениюИПределНовогоКода() {
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.дождаться(Привязка.ПОДКЛЮЧИТЕ)
        // только что заведённое устройство: живая ссылка из регистрации, без сети
        val ссылка = Доступ.ссылка()
        compose.onNodeWithText(Подписи.ПОДТВЕРДИТЬ).performClick()
        // ссылка подтверждения открывается в мессенджере
        ждать { shadowOf(compose.activity).peekNextStartedActivity()?.let { it.action == Intent.ACTION_VIEW && it.dataString == ссылка } == true }
        compose.onNodeWithText("Скопировать ссылку").performClick()
        val буфер = compose.activity.getSystemService(ClipboardManager::class.java)!!
        ждать { буфер.primaryClip?.getItemAt(0)?.text == ссылка }
        // каждый новый код — с сервера, даже пока ссылка жива; больше трёх за сутки он не даёт
        repeat(3) {
            compose.onNodeWithText(Подписи.НОВЫЙ_КОД).performClick()
            ждать { !Устройство.состояние.занято }
        }
        compose.onNodeWithText(Подписи.НОВЫЙ_КОД).performClick()
        compose.дождаться("Слишком часто")
        // пользователь открывает в мессенджере последнюю ссылку
        assertEquals(200, Заглушка.открыть(Доступ.ссылка()).first)
        compose.onNodeWithText(Подписи.ПРОВЕРИТЬ_СНОВА).performClick()
        compose.дождаться(Привязка.РАЗРЕШЁН)
    }
}
