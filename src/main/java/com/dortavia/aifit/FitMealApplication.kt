/*
 * Publishes the running Application as a static singleton and opens the local store at process
 * start, before any activity reads it.
 */
package com.dortavia.aifit

import android.app.Application
import com.dortavia.aifit.data.local.LocalStore

open class FitMealApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        LocalStore.init(this)
    }

    companion object {
        lateinit var instance: FitMealApplication
            private set
    }
}
