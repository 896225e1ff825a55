/*
 * Draws small food and bowl pictures with Compose Canvas, one composable per picture, each taking
 * a size in dp and, for the leaf, a fill colour. Each function works on a fixed design grid. It
 * derives per-pixel scale factors from the real canvas size and multiplies every coordinate by
 * them, so the shapes stretch with the requested size. Fills are painted before their outlines so
 * strokes stay visible, and later shapes cover earlier ones. Stroke widths are raw pixels and are
 * not scaled. The functions share no state.
 */
package com.dortavia.aifit.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ============================================================================
// 食材插画：Compose Canvas 绘制
// ============================================================================

/**
 * 牛油果 —— 浅绿外皮、米色果肉、棕色果核，深色描边。
 * 坐标基于 64×72 画布；size 是宽度，高度按比例。
 */
@Composable
fun Avocado(size: Dp = 64.dp) {
    // Height keeps the 64×72 ratio, so the default 64.dp gives a canvas 72.dp tall.
    Canvas(Modifier.size(size, size * 72f / 64f)) {
        // Here this.size is the DrawScope pixel size, not the Dp parameter it shadows; 64.dp at
        // density 2 is 128px, and 128 / 64 gives sx = 2.
        val sx = this.size.width / 64f
        val sy = this.size.height / 72f
        // 外皮
        val skin = Path().apply {
            // Four cubic segments start and end at the top centre (32,6) and pass through (12,38),
            // (32,68) and (52,38), giving an outline that is symmetric about x = 32.
            moveTo(32f * sx, 6f * sy)
            cubicTo(18f * sx, 6f * sy, 12f * sx, 22f * sy, 12f * sx, 38f * sy)
            cubicTo(12f * sx, 56f * sy, 20f * sx, 68f * sy, 32f * sx, 68f * sy)
            cubicTo(44f * sx, 68f * sy, 52f * sx, 56f * sy, 52f * sx, 38f * sy)
            cubicTo(52f * sx, 22f * sy, 46f * sx, 6f * sy, 32f * sx, 6f * sy)
            close()
        }
        // The fill comes first so that it does not paint over half of the 2px outline.
        drawPath(skin, Color(0xFFA8C97A))
        drawPath(skin, Color(0xFF2D4A1F), style = Stroke(width = 2f))
        // 果肉
        val flesh = Path().apply {
            // The flesh repeats the skin shape inset to x 20–44 and y 16–60, so a band of skin
            // stays visible around it.
            moveTo(32f * sx, 16f * sy)
            cubicTo(24f * sx, 16f * sy, 20f * sx, 26f * sy, 20f * sx, 38f * sy)
            cubicTo(20f * sx, 52f * sy, 24f * sx, 60f * sy, 32f * sx, 60f * sy)
            cubicTo(40f * sx, 60f * sy, 44f * sx, 52f * sy, 44f * sx, 38f * sy)
            cubicTo(44f * sx, 26f * sy, 40f * sx, 16f * sy, 32f * sx, 16f * sy)
            close()
        }
        drawPath(flesh, Color(0xFFF0E6B8))
        drawPath(flesh, Color(0xFF2D4A1F), style = Stroke(width = 1.5f))
        // 核
        drawOval(Color(0xFF6B4825), Offset(24f * sx, 30f * sy), Size(16f * sx, 16f * sy))
        drawOval(Color(0xFF2D4A1F), Offset(24f * sx, 30f * sy), Size(16f * sx, 16f * sy),
            style = Stroke(width = 1.5f))
        // 高光
        val hi = Path().apply {
            // A short arc over the upper part of the pit is stroked in the flesh colour at 60%
            // alpha.
            moveTo(28f * sx, 35f * sy)
            quadraticBezierTo(32f * sx, 32f * sy, 36f * sx, 35f * sy)
        }
        drawPath(hi, Color(0xFFF0E6B8).copy(alpha = 0.6f), style = Stroke(width = 1f))
    }
}

/** 胡萝卜 —— 坐标基于 56×80 */
@Composable
fun Carrot(size: Dp = 56.dp) {
    Canvas(Modifier.size(size, size * 80f / 56f)) {
        val sx = this.size.width / 56f
        val sy = this.size.height / 80f
        // A straight edge runs from the top point (28,20) down to (18,70), then a rounded tip
        // reaches y 78, and close() draws the right edge back to the top.
        val body = Path().apply {
            moveTo(28f * sx, 20f * sy)
            lineTo(18f * sx, 70f * sy)
            cubicTo(17f * sx, 76f * sy, 22f * sx, 78f * sy, 28f * sx, 78f * sy)
            cubicTo(34f * sx, 78f * sy, 39f * sx, 76f * sy, 38f * sx, 70f * sy)
            close()
        }
        drawPath(body, Color(0xFFED8A3F))
        drawPath(body, Color(0xFFC05A1F), style = Stroke(width = 2f))
        // 横纹
        for (y in listOf(35f, 45f, 55f, 65f)) {
            val p = Path().apply {
                // Each stripe starts 0.1 units further right per unit of y; for y = 45 it runs
                // from (22,45) to (26,47).
                moveTo((21f + (y - 35f) * 0.1f) * sx, y * sy)
                lineTo((25f + (y + 2f - 37f) * 0.1f) * sx, (y + 2f) * sy)
            }
            drawPath(p, Color(0xFFC05A1F), style = Stroke(width = 1.2f))
        }
        // 叶
        for ((cx, bulge, endX) in listOf(Triple(22f, 16f, 24f), Triple(28f, 28f, 28f), Triple(34f, 42f, 36f))) {
            val leaf = Path().apply {
                moveTo(28f * sx, 22f * sy)
                // Every leaf runs from (28,22) to (endX,22) with bulge as the control x. The
                // control y is 8 when cx is above 27 (the middle and right entries) and 4 for the
                // left one, and cx is used only in that test.
                quadraticBezierTo(bulge * sx, (if (cx > 27f) 8f else 4f) * sy, endX * sx, 22f * sy)
            }
            // Filling an open path joins its end back to its start with a straight line.
            drawPath(leaf, Color(0xFF6FA842))
            drawPath(leaf, Color(0xFF2D4A1F), style = Stroke(width = 1.5f))
        }
    }
}

/** 番茄 —— 坐标基于 56×56 */
@Composable
fun Tomato(size: Dp = 56.dp) {
    // The canvas is square, so one factor s scales both axes.
    Canvas(Modifier.size(size)) {
        val s = this.size.width / 56f
        // A 44-unit circle at (6,10) is centred at (28,32), which leaves room above it for the
        // stem.
        drawOval(Color(0xFFE85D4E), Offset(6f * s, 10f * s), Size(44f * s, 44f * s))
        drawOval(Color(0xFF9F2E26), Offset(6f * s, 10f * s), Size(44f * s, 44f * s),
            style = Stroke(width = 2f))
        // 蒂
        val stem = Path().apply {
            moveTo(18f * s, 14f * s)
            quadraticBezierTo(28f * s, 12f * s, 38f * s, 14f * s)
        }
        val nub = Path().apply {
            // The moveTo starts a second contour, so the V from (22,10) through (28,18) to (34,10)
            // and the vertical from (28,10) to (28,18) are separate strokes.
            moveTo(22f * s, 10f * s); lineTo(28f * s, 18f * s); lineTo(34f * s, 10f * s)
            moveTo(28f * s, 10f * s); lineTo(28f * s, 18f * s)
        }
        drawPath(stem, Color(0xFF3F6B2E), style = Stroke(width = 2f))
        drawPath(nub, Color(0xFF3F6B2E), style = Stroke(width = 2f))
        // 高光
        drawOval(Color(0xFFF79B8F).copy(alpha = 0.5f), Offset(17f * s, 20f * s), Size(8f * s, 12f * s))
    }
}

/** 柠檬 —— 椭圆果身旋转约 -20°，两端各一个小尖 */
@Composable
fun LemonIllustration(size: Dp = 56.dp) {
    Canvas(Modifier.size(size)) {
        val s = this.size.width / 56f
        val cx = 28f * s; val cy = 28f * s
        // Only the two ovals inside this block turn about the canvas centre (28,28); the tips and
        // highlight below use unrotated coordinates.
        rotate(-20.053522f, pivot = Offset(cx, cy)) {
            drawOval(Color(0xFFF5C94B), Offset(8f * s, 12f * s), Size(40f * s, 32f * s))
            drawOval(Color(0xFFA8871F), Offset(8f * s, 12f * s), Size(40f * s, 32f * s),
                style = Stroke(width = 2f))
        }
        // 两端小尖
        val leafL = Path().apply { moveTo(12f * s, 22f * s); lineTo(8f * s, 18f * s) }
        val leafR = Path().apply { moveTo(44f * s, 34f * s); lineTo(48f * s, 38f * s) }
        drawPath(leafL, Color(0xFFA8871F), style = Stroke(width = 2f))
        drawPath(leafR, Color(0xFFA8871F), style = Stroke(width = 2f))
        // The highlight is a 6×8 oval at 60% alpha, drawn last so it sits on top of the body.
        drawOval(Color(0xFFFBE189).copy(alpha = 0.6f), Offset(19f * s, 20f * s), Size(6f * s, 8f * s))
    }
}

/** 西兰花 —— 坐标基于 56×60 */
@Composable
fun Broccoli(size: Dp = 56.dp) {
    Canvas(Modifier.size(size, size * 60f / 56f)) {
        // This local class holds a floret's centre and radius in design units plus its fill
        // colour.
        data class Head(val cx: Float, val cy: Float, val r: Float, val color: Color)

        val sx = this.size.width / 56f
        val sy = this.size.height / 60f
        // List order is paint order, so each later floret covers where it overlaps earlier ones.
        val heads = listOf(
            Head(18f, 18f, 10f, Color(0xFF6FA842)),
            Head(32f, 14f, 9f, Color(0xFF7EB356)),
            Head(40f, 22f, 9f, Color(0xFF6FA842)),
            Head(24f, 26f, 8f, Color(0xFF8CB85F))
        )
        // The box is the centre minus the radius, with a side of twice the radius, scaled per
        // axis. With the default ratio sx equals sy, so the florets stay circular.
        heads.forEach { h ->
            drawOval(h.color, Offset((h.cx - h.r) * sx, (h.cy - h.r) * sy),
                Size(h.r * 2f * sx, h.r * 2f * sy))
            drawOval(Color(0xFF2D4A1F),
                Offset((h.cx - h.r) * sx, (h.cy - h.r) * sy),
                Size(h.r * 2f * sx, h.r * 2f * sy), style = Stroke(width = 1.8f))
        }
        // Each stem is (x, control y, end y). Stems left of x = 30 bow right and the rest bow left.
        listOf(Triple(18f, 44f, 56f), Triple(32f, 42f, 56f), Triple(40f, 44f, 56f)).forEach { (cx, controlY, endY) ->
            val stem = Path().apply {
                moveTo(cx * sx, 32f * sy)
                // For cx = 32 the control x is 30, so the stem from (32,32) to (32,56) bows left;
                // for cx = 18 the control sits at 20.
                quadraticBezierTo((cx + (if (cx > 30f) -2f else 2f)) * sx, controlY * sy, cx * sx, endY * sy)
            }
            // Stems are drawn after the florets, so they paint over them where they overlap.
            drawPath(stem, Color(0xFFD4CC9F), style = Stroke(width = 3f))
        }
    }
}

/** 叶子插画 */
@Composable
fun LeafIllustration(size: Dp = 40.dp, color: Color = Color(0xFF7EB356)) {
    Canvas(Modifier.size(size)) {
        val s = this.size.width / 40f
        val leaf = Path().apply {
            // Two cubics go from (6,34) to (34,6) and back, so the second already returns to the
            // start and the pointed shape fills without close().
            moveTo(6f * s, 34f * s)
            cubicTo(8f * s, 18f * s, 18f * s, 6f * s, 34f * s, 6f * s)
            cubicTo(34f * s, 22f * s, 22f * s, 34f * s, 6f * s, 34f * s)
        }
        drawPath(leaf, color)
        drawPath(leaf, Color(0xFF2D4A1F), style = Stroke(width = 1.5f))
        // The vein runs diagonally from near the base to near the tip, 2 units short of each end.
        val vein = Path().apply { moveTo(8f * s, 32f * s); lineTo(30f * s, 10f * s) }
        drawPath(vein, Color(0xFF2D4A1F), style = Stroke(width = 1f))
    }
}

/** 鸡蛋 —— 坐标基于 48×56 */
@Composable
fun EggIllustration(size: Dp = 48.dp) {
    // The height keeps the 48×56 ratio.
    Canvas(Modifier.size(size, size * 56f / 48f)) {
        val sx = this.size.width / 48f
        val sy = this.size.height / 56f
        drawOval(Color(0xFFFFFBEE), Offset(6f * sx, 10f * sy), Size(36f * sx, 44f * sy))
        drawOval(Color(0xFFC4B578), Offset(6f * sx, 10f * sy), Size(36f * sx, 44f * sy),
            style = Stroke(width = 1.8f))
        // 蛋黄 + 高光
        drawOval(Color(0xFFF5C94B), Offset(16f * sx, 24f * sy), Size(16f * sx, 16f * sy))
        // The yolk's 16-unit box at (16,24) shares the white's centre (24,32), and the 4-unit
        // highlight sits at its upper left.
        drawOval(Color(0xFFA8871F), Offset(16f * sx, 24f * sy), Size(16f * sx, 16f * sy),
            style = Stroke(width = 1.5f))
        drawOval(Color(0xFFFBE189).copy(alpha = 0.8f), Offset(20f * sx, 28f * sy), Size(4f * sx, 4f * sy))
    }
}

/** 碗 —— 坐标基于 72×56 */
@Composable
fun Bowl(size: Dp = 72.dp) {
    Canvas(Modifier.size(size, size * 56f / 72f)) {
        // This local class holds a garnish dot's centre and radius in design units plus its
        // colour.
        data class Dot(val cx: Float, val cy: Float, val r: Float, val color: Color)

        val sx = this.size.width / 72f
        val sy = this.size.height / 56f
        val bowl = Path().apply {
            // The rim curves from (6,26) to (66,26) with the control point at y 20, so it arches
            // upward because y grows downward. The right side slants in to (60,48), the base
            // curves back to (12,48), and close() draws the left side.
            moveTo(6f * sx, 26f * sy)
            quadraticBezierTo(36f * sx, 20f * sy, 66f * sx, 26f * sy)
            lineTo(60f * sx, 48f * sy)
            quadraticBezierTo(36f * sx, 54f * sy, 12f * sx, 48f * sy)
            close()
        }
        drawPath(bowl, Color(0xFFFFFCF3))
        drawPath(bowl, Color(0xFF3F6B2E), style = Stroke(width = 2f))
        // A translucent green oval, 60×8 from (6,22), spans the rim above the bowl fill.
        drawOval(Color(0xFF6FA842).copy(alpha = 0.3f), Offset(6f * sx, 22f * sy), Size(60f * sx, 8f * sy))
        // 碗中配料小点
        val dots = listOf(
            Dot(20f, 22f, 3f, Color(0xFFE85D4E)),
            Dot(36f, 20f, 3f, Color(0xFFF5C94B)),
            Dot(48f, 23f, 3f, Color(0xFF7EB356)),
            Dot(30f, 24f, 2f, Color(0xFFED8A3F))
        )
        // Dots are fill only and are drawn last; the first dot's 6-unit box starts at (17,19).
        dots.forEach { d -> drawOval(d.color, Offset((d.cx - d.r) * sx, (d.cy - d.r) * sy),
            Size(d.r * 2f * sx, d.r * 2f * sy)) }
    }
}
