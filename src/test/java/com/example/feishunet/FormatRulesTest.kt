/*
 * Checks the formatting helpers against fixed tables: file sizes and transfer speeds at each unit
 * boundary, and device names given escaped or malformed. The default locale is switched to US
 * before each test and restored after it, because the expected texts use comma grouping and a dot
 * decimal.
 */
package com.example.feishunet

import com.example.feishunet.ui.list.formatFileSize
import com.example.feishunet.ui.list.formatSpeed
import com.example.feishunet.ui.scanner.decodeDeviceName
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.util.Locale

class FormatRulesTest {
    private val locale = Locale.getDefault()

    @Before
    fun usLocale() = Locale.setDefault(Locale.US)

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    @Test
    fun fileSizeAtUnitEdges() {
        // 1048575 bytes is 1023.999 KB, which rounds to "1,024 KB" instead of moving up to MB; a
        // negative size reads as 0 B.
        val cases = mapOf(
            -1L to "0 B", 0L to "0 B", 1L to "1 B", 1023L to "1,023 B", 1024L to "1 KB", 1536L to "1.5 KB",
            1048575L to "1,024 KB", 1048576L to "1 MB", (1L shl 30) to "1 GB", (1L shl 40) to "1 TB"
        )
        cases.forEach { (bytes, text) -> assertEquals("$bytes", text, formatFileSize(bytes)) }
    }

    @Test
    fun speedAtUnitEdges() {
        // Below 1024, speeds keep one decimal in B/s; from 1024 on they get two, e.g. 153600 /
        // 1024 = 150.00 KB/s.
        val cases = mapOf(
            0.0 to "0 B/s", 512.0 to "512.0 B/s", 1023.0 to "1023.0 B/s", 1024.0 to "1.00 KB/s",
            153600.0 to "150.00 KB/s", 1048576.0 to "1.00 MB/s", 5.5 * 1048576 to "5.50 MB/s"
        )
        cases.forEach { (speed, text) -> assertEquals("$speed", text, formatSpeed(speed)) }
    }

    @Test
    fun deviceNamesDecodeEscapesAndKeepMalformedInput() {
        assertEquals("飞鼠", decodeDeviceName("\\u98de\\u9f20"))
        assertEquals("NAS 文件", decodeDeviceName("NAS\\040\\346\\226\\207件"))
        assertEquals("飞鼠 NAS", decodeDeviceName("%E9%A3%9E%E9%BC%A0%20NAS"))
        // None of these holds a complete escape, so each must come back unchanged.
        for (raw in listOf("", "100%", "%zz", "\\u12G4", "\\9x", "plain-name")) assertEquals(raw, decodeDeviceName(raw))
    }
}
