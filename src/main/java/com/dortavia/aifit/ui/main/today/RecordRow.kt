/*
 * Renders one record as a tappable card row with a tinted glyph tile, a header of type label plus
 * time, a one-line subtitle and an optional calorie badge. RecordRow gets its accent colour, glyph
 * and badge text from private helpers, and each helper branches on the record type. The accent
 * colours both the header text and the tile's 12%-alpha background. The glyph uses an emoji from
 * the first food or exercise item when one exists and otherwise falls back to a fixed icon for the
 * type.
 */
package com.dortavia.aifit.ui.main.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.MonitorWeight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordType
import com.dortavia.aifit.ui.components.Bowl
import com.dortavia.aifit.ui.components.FMIcon
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSText

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs

@Composable
fun RecordRow(
    record: Record,
    onTap: () -> Unit,
    onLongPress: () -> Unit = {},
) {
    val accent = accentColorFor(record)
    // The formatted string is recomputed only when occurredAt changes. The value is read as epoch
    // milliseconds and shown in 24-hour form, so an evening record shows something like 19:05.
    val timeStr = remember(record.occurredAt) {
        SimpleDateFormat("HH:mm", Locale.CHINESE).format(Date(record.occurredAt))
    }
    // Food headers use the meal type's display name when one is set and a generic food label when
    // mealType is null; every other type has a fixed label.
    val headerText = when (record.type) {
        RecordType.food -> record.mealType?.displayName ?: "饮食"
        RecordType.exercise -> "运动"
        RecordType.body -> "体重"
        RecordType.report -> "报告"
    }
    // Modifier order matters here: the shadow is drawn before clipping so it stays outside the
    // rounded corners, and clickable comes before padding so the padded area is also part of the
    // tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(4.dp, RoundedCornerShape(20.dp))
            .clip(RoundedCornerShape(20.dp))
            .background(DSColors.cardBackground)
            .border(1.dp, DSColors.divider, RoundedCornerShape(20.dp))
            .clickable(onClick = onTap)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(accent.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            GlyphFor(record, accent)
        }
        Spacer(Modifier.width(12.dp))
        // The weight lets the text column take the leftover width, so the badge stays at the right
        // edge and a long subtitle is cut with an ellipsis instead of pushing the badge away.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = headerText.uppercase(),
                    color = accent,
                    style = DSText.label(10.sp).copy(
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp,
                    ),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = timeStr,
                    color = DSColors.textMuted,
                    style = DSText.caption(11.sp),
                )
            }
            Text(
                text = record.subtitle,
                color = DSColors.textPrimary,
                style = DSText.bodyMedium(14.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // An empty string means no badge, so the Text is skipped and leaves no empty slot.
        val badge = kcalBadge(record)
        if (badge.isNotEmpty()) {
            Text(
                text = badge,
                color = if (record.type == RecordType.exercise) DSColors.carrot else DSColors.avocado700,
                style = DSText.numeric(15.sp, FontWeight.Bold).copy(fontFamily = FontFamily.Default),
            )
        }
    }
}

@Composable
private fun GlyphFor(record: Record, accent: Color) {
    val emoji = aiEmoji(record)
    // isNullOrBlank also rejects a whitespace-only emoji, which aiEmoji lets through because it
    // checks only for emptiness.
    if (!emoji.isNullOrBlank()) {
        Text(emoji, style = DSText.heading(28.sp))
        return
    }
    when (record.type) {
        RecordType.food -> Bowl(size = 32.dp)
        RecordType.exercise -> FMIcon.flame(26.dp, tint = DSColors.carrot)
        RecordType.body -> Icon(
            imageVector = Icons.Filled.MonitorWeight,
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = DSColors.blueberry,
        )
        RecordType.report -> Icon(
            imageVector = Icons.AutoMirrored.Filled.Article,
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = DSColors.tomato,
        )
    }
}

/**
 * Only the first item of each list is checked, and food comes before exercise. If the first food
 * item has an empty emoji, the first exercise item is tried next, and null is returned when
 * neither has one.
 */
private fun aiEmoji(record: Record): String? {
    record.foodItems?.firstOrNull()?.emoji?.takeIf { it.isNotEmpty() }?.let { return it }
    record.exerciseItems?.firstOrNull()?.emoji?.takeIf { it.isNotEmpty() }?.let { return it }
    return null
}

/**
 * Food shows "+N" only for a positive total, so zero or a negative total gives no badge. Exercise
 * takes the absolute value, so a total of -300 or 300 both show as "−300" with a typographic
 * minus, and zero shows nothing. Body and report records never get a badge.
 */
private fun kcalBadge(record: Record): String = when (record.type) {
    RecordType.food -> if (record.totalKcal > 0) "+${record.totalKcal}" else ""
    RecordType.exercise -> { val b = abs(record.totalKcal); if (b > 0) "−$b" else "" }
    else -> ""
}

/**
 * Food accents depend on the meal type and fall back to a darker green when mealType is null.
 * Report records share the tomato accent with lunch.
 */
private fun accentColorFor(record: Record): Color = when (record.type) {
    RecordType.food -> when (record.mealType) {
        MealType.BREAKFAST -> DSColors.butter
        MealType.LUNCH -> DSColors.tomato
        MealType.DINNER -> DSColors.avocado500
        MealType.SNACK -> DSColors.beet
        null -> DSColors.avocado700
    }
    RecordType.exercise -> DSColors.carrot
    RecordType.body -> DSColors.blueberry
    RecordType.report -> DSColors.tomato
}
