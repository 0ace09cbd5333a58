package com.ixvatro.lpt.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The prompt shows this same constant, so the displayed phrase and the checked phrase cannot drift
 * apart.
 */
private val MISOPERATION_PHRASE = "误操作"

// ───────────────────────── 预期门禁 / 误操作 ─────────────────────────

@Composable
private fun ExpectationGateDialog(
    phase: GatePhase,
    error: String?,
    busy: Boolean,
    onSave: (String) -> Unit,
    onAbort: (String) -> Unit,
) {
    var text by remember { mutableStateOf("") }
    var phrase by remember { mutableStateOf("") }
    // 误操作模式：需抄写确认语才能放弃本次会话
    var abortMode by remember { mutableStateOf(false) }

    // The dialog shows only in these two phases. Otherwise every field is reset and nothing is
    // drawn, so the next time it appears it opens empty rather than holding an old draft or
    // phrase.
    val visible = phase == GatePhase.NeedExpectation || phase == GatePhase.NeedSessionEnding
    if (!visible) {
        text = ""
        phrase = ""
        abortMode = false
        return
    }

    // Dismissing never hides the dialog, because visibility follows the phase. In abort mode it
    // goes back to the expectation form and keeps the typed expectation. Otherwise it clears that
    // draft.
    AlertDialog(
        onDismissRequest = {
            phrase = ""
            if (abortMode) {
                abortMode = false
            } else {
                text = ""
            }
        },
        confirmButton = {
            if (abortMode) {
                // Surrounding whitespace is ignored, but the rest must equal MISOPERATION_PHRASE
                // exactly. Any other input keeps the button disabled.
                Button(
                    onClick = { onAbort(phrase) },
                    enabled = !busy && phrase.trim() == MISOPERATION_PHRASE,
                ) {
                    Text("确认删除")
                }
            } else {
                // A blank expectation cannot be saved. The text is passed on untrimmed.
                Button(
                    onClick = { onSave(text) },
                    enabled = !busy && text.isNotBlank(),
                ) {
                    Text("保存")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { abortMode = !abortMode }) {
                Text(if (abortMode) "返回" else "误操作")
            }
        },
        title = { Text(if (abortMode) "误操作" else "学习预期") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (abortMode) {
                    Text(
                        "此操作会删除本次会话与学习预期，不产生碎片和报告，且不可恢复。",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "请输入确认语：" + MISOPERATION_PHRASE,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = phrase,
                        onValueChange = { phrase = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("确认语") },
                        singleLine = true,
                    )
                } else {
                    Text(
                        "会话必须有学习预期才能正式开始。写下这次想学会什么，结束时会拿它做达成判断。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("学习预期") },
                        minLines = 2,
                    )
                    // The error appears only in expectation mode. Switching to abort mode hides
                    // it.
                    if (error != null) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}
