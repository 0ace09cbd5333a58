package com.ixvatro.lpt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvatro.lpt.data.ReportSections
import com.ixvatro.lpt.session.SessionController

@Composable
private fun EndSessionDialog(
    state: SessionController.State,
    onDismiss: () -> Unit,
    onConfirm: (ReportSections) -> Unit,
    onGenerateDraft: () -> Unit
) {
    // These fields live only while the dialog is composed. Dismissing discards edits, and
    // reopening starts blank unless a draft refills them.
    var summary by remember { mutableStateOf("") }
    var verdict by remember { mutableStateOf("") }
    var free by remember { mutableStateOf("") }
    // 是否显示「重新酝酿」前的二次确认弹窗
    var confirmRegenerate by remember { mutableStateOf(false) }

    fun currentSections() = ReportSections(summary, verdict, free)

    // 三栏都空、有片段且还没有草稿时，打开弹窗即自动生成一次草稿
    val hasFragments = state.fragments.isNotEmpty()
    // Runs once each time the dialog enters composition, when the fields are still empty, so in
    // practice the fragments and draft checks decide it. Reopening after a draft exists skips the
    // request.
    LaunchedEffect(Unit) {
        if (currentSections().allBlank && hasFragments && state.draft == null) onGenerateDraft()
    }
    // 草稿到达后填入三个字段（覆盖当前内容）
    val draft = state.draft
    // Keyed on the draft value, so this also runs on first composition. An existing draft refills
    // the fields on every open, and any new draft replaces what the user typed.
    LaunchedEffect(draft) {
        state.draft?.let { d ->
            summary = d.sessionSummary
            verdict = d.expectationVerdict
            free = d.freeSummary
        }
    }

    // Confirm stays disabled while sessionId is null. It can submit all-blank sections; the label
    // then switches to manual entry.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // 三栏都空时显「手动输入并结束」，否则显「保存并结束」
            val current = ReportSections(summary, verdict, free)
            val label = if (current.allBlank) "手动输入并结束" else "保存并结束"
            Button(
                onClick = { onConfirm(current) },
                enabled = state.sessionId != null
            ) { Text(label) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("结束会话", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Rebuilt on every recomposition, including each keystroke in the fields below.
                val resultText = buildSessionResultText(state.fragments, state.assessments, state.planSteps)
                Text(resultText, style = MaterialTheme.typography.bodySmall)

                Text(
                    "剧情小结（AI 由上述事实草稿生成，可编辑；几项信息均选填）",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Order matters: busy hides any stale error, and an error replaces the
                    // generate buttons until a retry.
                    when {
                        state.draftBusy -> {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("AI 正在酝酿小结…", style = MaterialTheme.typography.bodySmall)
                        }
                        state.draftError != null -> {
                            // Weight lets a long error message wrap instead of pushing the retry
                            // button out of the row.
                            Text("酝酿小结出错：${state.draftError}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                            TextButton(onClick = onGenerateDraft) { Text("点击重试") }
                        }
                        // 有片段时重新酝酿会覆盖已编辑的文字，先弹二次确认
                        hasFragments -> TextButton(onClick = { confirmRegenerate = true }) { Text("重新酝酿小结（可选）") }
                        else -> TextButton(onClick = onGenerateDraft) { Text("酝酿小结（可选）") }
                    }
                }

                OutlinedTextField(value = summary, onValueChange = { summary = it }, label = { Text("会话小结") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                OutlinedTextField(value = verdict, onValueChange = { verdict = it }, label = { Text("完成情况 / 是否达成预期") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                OutlinedTextField(value = free, onValueChange = { free = it }, label = { Text("自由总结（其他想补充的）") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
            }
        }
    )

    // 重新酝酿前的二次确认，确认后覆盖已有文字
    if (confirmRegenerate) {
        // Shown on top of the end-session dialog, whose state stays intact. Cancel only clears the
        // flag.
        AlertDialog(
            onDismissRequest = { confirmRegenerate = false },
            confirmButton = {
                Button(onClick = { confirmRegenerate = false; onGenerateDraft() }) { Text("覆盖") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRegenerate = false }) { Text("取消") }
            },
            title = { Text("重新酝酿小结？") },
            text = { Text("已有内容。重试会用 AI 重生成，并覆盖上面已有（含你编辑过的）文字。") }
        )
    }
}
