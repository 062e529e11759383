/*
 * Hosts the app's Compose UI and drives the VPN lifecycle. It asks for VPN consent through
 * activity-result launchers, starts and binds FsVPNService, and runs background coroutines that
 * send a heartbeat every 10 seconds and refresh peers every 30 seconds. Messages from
 * CommonCallbackHelper arrive in onCommonCallback and choose the path: SERVICE_START leads to
 * consent, startVpn and startPeerLoop, while SERVICE_CLOSE cancels both jobs and tears the service
 * down through closeVpn. Peer data from TestApi reaches MainViewModel twice per refresh, first
 * through saveList, then as DetailEntity rows through setList. Share or view intents are reduced
 * to a Uri and passed to the view model, which the Compose screen observes.
 */
package com.example.feishunet

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.feishunet.helper.CommonCallbackHelper
import com.example.feishunet.helper.DeviceUtil
import com.example.feishunet.helper.MulticastHelper
import com.example.feishunet.helper.SharedPreferenceUtil
import com.example.feishunet.net.MemberEntity
import com.example.feishunet.net.TestApi
import com.example.feishunet.ui.MainViewModel
import com.example.feishunet.ui.entity.DetailEntity
import com.example.feishunet.ui.theme.FsvpnTheme
import com.example.feishunet.ui.widget.BatteryOptimizationBottomSheet
import com.example.feishunet.ui.widget.TransparentLogOverlay
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity(), CommonCallbackHelper.CommonCallback {
    private val tag: String = "MainLog"
    private val callbackTag: String = "golog"
    lateinit var viewModel: MainViewModel
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected or closeVpn, so it is
     * null until the binding completes and calls on it use safe access.
     */
    private var vpnService: FsVPNService? = null
    /**
     * Guards unbindService in closeVpn so a service that was never bound, or was already unbound,
     * is not unbound again.
     */
    private var isBound = false
    lateinit var multicastHelper: MulticastHelper
    private var heartbeatJob: Job? = null
    /**
     * Shared by scanner, getPeer and startPeerLoop; each launch replaces the reference, so
     * stopPeerLoop cancels only the most recently started job.
     */
    private var peerLoopJob: Job? = null//定时查询
    /**
     * Compose state, so composables that read it recompose when pageTo changes it.
     */
    var selectedTabIndex by mutableIntStateOf(0); private set
    lateinit var navController: NavHostController
    /**
     * Route of the current tab, used by pageTo as the popUpTo target before being replaced with
     * the new destination.
     */
    var selectedRoute by mutableStateOf("link"); private set

    /**
     * Runs in GlobalScope, so the loop is not tied to the activity lifecycle and ends only through
     * stopHeartbeat.
     */
    private fun startHeartbeat() {
        heartbeatJob = GlobalScope.launch {
            heartbeat()
        }
    }

    /**
     * Consent launcher used by prepareVpn; the VPN starts only on RESULT_OK, and a refusal does
     * nothing.
     */
    private val vpnContent =
        registerForActivityResult(VpnContent()) { granted ->
            Log.e(tag, "vpnContent")
            if (granted) {
                startVpn()
            }
        }

    /**
     * One-shot mDNS discovery whose result is only logged.
     */
    fun scanner() {

        peerLoopJob = GlobalScope.launch {
            Log.e(tag, "scanner")

            val result = Fsvpn.discoverMDNSServices(null, 0L)
            Log.e(tag, "scanner  == $result")
        }
    }

    /**
     * Runs the startPeerLoop body once: it fetches peers, builds the detail rows and publishes
     * them without repeating.
     */
    fun getPeer() {

        peerLoopJob = GlobalScope.launch {
            Log.e(tag, "PeerLoop")
            val list = TestApi.getPeers()
            val onlineRouteMembers = TestApi.getOnlineRouteMembers()

            viewModel.saveList(list,  onlineRouteMembers?.routeMembers ?: emptyList(), onlineRouteMembers?.relays ?: emptyList())

            val details: MutableList<DetailEntity> = mutableListOf()
            list.forEach {
                // The ping and state lookups run in parallel on IO, but peerState awaits the ping
                // before querying, so the state is read after the ping attempt. Both are awaited
                // before the next peer starts, so peers are processed one after another. For
                // example, three online peers taking 200 ms each to ping need about 600 ms plus
                // state lookups.
                val pingTime = async(Dispatchers.IO) { pingPeer(it) }
                val status = async(Dispatchers.IO) {
                    peerState(pingTime, it)

                }
                // Delay becomes a string such as "42ms"; an offline peer or a failed ping shows
                // "0ms".
                val entity = DetailEntity(
                    name = it.name,
                    ip = it.ip,
                    os = it.os,
                    status = it.status,
                    mode = status.await(),
                    delay = "${pingTime.await()}ms",
                    endpoint = it.endpoint,
                    ctime = it.update_at
                )
                details.add(entity)
            }
            // Publishes the rows in one call, only after every peer has been processed.
            viewModel.setList(details)
        }
    }

    /**
     * Used by SERVICE_START when consent is still missing; a refusal clears the loading flag so
     * the UI stops waiting.
     */
    private val vpnContentApi =
        registerForActivityResult(VpnContent()) { granted ->
            Log.e(tag, "vpnContentApi")
            if (granted) {
                startVpn()
                // startPeerLoop launches its own GlobalScope job, so this IO scope only hosts the
                // call.
                CoroutineScope(Dispatchers.IO).launch {
                    startPeerLoop()
                }
            } else {
                viewModel.isLoading = false
            }
        }

    /**
     * Passes the prepare intent through unchanged and maps only RESULT_OK to true; a cancel or any
     * other code counts as refusal.
     */
    class VpnContent : ActivityResultContract<Intent, Boolean>() {
        override fun createIntent(context: Context, input: Intent): Intent = input
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
            resultCode == Activity.RESULT_OK
    }

    /**
     * Startup consent launcher whose result is ignored; it only lets the system ask for VPN
     * consent early.
     */
    private val vpn: ActivityResultLauncher<Intent> =
        registerForActivityResult(VpnContent()) { }

    /**
     * While the job is active, it fetches peers and online route members, saves them, pings each
     * peer and publishes DetailEntity rows, then waits 30 seconds. Cancellation through
     * stopPeerLoop takes effect at the delay or at the next isActive check.
     */
    private fun startPeerLoop() {
        peerLoopJob = GlobalScope.launch {
            while (isActive) {
                Log.e(tag, "PeerLoop")
                val list = TestApi.getPeers()
                // A null response becomes empty route-member and relay lists, so the refresh still
                // continues.
                val onlineRouteMembers = TestApi.getOnlineRouteMembers()

                viewModel.saveList(list,  onlineRouteMembers?.routeMembers ?: emptyList(), onlineRouteMembers?.relays ?: emptyList())

                val details: MutableList<DetailEntity> = mutableListOf()
                list.forEach {
                    val pingTime = async(Dispatchers.IO) { pingPeer(it) }
                    val status = async(Dispatchers.IO) {
                        peerState(pingTime, it)

                    }
                    val entity = DetailEntity(
                        name = it.name,
                        ip = it.ip,
                        os = it.os,
                        status = it.status,
                        mode = status.await(),
                        delay = "${pingTime.await()}ms",
                        endpoint = it.endpoint,
                        ctime = it.update_at
                    )
                    details.add(entity)
                }
                viewModel.setList(details)
                delay(30000)
            }
        }
    }

    /**
     * Each round uploads the value stored under publicIp and then sends a heartbeat, 10 seconds
     * apart. Any exception is logged and swallowed, so a failed round does not end the loop; if
     * uploadId throws, sendHeartbeat is skipped for that round.
     */
    private suspend fun heartbeat() {
        while (currentCoroutineContext().isActive) {
            try {
                TestApi.uploadId(SharedPreferenceUtil.getInstance().value("publicIp", ""))
                TestApi.sendHeartbeat()
            } catch (e: Exception) {
                Log.e(tag, "heartbeat 异常: ${e.message}")
            }
            delay(10000)
        }
    }

    /**
     * Returns 0 when the member is not "online" or when the ping throws, so 0 covers both offline
     * peers and failures.
     */
    private fun pingPeer(member: MemberEntity): Long {
        var pingTime = 0L
        try {
            if ("online" == member.status) {
                pingTime = Fsvpn.pingPeer(member.p2p_id, 10)
            }
        } catch (err: Exception) {
            err.printStackTrace()
        }
        return pingTime
    }

    /**
     * The local node and Android peers get fixed labels without any network call. Other peers wait
     * for their ping, then have their state read, and any exception yields "Error".
     */
    private suspend fun peerState(pingDeferred: Deferred<Long>, member: MemberEntity): String {
        if (member.node_id == TestApi.nodeId) return "本机"
        if (member.os == "Android") return "不支持"
        return try {
            pingDeferred.await()
            Fsvpn.peerState(member.p2p_id)
        } catch (err: Exception) {
            err.printStackTrace()
            "Error"
        }
    }

    private fun stopPeerLoop() {
        Log.e(tag, "stopPeerLoop()")
        peerLoopJob?.cancel()
        peerLoopJob = null
    }

    private fun stopHeartbeat() {

        Log.e(tag, "stopHeartbeat()")
        heartbeatJob?.cancel()
        heartbeatJob = null

    }

    /**
     * The view model is assigned before setContent and handleIntent, both of which read it. After
     * that come startup VPN consent, the incoming intent, the multicast helper, and the Fsvpn
     * client with its database file under the cache directory.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED

        // Registers this activity for the messages handled in onCommonCallback.
        CommonCallbackHelper().addCommonCallback(this)
        // requestPermission registers a result launcher, which must happen before the activity
        // starts; calling it from onCreate meets that rule.
        requestPermission()
        requestMulticastPermission()

        enableEdgeToEdge()
        viewModel =
            ViewModelProvider(this).get(MainViewModel::class.java)

        setContent {
            AppScreen()
        }
        // A null intent means consent already exists, so the system dialog appears only when it is
        // needed.
        val prepare = VpnService.prepare(this)
        if (prepare != null) {
            vpn.launch(prepare)
        }
        // The launch intent may itself be a share or view intent, so it gets the same handling as
        // onNewIntent.
        intent?.let { intent: Intent ->
            setIntent(intent)
            handleIntent(intent)
        }

        multicastHelper = MulticastHelper(this)
        Fsvpn.newClient("${cacheDir.absolutePath}/LocalTasks/client.db")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent?.let { intent: Intent ->
            setIntent(intent)
            handleIntent(intent)
        }
    }

    override fun onStop() {
        super.onStop()
        // Drops any shared file URI held by the view model each time the activity stops.
        viewModel.clearSharedFileUri()
    }

    @Composable
    fun AppScreen() {
        val showBottomSheet = remember { mutableStateOf(false) }
        val componentTranslate = remember { mutableStateOf(true) }
        val sharedFileUri = viewModel.sharedFileUri.collectAsState()

        val showLog = remember { mutableStateOf(false) }
        val logs = remember { mutableStateListOf("Log:") }

        // Keyed on Unit, so it runs once while AppScreen stays in composition. It shows the
        // battery sheet if the app is not exempt, then collects FsVPNService.logFlow indefinitely,
        // appending each line for the overlay.
        LaunchedEffect(Unit) {
            if (!DeviceUtil.isBatteryOptimizationIgnored(this@MainActivity)) {
                showBottomSheet.value = true
            }
            FsVPNService.logFlow.collect {
                logs.add(it)
            }
        }

        // Re-runs whenever the shared URI changes and passes the new value, which may be null, to
        // appScreenSharedUri.
        LaunchedEffect(sharedFileUri.value) {
            appScreenSharedUri(sharedFileUri.value, this@MainActivity)
        }

        FsvpnTheme(
            darkTheme = true,
        ) {

            // Stored in the activity field so pageTo, pageToLink and pageToSetting can navigate
            // from callbacks outside composition.
            navController = rememberNavController()
            val currentBackStack by navController.currentBackStackEntryAsState()
            val currentRoute = currentBackStack?.destination?.route

            val uiController = rememberSystemUiController()

            SideEffect {
                uiController.setSystemBarsColor(

                    color = Color.Transparent,
                    darkIcons = false,
                )
            }


            Scaffold(
                modifier = Modifier.navigationBarsPadding(),
                topBar = { AppTopBar(currentRoute, this) },
                bottomBar = { AppBottomBar(this) },
                content = { padding -> AppContent(padding, this) },
            )

        }

        if (showBottomSheet.value) {
            BatteryOptimizationBottomSheet(onDismiss = {
                showBottomSheet.value = false
            })
        }

        // Log overlay drawn above the scaffold while showLog is true.
        if (showLog.value) {
            TransparentLogOverlay(logs = logs, onDismiss = { showLog.value = false })

        }


    }

    /**
     * Keeps a single copy of dest on top and restores its saved state. popUpTo uses the old
     * selectedRoute, which is read before being overwritten. For example, going from "link" to the
     * settings route pops entries above "link", then sets selectedRoute to the settings route.
     */
    fun pageTo(index: Int, navController: NavHostController, dest: String) {
        selectedTabIndex = index
        navController.navigate(
            dest
        ) {
            launchSingleTop = true
            restoreState = true

            popUpTo(selectedRoute) {
            }
        }
        selectedRoute = dest

    }

    // 请求权限
    private fun requestPermission() {
        // The result is ignored, so a refusal changes nothing here.
        val requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { }

        if (ContextCompat.checkSelfPermission(
                this,
                WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissionLauncher.launch(WRITE_EXTERNAL_STORAGE)
        } else {
            println("Permission $WRITE_EXTERNAL_STORAGE already granted, no need to request")
        }
    }

    /**
     * Starts the VPN directly when consent exists; otherwise it asks through vpnContent, which
     * starts the VPN on grant.
     */
    private fun prepareVpn() {

        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnContent.launch(intent)

        } else {
            println("prepareVPN")
            startVpn()
        }
    }

    /**
     * Starts the heartbeat, then binds FsVPNService (creating it if needed) and starts it;
     * serviceConnection fills vpnService later. The loading and component flags are cleared at
     * once, without waiting for the connection.
     */
    private fun startVpn() {
        Log.e(tag, "startVpn")
        startHeartbeat()

        Intent(this, FsVPNService::class.java).also { intent ->
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            startService(intent)
        }

        viewModel.isLoading = false
        viewModel.showComponent = false


    }

    /**
     * Reflects only whether VPN consent has been granted, based on prepare returning null.
     */
    fun isVpnServiceRunning(): Boolean {
        val intent = VpnService.prepare(this)
        if (intent != null) {
            return false
        } else {
            return true
        }


    }

    /**
     * Teardown order is: stop both jobs, close the service, unbind if bound, then stop the service
     * 500 ms later on the main thread. An unbind exception is logged, and isBound is still
     * cleared.
     */
    fun closeVpn() {
        Log.e(tag, "stopVpn。$isBound")

        stopHeartbeat()
        stopPeerLoop()

        vpnService?.close()
        vpnService = null

        if (isBound) {
            try {
                unbindService(serviceConnection)
            } catch (e: Exception) {
                Log.e(tag, "unbindService 异常: ${e.message}")
            }
            isBound = false
        }

        Handler(Looper.getMainLooper()).postDelayed(
            {
                stopService(Intent(this, FsVPNService::class.java))
            }, 500
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        closeVpn()
    }

    /**
     * The safe cast leaves vpnService null if the binder is not a LocalBinder, yet isBound is
     * still set, so closeVpn will unbind.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.e(tag, "onServiceConnected")
            val binder = service as? FsVPNService.LocalBinder
            vpnService = binder?.getService()
            isBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            vpnService = null
            isBound = false
        }
    }

    /**
     * Dispatches on msg only; data is unused, and unknown messages have no effect. API_FAIL and
     * SERVICE_ONLY_START post their UI work to the main thread.
     */
    override fun <T> onCommonCallback(msg: String, data: T) {
        when (msg) {
            Constant.SERVICE_CLOSE -> {
                //关闭服务
                Log.e(callbackTag, "service_close")
                stopPeerLoop()
                stopHeartbeat()
                try {
                    // Wrapped so that a failure here does not prevent closeVpn from running.
                    Fsvpn.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                closeVpn()
            }

            Constant.SERVICE_START -> {
                Log.e(callbackTag, "service_start")
                // Without consent, the vpnContentApi path starts the VPN and the periodic peer
                // loop once granted; with consent, both start here.
                val intent = VpnService.prepare(this)
                if (intent != null) {
                    vpnContentApi.launch(intent)

                } else {
                    prepareVpn()
                    startPeerLoop()
                }


            }

            Constant.GO_CONFIG -> {
                Log.e(callbackTag, "go_config")
                Log.e(tag, "开始连接  GO_CONFIG")
                // Has no effect until onServiceConnected has set vpnService.
                vpnService?.connect()
            }

            Constant.API_SUCCESS -> {
                Log.e(callbackTag, "api_success")
                pageToSetting()
            }

            Constant.API_FAIL -> {
                Handler(Looper.getMainLooper()).post {
                    viewModel.isLoading = false
                    Toast.makeText(this, "连接失败", Toast.LENGTH_SHORT).show()
                }
            }

            Constant.SERVICE_ONLY_START -> {
                Log.e(callbackTag, "service_only_start")
                Handler(Looper.getMainLooper()).post {
                    prepareVpn()
                    viewModel.isLoading = false
                    viewModel.showComponent = false
                }
            }
        }
    }

    fun pageToLink() {
        pageTo(0, navController, Link.route)
    }

    /**
     * Unlike pageTo, it leaves selectedTabIndex and selectedRoute unchanged.
     */
    fun pageToSetting() {
        navController.navigate(Settings.route) {
            launchSingleTop = true
        }
    }

    /**
     * Request code that onRequestPermissionsResult matches to the multicast request.
     */
    private val PERMISSION_REQUEST_CODE = 100

    private fun requestMulticastPermission() {
        // Only API 29 through 32 request this at runtime; other versions request nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            val permission = "android.permission.CHANGE_WIFI_MULTICAST_STATE"

            val permissions = arrayOf(permission)
            requestPermissions(permissions, PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array, from an interrupted request, is treated as a denial and shows
            // the toast.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "权限被拒绝", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Extracts a Uri from ACTION_SEND (EXTRA_STREAM) or ACTION_VIEW (data) intents that carry a
     * MIME type. Anything else, including those actions without a type, yields null, and nothing
     * is passed on.
     */
    private fun handleIntent(intent: Intent) {
        val action = intent.action
        val type = intent.type

        val uri: Uri? = when {
            action == Intent.ACTION_SEND && type != null -> {
                // 处理文件分享
                val u = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                // A non-Uri extra becomes null through the safe cast, so that share is ignored.
                Log.d("MainActivity", "Received shared file URI: $u")
                u
            }

            action == Intent.ACTION_VIEW && type != null -> {
                // 处理打开文件
                val u = intent.data
                Log.d("MainActivity", "Received view file URI: $u")
                u
            }

            else -> {
                // 普通启动
                Log.d("MainActivity", "Normal launch")
                null
            }
        }

        // 如果存在文件 URI，则交给 ViewModel 处理
        uri?.let {
            Log.d("MainActivity", "processSharedFile")

            viewModel.processSharedFile(it)
        }
    }
}
