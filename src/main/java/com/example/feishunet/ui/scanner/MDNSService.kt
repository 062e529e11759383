/*
 * Holds one discovered service's name, host, port, addresses and info fields; every field except
 * port is nullable.
 */
package com.example.feishunet.ui.scanner

data class MDNSService(
    val name: String?,
    val host: String?,
    val port: Int,
    val ip: String?,
    val ipv4: List<String>?,
    val ipv6: List<String>?,
    val info: String?,
    val infoFields: List<String>?,
    val type: String?
)
