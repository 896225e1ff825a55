/*
 * Shows a full-screen waiting view on the theme background, with a spinning progress ring centered
 * above a heading and a smaller subtitle. It takes no parameters. Its only state is the endless
 * rotation animation, which runs for as long as the composable stays in composition.
 */
package com.dortavia.aifit.ui.onboarding

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSText

@Composable
fun LoadingScreen() {
    val infiniteTransition = rememberInfiniteTransition(label = "loadingSpin")
    // Linear easing over 1000 ms from 0 to 360 gives a steady one turn per second, so at 500 ms
    // the value is 180. Because 360 degrees looks the same as 0, restarting each cycle shows no
    // jump.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation"
    )

    Column(
        modifier = Modifier.fillMaxSize().background(DSColors.background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With no progress value, the ring animates on its own. The rotate modifier turns that
        // whole drawing a further full turn each second.
        CircularProgressIndicator(
            modifier = Modifier.size(80.dp).rotate(rotation),
            color = DSColors.avocado700,
            strokeWidth = 3.dp
        )
        Spacer(modifier = Modifier.height(28.dp))
        Text("正在为你定制", style = DSText.title2(20.sp), color = DSColors.textPrimary, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(8.dp))
        Text("按你的身体数据计算每日所需营养", style = DSText.body(13.sp), color = DSColors.textSecondary, textAlign = TextAlign.Center)
    }
}
