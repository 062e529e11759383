/*
 * Version record for kotlinx.serialization; each field defaults to null when its key is absent.
 */
package com.example.feishunet.net

import kotlinx.serialization.Serializable

@Serializable
data class VersionEntity(
    var id: String? = null,
    var url: String? = null,
    var update: String? = null,
    var versionName: String? = null
)
