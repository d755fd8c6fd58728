package ru.jalsanix.app

/** Ключ элемента списка по индексу. */
class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(items[i]) }
