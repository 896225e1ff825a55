/*
 * Corner radius tokens in dp, rising from 10 to 28.
 */
package com.dortavia.aifit.ui.theme

import androidx.compose.ui.unit.dp

object DSRadius {
    val sm = 10.dp
    val md = 14.dp
    val lg = 18.dp
    val xl = 20.dp
    val pill = 28.dp
}
