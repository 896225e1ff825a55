/*
 * Renders the body-measurement onboarding step as a stateless composable. The caller owns height
 * in centimetres and weight in deci-kilograms, and every ruler change goes back through the two
 * callbacks, so the screen redraws from new arguments rather than holding state. BodyInputScreen
 * derives kilograms and BMI on each recomposition and passes the readings to two MetricCard
 * instances that wrap SmoothRuler inputs. It hands the BMI to BmiCard, which picks a band color
 * from fixed thresholds. Back and continue actions go to the caller unchanged.
 */
package com.dortavia.aifit.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortavia.aifit.ui.components.SmoothRuler
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSText

/**
 * 身体数据输入 onboarding step.
 *
 * Two metric cards (身高/体重) with smooth-ruler inputs, plus a BMI card whose value
 * is colored by the live reading.
 *
 * - **Height**: 100–250 cm. Display "175".
 * - **Weight**: 30.0–200.0 kg, stored as deci-kg (×10) for one-decimal precision
 *   (so `735` deci-kg = 73.5 kg). Display "73.5".
 *
 * BMI = weight_kg / (height_m)². Color bands:
 *   < 18.5 · 18.5–23.9 · 24–27.9 · ≥28
 */
@Composable
fun BodyInputScreen(
    heightCm: Int,
    weightDeciKg: Int,
    onHeightChange: (Int) -> Unit,
    onWeightChange: (Int) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // Dividing by the float 10f rather than the Int 10 keeps the decimal, so 735 becomes 73.5 and
    // not 73.
    val weightKg = weightDeciKg / 10f
    // Guards against division by zero: with heightCm of 0 the BMI falls back to 0, which BmiCard
    // puts in its lowest band and shows as "0.0".
    val bmi = if (heightCm > 0) {
        // Example: 170 cm and 650 deci-kg give 65 / (1.7 × 1.7) = 65 / 2.89 ≈ 22.49, displayed as
        // "22.5".
        weightKg / ((heightCm / 100f) * (heightCm / 100f))
    } else {
        0f
    }

    // Top arrangement stacks the cards from the top, while the weighted spacer further down pushes
    // the continue button to the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DSColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OnboardingNavBar(currentStep = 1, onBack = onBack)
        Spacer(Modifier.height(24.dp))
        Text(
            text = "你的身体数据",
            style = DSText.heading(28.sp),
            color = DSColors.textPrimary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(5.dp))
        Text(
            text = "用于计算每日营养需求",
            style = DSText.body(14.sp),
            color = DSColors.textSecondary,
        )
        Spacer(Modifier.height(20.dp))

        // Height card.
        MetricCard(
            label = "身高",
            valueText = "$heightCm",
            unit = "cm",
        ) {
            // The ruler's value, range and callback are all in whole centimetres, so
            // onHeightChange receives the same unit the caller passed in.
            SmoothRuler(
                heightCm,
                onHeightChange,
                100..250,
                Modifier.height(56.dp),
                12.dp,
                10,
                1,
            )
        }

        Spacer(Modifier.height(12.dp))

        // Weight card. deci-kg → "73.5".
        MetricCard(
            label = "体重",
            valueText = "%.1f".format(weightKg),
            unit = "kg",
        ) {
            // This ruler works in deci-kg throughout: it reads weightDeciKg and reports deci-kg
            // through onWeightChange, so the caller must store the ×10 value and not kilograms.
            SmoothRuler(
                weightDeciKg,
                onWeightChange,
                300..2000,
                Modifier.height(56.dp),
                12.dp,
                10,
                10,
            )
        }

        Spacer(Modifier.height(24.dp))

        // BMI is recomputed from the current arguments on every recomposition, so the card follows
        // the ruler live without any remembered state.
        BmiCard(bmi = bmi)

        // Weight 1f inside the Column takes all leftover vertical space, which anchors the button
        // to the bottom whatever the screen height.
        Spacer(Modifier.weight(1f))

        OnboardingContinueButton(
            title = "继续",
            onClick = onNext,
        )
    }
}

/**
 * Lays out a rounded card with the label on the left, the value and unit pushed to the right, and
 * the caller-supplied input below. The value text arrives preformatted, so the card does no unit
 * conversion.
 */
@Composable
private fun MetricCard(
    label: String,
    valueText: String,
    unit: String,
    content: @Composable () -> Unit,
) {
    // Modifier order matters here: the first padding is an outer margin, clip must come before
    // background so the fill gets rounded corners, and the last padding insets the content inside
    // the fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(DSColors.cardSubtle)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Bottom alignment lines up the smaller label and unit text with the bottom of the 40sp
        // value.
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = label,
                style = DSText.bodyMedium(15.sp),
                color = DSColors.textPrimary,
            )
            // Expands to push the value and unit against the card's right edge.
            Spacer(Modifier.weight(1f))
            // Copying the numeric style with FontFamily.Default keeps its size and weight but
            // overrides any font family it sets.
            Text(
                text = valueText,
                style = DSText.numeric(40.sp, FontWeight.Bold).copy(
                    fontFamily = FontFamily.Default,
                ),
                color = DSColors.textPrimary,
            )
            Spacer(Modifier.width(3.dp))
            Text(
                text = unit,
                style = DSText.body(16.sp),
                color = DSColors.textSecondary,
            )
        }
        Spacer(Modifier.height(6.dp))
        // The slot content is drawn below the header row, and it is where each ruler goes.
        content()
    }
}

@Composable
private fun BmiCard(bmi: Float) {
    // Checks run top to bottom with strict less-than, so a boundary value belongs to the higher
    // band: exactly 18.5 lands in the second band and exactly 28 in the last.
    val bmiColor = when {
        bmi < 18.5f -> Color(0xFF59A6D8)
        bmi < 24f -> DSColors.avocado700
        // Any BMI from 24 up to but not including 28 takes this color; the 22.5 from the earlier
        // example stops at the previous branch.
        bmi < 28f -> Color(0xFFEDA138)
        else -> Color(0xFFD45454)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(DSColors.cardSubtle)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "你的BMI",
                style = DSText.bodyMedium(15.sp),
                color = DSColors.textPrimary,
            )
            Spacer(Modifier.weight(1f))
            // The value is formatted to one decimal and colored by the band chosen above, so the
            // text and its color always come from the same bmi.
            Text(
                text = "%.1f".format(bmi),
                style = DSText.numeric(40.sp, FontWeight.Bold).copy(
                    fontFamily = FontFamily.Default,
                ),
                color = bmiColor,
            )
        }
        Spacer(Modifier.height(12.dp))

        // 4-stop gradient bar: blue → green → orange → red.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color(0xFF87BFE0),
                            Color(0xFF7DB87D),
                            Color(0xFFF2A64D),
                            Color(0xFFD96161),
                        ),
                    ),
                ),
        )

        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each label gets weight 1f, so the four labels split the width into equal quarters;
            // their positions do not follow the numeric band limits or the continuous gradient.
            val labels = listOf("偏瘦", "理想", "偏胖", "肥胖")
            labels.forEach { lbl ->
                Text(
                    text = lbl,
                    style = DSText.body(12.sp),
                    color = DSColors.textMuted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
