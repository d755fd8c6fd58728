package ru.jalsanix.app

/** Тип содержимого по умолчанию: всегда null. */
val NoOpLambda: (Any?) -> Any? = { null }
