package com.example.feishunet.ui.scanner

import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

// 自动解码设备名称中的 Unicode 转义和八进制转义序列
fun decodeDeviceName(name: String): String {
    if (name.isEmpty()) return name
    var decoded = name
    try {
        // 解码 Unicode 转义序列 \uXXXX
        val unicodeEscape = Regex("""\\u([0-9a-fA-F]{4})""")
        // Exactly four hex digits are matched, so toInt(16) yields 0..0xFFFF, which fits in one
        // Char.
        decoded = unicodeEscape.replace(decoded) { matchResult ->
            try {
                val code = matchResult.groupValues[1].toInt(16)
                code.toChar().toString()
            } catch (e: Exception) {
                matchResult.value
            }
        }
        // 解码八进制转义序列 \xxx
        val octalEscape = Regex("""\\([0-7]{3})""")
        // Octal escapes carry raw bytes, so the text is rebuilt in a byte buffer. For example,
        // \346\227\245 writes three bytes that decode together as one UTF-8 character.
        if (octalEscape.containsMatchIn(decoded)) {
            val baos = ByteArrayOutputStream()
            var lastEnd = 0
            octalEscape.findAll(decoded).forEach { m ->
                val before = decoded.substring(lastEnd, m.range.first)
                // 先写入\前的内容（UTF-8 字节）
                baos.write(before.toByteArray(StandardCharsets.UTF_8))
                try {
                    // write(Int) keeps only the low byte, so \777 (511) is written as 255.
                    val b = m.groupValues[1].toInt(8)
                    baos.write(b)
                } catch (e: Exception) {
                    baos.write(m.value.toByteArray(StandardCharsets.UTF_8))
                }
                // The first character after this escape, so the text between escapes is copied
                // exactly once.
                lastEnd = m.range.last + 1
            }
            if (lastEnd < decoded.length) baos.write(decoded.substring(lastEnd).toByteArray(StandardCharsets.UTF_8))
            val bytes = baos.toByteArray()
            // Malformed byte sequences become replacement characters rather than throwing.
            decoded = bytes.toString(StandardCharsets.UTF_8)
        }
        if (decoded.contains('%')) {
            decoded = try {
                // This also turns '+' into a space. A '%' without valid hex after it throws, which
                // keeps the earlier text.
                URLDecoder.decode(decoded, StandardCharsets.UTF_8.name())
            } catch (e: Exception) {
                decoded
            }
        }
    } catch (e: Exception) {
        Log.e("decodeDeviceName", "Failed to decode device name: ${e.message}", e)
        return name
    }
    return decoded
}
