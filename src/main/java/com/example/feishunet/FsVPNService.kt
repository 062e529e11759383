/*
 * Runs the device VPN tunnel and hands its file descriptor to the Fsvpn engine. On creation the
 * service loads or creates a 64-character private key in a JSON file under the app data directory.
 * connect then reads route members, online peers and the local address from shared preferences,
 * builds the tunnel, and starts the engine with a Config holding the key, descriptor, peer JSON,
 * relay list and STUN list. Clients bind and reach the instance through LocalBinder to call
 * connect or close. Log lines go both to logcat and to a shared flow that new collectors can
 * replay.
 */
package com.example.feishunet

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.content.ContextCompat

import com.example.feishunet.helper.SharedPreferenceUtil
import com.example.feishunet.net.MemberEntity
import com.example.feishunet.net.OnlineRouteMembers
import com.example.feishunet.net.TestApi
import com.telnebex.fsvpn.fsvpn.Config
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import org.json.JSONArray
import org.json.JSONObject

class FsVPNService : VpnService() {


    /**
     * The flow lives in the companion, so one stream is shared by every service instance and
     * outlives it, and a collector can subscribe without binding.
     */
    companion object{
        /**
         * With replay = 100, a collector that subscribes late still receives up to the 100 most
         * recent messages.
         */
        private val _logFlow = MutableSharedFlow<String>(replay = 100)
        val logFlow: SharedFlow<String> = _logFlow
    }

    /**
     * Prefixes the message with the local wall-clock time to the millisecond, e.g. "[14:03:07.125]
     * vpnService connect()". It emits from a launched coroutine because emit suspends and this
     * method is called from non-suspending lifecycle code.
     */
    private fun log(message: String) {
        val timestamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        val logMessage = "[$timestamp] $message"
        GlobalScope.launch {
            _logFlow.emit(logMessage)
        }
    }

    /**
     * Set only by connect from establish(); close reads it directly, so close needs a connect that
     * reached establish first.
     */
    private lateinit var vpnInterface: ParcelFileDescriptor
    private lateinit var config: JSONObject
    private val configFileName = "config.json"
    /**
     * Filled by loadConfig and copied into the engine Config by connect, so loadConfig has to run
     * first.
     */
    private var pk: String? = null

    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        fun getService(): FsVPNService = this@FsVPNService
    }
    private val tag = "ApiLog"

    override fun onBind(intent: Intent): IBinder {
        Log.e(tag, "开始连接  onBind")
        log("vpnService onBInd()")
        return binder
    }

    /**
     * loadConfig runs before connect because connect needs pk already set.
     */
    override fun onCreate() {
        super.onCreate()
        loadConfig()
        log("vpnService onCreate()")
        Log.e(tag, "start create vpn")

        connect()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e(tag, "start command: $intent,$flags,$startId")
        log("vpnService onStartCommand()")
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents arrive.
        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.e(tag, "onUnbind VpnService")
        log("vpnService onUnbind()")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        Log.e(tag, "Destroy VpnService")
        log("vpnService onDestroy()")
        // A service destroyed without close() still releases the tunnel and stops the engine.
        if (::vpnInterface.isInitialized) vpnInterface.close()
        try {
            Fsvpn.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * Closes the tunnel descriptor, clears the underlying networks and asks the service to stop.
     * stopForeground(true) is posted 500 ms later on the main looper and removes the notification
     * as well.
     */
    fun close(){
        log("vpnService close()")
        Log.e(tag, "VpnService。close()")
        vpnInterface.close()
        setUnderlyingNetworks(null)
        stopSelf()
        Handler(Looper.getMainLooper()).postDelayed({
            stopForeground(true)
        }, 500)
    }

    /**
     * Each preference defaults to "" when absent, and an empty string skips parsing, so its list
     * stays empty. A non-empty string that Gson cannot parse throws out of connect before any
     * tunnel is built.
     */
    fun connect(){
        log("vpnService connect()")
        Log.e(tag, "开始连接  connect")
        val builder = Builder()
        val sharedPref = SharedPreferenceUtil.getInstance().sharedPreferencesInstance
        val ipsStr = sharedPref.getString("routeMembers", "") as String
        val onlinesStr = sharedPref.getString("onlinePeers","") as String
        val rtnPublicIp = sharedPref.getString("rtnPublicIp","") as String
        val array :ArrayList<MemberEntity> = ArrayList()
        if (onlinesStr.isNotEmpty()) {
            val type = object : TypeToken<List<MemberEntity>>() {}.type
            array.addAll(Gson().fromJson(onlinesStr, type))
        }
        val arrayRoute :ArrayList<OnlineRouteMembers.NodeOnlineMembers> = ArrayList()
        if (ipsStr.isNotEmpty()) {
            val type = object : TypeToken<List<OnlineRouteMembers.NodeOnlineMembers>>() {}.type
            arrayRoute.addAll(Gson().fromJson(ipsStr, type))
        }
        builder.addDnsServer("223.5.5.5")
        builder.addDnsServer("2400:3200::1")
        builder.setSession("VPN-Demo")
            .setBlocking(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        builder.setMtu(1420)
        try {
            builder.addAddress(rtnPublicIp.split("/")[0], rtnPublicIp.split("/")[1].toInt())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        for (routeI in arrayRoute) {
            try {
                builder.addRoute(routeI.route_cidr!!.split("/")[0], routeI.route_cidr!!.split("/")[1].toInt())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        Log.e(tag, "rtnPublicIp: ${Gson().toJson(rtnPublicIp)}")
        Log.e(tag, "arrayRoute: ${Gson().toJson(arrayRoute)}")
        Log.e(tag, "array: ${Gson().toJson(array)}")

        for (i in array) {
            try {
                builder.addRoute(i.ip.split("/")[0], i.ip.split("/")[1].toInt())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // establish() returns null when the app has not been prepared for VPN use, and that case
        // is turned into an exception here.
        vpnInterface = builder.establish() ?: throw IllegalStateException("无法初始化vpnInterface")
        val config = Config()
        config.privateKey = pk
        // Only the raw integer descriptor is passed on; the ParcelFileDescriptor stays with the
        // service, and close or onDestroy close it.
        config.tunFileDescriptor = vpnInterface.fd.toLong()
        config.peers = loadPeers(array, arrayRoute)
        config.relays = loadRelays()
        config.localAddr = rtnPublicIp.split("/")[0]
        config.stunServers = loadSTU()
        config.localAddr = TestApi.rtnPublicIp
        Log.e(tag,"Fsvpn.start: $config")
        try {
            Fsvpn.start(config)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            // no engine behind the tunnel: let traffic go elsewhere
            vpnInterface.close()
        }
        // Runs whether or not Fsvpn.start threw.
        Log.e(tag, "local ID: ${Fsvpn.localID()}")
    }

    private var port:Long = 42000

    /**
     * A missing or unreadable file yields an empty JSONObject. optString returns "" for an absent
     * key, so a missing key, or one of any length other than 64 such as 63 characters, is replaced
     * by a newly generated key and written back.
     */
    private fun loadConfig() {
        val configDir = getConfigDir()
        val configFile = File(configDir, configFileName)

        config = if (configFile.exists()) {
            try {
                JSONObject(configFile.readText())
            } catch (e: Exception) {
                Log.e(tag, "Error reading config file: ${e.message}")
                JSONObject()
            }
        } else {
            JSONObject()
        }
        pk = config.optString("private_key")
        if (pk.isNullOrEmpty() || pk?.length != 64) {
            pk = Fsvpn.generatePrivateKey()
            config.put("private_key", pk)
            saveConfig()
        }
        // The private key is left out of the log output
        val loggedConfig = JSONObject(config.toString())
        loggedConfig.remove("private_key")
        Log.e(tag, "Loaded config: $loggedConfig")
    }
    private fun loadPeers(array: ArrayList<MemberEntity>, arrayRoute:ArrayList<OnlineRouteMembers.NodeOnlineMembers>): String {
        val peers = JSONArray()

        for (peer in array) {
            val peerJson = JSONObject()
            if (peer.p2p_id.isNotEmpty()) {
                peerJson.put("ID", peer.p2p_id)
                peerJson.put("Addrs", JSONArray().put(peer.ip))
                val routes = JSONObject()
                // Routes announced by the same peer
                val peerRoutes = arrayRoute.filter {
                    peer.p2p_id == it.p2p_id
                }
                for (i in peerRoutes) {
                    i.route_cidr?.let { routes.put(it, 200) }
                }
                peerJson.put("Routes", routes)
                Log.e(tag, "route = $peerJson")
                peers.put(peerJson)
            }
        }
        return peers.toString()
    }

    // Bootstrap peer multiaddrs; not passed to the config
    private fun loadBootStraps(): String {
        val peers = JSONArray()
        peers.put("/ip4/203.0.113.10/tcp/110/p2p/Qmd7QHZU8UjfYdwmjmq1SBh9pvER9AwHpfwQvnvNo3HBBo")
        peers.put("/ip4/203.0.113.10/udp/110/quic-v1/p2p/Qmd7QHZU8UjfYdwmjmq1SBh9pvER9AwHpfwQvnvNo3HBBo")
        peers.put("/ip4/203.0.113.10/tcp/995/p2p/QmYs4xNBby2fTs8RnzfXEk161KD4mftBfCiR8yXtgGPj4J")
        peers.put("/ip4/203.0.113.10/udp/995/quic-v1/p2p/QmYs4xNBby2fTs8RnzfXEk161KD4mftBfCiR8yXtgGPj4J")
        peers.put("/ip4/203.0.113.11/tcp/995/p2p/12D3KooWL84sAtq1QTYwb7gVbhSNX5ZUfVt4kgYKz8pdif1zpGUh")
        peers.put("/ip4/203.0.113.11/udp/995/quic-v1/p2p/12D3KooWL84sAtq1QTYwb7gVbhSNX5ZUfVt4kgYKz8pdif1zpGUh")
        peers.put("/ip4/203.0.113.12/udp/21/quic-v1/p2p/12D3KooWN31twBvdEcxz2jTv4tBfPe3mkNueBwDJFCN4xn7ZwFbi")
        peers.put("/ip4/203.0.113.12/udp/443/quic-v1/p2p/12D3KooWN31twBvdEcxz2jTv4tBfPe3mkNueBwDJFCN4xn7ZwFbi")
        peers.put("/ip4/203.0.113.12/udp/500/quic-v1/p2p/12D3KooWN31twBvdEcxz2jTv4tBfPe3mkNueBwDJFCN4xn7ZwFbi")
        peers.put("/ip4/203.0.113.12/udp/995/quic-v1/p2p/12D3KooWN31twBvdEcxz2jTv4tBfPe3mkNueBwDJFCN4xn7ZwFbi")

        peers.put("/dnsaddr/bootstrap.libp2p.io/p2p/12D3KooWEZXjE41uU4EL2gpkAQeDXYok6wghN7wwNVPF5bwkaNfS")
        peers.put("/dnsaddr/bootstrap.libp2p.io/p2p/QmZa1sAxajnQjVM8WjWXoMbmPd7NsWhfKsPkErzpm9wGkp")
        peers.put("/dnsaddr/bootstrap.libp2p.io/p2p/QmNnooDu7bfjPFoTZYxMNLWUQJyrVwtbZg5gBMjTezGAJN")
        peers.put("/dnsaddr/bootstrap.libp2p.io/p2p/QmQCU2EcMqAqQPR2i9bChDtGNJchTbq5TbXJJ16u19uLTa")
        peers.put("/dnsaddr/bootstrap.libp2p.io/p2p/QmbLHAnMoJPWSCR5Zhtx6BHJX9KiKNN6tpvbUcqanj75Nb")
        peers.put("/dnsaddr/bootstrap.libp2p.io/p2p/QmcZf59bWwK5XFi76CZX8cbJ4BhTzzA3gU1ZjYZcYW3dwt")
        peers.put("/ip4/104.131.131.82/tcp/4001/p2p/QmaCpDMGvV2BGHeYERUEnRQAwe3N8SzbUtfsmvsqQLuvuJ")
        return peers.toString()
    }

    /**
     * The fixed entry always comes first, then the comma-separated preference entries after
     * trimming. For example, " a:1, ,b:2" gives [fixed, "a:1", "b:2"]. Duplicates are kept.
     */
    private fun loadRelays(): String {
        val relays = SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getString("relays", "") as String
        val config = JSONArray()
        config.put("query.vpn.example:18080")
        // Empty entries, such as the one an empty preference splits into, are left out.
        val relaysArray = relays.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        relaysArray.forEach {
            config.put(it)
        }
        Log.e("tag", "loadRelays ${config}")
        return config.toString()
    }

    /**
     * Returns a fixed, ordered list of STUN host:port entries, serialized as a JSON string array.
     */
    private fun loadSTU(): String {
        val config = JSONArray()
        config.put("stun.miwifi.com:3478")
        config.put("203.0.113.13:3478")
        config.put("hw-v2-web-player-tracker.biliapi.net:3478")
        config.put("stun.smartgslb.com:19302")
        config.put("stun.hitv.com:3478")
        config.put("stun.hot-chilli.net:3478")
        config.put("stun-a.example:13478")
        config.put("relay.vpn.example:13478")
        return config.toString()
    }

    /**
     * Writes the whole config JSON over the file. A failure is only logged, so a newly generated
     * key then lives in memory for this run only, and the next load generates another.
     */
    private fun saveConfig() {
        val configDir = getConfigDir()
        val configFile = File(configDir, configFileName)

        try {
            configFile.writeText(config.toString())
            Log.e(tag, "Config saved successfully")
        } catch (e: Exception) {
            Log.e(tag, "Error saving config file: ${e.message}")
        }
    }

    /**
     * Uses the "config" subdirectory of the app's private data directory and creates it on first
     * use.
     */
    private fun getConfigDir(): File {
        val dir = File(ContextCompat.getDataDir(this), "config")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

}
