/*
 * Keeps the client-side state of one learning session in a StateFlow and changes it through
 * repository calls launched on the given scope. Starting goes through startOrContinue: it either
 * posts a Conflict for resolveConflict to settle, or calls startTask, which runs applyDetail and
 * then loadAuxiliary. Pause, resume, end and abort share the busy flag. Server detail always
 * passes through applyDetail, which resets the base seconds and the local anchor. reconcile
 * recovers an existing session and sets resolved. ConflictResolution and DraftTicker get this
 * controller and use its internal members.
 */
package com.ixvatro.lpt.session

import android.os.SystemClock
import com.ixvatro.lpt.data.FragmentItem
import com.ixvatro.lpt.data.LptRepository
import com.ixvatro.lpt.data.ReportSections
import com.ixvatro.lpt.data.SessionDetail
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 串起学习会话的开始/继续、冲突三选一、暂停/继续、碎片记录与课结。
 *
 *  - 计时基于 Android 单调时钟 [SystemClock.elapsedRealtime]：服务端给出有效时长基值，
 *    进行中时再叠加本机流逝的时间。
 *  - 暂停期不计入有效时长。
 *
 * 状态：[Status] = NONE（无会话）/ ONGOING（进行中）/ PAUSED（暂停）/ ENDED（已结束）。
 */
class SessionController(
    internal val repo: LptRepository,
    private val scope: CoroutineScope,
) {

    companion object {
        /** 放弃会话时需要输入的确认语。 */
        const val MISOPERATION_PHRASE = "我误操作导致开启了本次学习"

        /** 因开始新任务而结束旧会话时使用的总结文案。 */
        const val STALE_SESSION_SUMMARY = "（开始新任务时结束了这个会话，未填写学习总结）"
    }

    /**
     * ENDED is only reached through applyDetail when the server reports "ENDED". hasSession counts
     * only ONGOING and PAUSED as holding a session.
     */
    enum class Status { NONE, ONGOING, PAUSED, ENDED }

    /** “你有一个进行中的学习”三选一冲突的挂起态。 */
    data class Conflict(
        /** 用户原本想开始的任务编号。 */
        val targetTaskNum: String,
        val sessionNum: String,
        val taskNum: String,
        val taskName: String?,
        /** 该会话是否已被自动截止。 */
        val autoConverged: Boolean,
        val systemMessage: String?,
    )

    /**
     * Immutable snapshot: changes go through copy inside _state.update. idle and clear replace the
     * whole value, which drops every session field at once.
     */
    data class State(
        val sessionNum: String? = null,
        val taskNum: String? = null,
        val taskName: String? = null,
        val status: Status = Status.NONE,
        /** 最近一次拉到的服务端权威有效时长（秒）；ONGOING 时再叠加本机 elapsedRealtime 增量。 */
        val baseEffectiveSeconds: Double = 0.0,
        /** 本机 elapsedRealtime 计时锚点（毫秒），ONGOING 时据此计算增量。 */
        val anchorRealtimeMs: Long = 0L,
        val expectation: String = "",
        val expectationLoaded: Boolean = false,
        val fragments: List<FragmentItem> = emptyList(),
        val busy: Boolean = false,
        val resolved: Boolean = false,
        val error: String? = null,
        val notice: String? = null,
        val conflict: Conflict? = null,
        /** 冲突处理中属于哪个动作；null 表示未处理。 */
        val conflictBusy: ConflictAction? = null,
        /** 冲突处理失败文案；null 表示没有错误。 */
        val conflictError: String? = null,
        /** AI 报告草稿（供课结页预填编辑）；null = 尚未生成。 */
        val draft: ReportSections? = null,
        /** 草稿生成中，驱动课结页的等待态。 */
        val draftLoading: Boolean = false,
        /** 生成草稿期间已等待的秒数。 */
        val draftSeconds: Int = 0,
        /** 草稿生成失败文案；null 表示未失败或已消费。 */
        val draftError: String? = null,
    ) {
        val hasSession: Boolean get() = status == Status.ONGOING || status == Status.PAUSED

        /** 有会话且已知预期为空 → 强制先填预期。已加载且为空才算，避免首帧误触发。 */
        val expectationRequired: Boolean
            get() = hasSession && expectationLoaded && expectation.isBlank()

        /** 本机算的即时有效学习时长（秒）。进行中叠加增量，暂停/结束取基值。 */
        fun effectiveSeconds(nowMs: Long = SystemClock.elapsedRealtime()): Double =
            if (status == Status.ONGOING) {
                // Example: base 600.0, anchor 1_000_000 ms, now 1_030_500 ms gives 600 + 30.5 =
                // 630.5 seconds; applyDetail may have moved the anchor back to cover time already
                // running on the server.
                baseEffectiveSeconds + (nowMs - anchorRealtimeMs) / 1000.0
            } else {
                // PAUSED, ENDED and NONE all return the frozen base, so a ticking display stays
                // flat outside ONGOING.
                baseEffectiveSeconds
            }
    }

    /**
     * Internal so that collaborators holding this controller can update state; outside callers
     * only see the read-only state below.
     */
    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Errors and notices are one-shot: the UI shows them and then clears them with these calls.
     */
    fun consumeError() = _state.update { it.copy(error = null) }
    fun consumeNotice() = _state.update { it.copy(notice = null) }

    /** 关闭冲突弹窗后清理冲突及其错误提示。 */
    fun dismissConflict() = _state.update { it.copy(conflict = null, conflictError = null) }

    // ---------- 开始 / 继续：冲突三选一入口 ----------

    /**
     * 校验冲突后开始或继续学习 [taskNum]。
     *  - 存在未结束会话 → 挂出 [Conflict]，由用户在 UI 三选一；
     *  - 否则直接开始或继续该任务。
     *
     * [onSuccess] 在拿到可进入的会话后回调一次。
     */
    fun startOrContinue(taskNum: String, onSuccess: () -> Unit = {}) {
        // A second call while a start is in flight returns with no effect; busy is cleared when a
        // conflict is posted, or by startTask on success or failure.
        if (_state.value.busy) return
        // Clears any earlier conflict so a stale dialog does not stay up during the new probe.
        _state.update { it.copy(busy = true, error = null, conflict = null, conflictError = null) }
        scope.launch {
            // A successful non-null result means an unfinished session exists; a successful null
            // falls through to a normal start.
            val active = repo.activeSession(taskNum)
            active.getOrNull()?.let { a ->
                _state.update {
                    it.copy(
                        busy = false,
                        conflict = Conflict(
                            targetTaskNum = taskNum,
                            sessionNum = a.sessionNum,
                            taskNum = a.taskNum,
                            taskName = a.taskName,
                            autoConverged = a.autoConverged,
                            systemMessage = a.systemMessage,
                        ),
                    )
                }
                // Leaves busy false with the conflict pending; nothing starts until
                // resolveConflict is called.
                return@launch
            }
            // 活跃会话探测失败时不拦死启动，提醒后照常开始。
            if (active.isFailure) {
                _state.update { it.copy(notice = "未能确认是否存在未结束会话，已按没有冲突处理") }
            }
            // startTask itself clears busy on both outcomes, so this branch never resets it.
            startTask(taskNum, onSuccess)
        }
    }

    /** 处理冲突弹窗的三选一。 */
    fun resolveConflict(action: ConflictAction, onSessionReady: () -> Unit = {}) {
        // Without a pending conflict the call does nothing.
        val conflict = _state.value.conflict ?: return
        // Only one conflict action runs at a time. conflictBusy is cleared when the action has
        // adopted or started a session (startTask, continue) or failed (failConflict).
        if (_state.value.conflictBusy != null) return
        // Recording which action is running lets the dialog mark that choice as in progress and
        // blocks the other two.
        _state.update { it.copy(conflictBusy = action, conflictError = null) }
        scope.launch {
            // Acts on the conflict captured above, so a later dismissConflict does not change what
            // this resolution targets.
            ConflictResolution(action, this@SessionController, conflict, onSessionReady).run()
        }
    }

    enum class ConflictAction { CONTINUE, END_AND_START, ABORT }

    // ---------- 会话操作 ----------

    fun pause() {
        // There is no status check here; pausing is attempted whenever a session number is known.
        val s = _state.value.sessionNum ?: return
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        scope.launch {
            // On success the state is re-read from the server through refreshDetail rather than
            // set to PAUSED locally.
            repo.pauseSession(s)
                .onSuccess { refreshDetail(s) }
                .onFailure { pauseErr -> _state.update { it.copy(error = pauseErr.message ?: "暂停失败") } }
            // Runs after the awaited refresh, so busy stays true until the new detail has been
            // applied.
            _state.update { it.copy(busy = false) }
        }
    }

    /**
     * Mirrors pause: it continues on the server, refreshes detail on success and then clears busy.
     */
    fun resume() {
        val s = _state.value.sessionNum ?: return
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        scope.launch {
            repo.continueSession(s)
                .onSuccess { refreshDetail(s) }
                .onFailure { e -> _state.update { it.copy(error = e.message ?: "继续失败") } }
            _state.update { it.copy(busy = false) }
        }
    }

    /**
     * 保存学习预期。
     *
     * 参数：
     * - `text`：当前输入框里的原始预期文本（去除首尾空白后保存）；
     * - `onSaved`：保存成功后触发的后续动作。
     */
    fun saveExpectation(text: String, onSaved: () -> Unit = {}) {
        val s = _state.value.sessionNum ?: return
        val expectation = text.trim()
        // Text made only of whitespace trims to empty and is rejected locally, with no request
        // sent.
        if (expectation.isBlank()) {
            _state.update { it.copy(error = "学习预期不可为空") }
            return
        }
        // There is no busy guard, so repeated saves each send their own request.
        scope.launch {
            repo.putExpectation(s, expectation)
                .onSuccess {
                    // Setting expectationLoaded with a non-blank value makes expectationRequired
                    // false straight away.
                    _state.update { current ->
                        current.copy(
                            expectation = expectation,
                            expectationLoaded = true,
                            notice = "学习预期已保存",
                        )
                    }
                    // onSaved runs only after the server has accepted the text.
                    onSaved()
                }
                .onFailure { error ->
                    _state.update { current -> current.copy(error = error.message ?: "保存学习预期失败") }
                }
        }
    }

    fun addFragment(content: String) {
        val s = _state.value.sessionNum ?: return
        // Blank content is ignored silently, with no error shown.
        if (content.isBlank()) return
        scope.launch {
            repo.createFragment(s, content)
                .onSuccess {
                    // Re-fetches the whole list instead of appending; if this fetch fails, the
                    // list and notice stay unchanged even though the fragment was created.
                    repo.fragments(s).onSuccess { list ->
                        _state.update { it.copy(fragments = list, notice = "已记录一条碎片") }
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.message ?: "记录碎片失败") } }
        }
    }

    fun end(sections: ReportSections, onDone: () -> Unit = {}) {
        val s = _state.value.sessionNum ?: return
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        scope.launch {
            // 成功即回到空闲态，并以返回的文案作为提示。
            repo.endSession(s, sections)
                .onSuccess { summary ->
                    _state.value = idle(summary ?: "学习会话已结束")
                    onDone()
                }
                .onFailure { e -> _state.update { it.copy(busy = false, error = e.message ?: "结束学习会话失败") } }
        }
    }

    /**
     * The confirmation is passed to abortSession exactly as given; it is not compared with
     * MISOPERATION_PHRASE here.
     */
    fun abort(confirmation: String, onDone: () -> Unit = {}) {
        val s = _state.value.sessionNum ?: return
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        scope.launch {
            repo.abortSession(s, confirmation)
                .onSuccess {
                    _state.value = idle("已放弃该会话，未产生任何数据")
                    onDone()
                }
                .onFailure { e -> _state.update { it.copy(busy = false, error = e.message ?: "放弃会话失败") } }
        }
    }

    // ---------- AI 课结拆解：生成报告草稿 ----------

    /** 请求 AI 起草报告草稿；课结页据此预填并切入编辑。 */
    fun generateReportDraft() {
        val s = _state.value.sessionNum ?: return
        // Prevents overlapping draft requests.
        if (_state.value.draftLoading) return
        // 无碎片时直接提示，不发起生成。
        if (_state.value.fragments.isEmpty()) {
            // Checks the locally held fragments, which addFragment and loadAuxiliary keep up to
            // date.
            _state.update { it.copy(draftError = "这次学习还没有知识碎片，暂无可聚合的内容") }
            return
        }
        // Resets the counter and the earlier error before the ticker starts.
        _state.update { it.copy(draftLoading = true, draftSeconds = 0, draftError = null) }
        scope.launch {
            // 生成期间每秒累加等待秒数。
            val ticker = scope.launch { DraftTicker(this@SessionController).run() }
            val result = repo.reportDraft(s)
            // Cancelled as soon as the result arrives, so the seconds count stops before
            // draftLoading is cleared.
            ticker.cancel()
            result
                .onSuccess { sections ->
                    _state.update {
                        // An all-blank result is still stored as the draft, but it also sets an
                        // error that asks for a hand-written summary.
                        it.copy(draft = sections, draftLoading = false, draftError = if (sections.allBlank) "没有可聚合的内容，请手写总结" else null)
                    }
                }
                .onFailure { e -> _state.update { it.copy(draftLoading = false, draftError = e.message ?: "生成报告草稿失败") } }
        }
    }

    /** 消费草稿失败提示。 */
    fun consumeDraftError() = _state.update { it.copy(draftError = null) }

    // ---------- 会话状态对账 ----------

    private var reconciling = false

    /**
     * 向服务端查询是否仍有活跃会话。
     * 有活跃 → 接管会话并拉详情、预期与碎片；无 → 未持有会话时回 NONE。
     * 结束后无论成败都把 [State.resolved] 置为 true。
     */
    fun reconcile() {
        // A plain flag, not part of State, that keeps a second reconcile from starting while one
        // runs.
        if (reconciling) return
        reconciling = true
        scope.launch {
            try {
                repo.activeSession()
                    .onSuccess { a ->
                        if (a == null || a.sessionNum.isBlank()) {
                            // Drops to NONE only when no ONGOING or PAUSED session is held
                            // locally, so a session started meanwhile is kept; ENDED becomes NONE.
                            _state.update { if (it.hasSession) it else it.copy(status = Status.NONE) }
                        } else {
                            // Takes the server session number; blank or null task fields keep the
                            // values already held.
                            _state.update {
                                it.copy(
                                    sessionNum = a.sessionNum,
                                    taskNum = a.taskNum.ifBlank { it.taskNum },
                                    taskName = a.taskName ?: it.taskName,
                                )
                            }
                            // Detail and auxiliary data load one after the other, so status and
                            // timing are set before expectation and fragments.
                            refreshDetail(a.sessionNum)
                            loadAuxiliary(a.sessionNum)
                        }
                    }
                    .onFailure { e ->
                        _state.update { it.copy(error = e.message ?: "恢复会话状态失败") }
                    }
            } finally {
                reconciling = false
                // Set even after a failure, so ensureReconciled will not retry on its own; only an
                // explicit reconcile does.
                _state.update { it.copy(resolved = true) }
            }
        }
    }

    /** 仅在尚未对账时触发对账。 */
    fun ensureReconciled() {
        // Calls made while the first reconcile is still running are stopped by the reconciling
        // flag.
        if (!_state.value.resolved) reconcile()
    }

    /** 直接标记为已对账。 */
    fun markResolved() = _state.update { it.copy(resolved = true) }

    /** 重置为空闲态（视为已对账）。 */
    fun clear() {
        // Marks the state resolved so that ensureReconciled does not trigger a reconcile after
        // clearing.
        _state.value = State(resolved = true)
    }

    // ---------- 内部 ----------

    internal suspend fun startTask(
        taskNum: String,
        onSessionReady: () -> Unit,
        note: String? = null,
    ) {
        repo.startOrContinue(taskNum)
            .onSuccess { detail ->
                applyDetail(detail)
                // expectationLoaded goes false until loadAuxiliary fetches it, so
                // expectationRequired cannot fire on the old value. A given note overrides any
                // banner that applyDetail just set.
                _state.update { it.copy(expectationLoaded = false, busy = false, notice = note ?: it.notice, conflict = null, conflictBusy = null, conflictError = null) }
                loadAuxiliary(detail.sessionNum)
                // Called only after the expectation and fragments have loaded.
                onSessionReady()
            }
            .onFailure { e ->
                _state.update { current ->
                    val defaultError = "开始学习会话失败"
                    // The message always goes to conflictError; it also goes to error only when no
                    // conflict dialog is open, so it is not shown twice.
                    val conflictError = e.message ?: defaultError
                    current.copy(
                        busy = false,
                        error = if (current.conflict == null) conflictError else null,
                        conflictBusy = null,
                        conflictError = conflictError,
                    )
                }
            }
    }

    /**
     * Keeps the conflict open so the user can retry or pick another action; only the busy marker
     * is cleared.
     */
    internal fun failConflict(error: Throwable) {
        _state.update {
            val message = error.message ?: "处理上一个会话失败，请重试"
            it.copy(
                conflictBusy = null,
                conflictError = message,
            )
        }
    }

    private fun idle(notice: String? = null): State =
        State(resolved = true, notice = notice)

    private suspend fun refreshDetail(sessionNum: String) {
        repo.sessionDetail(sessionNum)
            .onSuccess { applyDetail(it) }
        // 详情失败时不更新状态。
    }

    /**
     * The two fetches fail independently; if the expectation fetch fails, expectationLoaded stays
     * false and the prompt to fill it in is not forced.
     */
    internal suspend fun loadAuxiliary(sessionNum: String) {
        repo.getExpectation(sessionNum).onSuccess { exp ->
            _state.update { it.copy(expectation = exp, expectationLoaded = true) }
        }
        repo.fragments(sessionNum).onSuccess { list ->
            _state.update { it.copy(fragments = list) }
        }
    }

    internal fun applyDetail(detail: SessionDetail) {
        // Any unknown state string maps to NONE, which makes hasSession false.
        val status = when (detail.sessionState) {
            "ONGOING" -> Status.ONGOING
            "PAUSED" -> Status.PAUSED
            "ENDED" -> Status.ENDED
            else -> Status.NONE
        }
        // 进行中时把锚点前移自 lastStartTime 起经过的时长，之后用本机流逝补足到“现在”。
        val anchor = if (status == Status.ONGOING) {
            // Example: the last start was 90 s ago and the clock reads 500_000 ms, giving an
            // anchor of 410_000, so effectiveSeconds immediately reads base + 90.
            SystemClock.elapsedRealtime() - secondsSince(detail.lastStartTime) * 1000L
        } else {
            // Outside ONGOING the anchor is only a placeholder, because effectiveSeconds ignores
            // it.
            SystemClock.elapsedRealtime()
        }
        // A blank server message counts as absent, so the auto-stop fallback can apply.
        val bannerMessage = detail.systemMessage?.takeIf { it.isNotBlank() }
            ?: if (detail.autoConverged) {
                // 自动截止时的兜底提醒文案。
                "上一次学习疑似忘记结束，已自动截止，本次只计入一个番茄钟的有效学习时间"
            } else {
                null
            }
        // 服务端给的提醒文案（或自动截止兜底句）置为 notice。
        _state.update {
            // A blank session number keeps the old one; error is cleared, and notice is replaced
            // only when there is a banner.
            it.copy(
                sessionNum = detail.sessionNum.ifBlank { it.sessionNum },
                taskNum = detail.taskNum ?: it.taskNum,
                taskName = detail.taskName ?: it.taskName,
                status = status,
                baseEffectiveSeconds = detail.effectiveTime,
                anchorRealtimeMs = anchor,
                error = null,
                notice = bannerMessage ?: it.notice,
            )
        }
    }

    private fun secondsSince(iso: String?): Long {
        if (iso.isNullOrBlank()) return 0L
        return runCatching {
            // Expects a local date-time with no offset; a string with a zone or offset fails to
            // parse and gives 0 through getOrDefault.
            val start = LocalDateTime.parse(iso)
            // The interval is measured against the device's local clock; a start time in the
            // future is clamped to 0 seconds.
            Duration.between(start, LocalDateTime.now()).seconds.coerceAtLeast(0)
        }.getOrDefault(0L)
    }
}
