/*
 * Renders the onboarding welcome screen as one full-height column: an illustration with a dumbbell
 * image drawn over its lower-right area, a headline, a subtitle, and a continue button at the
 * bottom. The two weighted spacers share the leftover height equally, so the illustration and text
 * block sits centred in the free space while the button is pushed to the bottom edge. Tapping the
 * button calls onStart, and the screen keeps no state of its own.
 */
package com.dortavia.aifit.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortavia.aifit.R
import com.dortavia.aifit.ui.theme.DSColors

@Composable
fun WelcomeScreen(onStart: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DSColors.background),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // This spacer pairs with the weighted one before the button. The fixed 72dp and 10dp gaps
        // are taken out first, and only the remaining height is split between the two.
        Spacer(Modifier.weight(1f))

        // 首页插画 + 哑铃覆盖
        Box(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .aspectRatio(1.4422535f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The box's height follows from its width, for example 350dp wide gives about 243dp
            // tall. Fit keeps the picture's proportions within that area.
            Image(
                painter = painterResource(R.drawable.welcome_illustration),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // This image is drawn after the illustration, so it paints on top. Its width is 22% of
            // the box width, and because the padding follows align, the 30dp end inset is taken
            // from within that width, shifting the image in from the edge and making it narrower.
            Image(
                painter = painterResource(R.drawable.welcome_dumbbell),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth(0.22f)
                    .align(Alignment.BottomEnd)
                    .padding(end = 30.dp, bottom = 0.dp),
                contentScale = ContentScale.Fit,
            )
        }

        Spacer(Modifier.height(72.dp))

        Text(
            text = "记录你的改变",
            color = Color(0xFF282622),
            textAlign = TextAlign.Center,
            style = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Bold),
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "AI 越用越懂你",
            color = DSColors.textSecondary,
            textAlign = TextAlign.Center,
            style = TextStyle(fontSize = 14.sp),
        )

        Spacer(Modifier.weight(1f))

        // onStart is passed straight through as the button's click handler.
        OnboardingContinueButton(
            title = "开始",
            onClick = onStart,
        )
    }
}
