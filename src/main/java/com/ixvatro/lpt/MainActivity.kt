/*
 * Hosts the whole UI in one activity. The activity turns a cancel-extra intent into an open-end
 * request that it shares with the composables; AppRoot reads the container's flows and picks a
 * loading, login or in-app page. Effects keyed on login and session state drive navigation and
 * start the foreground service. User actions call container or session methods and often pass
 * callbacks that start or stop the service and reload tasks. A conflict dialog can overlay any
 * page whenever the session state carries a conflict.
 */
package com.ixvatro.lpt

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixvatro.lpt.data.TaskItem
import com.ixvatro.lpt.service.StudySessionService
import com.ixvatro.lpt.session.SessionController
import com.ixvatro.lpt.ui.LoginScreen
import com.ixvatro.lpt.ui.PermissionScreen
import com.ixvatro.lpt.ui.ReportsScreen
import com.ixvatro.lpt.ui.SessionScreen
import com.ixvatro.lpt.ui.SettingsScreen
import com.ixvatro.lpt.ui.TaskListScreen
import com.ixvatro.lpt.ui.theme.LptTheme
import kotlinx.coroutines.launch

/**
 * The open-end request lives outside composition, so onCreate and onNewIntent can raise it before
 * or while AppRoot is composed.
 */
class MainActivity : ComponentActivity() {
    // true = 打开总结表单；关闭后复位为 false
    private val openEndRequest = mutableStateOf(false)

    // 由取消意图拉起时请求打开总结表单
    private fun handleCancelIntent(intent: Intent?) {
        // A null intent or a missing extra leaves the request as it is; this only ever sets true,
        // and only SessionScreen's onConsumeOpenEnd resets it.
        if (intent?.getBooleanExtra(StudySessionService.EXTRA_CANCEL_INTENT, false) == true) {
            openEndRequest.value = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is handled before setContent, so a cold launch from the cancel intent already has
        // the request raised at first composition.
        handleCancelIntent(intent)
        setContent {
            LptTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AppRoot(openEndRequest)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // When an existing instance receives the intent, the request is raised here instead of in
        // onCreate, and intent now returns the newest one.
        setIntent(intent)
        handleCancelIntent(intent)
    }

    companion object {
        const val EXTRA_OPEN_END = "open_end"
    }
}

@Composable
private fun AppRoot(openEndRequest: MutableState<Boolean>) {
    val context = LocalContext.current
    // This cast relies on the manifest's application class being LptApp, whose onCreate has built
    // the container before any activity starts.
    val container = (context.applicationContext as LptApp).container
    val scope = rememberCoroutineScope()

    val ready by container.ready.collectAsState()
    val loggedIn by container.loggedIn.collectAsState()
    val username by container.username.collectAsState()
    val baseUrl by container.baseUrl.collectAsState()
    val sessionState by container.session.state.collectAsState()
    val authNotice by container.authNotice.collectAsState()

    // The screen value is local navigation only; the ready and loggedIn checks below take priority
    // over it.
    var screen by remember { mutableStateOf(Screen.Tasks) }
    var tasks by remember { mutableStateOf<List<TaskItem>>(emptyList()) }
    var tasksLoading by remember { mutableStateOf(false) }
    var tasksError by remember { mutableStateOf<String?>(null) }
    var reportTask by remember { mutableStateOf<TaskItem?>(null) }

    // Loading starts and the old error is cleared right away. On failure the previous task list
    // stays in place under the error message.
    fun refreshTasks() {
        tasksLoading = true
        tasksError = null
        scope.launch {
            container.repository.tasks()
                .onSuccess {
                    tasks = it
                    tasksLoading = false
                }
                .onFailure {
                    tasksError = it.message ?: "加载任务失败"
                    tasksLoading = false
                }
        }
    }

    // This reruns on every loggedIn change. On login it loads tasks and sends the user to
    // permissions if draw-over-other-apps is not granted; on logout it empties the list and resets
    // to Tasks for the next login.
    LaunchedEffect(loggedIn) {
        if (loggedIn) {
            refreshTasks()
            if (!Settings.canDrawOverlays(context)) screen = Screen.Permissions
        } else {
            tasks = emptyList()
            screen = Screen.Tasks
        }
    }

    // 进入学习会话时切到 Session 页；结束后回到任务列表
    LaunchedEffect(sessionState.hasSession) {
        // The user goes back to Tasks only if they were on Session, so a session ending while
        // Reports or Settings is open does not move them.
        if (sessionState.hasSession) {
            screen = Screen.Session
        } else if (screen == Screen.Session) {
            screen = Screen.Tasks
        }
    }

    // A pending end request (the notification's 结束) brings the Session page forward from any
    // page; SessionScreen opens the end dialog there and consumes the request.
    LaunchedEffect(openEndRequest.value, sessionState.hasSession) {
        // Both values are keys, so a request raised before the session is known still takes effect
        // once hasSession turns true; the request itself is left set here.
        if (openEndRequest.value && sessionState.hasSession) screen = Screen.Session
    }

    // 存在会话时确保前台服务已启动
    // Runs whenever any of the three keys changes, so start is called again each time all three
    // become true, including after startup when a restored session appears once ready turns true.
    LaunchedEffect(ready, loggedIn, sessionState.hasSession) {
        if (ready && loggedIn && sessionState.hasSession) {
            StudySessionService.start(context)
        }
    }

    // The outer Box lets the conflict dialog sit on top of the column with the error bar and the
    // page.
    Box(modifier = Modifier.fillMaxSize()) {
      Column(modifier = Modifier.fillMaxSize()) {
        // 非 Session 页时，会话 error 以顶部条幅展示
        if (screen != Screen.Session) {
            // On the Session page the error is not shown here and stays in sessionState, which
            // SessionScreen receives whole; consumeError clears it.
            sessionState.error?.let { ErrorBar(it) { container.session.consumeError() } }
        }
        // weight(1f) gives the page whatever height is left below the optional error bar.
        Box(modifier = Modifier.weight(1f)) {
        when {
            // Order matters: loading wins until ready, then login until logged in, and only then
            // is screen read.
            !ready -> LoadingScreen()
            !loggedIn -> LoginScreen(
                initialBaseUrl = baseUrl,
                authNotice = authNotice,
                onLogin = { user, password, url, onResult ->
                    container.login(user, password, url, onResult)
                },
            )
            else -> when (screen) {
                Screen.Tasks -> TaskListScreen(
                    tasks = tasks,
                    loading = tasksLoading,
                    error = tasksError,
                    username = username,
                    onRefresh = ::refreshTasks,
                    onStart = { task ->
                        container.session.startOrContinue(task.taskNum) {
                            StudySessionService.start(context)
                        }
                    },
                    onReport = {
                        reportTask = it
                        screen = Screen.Reports
                    },
                    hasSession = sessionState.hasSession,
                    onSession = { screen = Screen.Session },
                    onSettings = { screen = Screen.Settings },
                    onPermissions = { screen = Screen.Permissions },
                    onLogout = {
                        StudySessionService.stop(context)
                        container.logout()
                    },
                )
                Screen.Session -> SessionScreen(
                    state = sessionState,
                    openEndDialog = openEndRequest.value,
                    onConsumeOpenEnd = { openEndRequest.value = false },
                    onTogglePause = {
                        if (sessionState.status == SessionController.Status.ONGOING) {
                            container.session.pause()
                        } else {
                            container.session.resume()
                        }
                    },
                    onEnd = { sections ->
                        container.session.end(sections) {
                            StudySessionService.stop(context)
                            refreshTasks()
                        }
                    },
                    onAbort = { phrase ->
                        container.session.abort(phrase) {
                            StudySessionService.stop(context)
                            refreshTasks()
                        }
                    },
                    onSaveExpectation = { container.session.saveExpectation(it) },
                    onAddFragment = { container.session.addFragment(it) },
                    onShowOverlay = { StudySessionService.showOverlay(context) },
                    onGenerateDraft = { container.session.generateReportDraft() },
                    onBack = { screen = Screen.Tasks },
                )
                // With no selected task this falls back to Tasks through an effect instead of
                // changing state during composition; the Unit key runs it once per entry into this
                // branch.
                Screen.Reports -> {
                    val task = reportTask
                    if (task == null) {
                        LaunchedEffect(Unit) { screen = Screen.Tasks }
                    } else {
                        ReportsScreen(
                            taskName = task.taskName,
                            onLoadReports = { page -> container.repository.reports(task.taskNum, page) },
                            onLoadFragments = { sessionNum ->
                                container.repository.allFragments(sessionNum)
                            },
                            onBack = { screen = Screen.Tasks },
                        )
                    }
                }
                Screen.Permissions -> PermissionScreen(onBack = { screen = Screen.Tasks })
                // Base URL edits go through updateBaseUrl, which updates the client, the store and
                // the baseUrl flow.
                Screen.Settings -> SettingsScreen(
                    baseUrl = baseUrl,
                    onBaseUrlChange = { container.updateBaseUrl(it) },
                    onLogout = {
                        StudySessionService.stop(context)
                        container.logout()
                    },
                    onBack = { screen = Screen.Tasks },
            )
            }
        }
        }
      }

        // 冲突对话框叠加在任何页面之上
        sessionState.conflict?.let { conflict ->
            SessionConflictDialog(
                state = sessionState,
                onAction = { action ->
                    container.session.resolveConflict(action) {
                        StudySessionService.start(context)
                        screen = Screen.Session
                    }
                },
                onDismiss = { container.session.dismissConflict() },
            )
        }
    }
}

@Composable
private fun SessionConflictDialog(
    state: SessionController.State,
    onAction: (SessionController.ConflictAction) -> Unit,
    onDismiss: () -> Unit,
) {
    // If there is no conflict, nothing is drawn.
    val conflict = state.conflict ?: return
    // A non-null conflictBusy means an action is running; it disables every button and blocks
    // dismissal by tapping outside.
    val busy = state.conflictBusy
    AlertDialog(
        onDismissRequest = { if (busy == null) onDismiss() },
        title = { Text("这个任务是？") },
        text = {
            Column {
                Text(
                    "你已经有一个未结束的学习会话：「${conflict.taskName ?: conflict.taskNum}」",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    conflict.sessionNum,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The auto-converged note prefers the server's systemMessage and uses the built-in
                // text only when it is null.
                if (conflict.autoConverged) {
                    Text(
                        conflict.systemMessage
                            ?: "这个会话看起来是忘记结束了，服务端已按一个番茄钟自动截止。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
                Text(
                    "可以直接开始当前任务：开始时会先把上面这个会话结束" +
                        "（会生成一份未填总结的学习报告）；" +
                        "如果它本来就是误操作开启的，可以选择放弃，不会留下任何记录。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (busy != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(end = 8.dp),
                            strokeWidth = 2.dp,
                        )
                        Text("正在处理上一个会话…", style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The error from a failed conflict action is shown under the explanation, in the
                // error color.
                state.conflictError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Column(modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each of the three actions maps to one ConflictAction and goes through onAction
                // to resolveConflict.
                Button(
                    onClick = { onAction(SessionController.ConflictAction.CONTINUE) },
                    enabled = busy == null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("继续") }
                OutlinedButton(
                    onClick = { onAction(SessionController.ConflictAction.END_AND_START) },
                    enabled = busy == null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("结束并开始") }
                OutlinedButton(
                    onClick = { onAction(SessionController.ConflictAction.ABORT) },
                    enabled = busy == null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("放弃") }
                // Cancel uses the same dismiss path as tapping outside and is likewise disabled
                // while busy.
                TextButton(
                    onClick = onDismiss,
                    enabled = busy == null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("取消") }
            }
        },
    )
}

@Composable
private fun ErrorBar(message: String, onDismiss: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        shape = MaterialTheme.shapes.medium,
    ) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The message takes the remaining width, so the close button stays at the end of the
            // row.
            Text(message, modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onDismiss) { Text("关闭") }
        }
    }
}

@Composable
private fun LoadingScreen() {
    // This is shown only while ready is false, until the cold-start restore finishes.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
