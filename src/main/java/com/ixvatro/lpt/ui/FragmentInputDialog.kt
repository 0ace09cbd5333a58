/*
 * Compose form for jotting a fragment. The typed text stays local until Add passes it to onAdd.
 * sessionNum is shown as the subtitle and also gates the form: with no session, a notice is shown
 * instead and Add stays disabled.
 */
package com.ixvatro.lpt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

/** 悬浮窗拉起的碎片输入（FragmentInputActivity 的对话框窗口内容）。 */
@Composable
fun FragmentInputDialog(
    onAdd: (String) -> Unit,
    onClose: () -> Unit,
    sessionNum: String?,
) {
    // Not reset after onAdd; the field keeps its text until this composable leaves composition.
    var text by remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("记录碎片", style = MaterialTheme.typography.titleMedium)
        Text(
            sessionNum ?: "当前没有进行中的学习会话",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("碎片") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onClose) { Text("取消") }
            // Enabled only with a session and text that is not all whitespace. The text is passed
            // untrimmed, so "  idea " arrives with its spaces.
            Button(onClick = { onAdd(text) }, enabled = sessionNum != null && text.isNotBlank()) { Text("添加") }
        }
    }
}
