/*
 * Holds serializable request and response types for an endpoint update; the response's data
 * defaults to null.
 */
package com.example.feishunet.net

import kotlinx.serialization.Serializable

object UpdateEndpoint {
    @Serializable
    data class UpdateEndpointResEntity(
        var data: UpdateEndpointDataEntity? = null
    ) : BaseResEntity()
    /**
     * Every field defaults to an empty string, so a request can be built without arguments.
     */
    @Serializable
    data class UpdateEndpointReqEntity(
        var node_id: String = "",
        var uuid: String = "",
        var endpoint: String = ""
    ): BaseReqEntity()
    @Serializable
    data class UpdateEndpointDataEntity(
        val dummy: Unit = Unit
    )
}
