/*
 * Two-valued enum, MERGE or SNACK, with no fields or behavior.
 */
package com.dortavia.aifit.ui.main.capture

enum class MergeMode {
    MERGE,
    SNACK,
}
