package com.ixvatro.lpt.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvatro.lpt.session.SessionController

/**
 * Displays controller state and routes every edit through the callbacks. The two disabled text
 * fields only mirror state and ignore input.
 */
@Composable
fun SessionScreen(
    controller: SessionController,
    onRecordFirstImpression: (String, FirstImpressionSource) -> Unit,
    onSaveExpectation: (String) -> Unit,
    onAddFragment: (String) -> Unit,
    onGetSuggestions: () -> Unit,
    onStartFocus: () -> Unit,
    onPause: () -> Unit,
    onUseTimeUp: () -> Unit,
    onEnd: (Boolean) -> Unit,
    onAbortNoTrace: () -> Unit,
) {
    val state by controller.state.collectAsState()
    // Ticks once per second (see the loop below), so the focus clock recomputes while focusing
    // without any state change from the controller.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var expectationDraft by remember { mutableStateOf(state.task?.taskName ?: "") }
    var fragmentDraft by remember { mutableStateOf("") }
    var showEnd by remember { mutableStateOf(false) }
    var showAbort by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()

    // Also runs on first composition. After that it replaces any unsaved expectation draft with
    // the new task's name whenever taskId changes.
    LaunchedEffect(state.taskId) {
        expectationDraft = state.task?.taskName ?: ""
    }
    // Runs for as long as the screen stays composed and is cancelled when it leaves composition.
    LaunchedEffect(Unit) {
        while (true) { nowMs = System.currentTimeMillis(); kotlinx.coroutines.delay(1000) }
    }

    Column(Modifier.fillMaxSize().padding(14.dp).verticalScroll(scroll)) {
        // 状态栏
        Row(verticalAlignment = Alignment.CenterVertically) {
            AssistChip({}, { Text(state.status.label) })
            Spacer(Modifier.width(8.dp))
            val task = state.task
            // The clock shows only while FOCUSING or PAUSED. In other statuses, or with no task,
            // the row holds just the status chip.
            if (task != null && (state.status == TaskStatus.FOCUSING || state.status == TaskStatus.PAUSED)) {
                val eff = task.effectiveFocusMs(nowMs)
                // Once timeUpAtEpochMillis is set, the planned duration is dropped and the clock
                // turns error-coloured.
                val overtime = task.timeUpAtEpochMillis != null
                Text(
                    if (overtime) "专注 ${formatClock(eff)}（超时）" else "专注 ${formatClock(eff)} / ${formatMs(task.focusDurationMs)}",
                    style = MaterialTheme.typography.labelLarge,
                    color = if (overtime) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // 第一印象（1-20字）
        OutlinedTextField(
            value = state.firstImpression, onValueChange = {},
            label = { Text(if (state.firstImpressionSkipped) "第一印象（已跳过）" else "第一印象（目标/此刻感受，1-20字）") },
            singleLine = true, enabled = false, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // This draft is local and is not cleared after saving. An edit that would pass 20
        // characters is rejected whole, so pasting 25 characters leaves the field unchanged rather
        // than truncating it.
        var impression by remember { mutableStateOf("") }
        OutlinedTextField(
            value = impression, onValueChange = { if (it.length <= 20) impression = it },
            label = { Text("输入第一印象") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { onRecordFirstImpression(impression, FirstImpressionSource.TEXT) }) { Text("保存印象") }
            Spacer(Modifier.width(4.dp))
            TextButton(onClick = { onSaveExpectation(impression) }) { Text("设为预期行动（状态卡）") }
            Spacer(Modifier.width(4.dp))
            // Skip still hands over whatever is in the draft, together with the SKIPPED source.
            TextButton(onClick = { onRecordFirstImpression(impression, FirstImpressionSource.SKIPPED) }) { Text("跳过") }
        }

        Spacer(Modifier.height(16.dp))

        // 预期行动
        Text("预期行动（状态卡看，决策点辅助）", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        // A blank or whitespace-only expectedAction falls back to the first impression.
        OutlinedTextField(
            value = state.expectedAction.ifBlank { state.firstImpression },
            onValueChange = {}, enabled = false, singleLine = true, modifier = Modifier.fillMaxWidth(),
            label = { Text("接下来我要做⋯⋯（默认=第一印象，可另设）") },
        )
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = expectationDraft, onValueChange = { expectationDraft = it },
                modifier = Modifier.weight(1f), singleLine = true,
                placeholder = { Text("另设（优先于第一印象）") },
            )
            Spacer(Modifier.width(4.dp))
            TextButton(
                onClick = { onSaveExpectation(expectationDraft) },
                enabled = expectationDraft.isNotBlank(),
            ) { Text("保存") }
        }

        Spacer(Modifier.height(16.dp))

        // 知识碎片
        Card {
            Column(Modifier.padding(14.dp)) {
                Text("知识碎片（${state.fragments.size}）", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = fragmentDraft, onValueChange = { fragmentDraft = it },
                        modifier = Modifier.weight(1f), singleLine = true,
                        label = { Text("新碎片") },
                    )
                    Spacer(Modifier.height(0.dp))
                    // The callback receives the text untrimmed. The draft is cleared only after
                    // the callback returns.
                    TextButton(
                        onClick = {
                            onAddFragment(fragmentDraft)
                            fragmentDraft = ""
                        },
                        enabled = fragmentDraft.isNotBlank(),
                    ) { Text("添加") }
                }
                // Numbering is 1-based, so the first fragment shows as "1.".
                state.fragments.forEachIndexed { index, item ->
                    Spacer(Modifier.height(8.dp))
                    Row {
                        Text(
                            "${index + 1}.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(Modifier.height(0.dp))
                        Text(
                            item.content,
                            modifier = Modifier.padding(start = 6.dp),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
    }
}
