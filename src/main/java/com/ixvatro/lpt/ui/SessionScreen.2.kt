package com.ixvatro.lpt.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ixvatro.lpt.data.ReportSections

private fun sessionScreenAddFragment(
    onAddFragment: (String) -> Unit,
    fragmentDraft: MutableState<String>,
) {
    // The draft is read before it is cleared, so the callback gets the typed text. Clearing it
    // first would pass an empty string.
    onAddFragment(fragmentDraftText(fragmentDraft))
    setFragmentDraftText(fragmentDraft, "")
}

private fun sessionScreenEnd(
    onEnd: (ReportSections) -> Unit,
    showEnd: MutableState<Boolean>,
    sections: ReportSections,
) {
    // The end dialog is hidden before onEnd runs, so it is already closed whatever the callback
    // does next.
    setShowEnd(showEnd, false)
    onEnd(sections)
}

private fun sessionScreenAbort(
    onAbort: (String) -> Unit,
    showAbort: MutableState<Boolean>,
    phrase: String,
) {
    // The abort dialog is hidden first, then onAbort gets the phrase.
    setShowAbort(showAbort, false)
    onAbort(phrase)
}

@Composable
private fun ExpectationGateDialog(
    busy: Boolean,
    error: String?,
    onSave: (String) -> Unit,
    onAbort: (String) -> Unit,
) {
    // Expectation text and abort phrase are separate remembered states. Switching modes keeps both
    // values across recompositions.
    val text = remember { mutableStateOf("") }
    val abortMode = remember { mutableStateOf(false) }
    val phrase = remember { mutableStateOf("") }
    AlertDialog(
        // The dialog can only be left through its buttons.
        onDismissRequest = {},
        title = { Text(if (expectationGateAbortMode(abortMode)) "误操作结束" else "填写学习预期") },
        text = { ExpectationGatePhraseField(error, abortMode, phrase, text) },
        confirmButton = {
            expectationGateConfirmContent(onAbort, busy, onSave, abortMode, phrase, text)
        },
        dismissButton = {
            if (expectationGateAbortMode(abortMode)) {
                // Returning to fill-in mode keeps the typed phrase and expectation text.
                TextButton(
                    onClick = { setExpectationGateAbortMode(abortMode, false) },
                ) { Text("返回填写") }
            } else {
                TextButton(
                    onClick = { setExpectationGateAbortMode(abortMode, true) },
                ) { Text("误操作结束") }
            }
        },
    )
}

private fun expectationGateText(textState: MutableState<String>): String = textState.value

private fun setExpectationGateText(
    textState: MutableState<String>,
    s: String,
) {
    textState.value = s
}

private fun expectationGateAbortMode(abortModeState: MutableState<Boolean>): Boolean = abortModeState.value

private fun setExpectationGateAbortMode(
    abortModeState: MutableState<Boolean>,
    z: Boolean,
) {
    abortModeState.value = z
}

private fun expectationGatePhrase(phraseState: MutableState<String>): String = phraseState.value

private fun setExpectationGatePhrase(
    phraseState: MutableState<String>,
    s: String,
) {
    phraseState.value = s
}
