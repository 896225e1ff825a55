package com.dortavia.aifit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dortavia.aifit.ui.AppViewModel
import com.dortavia.aifit.ui.main.MainTabView
import com.dortavia.aifit.ui.onboarding.OnboardingContainer
import com.dortavia.aifit.ui.onboarding.SplashScreen

@Composable
fun RootScreen(app: AppViewModel) {
    val showSplash by app.showSplash.collectAsStateWithLifecycle()
    val hasOnboarded by app.hasCompletedOnboarding.collectAsStateWithLifecycle()

    // Splash takes priority. Onboarding shows only after the splash ends, and the main tabs only
    // after onboarding is complete.
    if (showSplash) {
        SplashScreen(onTimeout = app::completeSplash)
    } else if (!hasOnboarded) {
        OnboardingContainer(app)
    } else {
        MainTabView(app)
    }
}
