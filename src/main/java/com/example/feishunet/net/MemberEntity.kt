package com.example.feishunet.net

import kotlinx.serialization.Serializable

/**
 * ip is the member's address in CIDR form, e.g. "10.1.0.2/24".
 */
@Serializable
data class MemberEntity(
    var name: String = "",
    var ip: String = "",
    var os: String = "",
    var status: String = "",
    var p2p_id: String = "",
    var endpoint: String = "",
    var update_at: String = "",
    var node_id: String = ""
)
