/*
 * Drives the «Сейчас» feed of MainActivity against the stub server with a confirmed device. One
 * accepted video, «морской_бриз.mp4», is seeded before the activity starts. Most tests first wait
 * for that card's generated description, then press a card button and check the visible text, a
 * started intent, or the app's file storage. Work that the app hands to a service only runs when
 * the test calls `запуститьСлужбы`, because Robolectric records service starts without running
 * them.
 */
package ru.jalsanix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Лента «Сейчас» через MainActivity: кнопки карточки против заглушки сервера. */
@RunWith(RobolectricTestRunner::class)
class ГлавныйЭкранTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The `ССервером` outer rule finishes `before()` before the compose rule launches the
     * activity. So the stub, the network and the confirmed device already exist on the first
     * frame, and so does the seeded file.
     */
    @get:Rule val порядок: RuleChain =
        RuleChain.outerRule(ССервером { принятыйРолик(it, "морской_бриз.mp4") }).around(compose)

    /**
     * The expected title is the file name without ".mp4", with the underscore shown as a space:
     * «морской_бриз.mp4» becomes «морской бриз».
     */
    private fun описанаКарточка() = compose.дождаться("«морской бриз» — новое видео на канале.")

    @Test fun стартНаСейчасСКарточкой() {
        compose.onNodeWithContentDescription("Сейчас").assertIsSelected()
        compose.onNodeWithText(Подписи.ДОБАВИТЬ_ВИДЕО).assertExists()
        описанаКарточка()
    }

    @Test fun выбранноеВидеоСтановитсяКарточкойСОписанием() {
        // Only the file name matters for the expected description. The 9000 bytes are just
        // non-empty content for the picker to return.
        val файл = File(compose.activity.cacheDir, "отпуск.mp4").apply { writeBytes(ByteArray(9000) { it.toByte() }) }
        compose.onNodeWithText(Подписи.ДОБАВИТЬ_ВИДЕО).performClick()
        // Robolectric records the document picker request instead of showing it. `receiveResult`
        // then answers it with a file Uri, as if the user had picked that file.
        val запрос = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, запрос.intent.action)
        shadowOf(compose.activity).receiveResult(запрос.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(файл)))
        // The picked file is processed by a service the app asked to start. Without this call the
        // «отпуск» card never gets its description.
        запуститьСлужбы(compose.activity)
        compose.дождаться("«отпуск» — новое видео на канале.")
    }

    @Test fun правкаЗаменяетТекст() {
        описанаКарточка()
        compose.onNodeWithText(Подписи.ПРАВИТЬ).performClick()
        // The text is typed with asterisk markers, but the saved post must show the words without
        // them. That is why the check below looks for plain «Море шумит вечером».
        compose.onNodeWithContentDescription("Текст поста").performTextReplacement("Море **шумит** вечером")
        compose.onNodeWithText(Подписи.СОХРАНИТЬ).performClick()
        compose.дождаться("Описание заменено вручную.")
        compose.onNodeWithText("Море шумит вечером").assertExists()
    }

    @Test fun тонДобавляетВариант() {
        описанаКарточка()
        compose.onNodeWithText(Подписи.С_ЭМОДЗИ).performClick()
        // A second variant appears as the counter «● 2». The new variant's text starts with the
        // emoji and the quoted title.
        compose.дождаться("● 2")
        compose.onNodeWithText("🎬 «морской бриз»", substring = true).assertExists()
    }

    @Test fun публикацияЗаканчиваетсяОткрытымПостом() {
        описанаКарточка()
        compose.onNodeWithText(Подписи.ОПУБЛИКОВАТЬ).performClick()
        compose.дождаться(Подписи.ОТКРЫТЬ_ПОСТ)
        compose.onNodeWithText(Подписи.ОТКРЫТЬ_ПОСТ).performClick()
        val открыто = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, открыто.action)
        // `Заглушка.запустить()` returns the address already stored in the system property, so no
        // second server starts. The opened post link must be on the stub's /post/ path.
        assertTrue(открыто.dataString!!.startsWith(Заглушка.запустить() + "/post/"))
    }

    @Test fun удалениеСпрашиваетИУбираетКарточку() {
        описанаКарточка()
        compose.onNodeWithText(Подписи.УДАЛИТЬ_ФАЙЛ).performClick()
        compose.onNodeWithText("Удалить видео?").assertExists()
        compose.onNodeWithText(Подписи.УДАЛИТЬ).performClick()
        // Deletion finishes asynchronously, so the test waits up to 5 s for the file name to leave
        // the screen. Then it checks that the app's storage holds no files at all.
        compose.waitUntil(5_000) { !compose.есть("морской_бриз.mp4") }
        assertTrue(Хранилище.файлы(compose.activity).isEmpty())
    }

    @Test fun пустаяСсылкаНеПринимается() {
        compose.onNodeWithText(Подписи.ССЫЛКА).performClick()
        // A link of spaces only must be rejected with a message, and no download may start. The
        // check below proves that «Скачиваю видео» never appeared.
        compose.onNodeWithContentDescription("Ссылка на видео").performTextReplacement("   ")
        compose.onNodeWithText("Скачать").performClick()
        compose.onNodeWithText("Это не ссылка на видео", substring = true).assertExists()
        assertTrue(!compose.есть("Скачиваю видео"))
    }

    @Test fun новаяСтрокаСверхуВидна() {
        описанаКарточка()
        // ещё два ролика пришли из «Поделиться», пока приложение было свёрнуто: лента длиннее экрана
        принятыйРолик(compose.activity, "утренний_туман.mp4")
        принятыйРолик(compose.activity, "горный_ручей.mp4")
        // Going through STARTED back to RESUMED imitates returning from the background. This is
        // what makes the app pick up the two videos accepted meanwhile.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText(Подписи.ССЫЛКА).performClick()
        // The file does not exist on the stub, so the download fails. The new row then ends with
        // «Ссылка не дала видео».
        compose.onNodeWithContentDescription("Ссылка на видео").performTextReplacement("${Заглушка.запустить()}/files/нет.mp4")
        compose.onNodeWithText("Скачать").performClick()
        запуститьСлужбы(compose.activity)
        // строка ссылки встаёт в начало ленты и видна; файла у неё не было — и пометки «файл удалён» нет
        compose.дождаться("Ссылка не дала видео")
        compose.onNodeWithText("Ссылка не дала видео", substring = true).assertIsDisplayed()
        assertTrue(!compose.есть(Опубликованные.пометкаФайла(false)))
    }
}
