package com.ixvatro.lpt.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvatro.lpt.session.ReportSections
import com.ixvatro.lpt.session.SessionController

/**
 * Input is trimmed before comparison, but this constant is not, so it must carry no leading or
 * trailing whitespace or the confirm button can never enable.
 */
private val MISOPERATION_PHRASE = "永久删除本次会话与学习预期"

@Composable
private fun EndSessionDialogConfirmButton(
    onConfirm: (ReportSections) -> Unit,
    busy: Boolean,
    summary: MutableState<String>,
    verdict: MutableState<String>,
    freeText: MutableState<String>,
) = Button(
    onClick = { endSessionDialogConfirm(onConfirm, summary, verdict, freeText) },
    enabled = !busy,
) { Text("保存/终止") }

/**
 * The states are read at click time, so the latest edits are submitted even if no recomposition
 * ran since typing.
 */
private fun endSessionDialogConfirm(
    onConfirm: (ReportSections) -> Unit,
    summary: MutableState<String>,
    verdict: MutableState<String>,
    freeText: MutableState<String>,
) = onConfirm(currentSections(summary, verdict, freeText))

private fun endSessionDialogGenerateDraft(
    onGenerateDraft: () -> Unit,
    confirmRegenerate: MutableState<Boolean>,
) {
    // Cleared before the call, so the regenerate prompt closes even if onGenerateDraft throws.
    confirmRegenerate.value = false
    onGenerateDraft()
}

/** 误操作弹窗：须输入确认语，并提示不产生碎片和报告、不可恢复。
 *  确认语去除首尾空白后与 MISOPERATION_PHRASE 一致时确认钮才可用。 */
@Composable
private fun AbortSessionDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Survives recomposition only while the dialog stays composed; each new opening starts empty.
    val phrase = remember { mutableStateOf("") }
    // onConfirm receives the untrimmed text; only the enabled check trims it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(phrase.value) },
                enabled = !busy && phrase.value.trim() == MISOPERATION_PHRASE,
            ) { Text("误操作") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("终止本次会话？") },
        text = {
            Column {
                Text(
                    "此操作会删除本次会话与学习预期，不产生碎片和报告，且不可恢复。",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "请输入确认语：$MISOPERATION_PHRASE",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = phrase.value,
                    onValueChange = { phrase.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("确认语") },
                    singleLine = true,
                )
            }
        },
    )
}

/**
 * No else branch, so any new Status value needs a label here before this compiles.
 */
private fun statusLabel(status: SessionController.Status): String = when (status) {
    SessionController.Status.ONGOING -> "进行中"
    SessionController.Status.PAUSED -> "已暂停"
    SessionController.Status.ENDED -> "已结束"
    SessionController.Status.NONE -> "无"
}
