/*
 * Hosts the Compose UI under the app theme and gives every screen the same activity-scoped view
 * model. The root composable picks one of three screens from two view-model flows: splash first,
 * then onboarding while it is incomplete, then the main tabs. Each resume of the activity reports
 * user activity to the view model.
 */
package com.dortavia.aifit

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dortavia.aifit.ui.AppViewModel
import com.dortavia.aifit.ui.main.MainTabView
import com.dortavia.aifit.ui.onboarding.OnboardingContainer
import com.dortavia.aifit.ui.onboarding.SplashScreen
import com.dortavia.aifit.ui.theme.FitMealTheme

class MainActivity : ComponentActivity() {
    /**
     * Obtained through the activity's ViewModelProvider, so the same instance survives
     * configuration changes such as rotation.
     */
    private val app: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest starts the activity in the splash theme; the app theme replaces it.
        setTheme(R.style.Theme_Qinglu)
        super.onCreate(savedInstanceState)
        setContent { FitMealTheme { RootScreen(app) } }
    }

    override fun onResume() {
        super.onResume()
        // The user is back in the app: idle expiry check and token refresh.
        app.touchActivity()
    }
}

@Composable
fun RootScreen(app: AppViewModel) {
    val showSplash by app.showSplash.collectAsStateWithLifecycle()
    val hasOnboarded by app.hasCompletedOnboarding.collectAsStateWithLifecycle()

    // Splash takes precedence over the onboarding flag, so a user who has already onboarded still
    // passes through it first.
    if (showSplash) {
        SplashScreen(onFinished = app::completeSplash)
    } else if (!hasOnboarded) {
        OnboardingContainer(app)
    } else {
        MainTabView(app)
    }
}
