package com.example.feishunet.net

import kotlinx.serialization.Serializable

@Serializable
data class CheckVersionResEntity(
    var data: CheckVersionDataEntity? = null
) : BaseResEntity()

/**
 * status 3: a newer version is available.
 */
@Serializable
data class CheckVersionDataEntity(
    var status: Int = 0
)
