/*
 * Renders the onboarding step where the user picks one fitness goal. GoalInputScreen holds no
 * state of its own: it draws one GoalCard per FitnessGoal entry and highlights the card whose goal
 * equals `selected`. Taps only call onSelect, so the caller must pass the new goal back in as
 * `selected` for the highlight to move. The back and continue actions are handed unchanged to the
 * nav bar and the bottom button.
 */
package com.dortavia.aifit.ui.onboarding

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortavia.aifit.R
import com.dortavia.aifit.data.models.FitnessGoal
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSText

@Composable
fun GoalInputScreen(
    selected: FitnessGoal,
    onSelect: (FitnessGoal) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DSColors.background),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The step number is a fixed literal here, not derived from any flow state.
        OnboardingNavBar(currentStep = 2, onBack = onBack)
        Spacer(Modifier.height(52.dp))
        Text("你的目标是？", style = DSText.heading(30.sp), color = DSColors.textPrimary,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(5.dp))
        Text("选一个最符合当下的状态", style = DSText.body(14.sp),
            color = DSColors.textSecondary)
        Spacer(Modifier.height(36.dp))

        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Cards follow the enum's declaration order, so adding a FitnessGoal constant adds a
            // card here with no other change on this screen.
            FitnessGoal.entries.forEach { goal ->
                GoalCard(goal = goal, isSelected = selected == goal) { onSelect(goal) }
            }
        }

        // The weighted spacer takes all leftover height, which pins the continue button to the
        // bottom. The goal list above it does not scroll.
        Spacer(Modifier.weight(1f))
        OnboardingContinueButton(title = "开始定制", onClick = onNext)
    }
}

@Composable
private fun GoalCard(goal: FitnessGoal, isSelected: Boolean, onClick: () -> Unit) {
    // Selection changes animate the card between 1x and 1.02x. Scale affects drawing, not layout,
    // so neighbours never shift. On an 80dp-tall card the growth is about 0.8dp on each edge,
    // which stays well inside the 12dp gap between cards.
    val scale by animateFloatAsState(targetValue = if (isSelected) 1.02f else 1f, label = "goalScale")
    // Clip comes before background so the fill and the click ripple follow the rounded corners.
    // Clickable comes before padding so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .scale(scale)
            .clip(RoundedCornerShape(18.dp))
            .background(
                if (isSelected) DSColors.avocado700.copy(alpha = 0.08f) else DSColors.cardSubtle,
            )
            .border(
                width = if (isSelected) 2.dp else 1.dp,
                color = if (isSelected) DSColors.avocado700 else Color(0xFFD9D9D9),
                shape = RoundedCornerShape(18.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Image(
            painter = painterResource(id = when (goal) {
                FitnessGoal.LOSE_FAT -> R.drawable.goal_lose_fat
                FitnessGoal.GAIN_MUSCLE -> R.drawable.goal_gain_muscle
                FitnessGoal.MAINTAIN -> R.drawable.goal_maintain
            }),
            contentDescription = goal.displayName,
            modifier = Modifier.size(52.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width(16.dp))
        // The weighted column gets whatever width is left after the image, the spacer and the
        // optional check. This keeps the check at the right edge and makes the text narrower by
        // 20dp on the selected card.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(goal.displayName, style = DSText.title2(17.sp), color = DSColors.textPrimary)
            Spacer(Modifier.height(3.dp))
            Text(goal.subtitle, style = DSText.body(13.sp), color = DSColors.textSecondary)
        }
        // Only the selected card shows the check.
        if (isSelected) {
            Icon(
                Icons.Filled.Check, contentDescription = null,
                tint = DSColors.avocado700, modifier = Modifier.size(20.dp),
            )
        }
    }
}
