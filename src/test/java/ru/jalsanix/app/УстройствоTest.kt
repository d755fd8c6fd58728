package ru.jalsanix.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Доступ к серверу: устройство заводится, ждёт подтверждения и после него получает каналы. */
@RunWith(RobolectricTestRunner::class)
class УстройствоTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Before fun заглушка() {
        Заглушка.запустить()
        Доступ.контекст(ctx)
    }

    @Test fun регистрацияПодтверждениеИКаналы() {
        Устройство.обновить("тест")
        ждать { Устройство.состояние.статус == "pending" && !Устройство.состояние.опрос }
        assertTrue(Устройство.состояние.нужноПодтверждение)
        // без подтверждения сервер каналов не даёт
        assertEquals("Устройство не подключено", КаналыМакса.загрузить(ctx).ошибка)

        assertEquals(200, Заглушка.открыть(Доступ.ссылка()).first)
        Устройство.обновить("тест")
        ждать { Устройство.состояние.статус == "approved" && !Устройство.состояние.опрос }
        assertEquals(Привязка.РАЗРЕШЁН, Привязка.строкаДоступа(Устройство.состояние.статус))

        val ответ = КаналыМакса.загрузить(ctx)
        assertEquals("", ответ.ошибка)
        assertEquals(listOf("Кухня без спешки", "Дачные заметки", "Мастерская у дома", "Вечерние прогулки"),
            ответ.каналы.map { it.название })
        assertEquals(2, ответ.каналы.count { it.платформа == КаналыЯдро.ТЕЛЕГРАМ })
    }
}
