package com.example.feishunet.net

import kotlinx.serialization.Serializable

/**
 * code 0 means success; on failure the backend sends no data.
 */
@Serializable
open class BaseResEntity {
    var code: Int = 0
    var message: String = ""
}
