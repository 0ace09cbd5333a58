/*
 * Renders the full interface for one study session: a ticking effective-time readout, pause/resume
 * and end controls, an editable expectation, a timestamped fragment log, and three dialogs for the
 * expectation gate, ending and abort. All session data arrives through SessionController.State,
 * and every change leaves through a callback. The screen itself keeps only text drafts, dialog
 * visibility flags and a clock value that a one-second loop refreshes so the time display redraws.
 * The expectation gate appears whenever the state says an expectation is required, and it can be
 * left only by saving non-blank text or by typing the confirmation phrase. The end dialog collects
 * three report sections, which can be prefilled from an AI draft held in state, and passes them to
 * onEnd.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.MutableState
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

/**
 * 误操作作废的固定输入检验短语（防误触）。
 * The prompt shows this same constant, so the displayed phrase and the checked phrase cannot drift
 * apart.
 * Input is trimmed before comparison, but this constant is not, so it must carry no leading or
 * trailing whitespace or the confirm button can never enable.
 */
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
    // The effect is keyed on status, so a pause or resume cancels the running loop and starts a
    // new one. The loop has no exit of its own and ends only when the key changes or the screen
    // leaves composition. It ticks whatever the status is, and effectiveSeconds decides whether
    // the value grows.
    LaunchedEffect(state.status) {
        while (true) { delay(1000); nowMs = SystemClock.elapsedRealtime() }
    }
    // Computed on every recomposition from the latest tick. The display therefore lags real time
    // by up to one second.
    val seconds = state.effectiveSeconds(nowMs)

    // Only ONGOING counts as running. PAUSED, ENDED and NONE all get the paused label and the
    // muted colour below.
    val ongoing = state.status == SessionController.Status.ONGOING
    // remember has no key, so the initial value is taken only once. The LaunchedEffect below is
    // what later copies a changed stored expectation into the field, and when it runs it replaces
    // any unsaved edits.
    var expectationDraft by remember { mutableStateOf(state.expectation) }
    // 预期变化时同步草稿。
    LaunchedEffect(state.expectation) { expectationDraft = state.expectation }
    // The fragment input lives only in this composition. Text typed but not added is lost when the
    // screen leaves composition.
    var fragmentDraft by remember { mutableStateOf("") }

    // These flags use remember, not rememberSaveable, so an open end or abort dialog closes after
    // a configuration change.
    var showEnd by remember { mutableStateOf(false) }
    var showAbort by remember { mutableStateOf(false) }

    // 进入即弹结束流程，并消费该请求。
    LaunchedEffect(openEndDialog) {
        // The effect runs whenever openEndDialog changes, but only a true value opens the dialog.
        // The callback is invoked right away so the caller can clear its request. When the flag
        // later returns to false, the effect runs again and does nothing.
        if (openEndDialog) { showEnd = true; onConsumeOpenEnd() }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row. Back is disabled while the expectation gate is pending, so the gate dialog
        // cannot be bypassed by leaving the screen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 预期门禁未填写前不可离开。
            TextButton(onClick = onBack, enabled = !state.expectationRequired) { Text("返回") }
            // weight(1f) lets the title column take the free width, which pushes the busy spinner
            // to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = state.taskName ?: "学习会话",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A null session number becomes an empty string, so the second line still takes
                // its space and the header height stays the same.
                Text(
                    text = state.sessionNum ?: "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // This is the same busy flag that disables pause, end, abort and every dialog confirm
            // button. While a request runs, the spinner is the only sign of the wait.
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
                    // The label depends only on ongoing. A session in ENDED or NONE is also shown
                    // as paused here, while the status line below gives the exact value.
                    Text(
                        text = if (ongoing) "有效学习时间" else "已暂停 · 有效学习时间",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.height(6.dp))
                    // A monospace font gives each digit the same width, so the readout does not
                    // shift sideways as the seconds change.
                    Text(
                        text = formatDuration(seconds),
                        color = if (ongoing) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 44.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                    Spacer(Modifier.height(4.dp))
                    // statusLabel maps every Status value to its own text, so this line is the
                    // only place ENDED and NONE are named.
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
                // The button text follows ongoing, but the callback alone decides what a toggle
                // does. This button only sends the request.
                Button(
                    onClick = onTogglePause,
                    modifier = Modifier.weight(1f),
                    enabled = !state.busy,
                ) { Text(if (ongoing) "暂停" else "继续") }
                // This does not end the session. It opens EndSessionDialog, and onEnd runs only
                // when that dialog is confirmed.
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
            // Unlike the other actions, this button is not gated on busy, so the overlay can be
            // requested at any time.
            OutlinedButton(
                onClick = onShowOverlay,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("悬浮窗") }

            // ── 预期（可在会话中修改）──
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text("本次学习预期", style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(8.dp))
                    // Edits stay local until Save is pressed. Typing alone never changes
                    // state.expectation.
                    OutlinedTextField(
                        value = expectationDraft,
                        onValueChange = { expectationDraft = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("预期") },
                        minLines = 2,
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Sends the draft as typed, with no trim and no blank check here. The gate
                        // dialog's Save, by contrast, needs non-blank text.
                        Button(
                            onClick = { onSaveExpectation(expectationDraft) },
                        ) { Text("保存") }
                    }
                }
            }

            // ── 碎片：一行一条 ──
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp)) {
                    // The count shown is state.fragments.size. The abort button uses the same list
                    // to decide whether it is enabled.
                    Text("碎片（${state.fragments.size}）", style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(6.dp))
                    if (state.fragments.isEmpty()) {
                        Text(
                            text = "暂无。碎片可在会话内零散添加，自动加戳，日报以其为蓝本。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        // A divider goes before every entry except the first, so n fragments get n
                        // − 1 dividers.
                        state.fragments.forEachIndexed { i, f ->
                            if (i > 0) HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                            // The timestamp is cut to its first 16 characters and every "T"
                            // becomes a space. For example, "YYYY-MM-DDTHH:MM:SS" becomes
                            // "YYYY-MM-DD HH:MM". A null time shows "—".
                            Text(
                                text = f.createdTime?.take(16)?.replace("T", " ") ?: "—",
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
                        // Enabled for any non-empty text, whitespace included. The field is
                        // cleared right after the callback, without waiting for the add to
                        // succeed, so the typed text is not kept if the add fails.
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

            // state.error also appears inside the expectation gate, so while the gate is open the
            // same message can show in two places.
            state.error?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            state.notice?.let {
                Text(text = it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            }
            // Bottom space keeps the last message clear of the screen edge when scrolled to the
            // end.
            Spacer(Modifier.height(24.dp))
        }
    }

    // 预期门禁：未填写预期时弹出。
    if (state.expectationRequired) {
        // The gate shows whenever state.expectationRequired is true, whatever the local flags say.
        // It hides again only when state reports that an expectation is no longer required.
        ExpectationGateDialog(
            state.busy,
            state.error,
            onSaveExpectation,
            onAbort,
        )
    }
    // The confirm lambda passes the sections on, then closes the dialog whatever the outcome.
    // Closing drops the dialog's remembered fields, so reopening starts them empty unless a draft
    // in state refills them.
    if (showEnd) {
        EndSessionDialog(
            state,
            { showEnd = false },
            { sections ->
                onEnd(sections)
                showEnd = false
            },
            onGenerateDraft,
        )
    }
    // The abort reason passed to onAbort is the typed confirmation phrase itself, untrimmed.
    // Closing afterwards resets the phrase for the next opening.
    if (showAbort) {
        AbortSessionDialog(
            state.busy,
            { showAbort = false },
            { reason ->
                onAbort(reason)
                showAbort = false
            },
        )
    }
}

private fun sessionScreenAddFragment(
    onAddFragment: (String) -> Unit,
    fragmentDraft: MutableState<String>,
) {
    onAddFragment(fragmentDraftText(fragmentDraft))
    setFragmentDraftText(fragmentDraft, "")
}

private fun sessionScreenEnd(
    onEnd: (ReportSections) -> Unit,
    showEnd: MutableState<Boolean>,
    sections: ReportSections,
) {
    setShowEnd(showEnd, false)
    onEnd(sections)
}

private fun sessionScreenAbort(
    onAbort: (String) -> Unit,
    showAbort: MutableState<Boolean>,
    phrase: String,
) {
    setShowAbort(showAbort, false)
    onAbort(phrase)
}

private fun fragmentDraftText(fragmentDraftState: MutableState<String>): String = fragmentDraftState.value

private fun setFragmentDraftText(
    fragmentDraftState: MutableState<String>,
    text: String,
) {
    fragmentDraftState.value = text
}

private fun setShowEnd(
    showEndState: MutableState<Boolean>,
    value: Boolean,
) {
    showEndState.value = value
}

private fun setShowAbort(
    showAbortState: MutableState<Boolean>,
    value: Boolean,
) {
    showAbortState.value = value
}

// ───────────────────────── 预期门禁 / 误操作 ─────────────────────────

@Composable
private fun ExpectationGateDialog(
    busy: Boolean,
    error: String?,
    onSave: (String) -> Unit,
    onAbort: (String) -> Unit,
) {
    // All three states are remembered here rather than in the child composables. Switching between
    // save and abort mode therefore keeps both the typed expectation and the typed phrase.
    val text = remember { mutableStateOf("") }
    // 误操作模式：需抄写确认语才能放弃本次会话
    val abortMode = remember { mutableStateOf(false) }
    val phrase = remember { mutableStateOf("") }
    // The title, body, confirm button and dismiss button all read the same abortMode state, so one
    // toggle switches the whole dialog at once.
    AlertDialog(
        // The dialog can only be left through its buttons.
        onDismissRequest = {},
        title = { Text(if (expectationGateAbortMode(abortMode)) "误操作结束" else "填写学习预期") },
        text = { ExpectationGateContent(error, abortMode, phrase, text) },
        confirmButton = {
            expectationGateConfirmContent(onAbort, busy, onSave, abortMode, phrase, text)
        },
        dismissButton = {
            if (expectationGateAbortMode(abortMode)) {
                // In abort mode, the dismiss slot returns to the expectation form. It never closes
                // the dialog.
                TextButton(
                    onClick = { setExpectationGateAbortMode(abortMode, false) },
                ) { Text("返回填写") }
            } else {
                // Outside abort mode, the dismiss slot switches to abort mode. The dialog itself
                // stays open.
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
    text: String,
) {
    textState.value = text
}

/**
 * Reads the value directly, so the composable that calls it recomposes when the mode changes.
 */
private fun expectationGateAbortMode(abortModeState: MutableState<Boolean>): Boolean = abortModeState.value

private fun setExpectationGateAbortMode(
    abortModeState: MutableState<Boolean>,
    value: Boolean,
) {
    abortModeState.value = value
}

private fun expectationGatePhrase(phraseState: MutableState<String>): String = phraseState.value

private fun setExpectationGatePhrase(
    phraseState: MutableState<String>,
    text: String,
) {
    phraseState.value = text
}

/** Text of the expectation gate: the expectation field, or in abort mode the confirmation phrase. */
@Composable
private fun ExpectationGateContent(
    error: String?,
    abortModeState: MutableState<Boolean>,
    phraseState: MutableState<String>,
    textState: MutableState<String>,
) {
    // Property delegates over the passed MutableState objects. Writes here update the parent's
    // remembered state, which the confirm button then reads.
    val abortMode by abortModeState
    var phrase by phraseState
    var text by textState
    Column(Modifier.verticalScroll(rememberScrollState())) {
        if (abortMode) {
            Text(
                "此操作会删除本次会话与学习预期，不产生碎片和报告，且不可恢复。",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            // The prompt and the enabling check both use MISOPERATION_PHRASE, so the phrase shown
            // is exactly the phrase required.
            Text(
                "请输入确认语：" + MISOPERATION_PHRASE,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            // singleLine blocks newlines. Leading or trailing spaces are still accepted, because
            // the check trims them.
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
            // The error appears only in the expectation form. In abort mode it is hidden.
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
}

/** Confirm button of the expectation gate: save the expectation, or in abort mode abort the session. */
@Composable
private fun expectationGateConfirmContent(
    onAbort: (String) -> Unit,
    busy: Boolean,
    onSave: (String) -> Unit,
    abortModeState: MutableState<Boolean>,
    phraseState: MutableState<String>,
    textState: MutableState<String>,
) {
    val abortMode by abortModeState
    val phrase by phraseState
    val text by textState
    // Both buttons also require !busy. In abort mode the enable check compares the trimmed phrase,
    // but onAbort receives the raw text. For example, "  phrase " enables the button, and the
    // spaces are passed along.
    if (abortMode) {
        Button(
            onClick = { onAbort(phrase) },
            enabled = !busy && phrase.trim() == MISOPERATION_PHRASE,
        ) {
            Text("确认删除")
        }
    } else {
        // Enabled only when the text has some non-whitespace character. onSave receives the text
        // untrimmed.
        Button(
            onClick = { onSave(text) },
            enabled = !busy && text.isNotBlank(),
        ) {
            Text("保存")
        }
    }
}

/**
 * Collects the three report sections. It prefills them from state.draft, can request a draft when
 * opened, and asks before a new draft would overwrite typed text.
 */
@Composable
private fun EndSessionDialog(
    state: SessionController.State,
    onDismiss: () -> Unit,
    onConfirm: (ReportSections) -> Unit,
    onGenerateDraft: () -> Unit
) {
    // Each field is kept as a MutableState object, not only as a delegate, so the helper
    // composables can read and write the same values.
    val summaryState = remember { mutableStateOf("") }
    val verdictState = remember { mutableStateOf("") }
    val freeState = remember { mutableStateOf("") }
    var summary by summaryState
    var verdict by verdictState
    var free by freeState
    // 是否显示「重新酝酿」前的二次确认弹窗
    val confirmRegenerateState = remember { mutableStateOf(false) }
    var confirmRegenerate by confirmRegenerateState

    // This local no-argument version is the one the auto-generate check calls. The top-level
    // three-argument currentSections is used by the content and the confirm helpers.
    fun currentSections() = ReportSections(summary, verdict, free)

    // 三栏都空、有片段且还没有草稿时，打开弹窗即自动生成一次草稿
    val hasFragments = state.fragments.isNotEmpty()
    // Runs once per opening of the dialog. The fields start empty, so allBlank holds then. A draft
    // is requested only when fragments exist and state.draft is null. If an earlier draft exists,
    // the effect below fills the fields from it instead.
    LaunchedEffect(Unit) {
        if (currentSections().allBlank && hasFragments && state.draft == null) onGenerateDraft()
    }
    // 草稿到达后填入三个字段（覆盖当前内容）
    val draft = state.draft
    // Keyed on the draft object, so each new draft overwrites all three fields, including any
    // edits. A null draft leaves the fields unchanged.
    LaunchedEffect(draft) {
        state.draft?.let { d ->
            summary = d.sessionSummary
            verdict = d.expectationVerdict
            free = d.freeSummary
        }
    }

    // Confirm stays enabled with all three sections blank; it is disabled only while a request runs.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { EndSessionDialogConfirmButton(onConfirm, state.busy, summaryState, verdictState, freeState) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("结束会话", style = MaterialTheme.typography.titleMedium) },
        text = {
            endSessionDialogContent(
                state, onGenerateDraft, hasFragments, summaryState, verdictState, freeState, confirmRegenerateState,
            )
        }
    )

    // 重新酝酿前的二次确认，确认后覆盖已有文字
    if (confirmRegenerate) {
        // Shown only when the draft button was pressed while some field had text. Dismissing it
        // keeps the current text.
        AlertDialog(
            onDismissRequest = { confirmRegenerate = false },
            confirmButton = {
                Button(onClick = { endSessionDialogGenerateDraft(onGenerateDraft, confirmRegenerateState) }) { Text("覆盖") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRegenerate = false }) { Text("取消") }
            },
            title = { Text("重新酝酿小结？") },
            text = { Text("已有内容。重试会用 AI 重生成，并覆盖上面已有（含你编辑过的）文字。") }
        )
    }
}

/**
 * Takes a snapshot of the three values at call time. Later edits do not change the returned
 * sections.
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
    // The column scrolls, so the three two-line fields and the messages stay reachable inside the
    // dialog's limited height.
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
        // draftSeconds comes from state and is not computed here. This row only displays it while
        // draftLoading is true.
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
        // A draft error does not block anything. The fields stay editable, and the button below
        // changes its label to "regenerate".
        state.draftError?.let { error ->
            Spacer(Modifier.height(8.dp))
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(10.dp))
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
        // When all fields are blank, the draft is requested at once. Otherwise only the overwrite
        // confirmation opens. The button is disabled while a draft is loading and when there are
        // no fragments to draft from.
        TextButton(
            onClick = {
                val current = currentSections(summaryState, verdictState, freeState)
                if (current.allBlank) onGenerateDraft() else confirmRegenerateState.value = true
            },
            enabled = !state.draftLoading && hasFragments,
        ) { Text(if (state.draftError != null) "重新生成草稿" else "AI 生成草稿") }
    }
}

/**
 * Gated only on busy. Blank sections are allowed, and the fields are read when the button is
 * clicked, not when it is composed.
 */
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
 * Builds the sections from the current field values at click time and passes them to onConfirm.
 */
private fun endSessionDialogConfirm(
    onConfirm: (ReportSections) -> Unit,
    summary: MutableState<String>,
    verdict: MutableState<String>,
    freeText: MutableState<String>,
) = onConfirm(currentSections(summary, verdict, freeText))

/**
 * Closes the overwrite confirmation first, then requests the draft. The fields are overwritten
 * later, when the new draft reaches state.
 */
private fun endSessionDialogGenerateDraft(
    onGenerateDraft: () -> Unit,
    confirmRegenerate: MutableState<Boolean>,
) {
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
    // The phrase lives only while the dialog is shown. Because SessionScreen removes the dialog on
    // close, every opening starts with an empty field.
    val phrase = remember { mutableStateOf("") }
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
 * The when has no else branch, so every Status value must be listed here for this to compile.
 */
private fun statusLabel(status: SessionController.Status): String = when (status) {
    SessionController.Status.ONGOING -> "进行中"
    SessionController.Status.PAUSED -> "已暂停"
    SessionController.Status.ENDED -> "已结束"
    SessionController.Status.NONE -> "无"
}
