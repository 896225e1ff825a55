/*
 * Shows a full-screen splash with a centered logo and two lines of text, then hands control back
 * through onFinished. One state flag starts false and is set true once on first composition, which
 * drives all three animations. The logo fades in and grows from 88% to full size over 700 ms. The
 * text fades in from 300 ms to 1000 ms. After 2000 ms the caller is told to move on.
 */
package com.dortavia.aifit.ui.onboarding

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortavia.aifit.R
import com.dortavia.aifit.ui.theme.DSColors
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // Starting false lets the first frame draw the hidden, shrunken start values, so flipping the
    // flag gives the animations something to animate from.
    var isVisible by remember { mutableStateOf(false) }

    val contentAlpha by animateFloatAsState(
        targetValue = if (isVisible) 1f else 0f,
        animationSpec = tween(700),
        label = "logoOpacity",
    )
    // Scale runs from 0.88 to 1 on the same 700 ms timing as the logo's alpha, so both finish
    // together.
    val contentScale by animateFloatAsState(
        targetValue = if (isVisible) 1f else 0.88f,
        animationSpec = tween(700),
        label = "logoScale",
    )
    // Text fades in after logo
    val textAlpha by animateFloatAsState(
        targetValue = if (isVisible) 1f else 0f,
        animationSpec = tween(700, delayMillis = 300),
        label = "textOpacity",
    )

    // Keyed on Unit, so it runs once each time this enters composition; leaving composition
    // cancels the coroutine, and onFinished is then never called.
    LaunchedEffect(Unit) {
        isVisible = true

        // Hold for 2 seconds after starting the animations
        delay(2000)

        // Because the delay counts from when the animations start, the text, fully shown at 1000
        // ms, stays visible for about one more second before this call.
        onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DSColors.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // A null contentDescription marks the logo as decorative, so accessibility services
            // skip it.
            Image(
                painter = painterResource(id = R.drawable.splash_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(80.dp)
                    .scale(contentScale)
                    .alpha(contentAlpha),
                contentScale = ContentScale.Fit,
            )

            Spacer(modifier = Modifier.height(28.dp))

            Text(
                text = "轻律",
                textAlign = TextAlign.Center,
                style = TextStyle(
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Light,
                    fontFamily = FontFamily.Serif,
                    letterSpacing = 2.sp,
                ),
                color = DSColors.textPrimary,
                modifier = Modifier.alpha(textAlpha),
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Uses the same textAlpha as the line above, so both text lines fade in together.
            Text(
                text = "每一天都刚刚好",
                textAlign = TextAlign.Center,
                style = TextStyle(
                    fontSize = 14.sp,
                    letterSpacing = 4.sp,
                ),
                color = DSColors.textSecondary,
                modifier = Modifier.alpha(textAlpha),
            )
        }
    }
}
