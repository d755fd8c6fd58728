/*
 * Tests the update flow started from the settings row. The rule's callback seeds the stub with an
 * APK file and a version.json that offers versionCode 83, named "2.70". The download itself runs
 * in a service that the test starts by hand. The tests then check the downloaded bytes, resuming a
 * partial file with a Range request, a hash mismatch that deletes the file, and the "no newer
 * version" message.
 */
package ru.jalsanix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Обновление из строки настроек через ОбновлениеСлужба против заглушки. */
@RunWith(RobolectricTestRunner::class)
class ОбновлениеTest {
    /**
     * The array is 300,000 bytes, so the resume test can cut it at 100,000 and still leave a
     * remainder for the server to send.
     */
    private val apk = ByteArray(300_000) { (it * 31 % 253).toByte() }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The callback runs inside the rule's `before()` after `Заглушка.запустить`, so
     * `Заглушка.папка` is already set when the files are written.
     */
    @get:Rule val порядок: RuleChain = RuleChain.outerRule(ССервером {
        File(Заглушка.папка, "files/app-83.apk").writeBytes(apk)
        File(Заглушка.папка, "version.json").writeText("""{"versionCode": 83, "versionName": "2.70", "file": "app-83.apk"}""")
    }).around(compose)

    private fun проверитьИСкачать() {
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.onNodeWithText("Проверить обновление").performClick()
        compose.дождаться("Есть версия 2.70")
        compose.onNodeWithText("Скачать 2.70").performClick()
        // The download only happens once the requested service is started here.
        запуститьСлужбы(compose.activity)
    }

    @Test fun новаяВерсияСкачиваетсяИУходитУстановщику() {
        проверитьИСкачать()
        compose.дождаться("Скачано")
        // Byte arrays are converted to lists because `assertEquals` on two arrays would compare
        // references, not contents.
        assertEquals(apk.toList(), Updater.файл(compose.activity, 83).readBytes().toList())
        // сеанс установщика создан и отдан ему (без commit статус вернуть некуда)
        val установщик = compose.activity.packageManager.packageInstaller
        // `single()` also asserts that exactly one installer session was created. That session is
        // then marked as succeeding.
        shadowOf(установщик).setSessionSucceeds(установщик.allSessions.single().sessionId)
        val уведомление = shadowOf(compose.activity.getSystemService(android.app.NotificationManager::class.java)).getNotification(4246)
        assertEquals("Скачано — нажми, чтобы установить", уведомление.extras.getString(android.app.Notification.EXTRA_TEXT))
    }

    @Test fun оборваннаяЗакачкаПродолжаетсяСRange() {
        // The first 100,000 bytes are pre-written into the partial file. The service must continue
        // from there, which the stub's access log shows as «Range: bytes=100000-».
        Updater.часть(compose.activity, 83).writeBytes(apk.copyOf(100_000))
        проверитьИСкачать()
        compose.дождаться("Скачано")
        assertEquals(apk.toList(), Updater.файл(compose.activity, 83).readBytes().toList())
        assertTrue(File(Заглушка.папка, "access.log").readText().contains("Range: bytes=100000-"))
    }

    @Test fun несовпавшийSha256УдаляетсяИСтрокаГоворит() {
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.onNodeWithText("Проверить обновление").performClick()
        compose.дождаться("Есть версия 2.70")
        // на сервере файл подменили после проверки
        File(Заглушка.папка, "files/app-83.apk").writeBytes(apk.reversedArray())
        compose.onNodeWithText("Скачать 2.70").performClick()
        запуститьСлужбы(compose.activity)
        compose.дождаться(ОбновлениеТекст.ошибка(ОбновлениеТекст.Вид.ХЕШ))
        assertFalse(Updater.файл(compose.activity, 83).exists())
    }

    @Test fun безНовойВерсииТакИГоворит() {
        // This overwrites the rule's version.json before any check, so the offer is 82 instead of
        // 83. With that offer the row must report that the latest version is installed.
        File(Заглушка.папка, "version.json").writeText("""{"versionCode": 82, "versionName": "2.69", "file": "app-83.apk"}""")
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.onNodeWithText("Проверить обновление").performClick()
        compose.дождаться("Установлена последняя версия")
    }
}
