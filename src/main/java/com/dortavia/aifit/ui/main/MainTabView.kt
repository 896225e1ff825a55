/*
 * Builds the main screen: a scaffold whose bottom bar offers three tabs and whose body shows the
 * content for the tab held in the view model. Tapping a bar item calls back into the view model,
 * and the collected tab state then recomposes both the bar highlight and the body. Login and
 * paywall sheets and a toast banner are layered after the scaffold, each driven by its own view
 * model flow.
 */
package com.dortavia.aifit.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dortavia.aifit.ui.AppViewModel
import com.dortavia.aifit.ui.MainTab
import com.dortavia.aifit.ui.components.FMIcon
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText

@Composable
fun MainTabView(app: AppViewModel) {
    // Because this state is read here, each tab change recomposes both the bottom bar and the
    // body.
    val tab by app.currentTab.collectAsStateWithLifecycle()

    Scaffold(
        bottomBar = {
            FitMealNavigationBar(
                current = tab,
                onSelect = { app.selectTab(it) },
            )
        },
        containerColor = DSColors.background,
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .background(DSColors.background),
        ) {
            // Only the chosen tab's composable is in composition, so state kept with plain
            // remember inside a tab is lost when the user switches away.
            when (tab) {
                MainTab.TODAY -> TodayTab(app)
                MainTab.AI_CHAT -> AIChatTab(app)
                MainTab.ME -> MeTab(app)
            }
        }
    }

    val showLogin by app.isLoginSheetShowing.collectAsStateWithLifecycle()
    val showPaywall by app.isPaywallShowing.collectAsStateWithLifecycle()
    // Both sheets are emitted after the Scaffold so they draw above it. If both flags are true,
    // both sheets appear. Each sheet stays shown until its flag collected here turns false.
    if (showLogin) LoginSheet(app = app, onDismiss = { app.dismissLogin() })
    if (showPaywall) PaywallSheet(app = app, onDismiss = { app.dismissPaywall() })

    // The view model clears the toast after a few seconds.
    val toast by app.recordToast.collectAsStateWithLifecycle()
    // A null toast emits nothing. The banner inverts the usual colors, using card-colored text on
    // a text-colored pill.
    toast?.let { text ->
        Box(Modifier.fillMaxSize().padding(top = DSSpacing.xl), contentAlignment = Alignment.TopCenter) {
            Text(
                text,
                style = DSText.bodyMedium(),
                color = DSColors.cardBackground,
                modifier = Modifier
                    .background(DSColors.textPrimary, RoundedCornerShape(DSRadius.pill))
                    .padding(horizontal = DSSpacing.lg, vertical = DSSpacing.sm),
            )
        }
    }
}

@Composable
private fun FitMealNavigationBar(
    current: MainTab,
    onSelect: (MainTab) -> Unit,
) {
    NavigationBar(
        containerColor = DSColors.background,
        contentColor = DSColors.textPrimary,
        tonalElevation = 0.dp,
    ) {
        // The order of these calls sets the left-to-right order of the items.
        TabItem(MainTab.TODAY, current, onSelect)
        TabItem(MainTab.AI_CHAT, current, onSelect)
        TabItem(MainTab.ME, current, onSelect)
    }
}

@Composable
private fun RowScope.TabItem(
    tab: MainTab,
    current: MainTab,
    onSelect: (MainTab) -> Unit,
) {
    // Selection is derived from current rather than stored, so the bar always mirrors the view
    // model's tab.
    val selected = current == tab
    // The icon gets the same avocado or muted color that the item colors below use, passed
    // directly because FMIcon takes its tint as an argument.
    val tint = if (selected) DSColors.avocado700 else DSColors.textMuted
    val icon: @Composable () -> Unit = {
        when (tab) {
            MainTab.TODAY -> FMIcon.home(tint = tint)
            MainTab.AI_CHAT -> FMIcon.sparkle(tint = tint)
            MainTab.ME -> FMIcon.me(tint = tint)
        }
    }
    // indicatorColor fills the highlight shape behind the selected item's icon.
    NavigationBarItem(
        selected = selected,
        onClick = { onSelect(tab) },
        icon = icon,
        label = { Text(tab.title) },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = DSColors.avocado700,
            selectedTextColor = DSColors.avocado700,
            indicatorColor = DSColors.avocado100,
            unselectedIconColor = DSColors.textMuted,
            unselectedTextColor = DSColors.textMuted,
        ),
    )
}
