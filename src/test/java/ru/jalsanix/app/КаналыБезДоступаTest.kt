package ru.jalsanix.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** «Каналы» без подтверждённого устройства говорят, что сделать, и ведут в настройки. */
@RunWith(RobolectricTestRunner::class)
class КаналыБезДоступаTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val порядок: RuleChain = RuleChain.outerRule(ССервером(подтвердить = false)).around(compose)

    @Test fun безДоступаПодсказка() {
        compose.onNodeWithContentDescription("Каналы").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Устройство не подключено").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("строка «Доступ к серверу»", substring = true).assertExists()
        compose.onNodeWithText("Открыть настройки").performClick()
        compose.onNodeWithContentDescription("Настройки").assertIsSelected()
    }
}
