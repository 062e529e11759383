package com.example.feishunet.net

import kotlinx.serialization.Serializable

/**
 * A network as found by its identifier code; also the entry kept in the link history.
 */
@Serializable
data class DataEntity(
    var uuid: String = "",
    var name: String = "",
    var time: Long = 0
)
