package ru.jalsanix.app

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Сервер-заглушка (stubs/server/StubServer.java) для тестов: один на всю JVM тестов,
 * приложение смотрит на него через свойство ru.jalsanix.server.
 */
object Заглушка {
    /** Адрес сервера, например http://127.0.0.1:40123; ссылки привязки живут [ссылкаЖивётСек]. */
    fun запустить(ссылкаЖивётСек: Long = 24 * 3600): String {
        System.getProperty(АдресСервера.СВОЙСТВО)?.let { return it }
        val папка = File("target/stub").apply { deleteRecursively(); mkdirs() }
        val сервер = Class.forName("StubServer").getMethod("start", Int::class.java, String::class.java, Long::class.java)
            .invoke(null, 0, папка.absolutePath, ссылкаЖивётСек) as com.sun.net.httpserver.HttpServer
        System.setProperty("ru.jalsanix.stub.folder", папка.absolutePath)
        return "http://127.0.0.1:${сервер.address.port}".also { System.setProperty(АдресСервера.СВОЙСТВО, it) }
    }

    /** Папка заглушки: files/ она раздаёт, journal/ и uploads/ — что ей прислали. */
    val папка: File get() = File(System.getProperty("ru.jalsanix.stub.folder")!!)

    /** GET по адресу: код ответа и тело. */
    fun открыть(адрес: String): Pair<Int, String> {
        val c = URL(адрес).openConnection() as HttpURLConnection
        val код = c.responseCode
        val тело = (if (код >= 400) c.errorStream else c.inputStream)?.use { String(it.readBytes()) }.orEmpty()
        return код to тело
    }
}

/** Есть ли на экране узел с этим текстом (подстрокой). */
fun ComposeTestRule.есть(текст: String) =
    onAllNodesWithText(текст, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Ждёт, пока текст появится на экране. */
fun ComposeTestRule.дождаться(текст: String) = waitUntil(20_000) { есть(текст) }

/** Крутит главный поток, пока условие не станет верным (фоновая сеть идёт своим ходом). */
fun ждать(секунд: Int = 20, условие: () -> Boolean) {
    val до = System.currentTimeMillis() + секунд * 1000L
    while (!условие()) {
        assertTrue("не дождались за $секунд с", System.currentTimeMillis() < до)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Заводит устройство на заглушке и подтверждает его, как пользователь — ссылкой в мессенджере. */
fun подтвердитьУстройство(ctx: android.content.Context) {
    Заглушка.запустить()
    Доступ.контекст(ctx)
    Доступ.завести()
    Заглушка.открыть(Доступ.ссылка())
}

/** Сеть устройства в Robolectric: с интернетом или без; вернувшаяся сеть будит слушателей. */
fun сеть(ctx: android.content.Context, есть: Boolean) {
    val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java)!!
    val тень = shadowOf(cm)
    if (!есть) { тень.setActiveNetworkInfo(null); return }
    тень.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
        android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
        android.net.NetworkInfo.State.CONNECTED))
    val возможности = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    shadowOf(возможности).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(возможности).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    тень.setNetworkCapabilities(cm.activeNetwork, возможности)
    // Android сразу сообщает новому слушателю о сети; Robolectric — нет: сообщаем всем здесь.
    for (слушатель in тень.networkCallbacks) {
        слушатель.onAvailable(cm.activeNetwork!!)
        слушатель.onCapabilitiesChanged(cm.activeNetwork!!, возможности)
    }
}

/** Ролик, как его приняла служба: файл в папке приложения и запись в очереди принятых. */
fun принятыйРолик(ctx: android.content.Context, имя: String, подпись: String = "", байт: Int = 4096): String {
    val адрес = Хранилище.сохранить(ctx, имя, "video/mp4", ByteArray(байт) { (it * 7).toByte() }.inputStream())
    Принятые.добавить(ctx, имя, адрес, байт.toLong(), подпись)
    return адрес
}

/** Правило: сервер-заглушка и сеть — до запуска активности; устройство по желанию подтверждено. */
class ССервером(
    private val подтвердить: Boolean = true,
    private val ссылкаЖивётСек: Long = 24 * 3600,
    private val ещё: (android.content.Context) -> Unit = {},
) : org.junit.rules.ExternalResource() {
    val ctx: android.content.Context get() = androidx.test.core.app.ApplicationProvider.getApplicationContext()
    override fun before() {
        Заглушка.запустить(ссылкаЖивётСек)
        сеть(ctx, true)
        if (подтвердить) подтвердитьУстройство(ctx)
        ещё(ctx)
    }
}

/** Запускает службы, которые приложение попросило запустить (в Robolectric их запускает тест). */
fun запуститьСлужбы(ctx: android.content.Context) {
    val тень = shadowOf(ctx.applicationContext as android.app.Application)
    while (true) {
        val намерение = тень.nextStartedService ?: return
        val класс = Class.forName(намерение.component!!.className).asSubclass(android.app.Service::class.java)
        org.robolectric.Robolectric.buildService(класс, намерение).create().startCommand(0, 1)
    }
}

/** Снимок окна активности в PNG (нужен @GraphicsMode(NATIVE)). */
fun снимок(активность: android.app.Activity, файл: File) {
    val вид = активность.window.decorView
    val картинка = android.graphics.Bitmap.createBitmap(вид.width, вид.height, android.graphics.Bitmap.Config.ARGB_8888)
    вид.draw(android.graphics.Canvas(картинка))
    файл.parentFile?.mkdirs()
    файл.outputStream().use { картинка.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
}
