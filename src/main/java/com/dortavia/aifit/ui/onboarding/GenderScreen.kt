/*
 * Renders the onboarding step where the user picks a gender: the shared nav bar, a question
 * heading, two tappable cards and a continue button in one full-screen column. GenderScreen keeps
 * no state of its own; the caller passes the current selection in and gets taps back through
 * onSelect, so a card only shows as selected once the caller feeds the new value back. Each
 * GenderCard derives its whole highlight from isSelected. The continue button calls onNext
 * directly, with no check on the selection here.
 */
package com.dortavia.aifit.ui.onboarding

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortavia.aifit.R
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSText

@Composable
fun GenderScreen(
    selected: UserGender,
    onSelect: (UserGender) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DSColors.background),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Passes step index 0 to the shared nav bar, which places this screen first in the
        // onboarding sequence.
        OnboardingNavBar(currentStep = 0, onBack = onBack)

        Spacer(Modifier.height(52.dp))

        Text(
            text = "你的性别是？",
            color = DSColors.textPrimary,
            style = DSText.heading(30.sp),
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(36.dp))

        // 2 large cards
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            GenderCard(
                label = "男生",
                drawableRes = R.drawable.gender_male_portrait,
                cardBg = Color(0xFFDCE4D7),
                accent = DSColors.avocado700,
                isSelected = selected == UserGender.MALE,
                onClick = { onSelect(UserGender.MALE) },
            )
            GenderCard(
                label = "女生",
                drawableRes = R.drawable.gender_female_portrait,
                cardBg = Color(0xFFF2E4DA),
                accent = Color(0xFFD2A08C),
                isSelected = selected == UserGender.FEMALE,
                onClick = { onSelect(UserGender.FEMALE) },
            )
        }

        // Weight 1f takes all leftover vertical space in the column, pushing the continue button
        // to the bottom on any screen height.
        Spacer(Modifier.weight(1f))

        OnboardingContinueButton(
            title = "继续",
            onClick = onNext,
        )
    }
}

@Composable
private fun GenderCard(
    label: String,
    drawableRes: Int,
    cardBg: Color,
    accent: Color,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // Animates between 1f and 1.02f whenever isSelected flips, so a 150.dp card grows to about
    // 153.dp tall while selected.
    val scale by animateFloatAsState(targetValue = if (isSelected) 1.02f else 1f, label = "genderScale")
    // When unselected, the border uses a transparent color and 0.dp width, so nothing is drawn.
    val border = if (isSelected) accent else Color.Transparent

    // Modifier order matters: scale comes first so the shadow grows with the card, shadow precedes
    // clip so it is not clipped away, and clip precedes background and clickable so both the fill
    // and the touch ripple follow the rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .scale(scale)
            .shadow(8.dp, RoundedCornerShape(20.dp))
            .clip(RoundedCornerShape(20.dp))
            .background(cardBg)
            .border(width = if (isSelected) 2.5.dp else 0.dp, color = border, shape = RoundedCornerShape(20.dp))
            .clickable(onClick = onClick),
    ) {
        // Portrait image aligned to start (left)
        Image(
            painter = painterResource(drawableRes),
            contentDescription = label,
            modifier = Modifier
                .fillMaxHeight(0.92f)
                .fillMaxWidth(0.42f)
                .padding(start = 12.dp)
                .align(Alignment.CenterStart),
            contentScale = ContentScale.Fit,
        )

        // Label on right
        Text(
            text = label,
            style = DSText.title2(22.sp),
            color = DSColors.textPrimary,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 60.dp),
        )
    }
}
