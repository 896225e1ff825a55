/*
 * Shows a two-step phone-number login inside a modal bottom sheet that switches between a phone
 * step and a code step on the codeSent flag. All form state lives in remembered locals, and a
 * single action button drives both steps by launching ApiClient calls on a coroutine scope tied to
 * the composition. A successful login stores tokens through AppViewModel, may copy the server
 * profile into it, and then calls onDismiss. FitTextField is the shared input that both steps
 * render.
 */
package com.dortavia.aifit.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortavia.aifit.data.network.ApiClient
import com.dortavia.aifit.ui.AppViewModel
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText

import kotlinx.coroutines.launch

/**
 * 手机号登录 / 注册弹窗。
 *
 * 流程：
 * 1. 输入手机号 → 点击"发送验证码"
 * 2. 输入 6 位验证码 → 点击"登录"
 * 3. 新用户直接关闭弹窗；老用户先拉取服务端 profile
 *
 * 服务端返回开发模式验证码时，UI 上会直接给出提示。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginSheet(
    app: AppViewModel,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded makes the sheet open fully, so the half-height state is never shown.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // This flag picks the step: false shows the phone field, and true shows the code field plus
    // the re-enter link.
    var codeSent by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // This holds the code that sendCode returned, if any. It is shown only in the code step and
    // cleared when the user goes back to the phone step.
    var devCode by remember { mutableStateOf<String?>(null) }

    // 手机号：11 位纯数字
    val phoneValid = phone.length == 11 && phone.all { it.isDigit() }
    // Both checks count characters and digits only, so "123456" passes for the code while "12345"
    // or "12345a" fail.
    val codeValid = code.length == 6 && code.all { it.isDigit() }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = DSColors.background
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = DSSpacing.xxl, vertical = DSSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(DSSpacing.xl)
        ) {
            Column {
                Text("LOGIN", color = DSColors.textMuted, style = DSText.label(11.sp).copy(letterSpacing = 2.sp))
                Spacer(Modifier.height(8.dp))
                Text(if (codeSent) "输入验证码" else "登录 / 注册", color = DSColors.textPrimary, style = DSText.heading(26.sp))
                Spacer(Modifier.height(6.dp))
                Text(
                    if (codeSent) "已发送到 $phone" else "手机号绑定后即可使用 AI 识别和定制菜单",
                    color = DSColors.textSecondary, style = DSText.body(13.sp)
                )
            }

            if (!codeSent) {
                // The length test runs on the raw input before filtering. A paste like
                // "138-0013-8000" (13 chars) is rejected whole, while "138 0013" (8 chars) becomes
                // "1380013".
                FitTextField(
                    value = phone,
                    onChange = { if (it.length <= 11) phone = it.filter { ch -> ch.isDigit() } },
                    placeholder = "11 位手机号",
                    keyboardType = KeyboardType.Phone
                )
            } else {
                // Same guard as the phone field but capped at 6. NumberPassword asks for a numeric
                // keyboard with masked input.
                FitTextField(
                    value = code,
                    onChange = { if (it.length <= 6) code = it.filter { ch -> ch.isDigit() } },
                    placeholder = "6 位验证码",
                    keyboardType = KeyboardType.NumberPassword
                )
                // The hint appears only when sendCode returned a non-null devCode.
                devCode?.let {
                    Text(
                        "🔧 开发模式验证码: $it",
                        color = DSColors.warning,
                        style = DSText.caption(11.sp)
                    )
                }
            }

            if (error.isNotEmpty()) {
                Text(error, color = DSColors.danger, style = DSText.caption(13.sp))
            }

            // The loading check blocks a second tap while a request is in flight. Validity is
            // checked only for the field of the current step.
            val canPress = !loading && (if (codeSent) codeValid else phoneValid)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(DSRadius.pill))
                    .background(if (canPress) DSColors.avocado700 else DSColors.textDisabled)
                    .clickable(enabled = canPress) {
                        // The request runs on the composition's scope, so the state writes below
                        // land back in this sheet's remembered values.
                        scope.launch {
                            // The previous error is cleared first, so a retry does not keep
                            // showing a stale message.
                            error = ""
                            loading = true
                            try {
                                if (!codeSent) {
                                    val res = ApiClient.sendCode(phone)
                                    // The step flips only after sendCode returns. If it throws,
                                    // the phone step stays and the catch shows the message.
                                    devCode = res.devCode
                                    codeSent = true
                                } else {
                                    val res = ApiClient.login(phone, code)
                                    // Tokens and user id are saved before the profile fetch, which
                                    // reuses the same access token.
                                    app.saveLogin(res.accessToken, res.refreshToken, res.user.id)
                                    // 老用户回拉服务端已有的 profile
                                    if (!res.isNewUser) {
                                        // A failed profile fetch is swallowed to null, so login
                                        // still completes and the sheet still closes without
                                        // server profile data.
                                        runCatching { ApiClient.getProfile(res.accessToken) }.getOrNull()
                                            ?.let { app.applyServerProfile(it) }
                                    }
                                    // The sheet closes only on the login path. Sending a code
                                    // keeps it open for the second step.
                                    onDismiss()
                                }
                            } catch (e: Throwable) {
                                // The exception's message, else a generic fallback, so the error
                                // line is never blank after a failure.
                                error = e.message ?: "请求失败"
                            } finally {
                                // This runs on success and failure alike, so the button re-enables
                                // after any outcome.
                                loading = false
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    when {
                        // Order matters: loading is tested together with codeSent first, so each
                        // step gets its own in-progress label.
                        loading && codeSent -> "登录中..."
                        loading -> "发送中..."
                        codeSent -> "登录"
                        else -> "发送验证码"
                    },
                    color = DSColors.cardBackground,
                    style = DSText.title2(16.sp)
                )
            }

            if (codeSent) {
                Text(
                    "重填手机号",
                    color = DSColors.textMuted,
                    style = DSText.caption(13.sp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Going back keeps the typed phone for editing but drops the code, the
                            // dev hint and any error.
                            codeSent = false
                            code = ""
                            devCode = null
                            error = ""
                        }
                )
            }

            // This adds extra bottom padding below the last control.
            Spacer(Modifier.height(DSSpacing.lg))
        }
    }
}

/**
 * A stateless single-line field. The caller owns the value and decides in onChange what to accept,
 * and the border and cursor take the accent colour when focused.
 */
@Composable
private fun FitTextField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = DSColors.textMuted, style = DSText.body(14.sp)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(DSRadius.lg),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = DSColors.avocado700,
            unfocusedBorderColor = DSColors.divider,
            focusedTextColor = DSColors.textPrimary,
            unfocusedTextColor = DSColors.textPrimary,
            cursorColor = DSColors.avocado700
        )
    )
}
