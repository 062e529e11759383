/*
 * Application subclass that sets up preference storage and Bugly crash reporting once, when the
 * process starts.
 */
package com.example.feishunet

import android.app.Application
import com.example.feishunet.helper.SharedPreferenceUtil
import com.tencent.bugly.crashreport.CrashReport

class App : Application(){
    override fun onCreate() {
        super.onCreate()
        // Must run before any code reads or writes through SharedPreferenceUtil.
        SharedPreferenceUtil.init(this)

        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
    }
}
