/*
 * Shows a subscription paywall as a full-height modal bottom sheet, built from the fixed PLANS
 * list. The index of the tapped plan card is held as local state, and the pinned bottom button
 * reads the plan at that index. When the button is tapped, the current access token decides the
 * path. Without a token the sheet closes and login is shown. With one, subscribeFromPaywall is
 * launched and given the MutableState holders for the busy flag and the error text, which then
 * drive the button's dimming, spinner and label, and the red error line. PlanCard draws one
 * selectable plan and FeatureRow one check-marked benefit line.
 */
package com.dortavia.aifit.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortavia.aifit.data.models.SubscriptionPlan
import com.dortavia.aifit.ui.AppViewModel
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText
import kotlinx.coroutines.launch

/**
 * The position in this list is the selection key used by PaywallSheet, so reordering entries
 * changes both the default choice (the last entry) and which PlanInfo the button sends. PlanCard
 * reads title, subtitle, badge and priceText, and the button reads cta. A null badge means the
 * card draws no chip.
 */
private val PLANS: List<PlanInfo> = listOf(
    PlanInfo(SubscriptionPlan.TRIAL,     "免费试用 3 天",  "0 元",  "试用期结束自动扣款 ¥69/年，可随时取消", "推荐", "免费试用 3 天"),
    PlanInfo(SubscriptionPlan.MONTHLY,   "月度会员",       "¥19.9", "每月自动续费，随时可取消",              null,   "立即开通 · ¥19.9"),
    PlanInfo(SubscriptionPlan.QUARTERLY, "季度会员",       "¥39.9", "相当于每月 ¥13.3，省 33%",            "超值", "立即开通 · ¥39.9"),
    PlanInfo(SubscriptionPlan.YEARLY,    "年度会员",       "¥79",   "相当于每月 ¥6.6，省 67%",             "最省", "立即开通 · ¥79"),
)

/**
 * Stateless toward its caller apart from onDismiss. The close button, a swipe or scrim tap
 * (through onDismissRequest) and a missing login token all route through onDismiss, and any
 * closing of the sheet is left to that callback.
 */
@Composable
fun PaywallSheet(
    app: AppViewModel,
    onDismiss: () -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open straight to full height, so the
    // pinned button is visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val coroutine = rememberCoroutineScope()
    // This is computed only once, on first composition. With four plans PLANS.size - 1 is 3, the
    // last entry. PLANS must stay non-empty, since the button indexes it directly with this value.
    var selectedIdx by remember { mutableIntStateOf(PLANS.size - 1) } // 默认最省
    // Kept as the MutableState object, not only as a delegate, so that subscribeFromPaywall
    // receives something it can write. The delegate below only reads it and makes this composable
    // recompose on change.
    val subscribingState = remember { mutableStateOf(false) }
    val subscribing by subscribingState
    // An empty string is the "no error" value. The error line is drawn only when this text is
    // non-empty.
    val errorState = remember { mutableStateOf("") }
    val error by errorState

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = DSColors.background,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DSSpacing.xxl, vertical = DSSpacing.md),
                horizontalArrangement = Arrangement.End,
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(DSColors.cardSubtle)
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Close, contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = DSColors.textMuted,
                    )
                }
            }

            // weight(1f, fill = false) lets this scrollable middle shrink to its content but never
            // grow past the space left after the header and button. Long content scrolls here
            // instead of pushing the button off the sheet.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = DSSpacing.xxl)
                    .padding(bottom = DSSpacing.xxl),
                verticalArrangement = Arrangement.spacedBy(DSSpacing.xxl),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = "FITMEAL PREMIUM",
                        color = DSColors.textMuted,
                        style = DSText.label(11.sp).copy(
                            letterSpacing = 2.sp,
                        ),
                    )
                    Text(
                        text = "开通会员\n解锁全部 AI 功能",
                        color = DSColors.textPrimary,
                        style = DSText.heading(30.sp).copy(
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                }

                // Plans
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each card's onSelect writes its own index. The recomposition that follows
                    // passes selected = true to exactly one card and updates the button's label
                    // through PLANS[selectedIdx].
                    PLANS.forEachIndexed { idx, info ->
                        PlanCard(
                            info = info,
                            selected = idx == selectedIdx,
                            onSelect = { selectedIdx = idx },
                        )
                    }
                }

                // Features
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    listOf(
                        "AI 识别饮食 / 运动 / 体重 / 报告",
                        "AI 营养师 + 健身教练对话",
                        "每日菜单 AI 生成与调整",
                        "偏好 / 忌口 / 目标长期记忆",
                    ).forEach { FeatureRow(it) }
                }

                // The text comes from errorState, so it appears or disappears as soon as
                // subscribeFromPaywall writes that state.
                if (error.isNotEmpty()) Text(
                    text = error,
                    style = DSText.caption(13.sp),
                    color = DSColors.danger,
                )

                Text(
                    text = "模拟支付 — 当前不会真实扣款，仅为 demo 流程",
                    modifier = Modifier.fillMaxWidth(),
                    color = DSColors.textMuted,
                    style = DSText.caption(11.sp),
                )
            }

            // CTA (pinned bottom)
            val info = PLANS[selectedIdx]
            // The click lambda captures info from this composition. A tap therefore subscribes to
            // whichever plan the latest recomposition showed on the button.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DSSpacing.xxl)
                    .padding(top = DSSpacing.md, bottom = DSSpacing.xxl)
                    .height(54.dp)
                    .clip(CircleShape)
                    .background(
                        if (subscribing) DSColors.avocado700.copy(alpha = 0.5f)
                        else DSColors.avocado700
                    )
                    .clickable(enabled = !subscribing) {
                        // The token is read when the tap happens, not at composition, so a login
                        // that completed while the sheet was open is picked up.
                        val token = app.accessToken.value
                        // With no token the sheet is closed before login is requested, and
                        // return@clickable skips the launch, so no subscription call is made and
                        // subscribingState is left unchanged.
                        if (token == null) {
                            onDismiss()
                            app.showLogin()
                            return@clickable
                        }
                        // This runs in the composition's scope, so dismissing the sheet
                        // mid-request cancels it.
                        coroutine.launch {
                            // The button is disabled and dimmed only from this point on, after the
                            // coroutine has started. info is the plan selected at the last
                            // recomposition.
                            subscribeFromPaywall(token, info, app, onDismiss, subscribingState, errorState)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The spinner and its spacer are added only while subscribing. In that case the
                // label switches from info.cta to the in-progress text, so the plan's button text
                // is hidden until the flag clears.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (subscribing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(10.dp))
                    }
                    Text(
                        text = if (subscribing) "开通中..." else info.cta,
                        style = DSText.title2(17.sp),
                        color = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Draws one plan as a tappable row: a radio dot, then the title with an optional badge and the
 * subtitle, then the price on the right. It holds no state; whether it is selected comes entirely
 * from the caller.
 */
@Composable
private fun PlanCard(
    info: PlanInfo,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    // The same 18.dp shape is used for the clip and the border so their corners line up. When the
    // card is not selected the border is 0.dp and transparent, so only the selected card shows an
    // outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(DSColors.cardSubtle)
            .border(
                width = if (selected) 2.dp else 0.dp,
                color = if (selected) DSColors.avocado700 else Color.Transparent,
                shape = RoundedCornerShape(18.dp),
            )
            .clickable(onClick = onSelect)
            .padding(DSSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Radio indicator
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(
                    if (selected) DSColors.avocado700 else Color.Transparent,
                )
                .border(
                    width = if (selected) 0.dp else 2.dp,
                    color = if (selected) Color.Transparent else DSColors.divider,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The selected look is a filled circle with a white inner dot. The unselected look is
            // only a 2.dp divider-colored ring, because the background is transparent there.
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(Color.White),
                )
            }
        }
        Spacer(Modifier.width(DSSpacing.md))

        // weight(1f) gives the text column all remaining width, which keeps the price pinned to
        // the right edge whatever the title and subtitle lengths.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = info.title,
                    color = DSColors.textPrimary,
                    style = DSText.title2(16.sp),
                )
                // When badge is null, both the spacer and the chip are left out, so the title sits
                // alone in its row.
                info.badge?.let { badge ->
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(DSColors.avocado700)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(text = badge, color = Color.White, style = DSText.label(10.sp))
                    }
                }
            }
            // Capped at two lines so a long subtitle cannot make one card much taller than the
            // others.
            Text(
                text = info.subtitle,
                color = DSColors.textSecondary,
                style = DSText.caption(12.sp),
                maxLines = 2,
            )
        }
        Spacer(Modifier.width(DSSpacing.md))
        // The price takes the accent color only on the selected card, matching the border and
        // radio dot.
        Text(
            text = info.priceText,
            color = if (selected) DSColors.avocado700 else DSColors.textPrimary,
            style = DSText.title2(18.sp).copy(fontWeight = FontWeight.Bold),
        )
    }
}

/**
 * Draws a single benefit line as a small accent check icon followed by the given text.
 * PaywallSheet calls it once for each fixed feature string.
 */
@Composable
private fun FeatureRow(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Filled.CheckCircle, contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = DSColors.avocado700,
        )
        Spacer(Modifier.width(10.dp))
        Text(text = text, style = DSText.body(14.sp), color = DSColors.textPrimary)
    }
}
