/*
 * Draws one suggested meal as a tappable card. A tag row shows the meal type, the suggested time
 * and an arrow; below it come the dish name, a calories-and-macros line and a one-line ingredient
 * list. The whole card is a single click target calling onTapDetail, and nothing inside has its
 * own handler. formatQty keeps ingredient amounts short by dropping the decimal from whole
 * numbers.
 */
package com.dortavia.aifit.ui.main.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortavia.aifit.data.models.SampleMeal
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSText

/** Meal card · avocado type tag · suggested time · ›, then dish name, macros and ingredients. */
@Composable
fun MealCard(meal: SampleMeal, suggestedTime: String, onTapDetail: () -> Unit) {
    // clip comes before background and clickable, so the fill and the touch ripple follow the
    // rounded corners. clickable sits before padding, so the padded area is also tappable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(DSColors.cardSubtle)
            .clickable(onClick = onTapDetail)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Tag row
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clipping to CircleShape before the background turns the padded label into a pill.
            Box(
                Modifier
                    .clip(CircleShape)
                    .background(DSColors.avocado100)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            ) {
                Text(
                    meal.type.displayName,
                    style = DSText.label(10.sp).copy(letterSpacing = 0.3.sp),
                    color = DSColors.avocado700,
                )
            }
            Spacer(Modifier.width(6.dp))
            // suggestedTime is shown exactly as passed in; the card does no time formatting.
            Text(suggestedTime, style = DSText.caption(11.sp), color = DSColors.textMuted)
            // The weighted spacer pushes the arrow to the row's end.
            Spacer(Modifier.weight(1f))
            // The arrow is decorative, hence no contentDescription; the tap is handled by the
            // card.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = DSColors.textMuted.copy(alpha = 0.6f),
                modifier = Modifier.size(16.dp),
            )
        }

        // No maxLines is set, so a long dish name wraps and makes the card taller.
        Text(
            meal.dishName,
            style = DSText.title2(20.sp),
            color = DSColors.textPrimary,
        )

        // toInt() truncates rather than rounds, so 12.9 g of protein shows as 12g.
        Text(
            "${meal.calories} kcal · 蛋白 ${meal.proteinG.toInt()}g · 碳水 ${meal.carbG.toInt()}g · 脂肪 ${meal.fatG.toInt()}g",
            style = DSText.caption(12.sp),
            color = DSColors.textSecondary,
        )

        // An empty ingredient list yields an empty line. A long list is cut to one line with an
        // ellipsis.
        val ingredientsLine = meal.ingredients
            .joinToString(" · ") { "${it.name} ${formatQty(it.quantity)}${it.unit}" }
        // Each part reads name, a space, then amount and unit with no space between them. For
        // example, quantity 150.0 with unit g gives "150g" after the name.
        Text(
            ingredientsLine,
            style = DSText.caption(11.sp),
            color = DSColors.textMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Whole numbers print without a decimal, so 150.0 becomes "150" and 0.5 becomes "0.5". The format
 * uses the default locale, so the decimal separator may be a comma.
 */
private fun formatQty(q: Double): String =
    if (q == q.toInt().toDouble()) q.toInt().toString() else "%.1f".format(q)
