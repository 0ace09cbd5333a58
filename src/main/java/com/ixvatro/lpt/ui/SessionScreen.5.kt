package com.ixvatro.lpt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvatro.lpt.data.ReportSections
import com.ixvatro.lpt.session.SessionController

/**
 * Reads each state's value at call time, so the snapshot reflects the latest keystrokes.
 */
private fun currentSections(
    summaryState: MutableState<String>,
    verdictState: MutableState<String>,
    freeState: MutableState<String>,
): ReportSections = ReportSections(
    summaryState.value,
    verdictState.value,
    freeState.value,
)

/**
 * Body of the end-session dialog: guidance text, draft progress or error, the three
 * report fields and the AI draft button. The button asks for confirmation before
 * overwriting fields that already hold text.
 */
@Composable
private fun endSessionDialogContent(
    state: SessionController.State,
    onGenerateDraft: () -> Unit,
    hasFragments: Boolean,
    summaryState: MutableState<String>,
    verdictState: MutableState<String>,
    freeState: MutableState<String>,
    confirmRegenerateState: MutableState<Boolean>,
) {
    // Scrolling keeps the lower fields and the button reachable when the content is taller than
    // the dialog.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "三段都可留空，写多少算多少；留空时报告里记「未填写总结」。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // draftSeconds comes from the controller state; this row only displays it and does no
        // counting of its own.
        if (state.draftLoading) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.height(16.dp), strokeWidth = 2.dp)
                Text(
                    "  AI 正在根据 ${state.fragments.size} 条碎片生成草稿，已等待 ${state.draftSeconds} 秒",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The error row is independent of draftLoading, so both rows can show at once.
        state.draftError?.let { error ->
            Spacer(Modifier.height(8.dp))
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(10.dp))
        // The field texts live in caller-owned states, so the caller keeps them when this content
        // recomposes.
        OutlinedTextField(
            value = summaryState.value,
            onValueChange = { summaryState.value = it },
            label = { Text("今天花了多少时间") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = verdictState.value,
            onValueChange = { verdictState.value = it },
            label = { Text("今天的活动是否划算") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = freeState.value,
            onValueChange = { freeState.value = it },
            label = { Text("详细说明（可收束项目 / 行动方案 / 证据）") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        // Text already in any field triggers a confirmation first rather than an immediate
        // overwrite. The button stays disabled while a draft is loading, so requests cannot
        // overlap. It is also disabled when there are no fragments to draft from.
        TextButton(
            onClick = {
                val current = currentSections(summaryState, verdictState, freeState)
                if (current.allBlank) onGenerateDraft() else confirmRegenerateState.value = true
            },
            enabled = !state.draftLoading && hasFragments,
        ) {
        }
    }
}
