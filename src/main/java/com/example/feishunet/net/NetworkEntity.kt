/*
 * Serializable record whose four nullable string fields all default to null.
 */
package com.example.feishunet.net

import kotlinx.serialization.Serializable

@Serializable
data class NetworkEntity(
    var id: String? = null,
    var identifier: String? = null,
    var name: String? = null,
    var status:String? = null
)
