/*
 * Builds a new Compose TextStyle on each call from a size, a weight and a family. The size can be
 * overridden per call. Serif serves the display and heading styles, SansSerif the body and label
 * styles, and Monospace only numbers. Colour, line height and letter spacing are left unspecified
 * in every style.
 */
package com.dortavia.aifit.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Typographic recipes. Use as `DSText.display()`, `DSText.numeric()`, etc.
 *
 * Serif role  → `FontFamily.Serif`
 * Sans role   → `FontFamily.SansSerif`
 * Mono role   → `FontFamily.Monospace`
 */
object DSText {
    /**
     * Same recipe as hand(); only the default size differs, 56.sp here against 22.sp there.
     */
    fun display(size: TextUnit = 56.sp): TextStyle = TextStyle(
        fontSize = size,
        fontWeight = FontWeight.Medium,
        fontStyle = FontStyle.Italic,
        fontFamily = FontFamily.Serif,
    )

    /**
     * Matches title1() except for the default size, so heading(28.sp) gives the same style as
     * title1().
     */
    fun heading(size: TextUnit = 30.sp): TextStyle = TextStyle(
        fontSize = size,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Serif,
    )

    fun title1(size: TextUnit = 28.sp): TextStyle = TextStyle(
        fontSize = size,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Serif,
    )

    fun title2(size: TextUnit = 20.sp): TextStyle = TextStyle(
        fontSize = size,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
    )

    /**
     * body(13.sp) equals caption(); only the default sizes differ.
     */
    fun body(size: TextUnit = 15.sp): TextStyle = TextStyle(
        fontSize = size,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
    )

    /**
     * Differs from body() only in weight, Medium rather than Normal.
     */
    fun bodyMedium(size: TextUnit = 15.sp): TextStyle = TextStyle(
        fontSize = size,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
    )

    fun caption(size: TextUnit = 13.sp): TextStyle = TextStyle(
        fontSize = size,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
    )

    fun label(size: TextUnit = 11.sp): TextStyle = TextStyle(
        fontSize = size,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
    )

    /**
     * The only recipe that takes a weight. Monospace gives every digit the same width, so changing
     * numbers keep their width.
     */
    fun numeric(size: TextUnit = 20.sp, weight: FontWeight = FontWeight.Bold): TextStyle = TextStyle(
        fontSize = size,
        fontWeight = weight,
        fontFamily = FontFamily.Monospace,
    )

    fun hand(size: TextUnit = 22.sp): TextStyle = TextStyle(
        fontSize = size,
        fontWeight = FontWeight.Medium,
        fontStyle = FontStyle.Italic,
        fontFamily = FontFamily.Serif,
    )
}
