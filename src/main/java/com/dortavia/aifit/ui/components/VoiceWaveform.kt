/*
 * Draws a row of rounded bars whose heights follow an audio level. The level is clamped to 0..1
 * and smoothed by a 100 ms animation, and every bar reads that one animated value. Each bar's
 * height is that value scaled by the bar's closeness to the center, plus a fixed per-bar offset,
 * with a 4 dp minimum.
 */
package com.dortavia.aifit.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dortavia.aifit.ui.theme.DSColors
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random

@Composable
fun VoiceWaveform(
    audioLevel: Float,
    modifier: Modifier = Modifier,
    barCount: Int = 7,
    barWidth: Dp = 4.dp,
    maxHeight: Dp = 40.dp
) {
    val animAmp by animateFloatAsState(
        targetValue = audioLevel.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 100),
        label = "audio"
    )

    Row(
        modifier = modifier.height(maxHeight),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        for (i in 0 until barCount) {
            // Integer division, so 7 bars give center 3; a single bar gives 0, which the next line
            // checks before dividing.
            val centerIndex = barCount / 2
            // Bars shrink towards the edges, down to half height at the outermost ones
            val distance = if (centerIndex == 0) 0f else abs(i - centerIndex).toFloat() / centerIndex
            // With 7 bars, bar 0 has distance 1 and scale 0.5, and bar 3 has distance 0 and scale
            // 1.
            val barScale = 1f - 0.5f * distance
            // Fixed per-bar offset, seeded by the index so it stays stable
            val base = remember(i) { (Random(i.toLong()).nextFloat() * 4f + 2f) }
            // At amp 0.5 and scale 1, h is 18 plus base; the floor of 4 lifts quiet bars whose
            // base is below 4.
            val h = max(4f, barScale * animAmp * 36f + base)

            Box(
                modifier = Modifier
                    .width(barWidth)
                    .height(h.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(DSColors.avocado700)
            )
        }
    }
}
