package ru.jalsanix.app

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
    // ссылки заглушки живут 10 минут: для приложения (запас 10 минут) каждая уже не живая
    @get:Rule val порядок: RuleChain =
        RuleChain.outerRule(ССервером(подтвердить = false, ссылкаЖивётСек = 600)).around(compose)

    @Test fun отОжиданияКПодтверждениюИПределНовогоКода() {
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.дождаться(Привязка.ПОДКЛЮЧИТЕ)
        compose.onNodeWithText(Подписи.ПОДТВЕРДИТЬ).performClick()
        // ссылка подтверждения открывается в мессенджере
        ждать { shadowOf(compose.activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        repeat(2) {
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
