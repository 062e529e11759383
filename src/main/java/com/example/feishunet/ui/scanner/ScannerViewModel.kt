/*
 * Runs an mDNS scan of the local network and publishes the devices found as a StateFlow of
 * ScannerItem, with isLoading true while a scan runs. The blocking discovery call runs on the IO
 * dispatcher and JSON parsing on the Default dispatcher. Each service is turned into an item with
 * a cleaned and decoded name, then the list is sorted. The multicast lock taken at the start is
 * released in a finally block however the scan ends.
 */
package com.example.feishunet.ui.scanner

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.feishunet.helper.MulticastHelper
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScannerViewModel : ViewModel() {

    private val _scannerItems = MutableStateFlow<List<ScannerItem>>(emptyList())
    val scannerItems: StateFlow<List<ScannerItem>> = _scannerItems

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * Each call launches its own coroutine, so overlapping scans are not merged and whichever
     * finishes last sets the list. A null helper means no multicast lock is taken or released.
     */
    fun startScan(multicastHelper: MulticastHelper?) {
        viewModelScope.launch {
            multicastHelper?.acquireMulticastLock()
            _isLoading.value = true
            try {
                try {
                    // 调用 mDNS 局域网扫描方法
                    val result = withContext(Dispatchers.IO) {
                        // The discovery call blocks, so it runs off the main thread.
                        Fsvpn.discoverMDNSServices(null, 0)
                    }
                    Log.d("ScannerViewModel", "Scan results: $result")
                    
                    // 使用 Gson 解析 JSON 数组
                    val serviceList: List<MDNSService> = withContext(Dispatchers.Default) {
                        try {
                            val listType = object : TypeToken<List<MDNSService>>() {}.type
                            // Gson returns null for empty input, and the elvis turns that into an
                            // empty list.
                            Gson().fromJson(result, listType) ?: emptyList<MDNSService>()
                        } catch (e: Exception) {
                            Log.e("ScannerViewModel", "Failed to parse JSON: ${e.message}", e)
                            // A parse failure ends as an empty scan and does not reach the outer
                            // catch.
                            emptyList<MDNSService>()
                        }
                    }

                    // 转换为 ScannerItem（带序号，并对设备名称进行解码）
                    val scanResults = serviceList.mapIndexed { index, s ->
                        val rawName = s.name ?: ""
                        
                        // 从原始名称中提取真实名称（去掉服务类型后缀）
                        // 例如：MyDevice._http._tcp.local -> MyDevice
                        // 例如：MyDevice._workstation._tcp.local -> MyDevice
                        // 如果结果为空，从 host 提取；如果 host 也为空，使用默认值
                        val realName = rawName
                            .replace(Regex("\\.[_a-z-]+\\._tcp\\.local\\.?$"), "") // 去掉 ._xxx._tcp.local 后缀
                            .ifEmpty { s.host?.replace(Regex("\\.local\\.?$"), "") ?: "Unknown Device" } // 如果为空，使用 host 名称
                        
                        // 对设备名称进行解码
                        val decodedName = decodeDeviceName(realName)
                        
                        // The index keeps ids unique when one IP advertises several services. A
                        // missing IP at index 2 gives the id "_2".
                        ScannerItem(
                            id = "${s.ip ?: ""}_$index", // 使用 IP + 序号作为唯一 ID
                            name = decodedName.ifEmpty { "Unknown Device" },
                            ip = s.ip ?: "Unknown IP",
                            type = s.type ?: "",
                            port = s.port,
                            infoFields = s.infoFields
                        )
                    }
                    
                    // 排序：飞鼠组网设备优先排在前面
                    val sortedResults = scanResults.sortedByDescending { item ->
                        item.type.contains("飞鼠组网", ignoreCase = false) || 
                        item.name.contains("飞鼠组网", ignoreCase = false)
                    }
                    
                    // sortedByDescending on a Boolean puts true first, and the sort is stable, so
                    // discovery order holds within each group.
                    _scannerItems.value = sortedResults
                } catch (e: Exception) {
                    Log.e("ScannerViewModel", "Scan failed: ${e.message}", e)
                    // A failed scan clears earlier results rather than keeping them.
                    _scannerItems.value = emptyList()
                }
            } finally {
                // This runs on success, failure and cancellation alike, so the lock is always
                // released.
                _isLoading.value = false
                multicastHelper?.releaseMulticastLock()
            }
        }
    }
}
