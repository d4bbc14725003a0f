/*
 * Stores the running Application in App.instance once onCreate runs; reading it earlier throws.
 */
package com.ixbedor.exam.comptia

import android.app.Application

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
