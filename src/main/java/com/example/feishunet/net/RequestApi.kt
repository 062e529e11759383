/*
 * Each public method assembles a body and passes it to post, which sends it on the IO dispatcher
 * and decodes the reply into the type the caller asks for. The methods must be called from a
 * coroutine. Network errors and HTTP error statuses come out of post as exceptions, not as an
 * entity with a non-zero code. updateMemberEndpoint is the only call that serializes a request
 * entity; the others use body().
 */
package com.example.feishunet.net

import com.example.feishunet.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Backend calls: a JSON body POSTed to the base URL plus the path, the token in the Authorization
 * header. The system property feishunet.base_url, when set, replaces BuildConfig.BASE_URL.
 */
object RequestApi {
    /**
     * ignoreUnknownKeys lets replies carry fields the entities lack. coerceInputValues turns a
     * null sent for a non-null field into its default, e.g. "code": null becomes 0. encodeDefaults
     * keeps fields at their default value in encoded requests.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        encodeDefaults = true
    }

    /**
     * Numbers become JSON numbers, and every other value is cast to String?, so null is written as
     * JSON null, e.g. ("limit" to null) gives {"limit":null}. A value that is neither a number nor
     * a string fails that cast with ClassCastException. When a key repeats, the last value wins.
     */
    private fun body(vararg params: Pair<String, Any?>): String = JsonObject(params.associate { (k, v) ->
        k to if (v is Number) JsonPrimitive(v) else JsonPrimitive(v as String?)
    }).toString()

    /**
     * Inline and reified so the decode target is known at each call site. Both timeouts are 10
     * seconds. The Authorization header is set even when the token is empty, as it is for calls
     * made without one.
     */
    private suspend inline fun <reified T> post(path: String, body: String, token: String = ""): T =
        withContext(Dispatchers.IO) {
            val url = URL((System.getProperty("feishunet.base_url") ?: BuildConfig.BASE_URL) + path)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", token)
            }
            // The body must be written before inputStream is read, because reading completes the
            // request and fetches the reply; toByteArray encodes as UTF-8, matching the
            // Content-Type header.
            conn.outputStream.use { it.write(body.toByteArray()) }
            // For a status of 400 or above, inputStream throws IOException, so an error reply
            // never reaches the decoder.
            json.decodeFromString<T>(conn.inputStream.bufferedReader().use { it.readText() })
        }

    /**
     * Sent with no token, so the Authorization header is empty.
     */
    suspend fun getNetworksByIdentifier(identifierIn: String): NetworkInfoResEntity =
        post("/api/network/get_by_identifier", body("identifier" to identifierIn))

    suspend fun getNetworksByUuid(uuid: String): NetworksByUuidResEntity =
        post("/api/network/get_by_uuid", body("uuid" to uuid))

    /**
     * nodeVersion goes out as a JSON number and the rest as strings.
     */
    suspend fun joinNetwork(
        nodeId: String, nodeName: String, nodeVersion: Long, nodeMac: String,
        platform: String, architecture: String, publicIp: String, uuid: String
    ): JoinNetworkResEntity = post(
        "/api/network/join", body(
            "node_id" to nodeId, "node_name" to nodeName, "node_version" to nodeVersion,
            "node_mac" to nodeMac, "platform" to platform, "architecture" to architecture,
            "public_ip" to publicIp, "uuid" to uuid
        )
    )

    suspend fun updatePeerVersion(version: Long, nodeId: String): BaseResEntity =
        post("/api/peer/update_version", body("version" to version, "node_id" to nodeId))

    suspend fun peerLogin(
        name: String, arch: String, platform: String, version: Long, nodeId: String, nodeMac: String
    ): PeerLoginResEntity = post(
        "/api/peer/login", body(
            "name" to name, "arch" to arch, "platform" to platform, "version" to version,
            "node_id" to nodeId, "node_mac" to nodeMac
        )
    )

    /**
     * limit, offset and state are strings and may be null, in which case they are sent as JSON
     * null.
     */
    suspend fun getNetworkPeers(
        networkId: String, limit: String?, offset: String?, state: String?, token: String
    ): NetworkPeersResEntity = post(
        "/api/network/peers", body(
            "network_id" to networkId, "limit" to limit, "offset" to offset, "state" to state
        ), token
    )

    suspend fun updateP2PId(peerId: String, networkId: String, id: String, token: String): BaseResEntity =
        post("/api/peer/update_p2pid", body("peer_id" to peerId, "network_id" to networkId, "p2p_id" to id), token)

    /**
     * The body's field names come from UpdateEndpointReqEntity's serializer rather than from pairs
     * built here.
     */
    suspend fun updateMemberEndpoint(
        nodeId: String, uuid: String, endpoint: String, token: String
    ): UpdateEndpoint.UpdateEndpointResEntity = post(
        "/api/member/update_endpoint",
        json.encodeToString(UpdateEndpoint.UpdateEndpointReqEntity(nodeId, uuid, endpoint)), token
    )

    suspend fun updateName(nodeId: String, name: String, token: String): BaseResEntity =
        post("/api/member/update_name", body("node_id" to nodeId, "name" to name), token)

    suspend fun updateStatus(nodeId: String, uuid: String, token: String): BaseResEntity =
        post("/api/member/update_status", body("node_id" to nodeId, "uuid" to uuid), token)

    suspend fun getOnlineRouteMembers(
        peerId: String, networkId: String, token: String
    ): OnlineRouteMembers.OnlineRouteMembersResEntity = post(
        "/api/network/online_route_members", body("peer_id" to peerId, "network_id" to networkId), token
    )

    suspend fun heartbeat(peerId: String, networkId: String, token: String): BaseResEntity =
        post("/api/peer/heartbeat", body("peer_id" to peerId, "network_id" to networkId), token)

    /**
     * version is sent as a JSON number, the same code getAppVersion returns.
     */
    suspend fun checkVersion(version: Long, token: String): CheckVersionResEntity =
        post("/api/version/check", body("version" to version), token)

    suspend fun getVersion(platform: String, token: String): GetVersionResEntity =
        post("/api/version/list", body("platform" to platform), token)
}
