package com.utils

import android.app.Application
import android.content.Context
import com.utils.activities.MainActivity2

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        lateinit var appContext: Context
        lateinit var mainActivity: MainActivity2

        @Volatile
        var isConnected = false
    }
}
