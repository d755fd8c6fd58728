package ru.jalsanix.app

import android.app.Application
import androidx.core.content.FileProvider

/**
 * Приложение тестов (robolectric.properties): у каждого теста свои папки, а FileProvider
 * помнит корни прежнего теста в статическом кэше — он очищается при каждом запуске.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as HashMap<*, *>).clear() }
    }
}
