/*
 * Holds one scanner row; infoFields defaults to null when none are given.
 */
package com.example.feishunet.ui.scanner

data class ScannerItem(
    val id: String,
    val name: String,
    val ip: String,
    val type: String,
    val port: Int,
    val infoFields: List<String>? = null
)
