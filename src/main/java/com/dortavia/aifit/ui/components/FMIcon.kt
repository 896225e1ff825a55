/*
 * Draws a small set of outline icons with Compose Canvas, one composable per icon, all sharing the
 * same stroke width, default tint and drawing recipe. Each icon's shapes are written in grid units
 * on a 24×24 grid and multiplied by a scale factor s taken from the canvas width, so the shapes
 * and the stroke grow together with the requested size. Most shapes are stroked with round caps
 * and joins; the small dots are drawn as filled ovals.
 */
package com.dortavia.aifit.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dortavia.aifit.ui.theme.DSColors

/** 线性 Icon 库，按 24×24 网格绘制；默认 stroke 1.7, round cap/join */
object FMIcon {

    /**
     * Stroke width in grid units, multiplied by s at draw time. At s = 2 it gives a 3.4 px line.
     */
    private val strokeW = 1.7f

    @Composable
    fun home(size: Dp = 24.dp, tint: Color = DSColors.textPrimary) {
        Canvas(Modifier.size(size)) {
            // Converts grid units to pixels, since this.size.width is in pixels. For example, a
            // 24.dp icon at density 3 is 72 px wide, so s = 3. Modifier.size makes the canvas
            // square, so width alone is enough.
            val s = this.size.width / 24f
            val p = Path().apply {
                // House outline with the roof peak at (12,3). The path runs down the right wall,
                // then cuts in for a door between x = 15 and x = 9 up to y = 14. close() joins it
                // back to (3,11).
                moveTo(3f * s, 11f * s); lineTo(12f * s, 3f * s); lineTo(21f * s, 11f * s)
                lineTo(21f * s, 20f * s); lineTo(20f * s, 21f * s); lineTo(15f * s, 21f * s); lineTo(15f * s, 14f * s)
                lineTo(9f * s, 14f * s); lineTo(9f * s, 21f * s); lineTo(4f * s, 21f * s)
                lineTo(3f * s, 20f * s); close()
            }
            drawPath(p, tint, style = Stroke(width = strokeW * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }

    @Composable
    fun chat(size: Dp = 24.dp, tint: Color = DSColors.textPrimary) {
        Canvas(Modifier.size(size)) {
            val s = this.size.width / 24f
            val p = Path().apply {
                // Rounded rectangle in which each cubic puts its control points near the corner to
                // round it. The tail runs from (11,17) down to (7,20) and back up to (7,17).
                moveTo(4f * s, 7f * s); cubicTo(4f * s, 5f * s, 5f * s, 4f * s, 7f * s, 4f * s)
                lineTo(17f * s, 4f * s); cubicTo(19f * s, 4f * s, 20f * s, 5f * s, 20f * s, 7f * s)
                lineTo(20f * s, 14f * s); cubicTo(20f * s, 16f * s, 19f * s, 17f * s, 17f * s, 17f * s)
                lineTo(11f * s, 17f * s); lineTo(7f * s, 20f * s); lineTo(7f * s, 17f * s)
                cubicTo(5f * s, 17f * s, 4f * s, 16f * s, 4f * s, 14f * s); close()
            }
            drawPath(p, tint, style = Stroke(width = strokeW * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
            // 三个点
            for (i in 0..2) {
                // The dots are centred at x = 9, 12 and 15 and y = 10.5. Each oval is 1.8 units
                // wide, with topLeft shifted by half that so it is centred. drawOval uses its
                // default fill here.
                val cx = (9f + i * 3f) * s
                val cy = 10.5f * s
                drawOval(tint, topLeft = Offset(cx - 0.9f * s, cy - 0.9f * s), size = Size(1.8f * s, 1.8f * s))
            }
        }
    }

    @Composable
    fun me(size: Dp = 24.dp, tint: Color = DSColors.textPrimary) {
        Canvas(Modifier.size(size)) {
            val s = this.size.width / 24f
            // The head is a circle 8 units across centred at (12,8). The body below is an open
            // curve from (4,21) to (20,21).
            val head = Path().apply { addOval(Rect(8f * s, 4f * s, 16f * s, 12f * s)) }
            drawPath(head, tint, style = Stroke(width = strokeW * s, cap = StrokeCap.Round))
            val body = Path().apply {
                moveTo(4f * s, 21f * s)
                cubicTo(4f * s, 16f * s, 20f * s, 16f * s, 20f * s, 21f * s)
            }
            drawPath(body, tint, style = Stroke(width = strokeW * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }

    @Composable
    fun sparkle(size: Dp = 24.dp, tint: Color = DSColors.textPrimary) {
        Canvas(Modifier.size(size)) {
            val s = this.size.width / 24f
            val p = Path().apply {
                // Four-point star with tips at the grid edges (3, 21) and inner corners at 10 and
                // 14.
                moveTo(12f * s, 3f * s); lineTo(14f * s, 10f * s); lineTo(21f * s, 12f * s)
                lineTo(14f * s, 14f * s); lineTo(12f * s, 21f * s); lineTo(10f * s, 14f * s)
                lineTo(3f * s, 12f * s); lineTo(10f * s, 10f * s); close()
            }
            drawPath(p, tint, style = Stroke(width = strokeW * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
            // Two filled dots 2 units across, one near the top right and one near the bottom left.
            drawOval(tint, topLeft = Offset(18f * s, 4f * s), size = Size(2f * s, 2f * s))
            drawOval(tint, topLeft = Offset(4f * s, 17f * s), size = Size(2f * s, 2f * s))
        }
    }

    @Composable
    fun flame(size: Dp = 24.dp, tint: Color = DSColors.textPrimary) {
        Canvas(Modifier.size(size)) {
            val s = this.size.width / 24f
            val p = Path().apply {
                // The last cubic ends at the starting point (12,3), so the outline meets itself
                // without close().
                moveTo(12f * s, 3f * s)
                cubicTo(14f * s, 6f * s, 11f * s, 8f * s, 13f * s, 11f * s)
                cubicTo(15f * s, 14f * s, 18f * s, 12f * s, 18f * s, 16f * s)
                cubicTo(18f * s, 19f * s, 15f * s, 21f * s, 12f * s, 21f * s)
                cubicTo(9f * s, 21f * s, 6f * s, 19f * s, 6f * s, 16f * s)
                cubicTo(6f * s, 12f * s, 9f * s, 12f * s, 10f * s, 9f * s)
                cubicTo(11f * s, 7f * s, 10f * s, 5f * s, 12f * s, 3f * s)
            }
            drawPath(p, tint, style = Stroke(width = strokeW * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }

    @Composable
    fun wave(size: Dp = 24.dp, tint: Color = DSColors.textPrimary) {
        Canvas(Modifier.size(size)) {
            val s = this.size.width / 24f
            val p = Path().apply {
                moveTo(3f * s, 12f * s)
                // Four quadratic segments, each 5 units wide, span x = 3 to 23. Control points
                // alternate between y = 6 and y = 18 to make crests and troughs. For example, at i
                // = 1, cx = 8, the control point is (10.5,18) and the segment ends at (13,12).
                for (i in 0..3) {
                    val cx = 3f + i * 5f
                    quadraticBezierTo((cx + 2.5f) * s, (if (i % 2 == 0) 6f else 18f) * s,
                        (cx + 5f) * s, 12f * s)
                }
            }
            // This icon uses a fixed 2-unit stroke rather than strokeW.
            drawPath(p, tint, style = Stroke(width = 2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}
