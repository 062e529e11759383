/*
 * Reads and stores device facts: a user-editable name kept in SharedPreferenceUtil with
 * Build.MODEL as the fallback, the app version code and name, the wlan0 address, the CPU
 * architecture and the battery optimisation exemption. SharedPreferenceUtil.init must run before
 * getName or setName.
 */
package com.example.feishunet.helper

import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.core.content.pm.PackageInfoCompat
import java.net.NetworkInterface

object DeviceUtil {
    private const val KEY_NAME = "deviceName"

    fun getName(): String = SharedPreferenceUtil.getInstance().value(KEY_NAME, Build.MODEL)

    fun setName(name: String) {
        SharedPreferenceUtil.getInstance().put(KEY_NAME, name)
    }

    fun getAppVersion(context: Context): Long = PackageInfoCompat.getLongVersionCode(
        context.packageManager.getPackageInfo(context.packageName, 0)
    )

    fun getAppVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * wlan0's address when the system lets it be read, else the placeholder Android returns.
     */
    fun getMacAddress(): String = try {
        // Each byte becomes two lowercase hex digits joined by colons, e.g. bytes 0x0A and 0xFF
        // give "0a:ff".
        NetworkInterface.getByName("wlan0")?.hardwareAddress?.joinToString(":") { "%02x".format(it) }
    } catch (e: Exception) {
        null
    } ?: "02:00:00:00:00:00"

    fun getKernelArchitecture(): String = System.getProperty("os.arch") ?: ""

    fun isBatteryOptimizationIgnored(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(context.packageName)
}
