package ru.jalsanix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkManager
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Приём из «Поделиться», по ссылке и фоновые работы: ПриёмActivity и DownloadService, как их запускает Android. */
@RunWith(RobolectricTestRunner::class)
class ПриёмTest {
    @get:Rule val сервер = ССервером()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val уведомления get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    // файл другого приложения — в общей папке, не в личной папке этого
    private fun видео(имя: String, байт: Int = 6000, папка: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)) =
        Uri.fromFile(File(папка.apply { mkdirs() }, имя).apply { writeBytes(ByteArray(байт) { (it % 251).toByte() }) })

    private fun поделиться(намерение: Intent) {
        Robolectric.buildActivity(ПриёмActivity::class.java, намерение).setup()
        запуститьСлужбы(ctx)
        ждать { !DownloadService.running }
    }

    private fun итог() = уведомления.getNotification(2)!!.extras.getString(Notification.EXTRA_TEXT)

    @Test fun одинИНесколькоФайлов() {
        поделиться(Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, видео("первый.mp4")))
        assertEquals("Принято видео", итог())
        поделиться(Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*").putParcelableArrayListExtra(
            Intent.EXTRA_STREAM, arrayListOf(видео("второй.mp4"), видео("третий.mp4"))))
        assertEquals("Принято: 2 видео", итог())
        val лента = СписокРоликов(ctx).apply { загрузить() }
        assertEquals(setOf("первый.mp4", "второй.mp4", "третий.mp4"), лента.строки.map { it.имя }.toSet())
        assertEquals(3, Хранилище.файлы(ctx).size)
    }

    @Test fun ссылкаДаётРолик() {
        val байты = ByteArray(30_000) { (it * 13 % 256).toByte() }.also { it[0] = 0 }
        File(Заглушка.папка, "files/клип.mp4").writeBytes(байты)
        поделиться(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Глянь: ${Заглушка.запустить()}/files/клип.mp4 — огонь!"))
        val строка = СписокРоликов(ctx).apply { загрузить() }.строки.single()
        assertEquals(байты.toList(), Хранилище.путь(ctx, строка.uri)!!.readBytes().toList())
    }

    @Test fun отказБезСсылкиИНеВидео() {
        поделиться(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "просто слова"))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Ссылки на видео в тексте нет. Поделитесь ссылкой на ролик или файлом.",
            уведомления.getNotification(3)!!.extras.getString(Notification.EXTRA_TEXT))
        ShadowDialog.getLatestDialog().dismiss()
        поделиться(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, видео("счёт.pdf")))
        assertTrue(уведомления.getNotification(3)!!.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Это не видео."))
        // снимок HEIC без типа и с чужим расширением: его выдаёт только заголовок ftyp
        val снимок = Uri.parse("content://другое.приложение/файлы/снимок.bin")
        shadowOf(ctx.contentResolver).registerInputStream(снимок, "\u0000\u0000\u0000\u0018ftypheic\u0000\u0000\u0000\u0000mif1heic".byteInputStream())
        поделиться(Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, снимок))
        assertTrue(уведомления.getNotification(3)!!.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Это не видео."))
        // путь file:// в личную папку приложения не открывается
        поделиться(Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, видео("личное.mp4", папка = ctx.filesDir)))
        assertTrue(уведомления.getNotification(3)!!.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Файл не открылся"))
        assertTrue(Хранилище.файлы(ctx).isEmpty())
    }

    @Test fun паузаПродолжениеИОтменаИзШторки() {
        val источник = Uri.parse("content://другое.приложение/видео/7")
        val вход = PipedInputStream(1 shl 16)
        val выход = PipedOutputStream(вход)
        shadowOf(ctx.contentResolver).registerInputStream(источник, вход)
        val служба = Robolectric.buildService(DownloadService::class.java, Intent()
            .putExtra("copy_uri", источник.toString()).putExtra("copy_name", "долгий.mp4")).create().startCommand(0, 1).get()
        выход.write(ByteArray(4000))
        // второе видео приходит, пока первое качается, и принимается раньше: первое идёт дальше
        служба.onStartCommand(Intent().putExtra("copy_uri", видео("короткий.mp4").toString()).putExtra("copy_name", "короткий.mp4"), 0, 2)
        ждать { shadowOf(ctx as android.app.Application).broadcastIntents.any { it.getStringExtra("имя") == "короткий.mp4" } }
        Thread.sleep(300)
        assertTrue(DownloadService.running)
        fun кнопка(i: Int) = уведомления.getNotification(1)!!.actions[i]
        fun нажать(i: Int) = служба.onStartCommand(shadowOf(кнопка(i).actionIntent).savedIntent, 0, 2)
        ждать { кнопка(0).title == "Пауза" }
        нажать(0)
        ждать { кнопка(0).title == "Продолжить" }
        assertTrue(DownloadService.paused)
        нажать(0)
        ждать { кнопка(0).title == "Пауза" }
        assertTrue(!DownloadService.paused)
        нажать(1)
        выход.close()
        ждать { !DownloadService.running }
        val отмена = shadowOf(ctx as android.app.Application).broadcastIntents.last { it.action == DownloadService.ACTION_COPY_DONE }
        assertTrue(отмена.getBooleanExtra("отменено", false))
        assertEquals(listOf("короткий.mp4"), Хранилище.файлы(ctx).map { it.name })
    }

    @Test fun журналИМетрикиУходятПослеСтарта() {
        поделиться(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "без ссылки"))
        ActivityScenario.launch(MainActivity::class.java).close()
        ждать { (Метрики.сводкаСервера(ctx, 1)?.optInt("events") ?: 0) > 0 }
        // суточная выгрузка журнала поставлена при старте и при сети уходит сразу
        val журнал = File(Заглушка.папка, "journal/${Доступ.устройствоИд()}/log.txt")
        ждать { журнал.isFile && ВыгрузкаЖурнала.состояние(ctx).startsWith("отправлен до") }
        assertTrue(журнал.readText().let { it.contains("===== запуск") && it.contains("код share_text") })
        val работа = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("журнал-сутки").get().single()
        assertEquals(NetworkType.CONNECTED, работа.constraints.requiredNetworkType)
    }
}
