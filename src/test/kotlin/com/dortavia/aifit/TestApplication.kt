/*
 * Clears LocalStore's cached preference handles before the app starts each test, and starts one
 * FakeBackend lazily on the API port.
 */
package com.dortavia.aifit

import com.dortavia.aifit.data.local.LocalStore
import java.net.URI
import stubs.FakeBackend

/**
 * The app's own Application, started for each test. LocalStore keeps the preferences it opened first
 * for the life of the JVM; each test gets a new data folder, so the store is opened anew for it.
 */
class TestApplication : FitMealApplication() {
    override fun onCreate() {
        // Setting both static fields to null by reflection makes LocalStore open them again in
        // this test's data folder.
        listOf("prefs", "securePrefs").forEach { name ->
            LocalStore::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        super.onCreate()
    }
}

/** The backend stand-in, once per test JVM, on the port the build's API_BASE_URL names. */
val backend: FakeBackend by lazy { FakeBackend(URI(BuildConfig.API_BASE_URL).port).start() }
