/*
 * Defines five profile memory modules, each with a title, an empty-state hint, an icon with its
 * tint, and the memory categories it groups. Every category appears in exactly one module's cats
 * list.
 */
package com.dortavia.aifit.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.NoFood
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.dortavia.aifit.data.models.MemoryCategory
import com.dortavia.aifit.ui.theme.DSColors

/** Five memory modules, each grouping one or more memory categories. */
enum class MemoryModule(
    val title: String,
    val emptyHint: String,
    val icon: ImageVector,
    val iconColor: Color,
    val cats: List<MemoryCategory>,
) {
    /**
     * Each of the first four modules wraps exactly one category in a single-item list.
     */
    TASTE("口味与饮食偏好", "爱甜 / 清淡 / 喜欢某菜系",
        Icons.Filled.Restaurant, DSColors.avocado700, listOf(MemoryCategory.taste)),
    RESTRICTIONS("忌口与禁忌", "忌口 · 过敏 · 运动禁忌",
        Icons.Filled.NoFood, DSColors.sky, listOf(MemoryCategory.allergy)),
    EXERCISE("运动偏好", "喜欢的运动 · 每周频次",
        Icons.Filled.SelfImprovement, DSColors.carrot, listOf(MemoryCategory.rhythm)),
    BODY_STATUS("身体状况", "各类指标 · 慢病",
        Icons.Filled.Favorite, DSColors.tomato, listOf(MemoryCategory.health)),
    /**
     * OTHER is the only module holding several categories (tools, pantry and goal), so matching a
     * category to its module means checking membership in cats rather than equality.
     */
    OTHER("其他", "厨具 · 常备食材 · 节奏",
        Icons.Filled.Inventory2, DSColors.berry,
        listOf(MemoryCategory.tools, MemoryCategory.pantry, MemoryCategory.goal)),
}
