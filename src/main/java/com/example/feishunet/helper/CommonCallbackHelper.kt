package com.example.feishunet.helper

import java.util.concurrent.CopyOnWriteArrayList

class CommonCallbackHelper {
    fun addCommonCallback(cb: CommonCallback) {
        mCommonCallbacks.addIfAbsent(cb)
    }

    companion object {
        // Callbacks fire from IO threads as well as the main thread.
        val mCommonCallbacks = CopyOnWriteArrayList<CommonCallback>()
    }

    interface CommonCallback {
        fun <T> onCommonCallback(msg: String, data: T)
    }
}
