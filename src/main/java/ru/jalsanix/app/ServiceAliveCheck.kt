package ru.jalsanix.app

/** Жив ли сервис отправки. */
internal class ServiceAliveCheck {
    /**
     * Asks Uploader.сервисЖив() again on every call, with nothing cached here.
     */
    operator fun invoke(): Boolean = Uploader.сервисЖив()
}
