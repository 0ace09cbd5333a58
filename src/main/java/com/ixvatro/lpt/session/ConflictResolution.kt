package com.ixvatro.lpt.session

import com.ixvatro.lpt.data.ReportSections
import kotlinx.coroutines.flow.update

/**
 * Resolves a session conflict according to the chosen [SessionController.ConflictAction].
 * The action `when` has no `else`, so adding a new [SessionController.ConflictAction] constant fails to
 * compile here rather than silently doing nothing.
 */
internal class ConflictResolution(
    private val action: SessionController.ConflictAction,
    private val controller: SessionController,
    private val conflict: SessionController.Conflict,
    private val onSessionReady: () -> Unit,
) {
    suspend fun run() {
        when (action) {
            // Adopt the conflicting session and pick up right where it is.
            // 继续刚才的任务。
            SessionController.ConflictAction.CONTINUE -> {
                val detailResult = controller.repo.sessionDetail(conflict.sessionNum)
                if (detailResult.isFailure) {
                    detailResult.exceptionOrNull()?.let { controller.failConflict(it) }
                    return
                }
                val detail = detailResult.getOrThrow()
                // Applied before the state update below, so the conflict's task number and name
                // override whatever the detail set.
                controller.applyDetail(detail)
                // keep a label even if the conflict didn't carry one
                controller._state.update { s ->
                    s.copy(
                        taskNum = conflict.taskNum,
                        taskName = conflict.taskName ?: s.taskName,
                        conflict = null,
                        conflictBusy = null,
                        error = null,
                    )
                }
                // Auxiliary data is loaded only after the session state is settled, and
                // onSessionReady always runs last.
                controller.loadAuxiliary(conflict.sessionNum)
                onSessionReady()
            }
            // End the old session with a placeholder summary, then start the target task.
            // 结束当前活跃会话，再开始用户点的任务。
            SessionController.ConflictAction.END_AND_START -> {
                val endResult = controller.repo.endSession(
                    conflict.sessionNum,
                    ReportSections(
                        "",
                        "",
                        "\uff08\u5f00\u59cb\u65b0\u4efb\u52a1\u65f6\u7ed3\u675f\u4e86\u8fd9\u4e2a\u4f1a\u8bdd\uff0c\u672a\u586b\u5199\u5b66\u4e60\u603b\u7ed3\uff09",
                    ),
                )
                // Returning here means the target task is never started while the old session may
                // still be open.
                if (endResult.isFailure) {
                    controller.failConflict(
                        endResult.exceptionOrNull()
                            ?: Exception("\u7ed3\u675f\u4e0a\u4e00\u4e2a\u4f1a\u8bdd\u5931\u8d25")
                    )
                    return
                }
                // Clear the error before startTask so an earlier error isn't shown during the new
                // start.
                controller._state.update { it.copy(error = null) }
                // The value returned by endSession is handed on as startTask's third argument.
                controller.startTask(conflict.targetTaskNum, onSessionReady, endResult.getOrNull())
            }
            // Abort rather than end, nothing real happened in that session.
            // 放弃刚才的会话，再开始用户点的任务。
            SessionController.ConflictAction.ABORT -> {
                val abortResult = controller.repo.abortSession(
                    conflict.sessionNum,
                    "\u6211\u8bef\u64cd\u4f5c\u5bfc\u81f4\u5f00\u542f\u4e86\u672c\u6b21\u5b66\u4e60",
                )
                // As with ending, a failed abort stops here without starting the target task.
                if (abortResult.isFailure) {
                    controller.failConflict(
                        abortResult.exceptionOrNull()
                            ?: Exception("\u653e\u5f03\u8be5\u4f1a\u8bdd\u5931\u8d25")
                    )
                    return
                }
                controller._state.update { it.copy(error = null) }
                controller.startTask(
                    conflict.targetTaskNum,
                    onSessionReady,
                    "\u5df2\u653e\u5f03\u4e0a\u4e00\u4e2a\u4f1a\u8bdd\uff0c\u672a\u4ea7\u751f\u4efb\u4f55\u6570\u636e",
                )
            }
        }
    }
}
