package ru.jalsanix.app

import android.app.Application
import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric

/**
 * Приложение тестов (robolectric.properties). У каждого теста свои папки и своя база, а
 * библиотеки помнят прежний тест в статических полях: кэш корней FileProvider, WorkManager
 * и androidx.startup сбрасываются. Robolectric не запускает провайдеры манифеста, как Android при старте процесса:
 * провайдер androidx.startup (он заводит WorkManager) запускается здесь.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as HashMap<*, *>).clear() }
        for (поле in listOf("sDelegatedInstance", "sDefaultInstance"))
            WorkManagerImpl::class.java.getDeclaredField(поле).apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
    }
}
