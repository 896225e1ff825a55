/*
 * Builds the Me tab as one scrolling column whose rows read AppViewModel flows and send taps back
 * as view model calls. Three local state values decide which overlay is drawn after the column:
 * editing picks a profile editor sheet, openModule picks a memory sheet, and confirmReset shows
 * the reset dialog. Each overlay sets its own state back on dismiss. Saves go through the view
 * model, and its flows then redraw the rows. The private helpers at the end give every section the
 * same card, row and label look.
 */
package com.dortavia.aifit.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dortavia.aifit.data.models.ServerMembership
import com.dortavia.aifit.data.models.SubscriptionStatus
import com.dortavia.aifit.ui.AppViewModel
import com.dortavia.aifit.ui.main.me.MemoryModuleSheet
import com.dortavia.aifit.ui.main.me.ProfileGoalSheet
import com.dortavia.aifit.ui.main.me.ProfileRulerSheet
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText
import kotlin.math.roundToInt

/** 「我的」tab：账号、会员、身体数据与每日目标、AI 记忆、重置。 */
@Composable
fun MeTab(app: AppViewModel) {
    // A null profile hides both body data sections and stops every editor sheet from showing.
    val profile by app.localProfile.collectAsStateWithLifecycle()
    // Collected so the login rows follow app.isLoggedIn, which reads the token.
    val token by app.accessToken.collectAsStateWithLifecycle()
    val membership by app.membership.collectAsStateWithLifecycle()
    val memories by app.memoryStore.entries.collectAsStateWithLifecycle()

    // At most one editor sheet shows at a time. Null means none, and each sheet sets it back to
    // null on dismiss.
    var editing by remember { mutableStateOf<EditField?>(null) }
    var openModule by remember { mutableStateOf<MemoryModule?>(null) }
    var confirmReset by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DSColors.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = DSSpacing.lg, vertical = DSSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(DSSpacing.md),
    ) {
        Text("我的", color = DSColors.textPrimary, style = DSText.heading(28.sp))

        MeSection {
            // Logged in, this shows a plain status row and a logout row. Logged out, it shows a
            // single row that opens login.
            if (token != null) {
                MeRow("账号", "已登录")
                MeRow("退出登录", "", onClick = { app.logout() })
            } else {
                MeRow("账号", "登录 / 注册", onClick = { app.showLogin() })
            }
            // A member has nothing to open here; anyone else goes through login to the paywall.
            val m = membership
            // Copied to a local so the null check smart casts inside the branch, which a delegated
            // state property does not allow.
            if (m != null) {
                MeRow("会员", membershipText(m))
            } else {
                MeRow("会员", "未开通 · 去开通", onClick = { app.requireLogin { app.showPaywall() } })
            }
        }

        // Without a profile, the body data and daily target sections are left out entirely rather
        // than shown empty.
        profile?.let { p ->
            SectionLabel("身体数据")
            MeSection {
                // Height is shown rounded to whole centimetres, so 172.6 becomes 173 cm. Weight
                // keeps one decimal, so 73.46 shows as 73.5 kg.
                MeRow("身高", "${p.heightCm.roundToInt()} cm", onClick = { editing = EditField.HEIGHT })
                MeRow("体重", "%.1f kg".format(p.weightKg), onClick = { editing = EditField.WEIGHT })
                MeRow("目标", p.goal.displayName, onClick = { editing = EditField.GOAL })
            }
            // Recomputed by updateProfile from height, weight and goal, so they are shown, not edited.
            SectionLabel("每日目标")
            MeSection {
                MeRow("热量", "${p.dailyCalorieTarget} kcal")
                MeRow("蛋白质", "${p.dailyProteinG} g")
                MeRow("碳水", "${p.dailyCarbG} g")
                MeRow("脂肪", "${p.dailyFatG} g")
            }
        }

        SectionLabel("AI 记忆")
        MeSection {
            // Rows follow MemoryModule's declaration order. An entry counts toward every module
            // whose cats contain its category.
            MemoryModule.entries.forEach { module ->
                // Counted the way MemoryModuleSheet lists them: expired entries are left out.
                val count = memories.count { it.category in module.cats && !it.isExpired }
                ModuleRow(module, count, onClick = { openModule = module })
            }
        }

        // Tapping only raises confirmReset. Nothing is cleared until the dialog's confirm button.
        Text(
            "重置所有数据",
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(DSRadius.lg))
                .clickable { confirmReset = true }
                .padding(vertical = DSSpacing.md),
            color = DSColors.danger,
            style = DSText.bodyMedium(15.sp),
        )
    }

    // Both are read into locals so the null check smart casts. If profile turns null, no sheet
    // shows, but editing keeps its value, so the sheet comes back once a profile returns.
    val field = editing
    val p = profile
    if (field != null && p != null) {
        // Each sheet saves only the field it edits, passing that one named argument to
        // updateProfile. The weight picker works in tenths, so 300..2000 spans 30.0 to 200.0 kg.
        when (field) {
            // Whole centimetres, as on the onboarding ruler.
            EditField.HEIGHT -> ProfileRulerSheet(
                title = "身高", unit = "cm",
                initialValue = p.heightCm.roundToInt(), range = 100..250,
                isDecimal = false, majorEvery = 10, labelDivisor = 1,
                onSave = { app.updateProfile(heightCm = it.toDouble()) },
                onDismiss = { editing = null },
            )
            // Tenths of a kilogram, as on the onboarding ruler: 735 is 73.5 kg.
            EditField.WEIGHT -> ProfileRulerSheet(
                title = "体重", unit = "kg",
                initialValue = (p.weightKg * 10).roundToInt(), range = 300..2000,
                isDecimal = true, majorEvery = 10, labelDivisor = 10,
                onSave = { app.updateProfile(weightKg = it / 10.0) },
                onDismiss = { editing = null },
            )
            // Starts on the current goal and saves the picked goal through updateProfile.
            EditField.GOAL -> ProfileGoalSheet(
                currentGoal = p.goal,
                onSave = { app.updateProfile(goal = it) },
                onDismiss = { editing = null },
            )
        }
    }

    // The sheet gets the module's category set, title and empty hint rather than the module
    // itself.
    openModule?.let { module ->
        MemoryModuleSheet(
            app = app,
            module = module.cats,
            title = module.title,
            emptyHint = module.emptyHint,
            onDismiss = { openModule = null },
        )
    }

    // Confirm closes the dialog first, then calls resetEverything. Cancel or dismissing the dialog
    // only closes it.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("重置所有数据？") },
            text = { Text("记录、菜单、聊天、记忆和身体数据都会清空，并退出登录，回到开始引导。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    app.resetEverything()
                }) { Text("重置", color = DSColors.danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }) { Text("取消", color = DSColors.textSecondary) }
            },
            containerColor = DSColors.cardBackground,
        )
    }
}

/**
 * Small caption above a section card, inset 4dp at the start and spaced sm from the content above.
 */
@Composable
private fun SectionLabel(title: String) {
    Text(
        title,
        modifier = Modifier.padding(start = 4.dp, top = DSSpacing.sm),
        color = DSColors.textSecondary,
        style = DSText.label(11.sp).copy(letterSpacing = 1.2.sp),
    )
}

/**
 * Card container for a group of rows. Clipping before the background rounds both the fill and the
 * rows' press ripple.
 */
@Composable
private fun MeSection(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DSRadius.xl))
            .background(DSColors.cardBackground),
        content = content,
    )
}

/** One line of a section; a row with onClick gets a › and is tappable as a whole. */
@Composable
private fun MeRow(title: String, value: String, onClick: (() -> Unit)? = null) {
    // clickable comes before padding, so the whole padded row is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = DSSpacing.lg, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = DSColors.textPrimary, style = DSText.body(15.sp))
        // The weighted spacer takes the free width and pushes the value and arrow to the end of
        // the row.
        Spacer(Modifier.weight(1f))
        Text(value, color = DSColors.textSecondary, style = DSText.body(14.sp))
        if (onClick != null) {
            Spacer(Modifier.width(4.dp))
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = DSColors.textMuted,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

/**
 * The whole row is always tappable, unlike MeRow, and it always ends in an arrow.
 */
@Composable
private fun ModuleRow(module: MemoryModule, count: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = DSSpacing.lg, vertical = DSSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circle uses the module colour at 12% alpha behind the full-strength icon.
        Box(
            modifier = Modifier.size(34.dp).clip(CircleShape).background(module.iconColor.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(module.icon, contentDescription = null, tint = module.iconColor, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.width(DSSpacing.md))
        Column(modifier = Modifier.weight(1f)) {
            Text(module.title, color = DSColors.textPrimary, style = DSText.body(15.sp))
            // An empty module shows its hint instead of a count.
            Text(
                if (count > 0) "$count 条" else module.emptyHint,
                color = DSColors.textMuted,
                style = DSText.caption(12.sp),
            )
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = DSColors.textMuted,
            modifier = Modifier.size(16.dp),
        )
    }
}

/** e.g. "年度会员 · 生效中 · 至 2026-01-01"; expiresAt is shown by its date part. */
private fun membershipText(m: ServerMembership): String {
    // An exhaustive when with no else, so a new SubscriptionStatus value fails compilation until
    // it gets a label here.
    val status = when (m.status) {
        SubscriptionStatus.TRIAL -> "试用中"
        SubscriptionStatus.ACTIVE -> "生效中"
        SubscriptionStatus.CANCELLED -> "已取消续费"
        SubscriptionStatus.EXPIRED -> "已过期"
    }
    // take(10) keeps the first ten characters. A string shorter than ten is kept whole.
    return "${m.plan.displayName}会员 · $status · 至 ${m.expiresAt.take(10)}"
}
