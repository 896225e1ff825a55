/*
 * Shows the AI coach chat screen: the message list, a waiting indicator, an attachment preview and
 * an input row. Messages and the thinking flag come from app.chatSession, while the typed text and
 * one pending image live in local Compose state. An image picked from the gallery is shrunk and
 * JPEG-encoded to a base64 string by compressUriToBase64. decodeBase64 turns that string back into
 * a bitmap for the preview. On send, both values go to chatSession.sendUser inside the lambda
 * given to app.requireMembership, and the drafts are cleared there. A prompt queued on the view
 * model prefills the input, and the list scrolls to the newest message whenever the count changes.
 */
package com.dortavia.aifit.ui.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dortavia.aifit.FitMealApplication
import com.dortavia.aifit.data.models.ChatMessage
import com.dortavia.aifit.data.models.ChatRole
import com.dortavia.aifit.ui.AppViewModel
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText
import java.io.ByteArrayOutputStream

/**
 * The draft text and pending image are held with remember, so they belong to this composition. The
 * message list and thinking flag are read from flows with lifecycle-aware collection.
 */
@Composable
fun AIChatTab(app: AppViewModel) {
    val messages by app.chatSession.messages.collectAsStateWithLifecycle()
    val isThinking by app.chatSession.isThinking.collectAsStateWithLifecycle()
    val pendingPrompt by app.pendingAIPrompt.collectAsStateWithLifecycle()
    var input by remember { mutableStateOf("") }
    var pendingImage by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    // A cancelled pick gives a null uri and leaves any existing attachment untouched. A uri that
    // fails to open or decode sets pendingImage to null and replaces the previous attachment.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        uri?.let { pendingImage = compressUriToBase64(it) }
    }

    // Pre-fill the input from a pending prompt, then consume it
    LaunchedEffect(pendingPrompt) {
        // A queued prompt replaces whatever the user had already typed, and a null value does
        // nothing.
        pendingPrompt?.let {
            input = it
            app.consumePendingPrompt()
        }
    }

    // This is keyed on the count, not the list, so content changes that keep the size do not
    // scroll. With 5 messages it targets index 4, the last message rather than the thinking
    // indicator after it.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(DSColors.background)) {
        Text(
            "AI 教练",
            modifier = Modifier.padding(DSSpacing.lg),
            color = DSColors.textPrimary,
            style = DSText.heading(28.sp)
        )

        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The thinking indicator exists only inside the LazyColumn branch. While no messages
            // exist, the hint is shown even when isThinking is true.
            if (messages.isEmpty()) {
                Text(
                    "和我聊聊：今天吃了什么？要不要换个早餐？",
                    modifier = Modifier.align(Alignment.Center).padding(DSSpacing.xxl),
                    color = DSColors.textMuted,
                    style = DSText.body(14.sp)
                )
            } else {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(horizontal = DSSpacing.lg),
                    verticalArrangement = Arrangement.spacedBy(DSSpacing.md)
                ) {
                    // Items are keyed by message id so rows keep their identity as messages are
                    // appended. Ids must be unique, because LazyColumn rejects duplicate keys at
                    // runtime.
                    items(messages, key = { it.id }) { m ->
                        MessageBubble(m)
                    }
                    // The indicator is a trailing extra item, drawn after the last message while a
                    // reply is pending.
                    if (isThinking) {
                        item { ThinkingIndicator() }
                    }
                }
            }
        }

        // Image preview
        pendingImage?.let { b64 ->
            val bmp = remember(b64) { decodeBase64(b64) }
            // The bitmap is remembered per base64 string, so the decode runs once per attachment,
            // not on every recomposition. If decoding returns null, only the close button is drawn
            // in the 60dp box.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = DSSpacing.md).padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(60.dp).clip(RoundedCornerShape(DSRadius.md)),
                    contentAlignment = Alignment.TopEnd,
                ) {
                    if (bmp != null) {
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // The close button overlays the top-end corner of the thumbnail. Tapping it
                    // drops the attachment without touching the typed text.
                    Box(
                        modifier = Modifier
                            .padding(2.dp)
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(DSColors.textPrimary.copy(alpha = 0.7f))
                            .clickable { pendingImage = null },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = Color.White,
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                Text("附件已就绪", color = DSColors.textMuted, style = DSText.caption(12.sp))
            }
        }

        // Input row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DSColors.background)
                .padding(DSSpacing.md),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ImageOnly limits the system picker to images, so the compressor only ever receives
            // image uris from here.
            IconButton(
                onClick = {
                    galleryLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                }
            ) {
                Icon(
                    imageVector = Icons.Default.Photo,
                    contentDescription = "图片",
                    tint = DSColors.avocado700,
                )
            }

            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(DSRadius.pill))
                    .background(DSColors.cardSubtle)
                    .padding(horizontal = DSSpacing.lg, vertical = DSSpacing.md)
            ) {
                // The placeholder shares the Box with the text field and sits beneath it. It is
                // only drawn while the draft is empty.
                if (input.isEmpty()) {
                    Text(
                        "输入消息…",
                        color = DSColors.textMuted,
                        style = DSText.body(14.sp),
                    )
                }
                BasicTextField(
                    value = input,
                    onValueChange = { input = it },
                    textStyle = TextStyle(
                        color = DSColors.textPrimary,
                        fontSize = 14.sp,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            Spacer(Modifier.width(8.dp))
            // Sending needs non-blank text or an attachment, and no reply in progress. For
            // example, "  " with no image gives false, while "  " with an image gives true and
            // sends an empty string after trimming.
            val canSend = (input.isNotBlank() || pendingImage != null) && !isThinking
            IconButton(
                onClick = {
                    app.requireMembership {
                        // The drafts are cleared only inside the lambda after sendUser. If
                        // requireMembership does not invoke the lambda, the text and image remain
                        // for another try.
                        app.chatSession.sendUser(input.trim(), pendingImage)
                        input = ""
                        pendingImage = null
                    }
                },
                enabled = canSend
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Send,
                    contentDescription = "发送",
                    tint = if (canSend) DSColors.avocado700 else DSColors.textMuted
                )
            }
        }
    }
}

@Composable
private fun MessageBubble(msg: ChatMessage) {
    // Every role other than ChatRole.user is styled as the other side: start-aligned, on the card
    // background, with primary text.
    val isUser = msg.role == ChatRole.user
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The 280dp cap makes long text wrap inside the bubble instead of spanning the row.
        Box(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(DSRadius.lg))
                .background(if (isUser) DSColors.avocado700 else DSColors.cardBackground)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                msg.text,
                color = if (isUser) DSColors.cardBackground else DSColors.textPrimary,
                style = DSText.body(14.sp),
            )
        }
    }
}

@Composable
private fun ThinkingIndicator() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(DSRadius.lg))
                .background(DSColors.cardBackground)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text("思考中…", color = DSColors.textMuted, style = DSText.body(14.sp))
        }
    }
}

/**
 * The stream is read through the application's content resolver. The function returns null when
 * the uri cannot be opened or the bytes do not decode to a bitmap. Otherwise it scales the longer
 * side down to maxDim while keeping the aspect ratio, and it never enlarges. For example,
 * 4000x3000 has ratio 1.333 and becomes 896x672; 1000x2000 has ratio 0.5 and becomes 448x896;
 * 600x400 stays 600x400.
 */
private fun compressUriToBase64(uri: Uri, maxDim: Int = 896, quality: Int = 75): String? {
    val ctx = FitMealApplication.instance
    val stream = ctx.contentResolver.openInputStream(uri) ?: return null
    val bmp = stream.use { BitmapFactory.decodeStream(it) } ?: return null
    val ratio = bmp.width.toFloat() / bmp.height
    // A square image takes the width branch, so both sides end up at min(side, maxDim).
    val (w, h) = if (bmp.width >= bmp.height) {
        val w = minOf(bmp.width, maxDim)
        w to (w / ratio).toInt()
    } else {
        val h = minOf(bmp.height, maxDim)
        (h * ratio).toInt() to h
    }
    // createScaledBitmap may return the source itself when the size is unchanged. The identity
    // check keeps that one object from being recycled twice.
    val scaled = Bitmap.createScaledBitmap(bmp, w, h, true)
    val baos = ByteArrayOutputStream()
    // JPEG carries no alpha channel, so transparent areas lose their transparency in the encoded
    // result.
    scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos)
    if (scaled !== bmp) scaled.recycle()
    bmp.recycle()
    // NO_WRAP keeps the string on one line, and decodeBase64 decodes with the same flag.
    return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
}

/**
 * Malformed base64 throws and is turned into null by runCatching. Valid base64 that is not an
 * image makes decodeByteArray return null, so the caller gets null in both cases.
 */
private fun decodeBase64(b64: String): Bitmap? = runCatching {
    val bytes = Base64.decode(b64, Base64.NO_WRAP)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}.getOrNull()
