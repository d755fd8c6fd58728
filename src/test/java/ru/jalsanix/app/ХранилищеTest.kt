package ru.jalsanix.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Приём: полученный ролик ложится в папку приложения и отдаётся ссылкой FileProvider. */
@RunWith(RobolectricTestRunner::class)
class ХранилищеTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test fun сохранённыйРоликОтдаётсяСсылкой() {
        val байты = ByteArray(5000) { it.toByte() }
        val адрес = Хранилище.сохранить(ctx, "мой ролик?.mp4", "video/mp4", байты.inputStream())
        assertTrue(адрес, адрес.startsWith("content://ru.jalsanix.app.files/"))
        val файл = Хранилище.путь(ctx, адрес)!!
        assertEquals(Хранилище.каталог(ctx), файл.parentFile)
        assertEquals(5000L, Хранилище.размер(ctx, адрес))
        ctx.contentResolver.openInputStream(android.net.Uri.parse(адрес))!!.use { assertEquals(байты.toList(), it.readBytes().toList()) }
        // второй ролик с тем же именем не затирает первый
        val второй = Хранилище.сохранить(ctx, "мой ролик?.mp4", "video/mp4", ByteArray(10).inputStream())
        assertTrue(второй != адрес && Хранилище.размер(ctx, адрес) == 5000L)
        assertEquals(5000L, Хранилище.удалить(ctx, адрес))
    }
}
