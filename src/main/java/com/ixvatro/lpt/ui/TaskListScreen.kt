/*
 * Stateless task list: tasks, loading, error and the session flag come from the caller, and every
 * button reports back through a callback, so refreshing, navigation and starting work all happen
 * outside. The header shows a spinner and disables Refresh while loading. The back-to-session
 * button appears only when hasSession is true. Each card offers start/continue and report for its
 * own TaskItem.
 */
package com.ixvatro.lpt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixvatro.lpt.data.TaskItem

/** 任务列表：每个任务可开始/继续学习或查看报告；有会话时可回到会话页。 */
@Composable
fun TaskListScreen(
    tasks: List<TaskItem>,
    loading: Boolean,
    error: String?,
    username: String?,
    onRefresh: () -> Unit,
    onStart: (TaskItem) -> Unit,
    onReport: (TaskItem) -> Unit,
    hasSession: Boolean,
    onSession: () -> Unit,
    onSettings: () -> Unit,
    onPermissions: () -> Unit,
    onLogout: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("学习任务", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // A null username shows an empty line, so the header keeps its height.
                Text(
                    username ?: "",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Refresh is disabled while loading, so taps cannot stack up refresh calls.
            if (loading) CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
            TextButton(onClick = onRefresh, enabled = !loading) { Text("刷新") }
        }
        Row(modifier = Modifier.padding(horizontal = 8.dp)) {
            TextButton(onClick = onSettings) { Text("设置") }
            TextButton(onClick = onPermissions) { Text("权限") }
            TextButton(onClick = onLogout) { Text("退出登录") }
        }
        if (hasSession) {
            Button(onClick = onSession, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                Text("回到当前会话")
            }
        }
        error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        // The empty notice needs both no loading and no error; an empty list with an error shows
        // just the error.
        if (tasks.isEmpty() && !loading && error == null) {
            Text("暂无任务", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Only cards on screen are composed, so later tasks exist in the semantics tree only after
        // scrolling.
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // taskNum is the item key and must be unique within tasks; LazyColumn throws on
            // duplicate keys.
            items(tasks, key = { it.taskNum }) { task ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(task.taskName, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        // A blank description is skipped like a null one, so no empty line
                        // appears.
                        task.taskDescription?.takeIf { it.isNotBlank() }?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall)
                        }
                        // The status value is shown as given, without any mapping.
                        task.lastLearningStatus?.let {
                            Text(
                                "上次状态：$it",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { onStart(task) }) { Text("开始/继续") }
                            OutlinedButton(onClick = { onReport(task) }) { Text("学习报告") }
                        }
                    }
                }
            }
        }
    }
}
