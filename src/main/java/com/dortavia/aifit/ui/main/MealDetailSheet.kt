/*
 * Renders one SampleMeal as a full-height modal bottom sheet with three parts: a fixed header with
 * the meal-type chip and close button, a scrolling body with the hero, ingredients and numbered
 * steps, and a fixed action button at the bottom. The meal is only read. The only state changes go
 * through AppViewModel when the action button is tapped. Each private composable draws one section
 * from the meal's lists, and formatQty trims quantity text for the ingredient rows.
 */
package com.dortavia.aifit.ui.main

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortavia.aifit.data.models.CookingStep
import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.SampleIngredient
import com.dortavia.aifit.data.models.SampleMeal
import com.dortavia.aifit.ui.AppViewModel
import com.dortavia.aifit.ui.MainTab
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText

/** Bottom sheet for meal detail incl. ingredients + cooking steps. */
@Composable
fun MealDetailSheet(app: AppViewModel, meal: SampleMeal, onDismiss: () -> Unit) {
    // skipPartiallyExpanded = true makes the sheet open fully expanded, with no half-height
    // resting stop.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )
    // This is an exhaustive when over the enum with no else branch, so adding a MealType value
    // will not compile until it gets a label here. SNACK gets a plain label and no time window.
    val suggestedTime = when (meal.type) {
        MealType.BREAKFAST -> "早 7:00 - 9:00"
        MealType.LUNCH -> "午 12:00 - 13:00"
        MealType.DINNER -> "晚 18:00 - 19:30"
        MealType.SNACK -> "加餐"
    }
    // Both swipe-down and scrim taps end up in the same onDismiss as the close button and the
    // action button.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = DSColors.background,
    ) {
        // Only the middle Column scrolls, so the header row and the action button stay on screen
        // while the body scrolls.
        Column(modifier = Modifier.fillMaxWidth()) {
            // Top row — category + 时间 + 关闭.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = DSSpacing.xxl, end = DSSpacing.xxl, bottom = DSSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The pill shows the type's displayName and suggestedTime joined by a middle dot,
                // in a single label.
                Box(
                    modifier = Modifier.clip(CircleShape).background(DSColors.sageTint).padding(
                        horizontal = DSSpacing.md, vertical = 6.dp,
                    ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = "${meal.type.displayName} · $suggestedTime",
                        style = DSText.label(11.sp).copy(letterSpacing = 1.2.sp),
                        color = DSColors.avocado700,
                    )
                }
                // The weighted spacer takes up all the free width, which pushes the close button
                // to the far end even though the row uses Arrangement.Start.
                Spacer(Modifier.weight(1f))
                // Tapping calls onDismiss directly and does not animate sheetState first. Removing
                // the sheet is left entirely to the caller's callback.
                Box(
                    modifier = Modifier.size(30.dp).clip(CircleShape)
                        .background(DSColors.cardSubtle).clickable { onDismiss() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Close, contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = DSColors.textSecondary,
                    )
                }
            }
            // weight(1f, fill = false) lets the body be only as tall as its content, but caps it
            // at the space left after the header and action button. Because weight comes before
            // verticalScroll, the scroll container is bounded and longer content scrolls. The
            // horizontal padding after it applies inside the scrolled content.
            Column(
                modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                    .padding(horizontal = DSSpacing.xxl),
                verticalArrangement = Arrangement.spacedBy(DSSpacing.xxl),
            ) {
                HeroBlock(meal)
                IngredientsSection(meal.ingredients)
                StepsSection(meal.cookingSteps)
                // The extra 24dp comes on top of the spacedBy gap. It leaves breathing room
                // between the last step and the fixed button.
                Spacer(Modifier.height(24.dp))
            }
            // CTA — AI 调整.
            Box(
                modifier = Modifier.fillMaxWidth().padding(
                    start = DSSpacing.xxl, end = DSSpacing.xxl, top = DSSpacing.md,
                    bottom = DSSpacing.lg,
                ).height(50.dp).clip(CircleShape)
                    .background(DSColors.avocado700).clickable {
                        // 点 AI 调整 → pre-fill 一句「帮我调整一下「xxx」这道菜，」并切到 AI tab.
                        app.setPendingAIPrompt("帮我调整一下「${meal.dishName}」这道菜，")
                        // The order is fixed: the prompt naming the dish is stored first, then the
                        // sheet is dismissed, then the tab switches. The prompt is therefore
                        // already in the view model when AI_CHAT becomes the selected tab.
                        onDismiss()
                        app.selectTab(MainTab.AI_CHAT)
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The icon and label are grouped in a Row so they stay centred together inside the
                // full-width button.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.AutoAwesome, contentDescription = null,
                        modifier = Modifier.size(13.dp), tint = Color.White,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "AI 调整",
                        style = DSText.bodyMedium(15.sp), color = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Centres the dish name, a short faint rule and a one-line nutrition summary, each separated by
 * the md gap.
 */
@Composable
private fun HeroBlock(meal: SampleMeal) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = DSSpacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DSSpacing.md),
    ) {
        Text(
            text = meal.dishName,
            style = DSText.heading(30.sp).copy(fontWeight = FontWeight.Bold),
            color = DSColors.textPrimary,
            textAlign = TextAlign.Center,
        )
        // Short divider rule
        Box(
            modifier = Modifier.width(32.dp).height(1.dp).clip(CircleShape)
                .background(DSColors.avocado700.copy(alpha = 0.4f)),
        )
        // Calories print as they are, but each macro is cut down with toInt(), which truncates
        // rather than rounds. A proteinG of 12.9 shows as 12g.
        Text(
            text = "${meal.calories} kcal · 蛋白 ${meal.proteinG.toInt()}g · " +
                "碳水 ${meal.carbG.toInt()}g · 脂肪 ${meal.fatG.toInt()}g",
            style = DSText.caption(12.sp),
            color = DSColors.textSecondary,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Draws a titled card listing each ingredient name on the left and its amount on the right.
 */
@Composable
private fun IngredientsSection(items: List<SampleIngredient>) {
    Column(verticalArrangement = Arrangement.spacedBy(DSSpacing.md)) {
        SectionTitle("食材")
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(DSRadius.md))
                .background(DSColors.cardSubtle).padding(DSSpacing.md),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An empty list still draws the card, with a muted dash, so the section keeps its
            // shape.
            if (items.isEmpty()) {
                Text("—", style = DSText.caption(12.sp), color = DSColors.textMuted)
            } else {
                // Each row is a small dot, then the name, then a weighted spacer, then the amount
                // pinned to the right edge.
                for (ing in items) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier.size(4.dp).clip(CircleShape)
                                .background(DSColors.avocado700.copy(alpha = 0.5f)),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(ing.name, style = DSText.caption(13.sp), color = DSColors.textPrimary)
                        Spacer(Modifier.weight(1f))
                        // formatQty output and the unit are joined with no space: a quantity of
                        // 200.0 with unit g shows as 200g. The copy keeps the numeric style's size
                        // and weight but swaps back to the default font family.
                        Text(
                            "${formatQty(ing.quantity)}${ing.unit}",
                            style = DSText.numeric(12.sp, FontWeight.Medium)
                                .copy(fontFamily = FontFamily.Default),
                            color = DSColors.textSecondary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lists the cooking steps in order, or shows a muted "details coming later" message when there are
 * none.
 */
@Composable
private fun StepsSection(steps: List<CookingStep>) {
    Column(verticalArrangement = Arrangement.spacedBy(DSSpacing.md)) {
        SectionTitle("做法")
        if (steps.isEmpty()) {
            Text("这道菜暂时没有详细做法，晚点补上～",
                style = DSText.caption(12.sp), color = DSColors.textMuted)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(DSSpacing.lg)) {
                // The badge number is i + 1, so the first step shows 1 even though list indices
                // start at 0.
                steps.forEachIndexed { i, step -> StepRow(i + 1, step) }
            }
        }
    }
}

/**
 * The 24dp numbered badge sits beside the title and detail. Top alignment keeps the badge level
 * with the title when the detail wraps onto several lines.
 */
@Composable
private fun StepRow(index: Int, step: CookingStep) {
    Row(verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier.size(24.dp).clip(CircleShape).background(DSColors.avocado700),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "$index",
                style = DSText.numeric(14.sp, FontWeight.Bold)
                    .copy(fontFamily = FontFamily.Default),
                color = Color.White,
            )
        }
        Spacer(Modifier.width(DSSpacing.md))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(step.title, style = DSText.title2(15.sp), color = DSColors.textPrimary)
            Text(step.detail, style = DSText.caption(13.sp), color = DSColors.textSecondary)
        }
    }
}

/**
 * Uses the same label size and letter spacing as the header chip, so section headings match it.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        text = title,
        style = DSText.label(11.sp).copy(letterSpacing = 1.2.sp),
        color = DSColors.textSecondary,
    )
}

/**
 * A value equal to its own Int truncation prints as a whole number, for example 2.0 gives "2".
 * Anything else gets one decimal in the default locale, for example 1.333 gives "1.3". Values
 * beyond Int range clamp in toInt(), so they fail the equality test and take the decimal branch.
 */
private fun formatQty(q: Double): String =
    if (q == q.toInt().toDouble()) q.toInt().toString() else String.format("%.1f", q)
