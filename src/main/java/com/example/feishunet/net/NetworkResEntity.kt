/*
 * Reply shapes for the network lookup, join, login and peer list calls in RequestApi. Each reply
 * extends BaseResEntity for code and message and keeps its payload in a nullable data field, which
 * stays null when the backend omits it, as it does on failure.
 */
package com.example.feishunet.net

import kotlinx.serialization.Serializable

@Serializable
data class NetworkInfoResEntity(
    var data: DataEntity? = null
) : BaseResEntity()

@Serializable
data class NetworksByUuidResEntity(
    var data: NetworksByUuidDataEntity? = null
) : BaseResEntity()

@Serializable
data class NetworksByUuidDataEntity(
    var network: NetworkEntity = NetworkEntity()
)

/**
 * ip is the address given to this node, in CIDR form.
 */
@Serializable
data class JoinNetworkResEntity(
    var data: JoinNetworkDataEntity? = null
) : BaseResEntity()

@Serializable
data class JoinNetworkDataEntity(
    var networkId: String = "",
    var ip: String = ""
)

@Serializable
data class PeerLoginResEntity(
    var data: PeerLoginDataEntity? = null
) : BaseResEntity()

@Serializable
data class PeerLoginDataEntity(
    var peerId: String = "",
    var token: String = ""
)

@Serializable
data class NetworkPeersResEntity(
    var data: NetworkPeersDataEntity? = null
) : BaseResEntity()

/**
 * offset and total come back with members, so the caller can page through getNetworkPeers.
 */
@Serializable
data class NetworkPeersDataEntity(
    var members: List<MemberEntity> = emptyList(),
    var offset: Int = 0,
    var total: Int = 0
)
