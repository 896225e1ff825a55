/*
 * Wraps Compose content in a Material 3 theme built from the DSColors palette and DSText styles,
 * using the light scheme whatever the system setting is. Outside edit mode it also recolors the
 * hosting Activity's status and navigation bars after every successful composition.
 */
package com.dortavia.aifit.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Primary, secondary and error all put cardBackground text on top of them.
 */
private val LightColors = lightColorScheme(
    primary = DSColors.avocado700,
    onPrimary = DSColors.cardBackground,
    primaryContainer = DSColors.avocado100,
    onPrimaryContainer = DSColors.avocado900,
    secondary = DSColors.carrot,
    onSecondary = DSColors.cardBackground,
    background = DSColors.background,
    onBackground = DSColors.textPrimary,
    surface = DSColors.cardBackground,
    onSurface = DSColors.textPrimary,
    surfaceVariant = DSColors.cardSubtle,
    onSurfaceVariant = DSColors.textSecondary,
    outline = DSColors.divider,
    outlineVariant = DSColors.dividerSoft,
    error = DSColors.danger,
    onError = DSColors.cardBackground,
)

/**
 * Several roles share one style, so headlineMedium and titleLarge both use title1, and labelMedium
 * and labelSmall both use label.
 */
private val FitMealTypography = Typography(
    displayLarge = DSText.display(),
    headlineLarge = DSText.heading(),
    headlineMedium = DSText.title1(),
    titleLarge = DSText.title1(),
    titleMedium = DSText.title2(),
    bodyLarge = DSText.body(),
    bodyMedium = DSText.body(),
    bodySmall = DSText.caption(),
    labelLarge = DSText.bodyMedium(),
    labelMedium = DSText.label(),
    labelSmall = DSText.label(),
)

@Composable
fun FitMealTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // In tooling previews this is skipped, since there is no Activity window there to tint.
    if (!view.isInEditMode) {
        // Tint the system bars to the app background with dark icons.
        SideEffect {
            // The cast requires the view's context to be the Activity itself, or it throws.
            val window = (view.context as Activity).window
            window.statusBarColor = DSColors.background.toArgb()
            window.navigationBarColor = DSColors.background.toArgb()
            val ins = WindowCompat.getInsetsController(window, view)
            // True asks for dark icons, which suit the light background.
            ins.isAppearanceLightStatusBars = true
            ins.isAppearanceLightNavigationBars = true
        }
    }
    MaterialTheme(colorScheme = LightColors, typography = FitMealTypography, content = content)
}
