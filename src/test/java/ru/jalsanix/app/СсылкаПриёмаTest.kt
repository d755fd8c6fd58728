package ru.jalsanix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Поделиться ссылкой: ссылка находится в присланном тексте, без прилипшей пунктуации. */
class СсылкаПриёмаTest {
    @Test fun ссылкаИзТекста() {
        val текст = "Смотри, какой ролик: https://www.instagram.com/reel/Abc123/?igsh=x1. И ещё http://b.example/2"
        assertEquals("https://www.instagram.com/reel/Abc123/?igsh=x1", СсылкаПриёма.найти(текст))
        assertEquals(2, СсылкаПриёма.сколько(текст))
        assertNull(СсылкаПриёма.найти("просто текст без ссылки, и http://localhost/без-точки"))
    }
}
