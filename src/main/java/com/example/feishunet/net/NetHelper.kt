/*
 * Performs an HTTP GET and returns the response's first trimmed line as a Result, failing on a
 * non-200 status or a blank body.
 */
package com.example.feishunet.net

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Blocking I/O runs on Dispatchers.IO; thrown exceptions become failed Results.
 * The system property feishunet.ip_lookup_url, when set, replaces the lookup URL.
 */
suspend fun getPublicIp(
): Result<String> = withContext(Dispatchers.IO) {
    return@withContext try {
        // The property is read on every call, so a change applies to the next call.
        val url = URL(System.getProperty("feishunet.ip_lookup_url") ?: "https://ip-lookup.example")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Ten seconds each, in milliseconds, for connecting and for reading.
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("User-Agent", "Mozilla/5.0")
        }
        val code = conn.responseCode
        if (code != 200) {
            conn.disconnect()
            return@withContext Result.failure(IOException("HTTP error: $code"))
        }
        // A null first line becomes empty, which then fails as an empty response.
        conn.inputStream.bufferedReader().use { it.readLine()?.trim().orEmpty() }.let {
            if (it.isNotEmpty()) {
                Result.success(it)
            } else {
                Result.failure(IOException("Empty response"))
            }
        }
    } catch (e: Exception) {
        // Malformed URLs and timeouts end up here.
        Result.failure(e)
    }
}
