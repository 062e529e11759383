/*
 * Manages a device's session with a remote network service: it looks up a network, joins it, logs
 * in as a peer, then reports status, endpoints and heartbeats. All methods share the singleton's
 * in-memory state (token, networkId, peerId, nodeId, ninfo), and much of it is also written to
 * SharedPreferences. The join flow is a chain: getNetworkInfo calls getNetByUuid, which calls
 * joinNetWork, which calls loginPeer, and each step reads the fields the previous one set. Calls
 * such as getPeers, uploadId or sendHeartbeat need loginPeer to have set token, peerId and
 * networkId first; otherwise they send empty strings. Outcomes reach listeners through
 * CommonCallbackHelper callbacks.
 */
package com.example.feishunet.net

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log
import com.example.feishunet.Constant
import com.example.feishunet.helper.CommonCallbackHelper
import com.example.feishunet.helper.DeviceUtil
import com.example.feishunet.helper.SharedPreferenceUtil
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.runBlocking
import java.lang.reflect.Type
import java.util.UUID

object TestApi {
    /**
     * Set from the ip field of a successful join response and cleared by close.
     */
    var rtnPublicIp = ""
    private var ninfo: DataEntity? = null
    private var token = ""
    private var networkId = ""
    private var peerId = ""
    var nodeId = ""
    private var publicIp = ""
    private const val TAG = "ApiLog"

    /**
     * Set to the current millis only when loginPeer gets peer data; close resets it to 0.
     */
    var linkTime: Long = 0//连接时间

    /**
     * The token is set only in loginPeer on success, so this is true from a successful login until
     * close.
     */
    fun isLogin(): Boolean {
        return token.isNotEmpty()
    }

    /**
     * Clears only the in-memory session; the values saved in SharedPreferences stay and are read
     * again later, e.g. nodeId.
     */
    fun close() {
        linkTime = 0
        rtnPublicIp = ""
        token = ""
        networkId = ""
        peerId = ""
        publicIp = ""
        nodeId = ""
        ninfo = null
    }


    /**
     * 获取网络信息
     */
    suspend fun getNetworkInfo(
        context: Context,
        identifier: String
    ): ArrayList<DataEntity> {
        // If the lookup fails, the last saved public IP is used; on a first run with no saved
        // value, publicIp becomes an empty string.
        val publicIpResult = getPublicIp()
        publicIp = if (publicIpResult.isSuccess) {
            val s = publicIpResult.getOrNull()!!
            SharedPreferenceUtil.getInstance().put("publicIp", s)
            Log.e(TAG, "publicIp: $s")
            s
        } else {
            Log.e(TAG, "获取公网IP失败: ${publicIpResult.exceptionOrNull()?.message}")
            // 获取失败时使用上次保存的公网IP
            SharedPreferenceUtil.getInstance().sharedPreferencesInstance
                .getString("publicIp", "") as String
        }

        // When the lookup throws or returns no data, every listener gets API_FAIL and an empty
        // list is returned, with history and ninfo left unchanged.
        val identifierRes = try {
            RequestApi.getNetworksByIdentifier(identifierIn = identifier)
        } catch (e: Exception) {
            Log.e(TAG, "获取网络标识失败: ${e.message}")
            CommonCallbackHelper.mCommonCallbacks.forEach {
                it.onCommonCallback(Constant.API_FAIL, null)
            }
            return arrayListOf()
        }
        if (identifierRes.data == null) {
            Log.e(TAG, "identifierRes.data 为 null")
            CommonCallbackHelper.mCommonCallbacks.forEach {
                it.onCommonCallback(Constant.API_FAIL, null)
            }
            return arrayListOf()
        }
        ninfo = identifierRes.data!!
        Log.e(TAG, "get_networks_by_identifier res: uuid: $ninfo, res: $identifierRes")
        // History is updated before the join chain runs, so the returned list holds this network
        // even if joining or login later fails.
        val hisList = putHisNetWork(ninfo!!)

        // Suspends until the whole uuid lookup, join and login chain has finished.
        getNetByUuid(context)

        return hisList
    }


    /**
     * 把历史记录放入本地
     */
    private fun putHisNetWork(ninfo: DataEntity): ArrayList<DataEntity> {

        val hisList = arrayListOf<DataEntity>()
        // Unreadable saved JSON is caught below, and history then starts from an empty list.
        val hisStr = SharedPreferenceUtil.getInstance().sharedPreferencesInstance
            .getString("hisNetWork", "") as String
        val type: Type = object : TypeToken<ArrayList<DataEntity>>() {}.type
        try {
            if (hisStr.isNotEmpty()) {
                hisList.addAll(Gson().fromJson(hisStr, type))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This stamps the caller's object itself, and that object is what gets stored as the
        // newest entry.
        ninfo.time = System.currentTimeMillis()
        val iterator = hisList.iterator()
        while (iterator.hasNext()) {
            // Example: a saved entry with the same uuid and name is dropped, so the re-added ninfo
            // is not duplicated; an entry with the same uuid but another name is kept because its
            // time is earlier than now.
            val next = iterator.next()
            // 保留与当前网络不同且时间不晚于当前的记录，其余移除
            if ((if (ninfo.uuid == next.uuid && ninfo.name == next.name) null else ninfo)
                    ?.let { next.time <= it.time } != true)
                iterator.remove()
        }
        hisList.add(ninfo)
        // Newest first, so the current network is always at index 0 of the saved and returned
        // list.
        hisList.sortByDescending { it.time }
        SharedPreferenceUtil.getInstance().put("hisNetWork", Gson().toJson(hisList))
        return hisList
    }

    /**
     * 根据uuid获取网络信息,获取网络连接方式
     */
    suspend fun getNetByUuid(context: Context, hisNetWork: DataEntity? = null) {
        // Choosing a saved history entry makes it the current network and moves it to the front of
        // the history.
        if (hisNetWork != null) {
            ninfo = hisNetWork
            putHisNetWork(hisNetWork)
        }

        // With no current network, an empty uuid is sent.
        val networksByUuid = RequestApi.getNetworksByUuid(uuid = ninfo?.uuid ?: "")

        Log.e(TAG, "get_networks_by_uuid res: $networksByUuid")
        SharedPreferenceUtil.getInstance().put("uuid", ninfo)
        if (networksByUuid.data == null) {
            // runBlocking blocks the calling thread until every listener has been notified; the
            // chain stops here without joining.
            runBlocking {
                CommonCallbackHelper.mCommonCallbacks.forEach {
                    it.onCommonCallback(Constant.API_FAIL, null)
                }
            }
        } else {
            SharedPreferenceUtil.getInstance().put("identifier", networksByUuid.data!!.network.identifier)
            SharedPreferenceUtil.getInstance().put("id", networksByUuid.data!!.network.id)
            // The chain continues only when the uuid lookup returned data.
            joinNetWork(context)
        }
    }

    /**
     * 加入网络
     */
    suspend fun joinNetWork(context: Context) {
        // This must run before the join request so that nodeId is filled in, not left empty.
        initNodeID(context)
        val joinRes = RequestApi.joinNetwork(
            nodeId = nodeId, nodeName = DeviceUtil.getName(),
            nodeVersion = DeviceUtil.getAppVersion(context), nodeMac = DeviceUtil.getMacAddress(),
            platform = "Android", architecture = DeviceUtil.getKernelArchitecture(),
            publicIp = publicIp, uuid = ninfo?.uuid ?: ""
        )
        // On a failed join, networkId and rtnPublicIp keep their earlier values, which may be
        // empty, and loginPeer still runs.
        if (joinRes.data != null) {
            networkId = joinRes.data!!.networkId
            rtnPublicIp = joinRes.data!!.ip

            SharedPreferenceUtil.getInstance().put("networkId", networkId)
            SharedPreferenceUtil.getInstance().put("rtnPublicIp", rtnPublicIp)
        }
        Log.e(TAG, "join_network:  networkId: $networkId, res2: $joinRes")

        loginPeer(context)
    }

    /**
     * 使用节点ID登录账号
     */
    suspend fun loginPeer(context: Context) {
        // The result of the version update is ignored; login is attempted either way.
        RequestApi.updatePeerVersion(
            version = DeviceUtil.getAppVersion(context),
            nodeId = nodeId
        )
        val peerEntity = RequestApi.peerLogin(
            name = DeviceUtil.getName(),
            arch = DeviceUtil.getKernelArchitecture(),
            platform = "android",
            version = DeviceUtil.getAppVersion(context),
            nodeId = nodeId,
            nodeMac = DeviceUtil.getMacAddress()
        )

        if (peerEntity.data != null) {
            Log.e(
                TAG,
                "login:  peerId: $peerId, res5: $peerEntity"
            )

            peerId = peerEntity.data!!.peerId
            token = peerEntity.data!!.token

            SharedPreferenceUtil.getInstance().put("peerId", peerId)
            SharedPreferenceUtil.getInstance().put("token", token)
            // Runs after token and networkId are set, so the peer query uses this login's
            // credentials.
            val list = getPeers()
            val savedPeers = SharedPreferenceUtil.getInstance().sharedPreferencesInstance
                .getString("onlinePeers", "") as String
            // The stored list is rewritten only when its JSON differs from that of the freshly
            // fetched list.
            if (savedPeers != Gson().toJson(list)) {
                Log.e(
                    TAG,
                    "onlinePeers  SharedPreferenceUtil: ${
                        SharedPreferenceUtil.getInstance().sharedPreferencesInstance
                            .getString("onlinePeers", "") as String
                    }"
                )
                Log.e(TAG, "onlinePeers  getPeers:             ${Gson().toJson(list)}")
                SharedPreferenceUtil.getInstance().put("onlinePeers", list)
            }
            Log.e(TAG, "getPeers: ${Gson().toJson(list)}")
            linkTime = System.currentTimeMillis()
        }

        // This runs whether or not login succeeded; joinToString uses ", " as separator, and a
        // null result stores null under "relays".
        val orm = getOnlineRouteMembers()
        val ls = orm?.relays?.joinToString()
        SharedPreferenceUtil.getInstance().put("relays", ls)

        runBlocking {
            updateStatus()
        }
        // Listeners get SERVICE_ONLY_START when login returned data and API_FAIL otherwise.
        CommonCallbackHelper.mCommonCallbacks.forEach {
            it.onCommonCallback(if (peerEntity.data != null) Constant.SERVICE_ONLY_START else Constant.API_FAIL, null)
        }
    }

    /**
     * 获取当前网络中的在线peer列表
     */
    suspend fun getPeers(): List<MemberEntity> {
        val peersList = mutableListOf<MemberEntity>()
        // Fetches a single page of up to 254 online members from offset 0; a response without data
        // yields an empty list.
        val peersRes = RequestApi.getNetworkPeers(
            networkId = networkId,
            limit = "254",
            offset = 0.toString(),
            state = "online",
            token = token
        )
        if (peersRes.data != null) {
            peersList.addAll(peersRes.data!!.members)
        }
        return peersList
    }

    @Suppress("unused")
    suspend fun getAllPeers(): List<MemberEntity> {
        val peersList = mutableListOf<MemberEntity>()
        // offset only works as a loop flag (1 continue, 0 stop), while count holds the real offset
        // sent to the server.
        var offset = 1
        var count = 0
        // Keeps requesting while offset + page size < total; each request starts after the
        // members already fetched.
        while (offset != 0) {
            val peersRes = RequestApi.getNetworkPeers(
                networkId = networkId,
                limit = null,
                token = token,
                offset = count.toString(),
                state = null
            )
            if (peersRes.data == null) {
                // If a request fails partway through, the members gathered so far are returned.
                return peersList
            }
            peersList.addAll(peersRes.data!!.members)
            // Example: total 30, with 20 members returned at offset 0: 0+20<30, so the next
            // request starts at count 20; 10 more come back: 20+10<30 is false, so the loop stops.
            offset =
                if (peersRes.data!!.offset.toInt() + peersRes.data!!.members.size < peersRes.data!!.total.toInt()) 1 else 0
            count += peersRes.data!!.members.size
        }
        return peersList
    }

    @Suppress("unused")
    suspend fun getOnline(): String {
        // Counts only the first page of online peers, which getPeers caps at 254.
        return getPeers().size.toString()
    }


    /**
     * 上报 p2pid 和 endpoint
     */
    suspend fun uploadId(endpoint: String) {
        // The two requests are independent: the endpoint update is sent even if the p2p id update
        // fails, and both results are only logged.
        Log.e(TAG, "Fsvpn.localID(): ${Fsvpn.localID()}")
        val p2pIdRes = RequestApi.updateP2PId(
            peerId = peerId, networkId = networkId, id = Fsvpn.localID(),
            token = token
        )
        Log.e(TAG, "update_p2pid: code: ${p2pIdRes.message}")
        val endpointRes = RequestApi.updateMemberEndpoint(
            nodeId = nodeId, uuid = ninfo?.uuid ?: "", endpoint = endpoint,
            token = token
        )
        Log.e(TAG, "update_member_endpoint: code: ${endpointRes.message}")
    }

    /**
     * update_name
     */
    suspend fun updateName(name: String) {
        val nameRes = RequestApi.updateName(nodeId = nodeId, name = name, token = token)
        // The local device name changes only when the server answers with code 0.
        if (nameRes.code == 0) {
            DeviceUtil.setName(name)
        }
        Log.e(TAG, "update_name: code: ${nameRes.message}")
    }


    /**
     * 上报在线状态
     */
    suspend fun updateStatus() {
        // Uses an empty uuid if no network is current; the response is only logged.
        val statusRes = RequestApi.updateStatus(nodeId = nodeId, uuid = ninfo?.uuid ?: "", token = token)
        Log.e(TAG, "update_status: code: $statusRes")
    }


    /**
     * 获取 online_route_Members
     */
    suspend fun getOnlineRouteMembers(): OnlineRouteMembers.OnlineRouteMembersDataEntity? {
        Log.e(TAG, "get_online_route_Members:")
        val membersRes = RequestApi.getOnlineRouteMembers(
            peerId = peerId,
            networkId = networkId,
            token = token
        )
        Log.e(TAG, "get_online_route_Members: code: ${Gson().toJson(membersRes)}")
        // Null when the response carries no data.
        return membersRes.data
    }

    /**
     * 发送心跳
     */
    suspend fun sendHeartbeat() {
        // The heartbeat result is only logged; callers receive no failure signal.
        val heartbeatRes = RequestApi.heartbeat(peerId = peerId, networkId = networkId, token = token)
        Log.e(TAG, "update_status: code: ${Gson().toJson(heartbeatRes)}")
    }

    /**
     * 初始化nodeID
     */
    private fun initNodeID(context: Context) {
        // A saved nodeId takes precedence, so ANDROID_ID is read only when none has been stored
        // yet.
        nodeId = SharedPreferenceUtil.getInstance().sharedPreferencesInstance
            .getString("nodeId", "") as String
        if (nodeId.isEmpty()) {
            nodeId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            SharedPreferenceUtil.getInstance().put("nodeId", nodeId)
        }
        Log.e(TAG, "initNodeID, nodeId: $nodeId")
    }


    @SuppressLint("HardwareIds")
    fun resetNodeID(context: Context) {
        // Overwrites the saved nodeId with the current ANDROID_ID; the random UUID is only written
        // to the log and never stored.
        nodeId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        SharedPreferenceUtil.getInstance().put("nodeId", nodeId)
        Log.e(
            TAG,
            "resetNodeID, nodeId: $nodeId, random id: ${UUID.randomUUID()}"
        )
    }

    /**
     * 检查版本
     */
    suspend fun checkVersion(context: Context): CheckVersionResEntity {
        // Returns the raw response; the caller has to interpret it.
        return RequestApi.checkVersion(version = DeviceUtil.getAppVersion(context), token = token)
    }

    /**
     * 获取app版本信息
     */
    suspend fun getVersion(): GetVersionResEntity {
        // The platform is sent as "android", along with the current token.
        return RequestApi.getVersion("android", token = token)
    }
}
