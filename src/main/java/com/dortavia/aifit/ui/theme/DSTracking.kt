/*
 * Letter-spacing values in sp, from none at tight to 4 at widest.
 */
package com.dortavia.aifit.ui.theme

import androidx.compose.ui.unit.sp

/**
 * Letter-spacing tokens.
 */
object DSTracking {
    val tight  = 0.sp
    val normal = 0.3.sp
    val wide   = 1.2.sp
    val wider  = 2.0.sp
    val widest = 4.0.sp
}
