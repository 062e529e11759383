/*
 * Holds screen state: a Compose list of DetailEntity kept sorted by the last IPv4 octet, a
 * shared-file Uri flow, a LiveData counter with a debounced and capped increment path, and an
 * enabled flag. saveList compares routes and relays with the values in SharedPreferences and saves
 * any that differ. When anything changed, it sends a service close to every registered callback,
 * then a service start 500 ms later on the main thread.
 */
package com.example.feishunet.ui

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.feishunet.Constant
import com.example.feishunet.helper.CommonCallbackHelper
import com.example.feishunet.helper.SharedPreferenceUtil
import com.example.feishunet.net.MemberEntity
import com.example.feishunet.net.OnlineRouteMembers
import com.example.feishunet.ui.entity.DetailEntity
import com.google.gson.Gson
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    private val _list = mutableStateOf<List<DetailEntity>>(emptyList())
    val list: State<List<DetailEntity>> get() = _list

    private val _sharedFileUri = MutableStateFlow<Uri?>(null)
    val sharedFileUri: StateFlow<Uri?> get() = _sharedFileUri


    private val _count = MutableLiveData(0)
    val count: LiveData<Int> get() = _count

    private val _isEnabled = MutableLiveData(false)
    val isEnabled: LiveData<Boolean> get() = _isEnabled

    private val debouncePeriodMillis = 300L

    /**
     * For a non-null uri, null is written first, so sending the same uri again still changes the
     * value twice; StateFlow conflates values, so a slow collector may see only the final uri.
     */
    fun processSharedFile(uri: Uri?) {
        if (uri != null) {
            _sharedFileUri.value = null
        }
        _sharedFileUri.value = uri
    }

    fun clearSharedFileUri() {
        _sharedFileUri.value = null
    }

    fun setList(newList: List<DetailEntity>) {
        _list.value = newList.sortedBy {
            it.ip.substring(it.ip.lastIndexOf(".") + 1, it.ip.indexOf("/")).toInt()
        }
    }

    fun addOrUpdateItem(newItem: DetailEntity) {
        val currentList = _list.value.toMutableList()
        // Items are equal when both name and ip match; only the first such entry is replaced, and
        // the list is re-sorted either way.
        val index = currentList.indexOfFirst { it.matches(newItem) }

        if (index >= 0) {
            // If the item with the same name and IP exists, update it
            currentList[index] = newItem
        } else {
            // If the item is not present, add it
            currentList.add(newItem)
        }

        // Update the state with the potentially modified list
        _list.value = currentList.sortedBy {
            it.ip.substring(it.ip.lastIndexOf(".") + 1, it.ip.indexOf("/")).toInt()
        }
    }

    private fun DetailEntity.matches(other: DetailEntity): Boolean {
        // 根据 Name 和 IP 确定对象是否相同
        return this.name == other.name && this.ip == other.ip
    }

    private var incrementCountCount = 0
    /**
     * Resets the cap used by incrementCountCount, so debounced increments can run again.
     */
    fun incrementCount() {
        _count.value = (_count.value ?: 0) + 1
        incrementCountCount = 0
    }

    private var incrementJob: Job? = null
    /**
     * Each call cancels the pending job first, so a burst of calls within 300 ms adds just 1. Once
     * more than 10 debounced increments have happened since the last incrementCount, calls only
     * cancel and return.
     */
    fun incrementCountCount() {
        incrementJob?.cancel() // Cancel the existing job if it's still running
        if (incrementCountCount > 10) return
        // Launch a new coroutine to wait for the debounce period
        incrementJob = viewModelScope.launch {
            // Wait for the debounce period
            delay(debouncePeriodMillis)
            // After the debounce period, increment the count
            _count.value = (_count.value ?: 0) + 1

            incrementCountCount++
            Log.d("MainViewModel", "Count incremented to: ${_count.value}")

        }


    }

    fun toggleEnabled() {
        // 切换按钮的 enabled 状态
        _isEnabled.value = !(_isEnabled.value ?: false)
    }


    fun saveList(
        list: List<MemberEntity>,
        route: List<OnlineRouteMembers.NodeOnlineMembers>,
        relays: List<String>
    ) {
        var hasChange = false

        // Routes are sorted by hashCode before serializing, so the JSON can be compared as a plain
        // string with the stored copy.
        val newRoutes = Gson().toJson(route.sortedBy {
            it.hashCode()
        })
        val oldRoutes = SharedPreferenceUtil.getInstance()
            .value(
                "routeMembers",
                ""
            )
        if (oldRoutes != newRoutes) {
            Log.e("apiLog", "${oldRoutes != newRoutes}  ====" + oldRoutes + " \n " + newRoutes)
            hasChange = true
            SharedPreferenceUtil.getInstance()
                .put("routeMembers", newRoutes)
        }

        // joinToString writes ", " separators, so the stored text is split on commas and trimmed;
        // an empty string gives an empty list. Both sides are sorted so order alone is not a
        // change.
        val oldRelays = SharedPreferenceUtil.getInstance()
            .value("relays", "").let { raw ->
                if (raw.isEmpty()) emptyList() else raw.split(",").map { it.trim() }
            }.sorted()
        if (oldRelays != relays.sorted()) {
            hasChange = true
            SharedPreferenceUtil.getInstance()
                .put(
                    "relays",
                    relays.joinToString()
                )
        }
        Log.e("tag", "hasChange $hasChange")
        // On a change, every callback gets SERVICE_CLOSE now and SERVICE_START after 500 ms,
        // posted to the main looper, so the service restarts with the saved values.
        if (hasChange ) {
            CommonCallbackHelper.mCommonCallbacks.forEach {
                it.onCommonCallback(
                    Constant.SERVICE_CLOSE, null
                )
            }
            Handler(Looper.getMainLooper()).postDelayed({
                CommonCallbackHelper.mCommonCallbacks.forEach {
                    it.onCommonCallback(
                        Constant.SERVICE_START, null
                    )
                }
            }, 500)

        }
    }

    var showComponent by mutableStateOf(true)


    var isLoading by mutableStateOf(false)

}
