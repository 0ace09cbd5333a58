/*
 * Shows a task's study reports as a paged list with a header, an error row and a load-more button,
 * and lets each report card expand to show its numbered fragments. ReportsScreen keeps the loaded
 * reports, the server total, the last loaded page and a loading flag. load fetches one page
 * through onLoadReports and ignores calls while a load is in progress. A LaunchedEffect keyed on
 * taskName resets that state and loads page 1 whenever the task changes. Each ReportCard fetches
 * its own fragments through onLoadFragments with the report's sessionNum, and Section draws a
 * labelled text block with a placeholder for missing values.
 */
package com.ixvatro.lpt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixvatro.lpt.data.ReportPage
import com.ixvatro.lpt.data.StudyReport
import com.ixvatro.lpt.util.formatDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@Composable
fun ReportsScreen(
    taskName: String,
    onLoadReports: suspend (Int) -> Result<ReportPage>,
    onLoadFragments: suspend (String) -> Result<List<String>>,
    onBack: () -> Unit,
) {
    // Bound to this composable's place in composition, so a page load still running when the
    // screen leaves is cancelled with it.
    val scope = rememberCoroutineScope()
    var reports by remember { mutableStateOf<List<StudyReport>>(emptyList()) }
    // total comes from the most recent successful page and decides whether the load-more item is
    // shown; page is the last page that loaded, and it stays 0 until page 1 succeeds.
    var total by remember { mutableIntStateOf(0) }
    var page by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The running page load is kept so a task switch can cancel it before starting the new task's
    // first page.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // Page 1 replaces the list, later pages are appended.
    fun load(next: Int) {
        // While loading is true, taps on retry, reload or load more do nothing, so two page
        // requests never run side by side through this path.
        if (loading || next < 1) return
        loading = true
        error = null
        loadJob = scope.launch {
            val result = onLoadReports(next)
            // A load that a task switch cancelled leaves the new task's state alone.
            ensureActive()
            result
                .onSuccess {
                    // Example: page 1 returns 10 records with total 25, so the list holds 10; page
                    // 2 appends 10 more for 20; page 3 appends the last 5, and 25 < 25 is then
                    // false, which hides the load-more item.
                    reports = if (next <= 1) it.records else reports + it.records
                    total = it.total
                    page = next
                }
                .onFailure {
                    error = it.message ?: "加载学习报告失败"
                }
            // Not reached when ensureActive throws on a cancelled load, which is why the
            // task-switch effect clears loading itself.
            loading = false
        }
    }

    // Switching task cancels the old task's load and clears its list and page count before
    // loading page 1 of the new task.
    LaunchedEffect(taskName) {
        loadJob?.cancel()
        // The cancelled load never clears loading, so without this reset the guard in load would
        // reject the new task's load(1).
        loading = false
        reports = emptyList()
        page = 0
        load(1)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("返回") }
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "学习报告",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = taskName,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.height(18.dp),
                    strokeWidth = 2.dp,
                )
            }
        }
        // Copied into a local because a delegated state property can't be smart-cast; the local is
        // non-null inside the branch.
        val loadError = error
        if (loadError != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = loadError,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                // This retries the page that failed: the one after the last page that loaded.
                TextButton(onClick = { load(page + 1) }) {
                    Text("重试")
                }
            }
        }
        // The empty message appears only when nothing is loading and there's no error, so a first
        // load or a failed first page still goes to the list branch and shows no stray empty
        // message.
        if (reports.isEmpty() && !loading && error == null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "这个任务还没有学习报告",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Starts again from page 1, which replaces the list rather than appending.
                    TextButton(onClick = { load(1) }) {
                        Text("重新加载")
                    }
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id keeps each card's remembered expansion state and fetched fragments
                // with its own report when later pages are appended.
                items(reports, key = { it.id }) { report ->
                    ReportCard(
                        report = report,
                        onLoadFragments = onLoadFragments,
                    )
                }
                // Shown while fewer reports are loaded than the server reports in total; it also
                // stays visible while a page loads, with its text switching to the loading label.
                if (reports.size < total) {
                    item {
                        TextButton(
                            onClick = { load(page + 1) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The label shows loaded and total counts, for example 20/25 after two
                            // pages of 10.
                            Text(
                                if (loading) {
                                    "加载中…"
                                } else {
                                    "加载更多（${reports.size}/$total）"
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ReportCard(
    report: StudyReport,
    onLoadFragments: suspend (String) -> Result<List<String>>,
) {
    // Fragment requests run in the card's own scope and are cancelled if the card leaves
    // composition, for example when it scrolls out of the lazy list.
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    // null means not fetched yet, while an empty list means the fetch succeeded with no fragments;
    // the expanded view tells these two apart.
    var fragments by remember { mutableStateOf<List<String>?>(null) }
    var fragmentError by remember { mutableStateOf<String?>(null) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "学习报告",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = formatDateTime(report.createdTime),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The session number shown here is the same value passed to onLoadFragments to fetch
            // this report's fragments.
            Text(
                text = "会话 ${report.sessionNum}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The expectation block is left out entirely when blank, while the three sections
            // below always appear and fall back to Section's placeholder.
            if (!report.sessionExpectation.isNullOrBlank()) {
                Section("本次预期", report.sessionExpectation)
            }
            Section("会话摘要", report.sessionSummary)
            Section("预期达成判断", report.expectationVerdict)
            Section("自由总结", report.freeSummary)

            // Fragments are fetched once, on first expansion.
            TextButton(onClick = {
                expanded = !expanded
                if (expanded && fragments == null && fragmentError == null) {
                    // A fetch starts only when the card is being opened and neither a result nor
                    // an error is stored, so collapsing and reopening reuses whatever the first
                    // fetch produced.
                    scope.launch {
                        onLoadFragments(report.sessionNum)
                            .onSuccess { fragments = it }
                            .onFailure {
                                fragmentError = it.message ?: "加载碎片失败"
                            }
                    }
                }
            }) {
                Text(
                    if (expanded) {
                        "收起本次碎片"
                    } else {
                        "查看本次碎片"
                    },
                )
            }

            if (expanded) {
                val list = fragments
                // The branch order matters: a stored error wins, then null means the fetch is
                // still running, then an empty result gets its own message, and only a non-empty
                // list is drawn.
                when {
                    fragmentError != null -> {
                        Text(
                            text = fragmentError!!,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    list == null -> {
                        Text(
                            text = "加载中…",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    list.isEmpty() -> {
                        Text(
                            text = "这次学习没有记录碎片",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    else -> {
                        list.forEachIndexed { idx, fragment ->
                            Spacer(modifier = Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.Top) {
                                Text(
                                    text = "${idx + 1}.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Text(
                                    text = fragment,
                                    modifier = Modifier.padding(start = 6.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Section(label: String, value: String?) {
    // Each section adds its own top spacing, so consecutive sections on a card are spaced evenly
    // without the caller adding spacers.
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        text = label,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium,
    )
    Spacer(modifier = Modifier.height(2.dp))
    // Null, empty and whitespace-only values all show the placeholder instead of a blank line.
    if (value.isNullOrBlank()) {
        Text(
            text = "（未填写）",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
