package com.ixvatro.lpt.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvatro.lpt.data.ReportSections
import com.ixvatro.lpt.session.SessionController
import com.ixvatro.lpt.util.formatDuration
import kotlinx.coroutines.delay

/** 误操作作废的固定输入检验短语（防误触）。 */
private const val MISOPERATION_PHRASE = "我误操作导致开启了本次学习"

/**
 * 会话屏：单一活动会话的完整界面。
 *
 * - [openEndDialog] 为 true 时，进入即弹结束流程。
 * - 本屏自身驱动 1Hz 重组，显示「有效学习时间」。
 */
@Composable
fun SessionScreen(
    state: SessionController.State,
    openEndDialog: Boolean,
    onConsumeOpenEnd: () -> Unit,
    onTogglePause: () -> Unit,
    onEnd: (ReportSections) -> Unit,
    onAbort: (reason: String) -> Unit,
    onSaveExpectation: (String) -> Unit,
    onAddFragment: (String) -> Unit,
    onShowOverlay: () -> Unit,
    onGenerateDraft: () -> Unit,
    onBack: () -> Unit,
) {
    // 1Hz 驱动 有效学习时间 重组。
    var nowMs by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Keyed on status, so the one-second loop restarts whenever status changes. It keeps ticking
    // while paused too, so effectiveSeconds decides whether time accrues. elapsedRealtime is
    // monotonic, so wall-clock changes never move the display.
    LaunchedEffect(state.status) {
        while (true) { delay(1000); nowMs = SystemClock.elapsedRealtime() }
    }
    // Recomputed on every tick because nowMs is read here. At most one second stale between ticks.
    val seconds = state.effectiveSeconds(nowMs)

    // Every status other than ONGOING is shown as paused. That covers the timer label and colour
    // and the toggle button text.
    val ongoing = state.status == SessionController.Status.ONGOING
    // Seeded once from state. Any later change to state.expectation overwrites the draft and drops
    // unsaved edits.
    var expectationDraft by remember { mutableStateOf(state.expectation) }
    // 预期变化时同步草稿。
    LaunchedEffect(state.expectation) { expectationDraft = state.expectation }
    var fragmentDraft by remember { mutableStateOf("") }

    var showEnd by remember { mutableStateOf(false) }
    var showAbort by remember { mutableStateOf(false) }

    // 进入即弹结束流程，并消费该请求。
    LaunchedEffect(openEndDialog) {
        // The request is consumed right after the dialog is opened, so recomposing with the same
        // flag does not reopen it. When the flag is false, nothing happens.
        if (openEndDialog) { showEnd = true; onConsumeOpenEnd() }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 预期门禁未填写前不可离开。
            TextButton(onClick = onBack, enabled = !state.expectationRequired) { Text("返回") }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = state.taskName ?: "学习会话",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = state.sessionNum ?: "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (state.busy) {
                CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // ── 计时 ──
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = if (ongoing) "有效学习时间" else "已暂停 · 有效学习时间",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = formatDuration(seconds),
                        color = if (ongoing) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 44.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "状态：" + statusLabel(state.status),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // ── 主操作：暂停/继续 + 结束 ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = onTogglePause,
                    modifier = Modifier.weight(1f),
                    enabled = !state.busy,
                ) { Text(if (ongoing) "暂停" else "继续") }
                Button(
                    onClick = { showEnd = true },
                    modifier = Modifier.weight(1f),
                    enabled = !state.busy,
                ) { Text("结束") }
            }

            // 误操作作废：仅 0 fragment 可用。
            OutlinedButton(
                onClick = { showAbort = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy && state.fragments.isEmpty(),
            ) { Text(if (state.fragments.isEmpty()) "误操作结束（零数据）" else "误操作结束（已产生碎片，不可用）") }
            OutlinedButton(
                onClick = onShowOverlay,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("悬浮窗") }

            // ── 预期（可在会话中修改）──
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text("本次学习预期", style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = expectationDraft,
                        onValueChange = { expectationDraft = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("预期") },
                        minLines = 2,
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        Button(
                            onClick = { onSaveExpectation(expectationDraft) },
                        ) { Text("保存") }
                    }
                }
            }

            // ── 碎片：一行一条 ──
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text("碎片（${state.fragments.size}）", style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(6.dp))
                    if (state.fragments.isEmpty()) {
                        Text(
                            text = "暂无。碎片可在会话内零散添加，自动加戳，日报以其为蓝本。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        // A divider goes between entries only, never above the first.
                        state.fragments.forEachIndexed { i, f ->
                            if (i > 0) HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                            Text(
                                text = f.timestamp?.take(16)?.replace("T", " ") ?: "—",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            Text(text = f.content, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        OutlinedTextField(
                            value = fragmentDraft,
                            onValueChange = { fragmentDraft = it },
                            modifier = Modifier.weight(1f),
                        )
                        // Only an empty draft is blocked; whitespace-only text can be added. The
                        // field is cleared right after the callback, whatever the callback does
                        // with it.
                        Button(
                            onClick = {
                                onAddFragment(fragmentDraft)
                                fragmentDraft = ""
                            },
                            enabled = fragmentDraft.isNotEmpty(),
                        ) { Text("添加") }
                    }
                }
            }

            state.error?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            state.notice?.let {
                Text(text = it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // 预期门禁：未填写预期时弹出。
    if (state.expectationRequired) {
        // This gate is drawn after the main content and after any other dialog state is set. It
        // shows whenever expectationRequired is true, independent of showEnd and showAbort. The
        // back button above is disabled under the same condition.
        ExpectationGateDialog(
            state.busy,
            state.error,
            onSaveExpectation,
            onAbort,
        )
    }
    if (showEnd) {
        // The whole state is passed so the dialog can read live values such as busy and fragments.
        EndSessionDialog(
            state,
            { showEnd = false },
            { sections ->
                onEnd(sections)
                // The dialog closes only after onEnd has been called with the sections. Dismissing
                // through the first lambda closes it without ending.
                showEnd = false
            },
            onGenerateDraft,
        )
    }
    if (showAbort) {
        // Reached only through the zero-fragment button. Busy is passed so the dialog can reflect
        // an in-flight request.
        AbortSessionDialog(
            state.busy,
            { showAbort = false },
            { reason ->
                onAbort(reason)
                // Closed after onAbort is invoked with the reason. The gate dialog calls onAbort
                // directly instead.
                showAbort = false
            },
        )
    }
}
