/*
 * Groups the reply types of RequestApi.getOnlineRouteMembers: the routes announced by online
 * members, keyed by p2p_id, plus a list of relay strings. data is null when absent.
 */
package com.example.feishunet.net

import kotlinx.serialization.Serializable

object OnlineRouteMembers {
    @Serializable
    data class OnlineRouteMembersResEntity(
        var data: OnlineRouteMembersDataEntity? = null
    ) : BaseResEntity()

    @Serializable
    data class OnlineRouteMembersDataEntity(
        var routeMembers: List<NodeOnlineMembers> = emptyList(),
        var relays: List<String> = emptyList()
    )

    /**
     * A route (CIDR) announced by the online member with this p2p_id.
     */
    @Serializable
    data class NodeOnlineMembers(
        var route_cidr: String? = null,
        var p2p_id: String = ""
    )
}
