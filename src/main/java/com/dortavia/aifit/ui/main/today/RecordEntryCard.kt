/*
 * Draws a card with a header row and four equal-width buttons. Each button passes a fixed
 * RecordSource to the caller's single onTap callback. The card keeps no state, so the caller
 * decides what each source opens. EntryButton draws each rounded, tinted tile from the colors,
 * icon and label it is given.
 */
package com.dortavia.aifit.ui.main.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortavia.aifit.data.models.RecordSource
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSText

@Composable
fun RecordEntryCard(onTap: (RecordSource) -> Unit) {
    // The 10dp spacing separates the header row from the button row.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text("记一下", color = DSColors.textPrimary,
                style = DSText.title1(20.sp).copy(fontWeight = FontWeight.Normal))
            // The weighted Spacer takes all leftover width, so the second caption is pushed to the
            // right edge. The row's bottom alignment keeps the 20sp and 11sp texts level along
            // their bottoms.
            Spacer(Modifier.weight(1f))
            Text("跟AI说说刚刚做了什么", color = DSColors.textMuted,
                style = DSText.caption(11.sp))
        }

        // Each button has weight 1f, so the four share the width left after three 10dp gaps. For
        // example, a 340dp row gives each tile (340 - 30) / 4 = 77.5dp.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each tile captures one RecordSource constant in its lambda, so the order of tiles
            // here does not affect which source is reported.
            EntryButton(
                modifier = Modifier.weight(1f),
                label = "拍照",
                bg = Color(0xFFFBE189),
                iconTint = Color(0xFF9A7B0F),
                icon = Icons.Filled.PhotoCamera,
                onClick = { onTap(RecordSource.photo) }
            )
            EntryButton(
                modifier = Modifier.weight(1f),
                label = "语音",
                bg = DSColors.blueberryBG,
                iconTint = DSColors.blueberry,
                icon = Icons.Filled.GraphicEq,
                onClick = { onTap(RecordSource.voice) }
            )
            EntryButton(
                modifier = Modifier.weight(1f),
                label = "打字",
                bg = DSColors.beetBG,
                iconTint = DSColors.beet,
                icon = Icons.Filled.Keyboard,
                onClick = { onTap(RecordSource.text) }
            )
            EntryButton(
                modifier = Modifier.weight(1f),
                label = "相册",
                bg = DSColors.avocado100,
                iconTint = Color(0xFF7EB356),
                icon = Icons.Filled.Image,
                onClick = { onTap(RecordSource.album) }
            )
        }
    }
}

/**
 * Lays out one tile as an icon above its label. The caller supplies the width through modifier and
 * the tap behavior through onClick.
 */
@Composable
private fun EntryButton(
    modifier: Modifier,
    bg: Color,
    icon: ImageVector,
    iconTint: Color,
    label: String,
    onClick: () -> Unit,
) {
    // Modifier order matters here. The shadow comes before the clip so it is drawn outside the
    // rounded shape. The clip comes before the background and clickable, so the fill and the
    // ripple stay within the 20dp corners. The padding comes last, so the whole padded tile is
    // tappable.
    Column(
        modifier = modifier
            .shadow(2.dp, RoundedCornerShape(20.dp))
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .border(1.dp, DSColors.divider, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The fixed 40dp slot centers the 28dp icon, so every tile's label sits at the same
        // height.
        Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
            // Using label as the content description lets accessibility services read the same
            // text shown below the icon.
            Icon(icon, contentDescription = label, tint = iconTint, modifier = Modifier.size(28.dp))
        }
        Text(label, color = DSColors.textPrimary, style = DSText.label(13.sp))
    }
}
