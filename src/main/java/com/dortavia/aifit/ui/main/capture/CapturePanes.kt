/*
 * Draws the stateless panes that a record capture sheet switches between. Each pane shows only the
 * values passed in and reports taps through callbacks. The caller therefore owns the flow, the
 * text, the recording and the choice of pane. All panes use the private pieces at the end, so
 * padding, buttons, option tiles and the input box look the same everywhere.
 */
package com.dortavia.aifit.ui.main.capture

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dortavia.aifit.data.models.RecordInputMode
import com.dortavia.aifit.ui.components.VoiceWaveform
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText

/**
 * 记录弹层里随流程切换的各个面板：选图兜底、等待选图、打字、语音、识别中、网络错误、识别失败。
 */

/** 相机/相册没拿到图时的兜底：重拍、选相册、改打字，或者关掉。 */
@Composable
fun InputFallback(
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    onText: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Each choice only fires its callback. Opening the camera, the gallery or the text pane is
    // left to the caller.
    PaneColumn {
        Text("还没选到照片", color = DSColors.textPrimary, style = DSText.bodyMedium(16.sp))
        Text("可以重新拍一张、从相册里选，或者直接打字告诉AI", color = DSColors.textMuted, style = DSText.caption(12.sp))
        // Three equal-weight tiles split the row into thirds, with top alignment keeping their
        // icons level.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OptionTile(Modifier.weight(1f), "拍照", Icons.Filled.PhotoCamera, onCamera)
            OptionTile(Modifier.weight(1f), "相册", Icons.Filled.Image, onGallery)
            OptionTile(Modifier.weight(1f), "打字", Icons.Filled.Keyboard, onText)
        }
        GhostButton("算了", onDismiss)
    }
}

/** 系统相机/相册打开期间的占位。 */
@Composable
fun PickerLoadingPlaceholder() {
    // Fixed at 240dp with the spinner and text centred, so it fills a steady space while the
    // system picker is open.
    Column(
        modifier = Modifier.fillMaxWidth().height(240.dp),
        verticalArrangement = Arrangement.spacedBy(DSSpacing.md, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = DSColors.sage, strokeWidth = 2.5.dp)
        Text("正在打开…", color = DSColors.textMuted, style = DSText.caption(12.sp))
    }
}

/** 打字记录：输入框 + 按钟点给的快捷词（点一下直接识别）+ 继续。 */
@Composable
fun TextInputPane(
    mode: RecordInputMode,
    textValue: String,
    onTextChange: (String) -> Unit,
    quickChips: List<String>,
    onChipSelect: (String) -> Unit,
    onContinue: () -> Unit,
) {
    // 从拍照/相册转过来打字时换一句引导
    val hint = when (mode) {
        // The when covers every RecordInputMode with no else, so a new mode fails compilation
        // until it gets a hint.
        RecordInputMode.photo, RecordInputMode.album -> "拍不了也没关系，写下来AI一样能算"
        RecordInputMode.text, RecordInputMode.voice -> "吃了什么、练了什么、称了多少，随便写"
    }
    PaneColumn {
        Text(hint, color = DSColors.textMuted, style = DSText.caption(12.sp))
        // A controlled field: the caller keeps the text and must pass each change back through
        // onTextChange, or typing is lost.
        InputBox(
            value = textValue,
            onValueChange = onTextChange,
            placeholder = "比如：一碗牛肉面加一个卤蛋",
        )
        // With no chips, both the label and the chip row are left out.
        if (quickChips.isNotEmpty()) {
            Text("试试这些", color = DSColors.textMuted, style = DSText.caption(11.sp))
            // Scrolls sideways, so a long chip list stays on one line instead of wrapping.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A tap hands the chip's text to onChipSelect, not to onTextChange, so this pane
                // never fills the field itself.
                quickChips.forEach { chip ->
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(DSRadius.pill))
                            .background(DSColors.sageTint)
                            .clickable { onChipSelect(chip) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    ) {
                        Text(chip, color = DSColors.sage, style = DSText.body(13.sp))
                    }
                }
            }
        }
        // onContinue gets no argument, so the caller reads the text it already holds.
        PrimaryButton("让AI看看", onContinue)
    }
}

/** 语音记录：录音按钮 + 波形 + 可改的识别文字 + 清空 / 继续。 */
@Composable
fun VoiceInputPane(
    isRecording: Boolean,
    audioLevel: Float,
    transcript: String,
    onTranscriptChange: (String) -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onClear: () -> Unit,
    onContinue: () -> Unit,
) {
    PaneColumn {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(DSSpacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 不录音时电平为 0，波形停在最低
            VoiceWaveform(audioLevel = if (isRecording) audioLevel else 0f)
            // One button toggles recording. It shows a tomato stop while recording and a sage mic
            // otherwise, and each tap calls the callback that fits the current isRecording.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(if (isRecording) DSColors.tomato else DSColors.sage)
                    .clickable { if (isRecording) onStopRecording() else onStartRecording() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (isRecording) Icons.Filled.Stop else Icons.Filled.Mic,
                    contentDescription = if (isRecording) "停止录音" else "开始录音",
                    tint = Color.White,
                    modifier = Modifier.size(28.dp),
                )
            }
            Text(
                if (isRecording) "正在听…说完点一下" else "点一下开始说",
                color = DSColors.textMuted,
                style = DSText.caption(12.sp),
            )
        }
        // The transcript can be edited by hand, and edits go back through onTranscriptChange like
        // typed text.
        InputBox(
            value = transcript,
            onValueChange = onTranscriptChange,
            placeholder = "说的话会出现在这里，说错了可以直接改",
        )
        Row(horizontalArrangement = Arrangement.spacedBy(DSSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            // Weights 1 and 2 make the continue button twice as wide as the clear button.
            Box(modifier = Modifier.weight(1f)) { GhostButton("清空", onClear) }
            Box(modifier = Modifier.weight(2f)) {
                PrimaryButton("让AI看看") {
                    // 先停掉录音再送去识别
                    if (isRecording) onStopRecording()
                    // onContinue runs right after onStopRecording in the same tap, using the
                    // isRecording value from the last composition.
                    onContinue()
                }
            }
        }
    }
}

/** 识别中：照片预览 + 进度文案 + 取消。 */
@Composable
fun RecognizingPane(
    imageUri: Uri?,
    message: String,
    onCancel: () -> Unit,
) {
    PaneColumn(horizontalAlignment = Alignment.CenterHorizontally) {
        // The preview shows only when imageUri is non-null; otherwise just the spinner, message
        // and cancel remain.
        imageUri?.let { uri ->
            AsyncImage(
                model = uri, contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(18.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        CircularProgressIndicator(modifier = Modifier.size(32.dp), color = DSColors.sage, strokeWidth = 2.5.dp)
        Text(message, color = DSColors.textPrimary, style = DSText.body(14.sp), textAlign = TextAlign.Center)
        GhostButton("取消", onCancel)
    }
}

/** 网络/模型出错：可以用同样的输入再试一次。 */
@Composable
fun NetworkErrorPane(
    onCancel: () -> Unit,
    onRetry: () -> Unit,
) {
    // Neither callback carries data, so retry works from whatever input the caller kept.
    PaneColumn(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.WifiOff, contentDescription = null, tint = DSColors.warning, modifier = Modifier.size(36.dp))
        Text("网络好像不太好", color = DSColors.textPrimary, style = DSText.bodyMedium(16.sp))
        Text("检查一下网络，再试一次", color = DSColors.textMuted, style = DSText.caption(12.sp))
        Row(horizontalArrangement = Arrangement.spacedBy(DSSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f)) { GhostButton("取消", onCancel) }
            Box(modifier = Modifier.weight(1f)) { PrimaryButton("重试", onRetry) }
        }
    }
}

/** 没认出来（空输入、不是食物、太糊等）：显示原因，换一种输入方式或关掉。 */
@Composable
fun RecognitionFailedPane(
    message: String?,
    onSwitchInputMode: (RecordInputMode) -> Unit,
    onDismiss: () -> Unit,
) {
    PaneColumn(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.Info, contentDescription = null, tint = DSColors.warning, modifier = Modifier.size(36.dp))
        Text("没认出来", color = DSColors.textPrimary, style = DSText.bodyMedium(16.sp))
        // A null message leaves out the reason line, and the rest of the pane stays the same.
        message?.let {
            Text(it, color = DSColors.textSecondary, style = DSText.body(13.sp), textAlign = TextAlign.Center)
        }
        Text("换个方式试试", color = DSColors.textMuted, style = DSText.caption(11.sp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Only photo, album and text are offered. Voice has no tile here.
            OptionTile(Modifier.weight(1f), "拍照", Icons.Filled.PhotoCamera) { onSwitchInputMode(RecordInputMode.photo) }
            OptionTile(Modifier.weight(1f), "相册", Icons.Filled.Image) { onSwitchInputMode(RecordInputMode.album) }
            OptionTile(Modifier.weight(1f), "打字", Icons.Filled.Keyboard) { onSwitchInputMode(RecordInputMode.text) }
        }
        GhostButton("算了", onDismiss)
    }
}

// ---- 共用小件 ----------------------------------------------------------------

@Composable
private fun PaneColumn(
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable () -> Unit,
) {
    // Shared pane frame: full width, xxl side padding, md top, xxl bottom, and md gaps between
    // children.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DSSpacing.xxl)
            .padding(top = DSSpacing.md, bottom = DSSpacing.xxl),
        verticalArrangement = Arrangement.spacedBy(DSSpacing.md),
        horizontalAlignment = horizontalAlignment,
    ) { content() }
}

@Composable
private fun InputBox(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    // The box is clipped, filled and bordered on the same rounded shape, and it grows past 110dp
    // as the text wraps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 110.dp)
            .clip(RoundedCornerShape(DSRadius.md))
            .background(Color.White)
            .border(1.dp, DSColors.sage.copy(alpha = 0.3f), RoundedCornerShape(DSRadius.md))
            .padding(12.dp),
    ) {
        // 占位文字画在输入框下面，只在为空时显示
        if (value.isEmpty()) {
            Text(placeholder, color = DSColors.textMuted, style = DSText.body(15.sp))
        }
        // BasicTextField draws no placeholder or decoration, so the text above is layered under it
        // in the same Box.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(fontSize = 15.sp, color = DSColors.textPrimary),
        )
    }
}

@Composable
private fun OptionTile(modifier: Modifier, label: String, icon: ImageVector, onClick: () -> Unit) {
    // The caller's modifier goes first, so the weight set by the Row applies before the tile's own
    // styling.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(DSRadius.lg))
            .background(DSColors.cardSubtle)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, contentDescription = null, tint = DSColors.sage, modifier = Modifier.size(24.dp))
        Text(label, color = DSColors.textPrimary, style = DSText.label(13.sp))
    }
}

@Composable
private fun PrimaryButton(title: String, onClick: () -> Unit) {
    // Fills the width it is given. In the shared two-button rows, a weighted Box sets that width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(DSRadius.pill))
            .background(DSColors.sage)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(title, color = Color.White, style = DSText.bodyMedium(15.sp)) }
}

@Composable
private fun GhostButton(title: String, onClick: () -> Unit) {
    // Same size and shape as PrimaryButton but outlined, for the secondary choice.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(DSRadius.pill))
            .border(1.5.dp, DSColors.sage.copy(alpha = 0.35f), RoundedCornerShape(DSRadius.pill))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(title, color = DSColors.sage, style = DSText.bodyMedium(15.sp)) }
}
