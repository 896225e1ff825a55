package com.dortavia.aifit.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * AI Fit · Soft Avocado theme colour tokens.
 *
 * Palette: warm cream paper + tender avocado sage. Five vivid pops kept
 * as semantic accents. Each Color() literal is ARGB (alpha first).
 */
object DSColors {
    // ── Surfaces ──
    val background     = Color(0xFFF8F4E8)
    val backgroundSoft = Color(0xFFF2EDDD)
    val cardBackground = Color(0xFFFFFCF3)
    val cardSubtle     = Color(0xFFF0EBD8)   // 次级填充
    /**
     * Alias, not a separate shade: changing cardSubtle changes fill too.
     */
    val fill           = cardSubtle

    // ── Avocado ramp ──
    val avocado900 = Color(0xFF2D4A1F)
    val avocado700 = Color(0xFF3F6B2E)
    val avocado500 = Color(0xFF6FA842)
    val avocado300 = Color(0xFFB8D68E)
    val avocado100 = Color(0xFFE8F1D6)
    val avocado050 = Color(0xFFF3F7E8)
    val sage       = avocado700
    val sageTint   = avocado100

    /**
     * primary, sage and success all point at avocado700, so retinting that step moves all three.
     */
    val primary = avocado700

    // Brand pops
    val tomato       = Color(0xFFE85D4E)
    val tomatoBG     = Color(0xFFFBE4DF)
    val carrot       = Color(0xFFED8A3F)
    val carrotBG     = Color(0xFFFCEAD4)
    val butter       = Color(0xFFF5C94B)
    val butterBG     = Color(0xFFFBF0C9)
    val blueberry    = Color(0xFF6B7FB8)
    val blueberryBG  = Color(0xFFE1E6F3)
    val beet         = Color(0xFFC94F7C)
    val beetBG       = Color(0xFFF6DDE6)

    // Semantic aliases
    val lemon   = butter
    /**
     * These aliases hold the same values as the pops above; editing butter, beet, blueberry or
     * carrot changes them too.
     */
    val lemonBG = butterBG
    val berry   = beet
    val sky     = blueberry
    val accent  = carrot

    // ── Ink ──
    val textPrimary   = Color(0xFF1C2416)
    val ink70         = Color(0xFF3D4736)
    val textSecondary = Color(0xFF6E7862)
    val textMuted     = Color(0xFFA3AB97)
    val textDisabled  = Color(0xFFD4D8C9)

    // ── Borders ──
    val divider     = Color(0xFFE6E0CC)
    val dividerSoft = Color(0xFFEFEBE0)

    // ── Semantic state ──
    val success   = avocado700
    /**
     * Only the warning pair has its own literals; danger reuses tomato.
     */
    val warning   = Color(0xFFB88A3E)
    val warningBG = Color(0xFFFFF8EC)
    val danger    = tomato
}
