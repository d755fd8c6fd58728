/*
 * Checks what the app shows when the device is not confirmed. The rule starts the stub server with
 * `подтвердить = false` and seeds one accepted video before MainActivity starts. One test covers
 * the feed card and the other covers the «Каналы» tab. Both expect the same text: «Устройство не
 * подключено» plus a hint naming the «Доступ к серверу» row in settings.
 */
package ru.jalsanix.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Без подтверждённого устройства приложение говорит, что сделать, а не падает. */
@RunWith(RobolectricTestRunner::class)
class БезДоступаTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val порядок: RuleChain =
        RuleChain.outerRule(ССервером(подтвердить = false) { принятыйРолик(it, "без_доступа.mp4") }).around(compose)

    /**
     * The description fails because the device has no access. The card shows this cause and points
     * to settings, and «Подробнее» shows which step failed.
     */
    @Test fun сбойОписанияСПодробностями() {
        compose.дождаться("Сервер не написал описание. Устройство не подключено")
        compose.onNodeWithText("строка «Доступ к серверу»", substring = true).assertExists()
        compose.onNodeWithText(Подписи.ПОДРОБНЕЕ).performClick()
        compose.дождаться("Сорвалось: описание текста")
    }

    @Test fun безДоступаПодсказка() {
        // «Открыть настройки» has to switch the bottom bar to the settings tab, not open a
        // separate screen. That is why the check is `assertIsSelected` on «Настройки».
        compose.onNodeWithContentDescription("Каналы").performClick()
        compose.дождаться("Устройство не подключено")
        compose.onNodeWithText("строка «Доступ к серверу»", substring = true).assertExists()
        compose.onNodeWithText("Открыть настройки").performClick()
        compose.onNodeWithContentDescription("Настройки").assertIsSelected()
    }
}
