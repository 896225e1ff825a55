/*
 * Provides two stateless Compose pieces for onboarding screens: a top bar with a back control and
 * step dots, and a full-width pill-shaped continue button. Both take spacing, color and type from
 * the DS theme tokens and hold no state of their own. Taps go back to the caller through lambdas,
 * so the calling screen owns the current step and the enabled flag.
 */
package com.dortavia.aifit.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText

/**
 * currentStep is zero-based. With the default three steps, a currentStep of 1 highlights the
 * middle dot, and a value outside 0 until totalSteps highlights no dot at all.
 */
@Composable
fun OnboardingNavBar(currentStep: Int, totalSteps: Int = 3, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DSSpacing.xxl, vertical = DSSpacing.xl),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and the label share one clickable Row, so the whole group is the tap target for
        // onBack.
        Row(
            modifier = Modifier.clickable { onBack() },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBackIos,
                contentDescription = "返回",
                modifier = Modifier.size(16.dp),
                tint = DSColors.textSecondary,
            )
            Spacer(Modifier.width(2.dp))
            Text(
                text = "返回",
                color = DSColors.textSecondary,
                style = DSText.caption(14.sp),
            )
        }
        // This weighted spacer and the one after the dots share the leftover width equally, which
        // places the dots midway between the back group and the trailing gap.
        Spacer(Modifier.weight(1f))
        // Step indicator dots; the current step is larger and highlighted
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Dot i is drawn 8.dp in avocado700 when it equals currentStep and 6.dp in the divider
            // color otherwise. RoundedCornerShape(50) means 50 percent corners, which turns each
            // square into a circle.
            repeat(totalSteps) { i ->
                Box(
                    modifier = Modifier
                        .padding(horizontal = 3.dp)
                        .size(if (i == currentStep) 8.dp else 6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (i == currentStep) DSColors.avocado700 else DSColors.divider),
                )
            }
        }
        Spacer(Modifier.weight(1f))
        // The fixed 50.dp gap offsets the back group on the left. The dots sit at the bar's true
        // center only as far as these two widths match.
        Spacer(Modifier.width(50.dp))
    }
}

@Composable
fun OnboardingContinueButton(
    title: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // When enabled is false, the background switches to textDisabled and clickable(enabled =
    // false) ignores taps, so onClick never fires. The size and padding stay the same in both
    // states.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DSSpacing.xxl, vertical = DSSpacing.xl)
            .height(56.dp)
            .clip(RoundedCornerShape(DSRadius.pill))
            .background(if (enabled) DSColors.avocado700 else DSColors.textDisabled)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = title, color = DSColors.cardBackground, style = DSText.title2())
    }
}
