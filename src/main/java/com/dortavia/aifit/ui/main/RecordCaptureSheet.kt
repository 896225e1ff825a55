/*
 * Runs the new-record bottom sheet: it collects input from the camera, the gallery, typed text or
 * voice, sends it to RecognitionService, shows the recognized draft, and saves what the user
 * confirms through AppViewModel. Which body is shown depends on `step`, which moves from
 * CollectingInput to Recognizing and then to ShowingResult or ErrorState. Every recognition run
 * goes through trigger, which sets the progress copy, remembers the source and starts the request
 * as a child of the progress timer job. For photo and album, pickerCancelled and switchedToText
 * choose between a placeholder, fallback choices and the text pane. Confirmed records go through
 * handleConfirm, which either saves at once or opens MergePromptSheet through duplicatePair.
 */
package com.dortavia.aifit.ui.main

import android.Manifest
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.dortavia.aifit.FitMealApplication
import com.dortavia.aifit.data.models.MemoryEntry
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordInputMode
import com.dortavia.aifit.data.models.RecordSource
import com.dortavia.aifit.services.RecognitionService
import com.dortavia.aifit.services.SpeechEngine
import com.dortavia.aifit.ui.AppViewModel
import com.dortavia.aifit.ui.main.capture.InputFallback
import com.dortavia.aifit.ui.main.capture.MergePromptSheet
import com.dortavia.aifit.ui.main.capture.NetworkErrorPane
import com.dortavia.aifit.ui.main.capture.PickerLoadingPlaceholder
import com.dortavia.aifit.ui.main.capture.RecognitionFailedPane
import com.dortavia.aifit.ui.main.capture.RecognitionResultView
import com.dortavia.aifit.ui.main.capture.RecognizingPane
import com.dortavia.aifit.ui.main.capture.TextInputPane
import com.dortavia.aifit.ui.main.capture.VoiceInputPane
import com.dortavia.aifit.ui.main.capture.addAsSnack
import com.dortavia.aifit.ui.main.capture.chipsForCurrentHour
import com.dortavia.aifit.ui.main.capture.findSameMealDuplicate
import com.dortavia.aifit.ui.main.capture.makeExerciseHistoryLookup
import com.dortavia.aifit.ui.main.capture.makeWeightHistoryLookup
import com.dortavia.aifit.ui.main.capture.mergeIntoExisting
import com.dortavia.aifit.ui.main.capture.sameDaySnacks
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * New-record sheet. Header + state-swapping body + confirm dismisses the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordCaptureSheet(
    app: AppViewModel,
    initialMode: RecordInputMode = RecordInputMode.photo,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully expanded, so there is no half-height state
    // between open and dismissed.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This scope is tied to the sheet's composition. The progress timer, the recognition request
    // and the memory saves all launch here, so they share its lifetime.
    val coroutine = rememberCoroutineScope()
    val context = LocalContext.current
    // Remembered, so one service instance serves every run while the sheet is open instead of a
    // new one on each recomposition.
    val recognition = remember { RecognitionService() }

    // SpeechEngine is held at the sheet level and released when the sheet leaves composition.
    val speech = remember { SpeechEngine(context) }
    DisposableEffect(Unit) { DisposeSpeechEngine(speech) }
    // Collected as Compose state so VoiceInputPane recomposes with the live microphone level while
    // recording.
    val audioLevel by speech.audioLevel.collectAsState()

    // Decides which body pane and header title are shown. Every mode starts in CollectingInput,
    // and only trigger, the cancel and retry handlers and the error-pane mode switch change it.
    val step = remember { mutableStateOf<FlowState>(FlowState.CollectingInput) }
    // Holds either the FileProvider Uri the camera writes into or the Uri returned by the gallery.
    // It is kept after a run so RecognizingPane can show the image and a network retry can send it
    // again.
    val photoUri: MutableState<Uri?> = remember { mutableStateOf(null) }
    val textValue = remember { mutableStateOf("") }
    // Only the first value before any run; trigger overwrites it at the start of each recognition.
    val progressText = remember { mutableStateOf("AI正在看...") }
    // The progress timer job. trigger launches the recognition coroutine as its child, so a single
    // cancel() on this job stops both.
    val progressJob = remember { mutableStateOf<Job?>(null) }
    // While non-null, MergePromptSheet is shown. The first element is the existing record already
    // saved and the second is the incoming one the user just confirmed.
    val duplicatePair = remember { mutableStateOf<Pair<Record, Record>?>(null) }
    // The source of the last recognition run, so a network retry sends the same input as it was.
    val lastSource = remember { mutableStateOf(RecordSource.text) }

    // Voice mode state
    val voiceRecording = remember { mutableStateOf(false) }
    // Filled by the speech callbacks and also editable by the user through onTranscriptChange. It
    // is the text sent when voice input continues.
    val voiceTranscript = remember { mutableStateOf("") }

    // Tracks whether the OS picker was dismissed without making a selection.
    // Prevents the sheet from hanging permanently on PickerLoadingPlaceholder
    // when the user cancels the camera/gallery on first open.
    val pickerCancelled = remember { mutableStateOf(false) }

    // Set when the user switches from the photo/album flow to typing.
    val switchedToText = remember { mutableStateOf(false) }

    // Computed once when the sheet is first composed, so the chips do not change if the hour rolls
    // over while the sheet stays open.
    val quickChips = remember { chipsForCurrentHour() }

    // The progress job (timer and recognition request) is cancelled when the sheet leaves
    // composition, so it stops writing to state that is no longer shown.
    DisposableEffect(Unit) { DisposeProgressJob(progressJob) }

    // TakePicture only reports whether the image was saved. The Uri it wrote into is read back
    // from photoUri, which the permission callback sets before launching the camera.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { saved ->
        val uri = photoUri.value
        // Both conditions are needed: a true result without a Uri, or a Uri whose capture failed,
        // would leave nothing to recognize.
        if (saved && uri != null) {
            trigger(
                coroutine, progressText, step, progressJob, lastSource, recognition,
                app, onDismiss, imageUri = uri, text = null, source = RecordSource.photo,
            )
        } else {
            // Cleared so a Uri whose capture failed is neither shown in RecognizingPane nor sent
            // again by a later network retry.
            photoUri.value = null
            // User cancelled or camera failed — unblock the placeholder so
            // the user can choose again instead of getting stuck.
            pickerCancelled.value = true
        }
    }

    // Camera permission is requested each time the camera option is chosen. Only a grant goes on
    // to create a capture file and open the camera.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // A fresh cache file Uri is made for each capture. It must be stored in photoUri
            // before launch, because the camera callback reads it from there.
            val uri = createCaptureUri()
            photoUri.value = uri
            cameraLauncher.launch(uri)
        } else {
            // A denied permission is handled like a cancelled picker, so the photo/album body
            // switches from the placeholder to InputFallback.
            pickerCancelled.value = true
        }
    }

    // The recognizer needs the microphone permission; recording starts once it is granted. The
    // final transcript replaces the partial one, and the flag clears when the engine stops by itself.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // The flag and the cleared transcript are set before the engine starts, so the pane
            // shows recording at once and a new session does not keep text from an earlier one. If
            // permission is denied, nothing changes.
            voiceRecording.value = true
            voiceTranscript.value = ""
            speech.start(
                onPartial = { result -> voiceTranscript.value = result },
                onDone = { result -> voiceTranscript.value = result; voiceRecording.value = false },
                onError = { voiceRecording.value = false },
            )
        }
    }

    // PickVisualMedia returns null when the user closes the picker without choosing an image.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            photoUri.value = uri
            trigger(
                coroutine, progressText, step, progressJob, lastSource, recognition,
                app, onDismiss, imageUri = uri, text = null, source = RecordSource.album,
            )
        } else {
            pickerCancelled.value = true
        }
    }

    // Keyed on Unit, so it runs once when the sheet enters composition. Photo and album wait 400
    // ms and then open the picker; until it returns, the body shows PickerLoadingPlaceholder.
    LaunchedEffect(Unit) {
        when (initialMode) {
            RecordInputMode.photo -> {
                delay(400)
                launchPicker(
                    cameraPermissionLauncher, photoPickerLauncher,
                    pickerCancelled, switchedToText, initialMode,
                )
            }
            RecordInputMode.album -> {
                delay(400)
                launchPicker(
                    cameraPermissionLauncher, photoPickerLauncher,
                    pickerCancelled, switchedToText, initialMode,
                )
            }
            // Text and voice need no OS picker; their panes are shown directly in CollectingInput.
            RecordInputMode.text, RecordInputMode.voice -> Unit
        }
    }

    // The mode is fixed for the life of the sheet. Later switches of input change switchedToText
    // or reopen a picker, but never this value.
    val mode = initialMode

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = DSColors.background,
    ) {
        // The column stays at least 500 dp tall whichever pane is in the body, so the sheet height
        // does not jump between steps.
        Column(modifier = Modifier.fillMaxWidth().heightIn(min = 500.dp)) {
            // The title comes from both the step and the mode, so it changes as the flow moves on.
            Header(stepTitle(step.value, mode), onDismiss)

            // weight with fill = false lets the body take the space left under the header only as
            // far as its content needs.
            Box(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .fillMaxWidth(),
            ) {
                // Binding `s` smart-casts it, so the draft and error payloads of ShowingResult and
                // ErrorState can be read below.
                when (val s = step.value) {
                    FlowState.CollectingInput -> when (mode) {
                        // Order of checks: a switch to typing wins, then a cancelled picker shows
                        // the fallback choices, and otherwise the placeholder covers the time
                        // while a picker is open.
                        RecordInputMode.photo, RecordInputMode.album -> {
                            if (switchedToText.value) {
                                // Choosing a chip writes it into the field and starts recognition
                                // at once. Continue sends whatever the field holds, with the text
                                // source in both cases.
                                TextInputPane(
                                    mode = mode,
                                    textValue = textValue.value,
                                    onTextChange = { newValue: String -> textValue.value = newValue },
                                    quickChips = quickChips,
                                    onChipSelect = { chip: String ->
                                        textValue.value = chip
                                        trigger(
                                            coroutine, progressText, step, progressJob, lastSource, recognition,
                                            app, onDismiss, imageUri = null, text = chip,
                                            source = RecordSource.text,
                                        )
                                    },
                                    onContinue = {
                                        trigger(
                                            coroutine, progressText, step, progressJob, lastSource, recognition,
                                            app, onDismiss, imageUri = null, text = textValue.value,
                                            source = RecordSource.text,
                                        )
                                    },
                                )
                            } else if (pickerCancelled.value) {
                                // Camera/gallery was dismissed — show fallback so
                                // the user isn't stuck on an infinite spinner.
                                InputFallback(
                                    onCamera = { launchPicker(cameraPermissionLauncher, photoPickerLauncher, pickerCancelled, switchedToText, RecordInputMode.photo) },
                                    onGallery = { launchPicker(cameraPermissionLauncher, photoPickerLauncher, pickerCancelled, switchedToText, RecordInputMode.album) },
                                    onText = { switchedToText.value = true },
                                    onDismiss = onDismiss,
                                )
                            } else {
                                // Only reached while pickerCancelled is false, which launchPicker
                                // sets just before opening the camera permission request or the
                                // gallery.
                                PickerLoadingPlaceholder()
                            }
                        }
                        RecordInputMode.text -> {
                            // Same wiring as the typing pane shown after a switch from
                            // photo/album, but here it is the sheet's starting pane.
                            TextInputPane(
                                mode = mode,
                                textValue = textValue.value,
                                onTextChange = { newValue: String -> textValue.value = newValue },
                                quickChips = quickChips,
                                onChipSelect = { chip: String ->
                                    textValue.value = chip
                                    trigger(
                                        coroutine, progressText, step, progressJob, lastSource, recognition,
                                        app, onDismiss, imageUri = null, text = chip,
                                        source = RecordSource.text,
                                    )
                                },
                                onContinue = {
                                    trigger(
                                        coroutine, progressText, step, progressJob, lastSource, recognition,
                                        app, onDismiss, imageUri = null, text = textValue.value,
                                        source = RecordSource.text,
                                    )
                                },
                            )
                        }
                        RecordInputMode.voice -> {
                            // Each start goes through the microphone permission request. Stop
                            // clears the flag before telling the engine to stop, so the button
                            // state changes at once. Continue sends the current transcript with
                            // the voice source.
                            VoiceInputPane(
                                isRecording = voiceRecording.value,
                                audioLevel = audioLevel,
                                transcript = voiceTranscript.value,
                                onTranscriptChange = { newValue: String -> voiceTranscript.value = newValue },
                                onStartRecording = { micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                                onStopRecording = {
                                    voiceRecording.value = false
                                    speech.stop()
                                },
                                onClear = { voiceTranscript.value = "" },
                                onContinue = {
                                    trigger(
                                        coroutine, progressText, step, progressJob, lastSource, recognition,
                                        app, onDismiss, imageUri = null,
                                        text = voiceTranscript.value,
                                        source = RecordSource.voice,
                                    )
                                },
                            )
                        }
                    }
                    // Cancel stops the timer and its recognition child through progressJob, then
                    // goes back to collecting input. Setting pickerCancelled makes photo/album
                    // show the fallback choices instead of waiting for a picker.
                    FlowState.Recognizing -> {
                        RecognizingPane(
                            imageUri = photoUri.value,
                            message = progressText.value,
                            onCancel = {
                                progressJob.value?.cancel()
                                // No picker is open after a cancel, so photo/album show the fallback choices.
                                pickerCancelled.value = true
                                step.value = FlowState.CollectingInput
                            },
                        )
                    }
                    is FlowState.ShowingResult -> {
                        // Null when there is no local profile; the value is passed on to the
                        // result view unchanged.
                        val target = app.localProfile.value?.dailyCalorieTarget
                        // excludingId is null because the draft is a new record that is not yet in
                        // app.records, so no existing entry needs to be skipped.
                        val exerciseLookup = makeExerciseHistoryLookup(app.records.value, excludingId = null)
                        val weightLookup = makeWeightHistoryLookup(app.records.value, excludingId = null)

                        // Confirming a record goes through the duplicate check in handleConfirm.
                        // Preferences and reports save memory entries and then close the sheet,
                        // and a report also appends the draft's record directly. Retry resets
                        // every input and shows the fallback for photo/album.
                        RecognitionResultView(
                            draft = s.draft,
                            dailyCalorieTarget = target,
                            exerciseHistoryLookup = exerciseLookup,
                            weightHistoryLookup = weightLookup,
                            onConfirmRecord = { record ->
                                handleConfirm(app, onDismiss, duplicatePair, record)
                            },
                            onConfirmPreferences = { prefs ->
                                val entries = prefs.map { pref ->
                                    MemoryEntry(
                                        category = pref.category,
                                        content = pref.content,
                                        avoidKeywords = pref.avoidKeywords,
                                    )
                                }
                                coroutine.launch {
                                    // The sheet closes only after the entries are saved,
                                    // because the call runs inside the launched coroutine.
                                    saveAndDismiss(app, entries, onDismiss)
                                }
                            },
                            onConfirmReport = { entries ->
                                s.draft.record?.let { app.appendRecord(it) }
                                coroutine.launch {
                                    // As with preferences, the sheet closes only after the report
                                    // entries are saved.
                                    saveAndDismiss(app, entries, onDismiss)
                                }
                            },
                            onRetry = {
                                step.value = FlowState.CollectingInput
                                photoUri.value = null
                                textValue.value = ""
                                voiceTranscript.value = ""
                                pickerCancelled.value = true
                                switchedToText.value = false
                            },
                        )
                    }
                    is FlowState.ErrorState -> {
                        // Only network errors get a retry pane. Every other RecognitionService
                        // error offers a change of input mode instead.
                        when (s.error) {
                            is RecognitionService.Error.Network -> {
                                // Retry rebuilds the last input from the sheet's state: the kept
                                // photo Uri, and text taken from textValue, then voiceTranscript,
                                // else null. For example, an empty field with transcript "rice"
                                // sends "rice"; if both are empty, text is null. The source comes
                                // from lastSource.
                                NetworkErrorPane(
                                    onCancel = onDismiss,
                                    onRetry = {
                                        val uri = photoUri.value
                                        val text = textValue.value.ifEmpty { voiceTranscript.value.ifEmpty { null } }
                                        trigger(
                                            coroutine, progressText, step, progressJob, lastSource, recognition,
                                            app, onDismiss, imageUri = uri, text = text,
                                            source = lastSource.value,
                                        )
                                    },
                                )
                            }
                            else -> {
                                // Switching mode clears the photo, both flags and the step before
                                // acting, so the new choice starts from a clean CollectingInput.
                                RecognitionFailedPane(
                                    message = s.error.message,
                                    onSwitchInputMode = { m ->
                                        photoUri.value = null
                                        pickerCancelled.value = false
                                        switchedToText.value = false
                                        step.value = FlowState.CollectingInput
                                        when (m) {
                                            // Reopens the camera permission request, which clears
                                            // pickerCancelled again until the camera returns.
                                            RecordInputMode.photo -> launchPicker(
                                                cameraPermissionLauncher,
                                                photoPickerLauncher,
                                                pickerCancelled,
                                                switchedToText,
                                                RecordInputMode.photo,
                                            )
                                            // Reopens the image-only gallery picker.
                                            RecordInputMode.album -> launchPicker(
                                                cameraPermissionLauncher,
                                                photoPickerLauncher,
                                                pickerCancelled,
                                                switchedToText,
                                                RecordInputMode.album,
                                            )
                                            // switchedToText is read only by the photo/album body.
                                            // In text and voice modes, CollectingInput already
                                            // shows that mode's own pane.
                                            RecordInputMode.text -> switchedToText.value = true
                                            RecordInputMode.voice -> switchedToText.value = true
                                        }
                                    },
                                    onDismiss = onDismiss,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // MergePromptSheet is composed after the main sheet and outside it, so it appears over the
    // result view while duplicatePair is set. Cancel only clears the pair and leaves the result
    // view open.
    val pair = duplicatePair.value
    if (pair != null) {
        val (existing, incoming) = pair
        MergePromptSheet(
            existing = existing,
            incoming = incoming,
            onMergeIntoExisting = {
                val merged = mergeIntoExisting(existing, incoming)
                app.deleteRecord(existing.id)
                app.appendRecord(merged)
                duplicatePair.value = null
                onDismiss()
            },
            onAddAsSnack = { slot ->
                val sameDay = sameDaySnacks(app.records.value, incoming.occurredAt)
                val (result, mergedInto) = incoming.addAsSnack(slot, sameDay)
                if (mergedInto != null) {
                    // addAsSnack may fold the incoming record into a same-day snack. That snack is
                    // deleted and the combined result is appended in its place.
                    app.deleteRecord(mergedInto.id)
                }
                app.appendRecord(result)
                duplicatePair.value = null
                onDismiss()
            },
            onCancel = { duplicatePair.value = null },
        )
    }
}

/**
 * Checks the confirmed record against saved records. With a same-meal duplicate, it only fills
 * duplicatePair, and saving and closing are left to MergePromptSheet's choices. Otherwise it
 * appends the record and closes the sheet.
 */
private fun handleConfirm(
    app: AppViewModel,
    onDismiss: () -> Unit,
    duplicatePair: MutableState<Pair<Record, Record>?>,
    record: Record,
) {
    val dup = findSameMealDuplicate(app.records.value, record)
    if (dup != null) {
        duplicatePair.value = dup to record
    } else {
        app.appendRecord(record)
        onDismiss()
    }
}

/**
 * Clears pickerCancelled first so the placeholder shows while a picker is open; the launcher
 * callbacks set it back on cancel or denial. Text mode just switches to typing, and voice does
 * nothing.
 */
private fun launchPicker(
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickerCancelled: MutableState<Boolean>,
    switchedToText: MutableState<Boolean>,
    mode: RecordInputMode,
) {
    pickerCancelled.value = false
    when (mode) {
        // The camera is never opened directly; the permission callback creates the capture Uri and
        // launches it.
        RecordInputMode.photo -> cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        RecordInputMode.album -> photoPickerLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
        )
        RecordInputMode.text -> switchedToText.value = true
        RecordInputMode.voice -> Unit
    }
}

/**
 * Maps the flow step, plus the mode while collecting input, to the header title.
 */
private fun stepTitle(state: FlowState, mode: RecordInputMode): String = when (state) {
    FlowState.CollectingInput -> when (mode) {
        RecordInputMode.photo, RecordInputMode.album -> "新记录"
        RecordInputMode.text -> "打字记录"
        RecordInputMode.voice -> "语音记录"
    }
    FlowState.Recognizing -> "识别中"
    is FlowState.ShowingResult -> "识别结果"
    is FlowState.ErrorState -> "出错了"
}

/** Steps the progress copy every three seconds while recognition runs. */
private fun startProgressTimer(
    coroutine: CoroutineScope,
    progressJob: MutableState<Job?>,
    text: MutableState<String>,
) {
    // Any earlier timer is cancelled first, so only one job ever rotates the copy. Because the
    // previous recognition is that job's child, it is cancelled too.
    progressJob.value?.cancel()
    // The copy changes at 3, 6 and 9 seconds and then stays on the last message. The job's body
    // finishes after about 9 s, but the recognition child keeps running under it.
    progressJob.value = coroutine.launch {
        delay(3000); text.value = "分析食物成分..."
        delay(3000); text.value = "估算营养数据..."
        delay(3000); text.value = "快好了..."
    }
}

private fun trigger(
    coroutine: CoroutineScope,
    progressText: MutableState<String>,
    step: MutableState<FlowState>,
    progressJob: MutableState<Job?>,
    lastSource: MutableState<RecordSource>,
    recognition: RecognitionService,
    app: AppViewModel,
    onDismiss: () -> Unit,
    imageUri: Uri?,
    text: String?,
    source: RecordSource,
) {
    // The starting copy depends on whether an image is being sent, whatever the source.
    progressText.value = if (imageUri != null) "AI正在看照片..." else "AI正在理解..."
    // Stored before the run so a network retry can send the same source even after the input state
    // has changed.
    lastSource.value = source
    step.value = FlowState.Recognizing
    // Must run before the launch below, which uses progressJob.value!! as its parent job.
    startProgressTimer(coroutine, progressJob, progressText)
    // The recognition coroutine runs as a child of the progress job, so cancelling progressJob
    // (the cancel button, or the sheet leaving) stops the request as well as the rotating copy.
    // The finally block ends the timer once recognition returns or throws.
    coroutine.launch(progressJob.value!!) {
        // Each result branch writes step from this coroutine, so whichever outcome happens last
        // decides the pane.
        try {
            // The current local profile, possibly null, is read at call time and passed with the
            // input.
            val draft = recognition.recognize(
                imageUri = imageUri,
                text = text,
                source = source,
                profile = app.localProfile.value,
            )
            // A successful result replaces the Recognizing pane with the draft view.
            step.value = FlowState.ShowingResult(draft)
        } catch (e: RecognitionService.Error) {
            // Auth and membership failures are handed to the app and close the sheet
            when (e) {
                is RecognitionService.Error.Unauthorized -> {
                    // Auth expiry is handed to the app and the sheet closes, with no error pane.
                    app.handleAuthExpired()
                    onDismiss()
                }
                is RecognitionService.Error.MembershipRequired -> {
                    // Membership failures are handed to the app in the same way, and the sheet
                    // closes.
                    app.handlePaymentRequired()
                    onDismiss()
                }
                else -> step.value = FlowState.ErrorState(e)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a user cancel or the sheet leaving is not caught by
            // the Throwable branch below and shown as a network error.
            throw e
        } catch (e: Throwable) {
            // Any other failure is wrapped as a network error, so the user gets the retry pane
            // instead of a crash.
            step.value = FlowState.ErrorState(
                RecognitionService.Error.Network(e),
            )
        } finally {
            // Cancelling the parent here stops the rotating copy once recognition has returned or
            // thrown.
            progressJob.value?.cancel()
        }
    }
}

/**
 * Creates a FileProvider Uri in the app cache dir for the OS camera to
 * write the photo into.
 */
private fun createCaptureUri(): Uri {
    // Uses the application instance rather than a Compose context, so no Context needs to be
    // passed in.
    val ctx = FitMealApplication.instance
    // mkdirs is called every time; when the directory already exists, the call is harmless and the
    // path is reused.
    val dir = File(ctx.cacheDir, "captures").apply { mkdirs() }
    // A random UUID gives each capture its own file, so a new photo never overwrites an earlier
    // one.
    val file = File(dir, "capture_${UUID.randomUUID()}.jpg")
    // The authority is the package name plus ".fileprovider". FileProvider resolves it only if a
    // provider with that authority is declared for the app.
    return FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
}

/**
 * Title on the left and a round close button on the right. The close button calls the same
 * onDismiss the sheet uses.
 */
@Composable
private fun Header(title: String, onClose: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DSSpacing.xxl)
            .padding(top = DSSpacing.lg, bottom = DSSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            style = DSText.bodyMedium(16.sp),
            color = DSColors.textPrimary,
        )
        // The weighted spacer takes the free width and pushes the close button to the right edge.
        Spacer(Modifier.weight(1f))
        // A 30 dp circular tap target. The clip comes before background and clickable, so both the
        // fill and the touch ripple stay round.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(DSColors.cardSubtle)
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = null,
                tint = DSColors.textSecondary,
                modifier = Modifier.size(13.dp),
            )
        }
    }
}
