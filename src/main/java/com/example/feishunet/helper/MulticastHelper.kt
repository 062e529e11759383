/*
 * Wraps a Wi-Fi multicast lock, which lets the device receive multicast packets while the lock is
 * held. The lock is created on the first acquire and reused afterwards. Acquire and release act
 * only when the held state would change, so repeated calls do not stack reference counts.
 */
package com.example.feishunet.helper

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

class MulticastHelper(private val context: Context) {
    private var multicastLock: WifiManager.MulticastLock? = null
    private var wifiManager: WifiManager? = null

    init {
        wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    fun acquireMulticastLock() {
        if (multicastLock == null)
        {
            multicastLock = wifiManager?.createMulticastLock("MyAppMulticastLock")
            multicastLock?.setReferenceCounted(true)
        }

        if (multicastLock?.isHeld == false)
        {
            multicastLock?.acquire()
        }
        Log.e("multicastLock", "acquireMulticastLock  isHeld = ${multicastLock?.isHeld}")
    }

    fun releaseMulticastLock() {
        if (multicastLock?.isHeld == true)
        {
            multicastLock?.release()
        }
        Log.e("multicastLock", "releaseMulticastLock  isHeld = ${multicastLock?.isHeld}")
    }
}
