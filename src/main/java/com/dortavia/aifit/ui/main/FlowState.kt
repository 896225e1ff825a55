package com.dortavia.aifit.ui.main

import com.dortavia.aifit.services.RecognitionService

/** States of the recognition flow: CollectingInput → Recognizing → ShowingResult / ErrorState. */
internal sealed interface FlowState {
    data object CollectingInput : FlowState
    data object Recognizing : FlowState
    /**
     * Data classes, so two states holding equal drafts or errors compare equal.
     */
    data class ShowingResult(val draft: RecognitionService.Draft) : FlowState
    data class ErrorState(val error: RecognitionService.Error) : FlowState
}
