package com.dortavia.aifit.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortavia.aifit.ui.theme.DSColors
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.abs

/**
 * Snapping ruler.
 *
 * The ruler is built as a LazyRow of `totalUnits + 1` items (one item
 * per value of the range). Each item draws its own tick
 * (major/mid/minor depending on position) and is `unitWidth` wide. The
 * row uses [rememberSnapFlingBehavior] to land the cell facing the
 * center triangle, and a [snapshotFlow] on the list's layout info
 * projects the centred index back to a value.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SmoothRuler(
    value: Int,
    onValueChange: (Int) -> Unit,
    range: IntRange,
    modifier: Modifier = Modifier,
    unitWidth: Dp = 60.dp,
    majorEvery: Int = 1,
    labelDivisor: Int = 1,
) {
    val density = LocalDensity.current
    val unitPx = with(density) { unitWidth.toPx() }
    // range must be non-empty: for last < first, totalUnits is negative and coerceIn(0,
    // totalUnits) throws. A one-value range gives totalUnits 0 and a single item.
    val totalUnits = range.last - range.first

    // Seed the scroll position to the current value's index, scrolled on by half a cell so that
    // cell's centre (not its edge) faces the center triangle. Clamp to
    // [0, totalUnits] so an out-of-range value doesn't hand the
    // LazyList a negative index.
    val initialIndex = (value - range.first).coerceIn(0, totalUnits)
    val state = rememberLazyListState(initialIndex, (unitPx / 2).toInt())
    val snapFlingBehavior = rememberSnapFlingBehavior(
        lazyListState = state,
        snapPosition = SnapPosition.Center,
    )

    // Push scrolled-cell index back to value. distinctUntilChanged so
    // we don't spam onValueChange when the list is gliding through
    // intermediate cells.
    val currentValue by rememberUpdatedState(value)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    LaunchedEffect(state) {
        snapshotFlow {
            // Center item is the one whose centre is closest to the
            // viewport's centre.
            val li = state.layoutInfo
            val viewportCenter = (li.viewportStartOffset + li.viewportEndOffset) / 2f
            // With no visible items this is null, and the collector skips the emission.
            val nearest = li.visibleItemsInfo.minByOrNull { item ->
                val itemCenter = item.offset + item.size / 2f
                // On a tie, minByOrNull keeps the first visible item, so the leftmost of two
                // equally centred cells wins.
                abs(itemCenter - viewportCenter)
            }
            nearest?.index
        }
            .distinctUntilChanged()
            .collect { idx ->
                if (idx == null) return@collect
                // Index maps back linearly. With range 40..200, idx 30 gives 70.
                val v = (range.first + idx).coerceIn(range.first, range.last)
                if (v != currentValue) currentOnValueChange(v)
            }
    }

    // External change (e.g. preset tap) → scroll the list to that
    // value, but skip the scroll if we're already centered there
    // (user dragged the wheel themselves and we just propagated
    // back through this expression).
    LaunchedEffect(value) {
        val targetIdx = (value - range.first).coerceIn(0, totalUnits)
        val li = state.layoutInfo
        val viewportCenter = (li.viewportStartOffset + li.viewportEndOffset) / 2f
        val center = li.visibleItemsInfo.minByOrNull { item ->
            abs(item.offset + item.size / 2f - viewportCenter)
        }?.index
        // center is null before the first layout pass, so no scroll runs then; the list already
        // starts at the seeded index. A scroll runs only when a laid-out centre cell differs from
        // the target.
        if (center != null && center != targetIdx) {
            state.animateScrollToItem(targetIdx, (unitPx / 2).toInt())
        }
    }

    BoxWithConstraints(modifier.fillMaxWidth()) {
        // contentPadding so the very first / last cell can land
        // under the center triangle even when the ruler is full-bleed.
        val padding = with(density) { (constraints.maxWidth / 2f).toDp() }
        // Each item is unitWidth wide regardless of density. The snap behaviour aligns item centres
        // with the viewport centre.
        LazyRow(
            state = state,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = padding),
            flingBehavior = snapFlingBehavior,
        ) {
            // Item index i ↔ value range.first + i. There's one item
            // per value of the range, so totalUnits + 1 items total.
            val items = List(totalUnits + 1) { it }
            itemsIndexed(items) { _, idx ->
                val rawValue = range.first + idx
                RulerTick(
                    rawValue = rawValue,
                    width = unitWidth,
                    isMajor = rawValue % majorEvery == 0,
                    isMidMajor = majorEvery % 2 == 0 && rawValue % majorEvery == majorEvery / 2,
                    labelDivisor = labelDivisor,
                )
            }
        }

        // Center fixed triangle pointing down at the wheel.
        CenterTriangle(Modifier.align(Alignment.TopCenter))
    }
}

@Composable
private fun RulerTick(
    rawValue: Int,
    width: Dp,
    isMajor: Boolean,
    isMidMajor: Boolean,
    labelDivisor: Int,
) {
    val measurer = rememberTextMeasurer()
    // There are no keys, so the style is built once per tick and never changes.
    val labelStyle = remember {
        TextStyle(color = Color(0xFF8C8C8C), fontSize = 11.sp)
    }
    Box(
        Modifier
            .width(width)
            .fillMaxSize()
            .drawBehind {
                val cx = size.width / 2f
                // Every tick grows upward from the bottom edge. Tick
                // lengths (22, 16, 10) are raw pixels, while stroke widths scale with density.
                val bottomY = size.height
                when {
                    isMajor -> {
                        drawLine(
                            color = Color(0xFF7F7F7F),
                            start = Offset(cx, bottomY - 22f),
                            end = Offset(cx, bottomY),
                            strokeWidth = 1.5f * density,
                            cap = StrokeCap.Square,
                        )
                        // Integer division truncates, so 125 with divisor 10 shows "12". A divisor
                        // of 1, 0 or below shows the raw value.
                        val text = if (labelDivisor > 1) {
                            (rawValue / labelDivisor).toString()
                        } else {
                            rawValue.toString()
                        }
                        val layout = measurer.measure(
                            text = AnnotatedString(text),
                            style = labelStyle,
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Visible,
                        )
                        drawText(
                            layout,
                            topLeft = Offset(
                                cx - layout.size.width / 2f,
                                bottomY - 22f - layout.size.height - 3f,
                            ),
                        )
                    }
                    isMidMajor -> {
                        drawLine(
                            color = Color(0xFF999999),
                            start = Offset(cx, bottomY - 16f),
                            end = Offset(cx, bottomY),
                            strokeWidth = 1.0f * density,
                        )
                    }
                    else -> {
                        drawLine(
                            color = Color(0xFFC8C8C8),
                            start = Offset(cx, bottomY - 10f),
                            end = Offset(cx, bottomY),
                            strokeWidth = 0.5f * density,
                        )
                    }
                }
            },
    )
}

@Composable
private fun CenterTriangle(modifier: Modifier) {
    // The tint is read during composition, outside drawBehind, and the draw block captures it.
    val tint = DSColors.avocado700
    Box(
        modifier
            .width(12.dp)
            .height(8.dp)
            .drawBehind {
                // The full-width top edge with its apex at bottom centre points the triangle down
                // at the ticks.
                val path = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(size.width, 0f)
                    lineTo(size.width / 2f, size.height)
                    close()
                }
                drawPath(path, tint)
            },
    )
}
