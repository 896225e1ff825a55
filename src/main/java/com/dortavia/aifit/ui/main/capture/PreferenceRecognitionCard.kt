/*
 * Draws a card that lists the preferences pulled out by the recognition service. Each row shows a
 * category icon, a category label pill, the preference text and, when present, the keywords to
 * avoid. PreferenceRecognitionCard goes through the list in order and calls memoryCategoryIcon to
 * get each row's icon, so changing that mapping changes the card's visuals. All colours, radii,
 * spacing and text styles come from the shared DS theme tokens.
 */
package com.dortavia.aifit.ui.main.capture

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Kitchen
import androidx.compose.material.icons.filled.LocalFlorist
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortavia.aifit.data.models.MemoryCategory
import com.dortavia.aifit.services.RecognitionService
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText

/**
 * Stateless: it only reads the list it is given and keeps no state. An empty list still shows the
 * header, divider and footer, with nothing between them.
 */
@Composable
fun PreferenceRecognitionCard(preferences: List<RecognitionService.ExtractedPreference>) {
    // The modifier order matters. The first padding insets the card from the screen edges, clip
    // and background then fill only the rounded area, and border traces the same shape. The last
    // padding insets the content inside the border. Putting background before clip would paint
    // square corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DSSpacing.xxl)
            .clip(RoundedCornerShape(DSRadius.xl))
            .background(DSColors.sage.copy(alpha = 0.06f))
            .border(1.dp, DSColors.sage.copy(alpha = 0.15f), RoundedCornerShape(DSRadius.xl))
            .padding(DSSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(DSSpacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription leaves the icon out of accessibility readouts, so the
            // header text next to it carries the meaning.
            Icon(Icons.Filled.LocalFlorist, contentDescription = null, modifier = Modifier.size(14.dp), tint = DSColors.sage)
            Spacer(modifier = Modifier.width(6.dp))
            Text("AI要记住这些", color = DSColors.textPrimary, style = DSText.bodyMedium(15.sp))
        }
        HorizontalDivider(color = DSColors.divider)
        Column(verticalArrangement = Arrangement.spacedBy(DSSpacing.sm)) {
            // Rows appear in list order, and repeated entries show up repeatedly because nothing
            // here removes duplicates.
            preferences.forEach { pref ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(DSSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A 24dp circular badge holds the 12dp category icon centred inside it.
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(DSColors.sageTint),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(memoryCategoryIcon(pref.category), contentDescription = null, modifier = Modifier.size(12.dp), tint = DSColors.sage)
                    }
                    // Stacks the label pill, the content text and the optional avoid line, with
                    // 3dp gaps between them.
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Box(modifier = Modifier.clip(RoundedCornerShape(DSRadius.pill)).background(DSColors.sageTint).padding(horizontal = 6.dp, vertical = 2.dp)) {
                            Text(pref.category.displayName, color = DSColors.sage, style = DSText.caption(10.sp))
                        }
                        Text(pref.content, color = DSColors.textPrimary, style = DSText.body(14.sp))
                        // The avoid line appears only when there are keywords. For example,
                        // keywords A and B render as 规避：A、B, joined with the enumeration comma.
                        if (pref.avoidKeywords.isNotEmpty()) {
                            Text("规避：" + pref.avoidKeywords.joinToString("、"), color = DSColors.textSecondary, style = DSText.caption(11.sp))
                        }
                    }
                }
            }
        }
        // The footer gets an extra 4dp above it, on top of the column's md spacing.
        Text(
            text = "以后AI给你推荐菜单时会自动考虑这些",
            modifier = Modifier.padding(top = 4.dp),
            color = DSColors.textMuted,
            style = DSText.caption(11.sp),
        )
    }
}

/**
 * The when has no else branch, so each MemoryCategory value needs its own arm to pick an icon.
 */
fun memoryCategoryIcon(category: MemoryCategory): ImageVector = when (category) {
    MemoryCategory.taste -> Icons.Filled.Restaurant
    MemoryCategory.allergy -> Icons.Filled.Warning
    MemoryCategory.tools -> Icons.Filled.Kitchen
    MemoryCategory.pantry -> Icons.Filled.Inventory2
    MemoryCategory.rhythm -> Icons.Filled.Schedule
    MemoryCategory.health -> Icons.Filled.Favorite
    MemoryCategory.goal -> Icons.Filled.Flag
}
