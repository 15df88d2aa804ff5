package com.dratavan.app

import android.app.Application

/** The application class; keeps the process's instance for code that has no Context of its own. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
