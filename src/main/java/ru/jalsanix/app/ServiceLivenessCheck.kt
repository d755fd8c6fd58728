package ru.jalsanix.app

/** Жив ли сервис отправки. */
internal class ServiceLivenessCheck {
    /**
     * Asks Uploader.сервисЖив() again on every call, with nothing cached here.
     */
    operator fun invoke(): Boolean = Uploader.сервисЖив()
}
