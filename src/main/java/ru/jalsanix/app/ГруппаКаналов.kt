package ru.jalsanix.app

/** Группа каналов по месседжеру. */
data class ГруппаКаналов(val платформа: String, val заголовок: String, val каналы: List<КаналМакса>)
