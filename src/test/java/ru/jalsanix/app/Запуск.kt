package ru.jalsanix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Старт приложения в его хозяине, Robolectric: сервер-заглушка, ролик, принятый из «Поделиться»,
 * MainActivity, смотрящая на заглушку, и снимок экрана в target/запуск.png.
 * Запуск: mvn test -Dtest=Запуск (см. README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Запуск {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val порядок: RuleChain =
        RuleChain.outerRule(ССервером { принятыйРолик(it, "первый_ролик.mp4", "Привет из «Поделиться»") }).around(compose)

    @Test fun запуск() {
        compose.дождаться("новое видео на канале")
        снимок(compose.activity, File("target/запуск.png"))
        println("Снимок экрана: target/запуск.png")
    }
}
