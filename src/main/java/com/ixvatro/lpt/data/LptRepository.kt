/*
 * Wraps the backend API so that every public suspend function returns a Result, and each failure
 * carries a readable ApiException message. Most methods run through call. Inside it, envelope
 * turns a non-200 code into an ApiException, using the server message or "<action>失败". friendly
 * then rewrites HttpException and IOException into hints and passes other failures, ApiException
 * included, through unchanged. reportDraft submits an AI task and polls it until it succeeds,
 * fails or times out.
 */
package com.ixvatro.lpt.data

import java.io.IOException

import kotlinx.coroutines.delay

import retrofit2.HttpException

// 后端统一返回环境：{ code, message, data }，code == 200 表示成功
class LptRepository(private val apiClient: ApiClient) {
    /**
     * Evaluated on every access instead of being cached at construction.
     */
    private val api get() = apiClient.api

    // 解包环境：code 非 200 抛业务错误，否则取出 data
    private fun <T> envelope(env: ApiEnvelope<T>, action: String): T {
        // A null or blank server message falls back to the action label, so "获取任务" becomes
        // "获取任务失败".
        if (env.code != 200) throw ApiException(env.message?.takeIf { it.isNotBlank() } ?: "${action}失败")
        return env.data
    }

    // 把异常统一包装成"人话"提示
    private inline fun <T> call(block: () -> T): Result<T> = friendly(runCatching(block))

    // HTTP 错误可带上 action，用于说明是哪个操作不可用
    private fun <T> friendly(result: Result<T>, action: String? = null): Result<T> {
        // A success is returned as is, and only failures are examined.
        val cause = result.exceptionOrNull() ?: return result
        return when (cause) {
            is HttpException -> {
                val code = "HTTP ${cause.code()}"
                // Only reports, allFragments and reportDraft pass an action. For example, a 404
                // from reports becomes "查看学习报告 不可用（HTTP 404）…".
                val message = if (action != null) "$action 不可用（$code），当前后端可能还没上这个接口"
                else "请求失败（$code），请稍后重试"
                Result.failure(ApiException(message))
            }
            is IOException -> Result.failure(ApiException("网络不可用，请检查网络或设置里的 API 地址"))
            else -> result
        }
    }

    // ---- 认证模块：登录 / 退出 ----
    suspend fun login(username: String, password: String): Result<String> = friendly(runCatching {
        // The code is checked here instead of through envelope because the token has to be pulled
        // out of data by extractToken.
        val env = api.login(LoginRequest(username, password))
        if (env.code != 200) throw ApiException(env.message?.takeIf { it.isNotBlank() } ?: "登录失败")
        // A null or blank token turns into a failure even when the code is 200.
        extractToken(env.data)?.takeIf { it.isNotBlank() } ?: throw ApiException("登录响应缺少 token")
    })

    suspend fun logout(): Result<Unit> = friendly(runCatching {
        // The response body is ignored, so only a thrown exception makes logout fail.
        api.logout()
        Unit
    })

    // ---- 学习切换模块：查询任务列表 ----
    suspend fun tasks(): Result<List<TaskItem>> = call {
        envelope(api.tasks(), "获取任务").records
    }

    // ---- 查询当前用户未结束的学习会话（无则返回 null）----
    suspend fun activeSession(excludeTaskNum: String? = null): Result<ActiveSession?> = call {
        // Returns null both when data is null and when the session number is blank.
        envelope(api.activeSession(excludeTaskNum), "查询未结束会话")
            ?.takeIf { it.sessionNum.isNotBlank() }
    }

    // ---- 学习模块：查询或开始学习会话 ----
    suspend fun startOrContinue(taskNum: String): Result<SessionDetail> = call {
        envelope(api.startOrContinue(taskNum), "开始学习会话")
    }

    // ---- 根据会话号查询学习会话 ----
    suspend fun sessionDetail(sessionNum: String): Result<SessionDetail> = call {
        envelope(api.sessionDetail(sessionNum), "获取会话")
    }

    // ---- 初次学习预期：查询（非 200 时视为空）/ 保存 ----
    suspend fun getExpectation(sessionNum: String): Result<String> = call {
        val env = api.getExpectation(sessionNum)
        // A non-200 code or missing data gives an empty-string success, not a failure.
        env.takeIf { it.code == 200 }?.data?.description ?: ""
    }

    suspend fun putExpectation(sessionNum: String, description: String): Result<Unit> = call {
        envelope(api.putExpectation(sessionNum, ExpectationRequest(description)), "保存学习预期")
    }

    // ---- 学习模块：继续学习会话 ----
    suspend fun continueSession(sessionNum: String): Result<Unit> = call {
        envelope(api.continueSession(sessionNum), "继续学习会话")
    }

    // ---- 学习模块：暂停学习会话 ----
    suspend fun pauseSession(sessionNum: String): Result<Unit> = call {
        envelope(api.pauseSession(sessionNum), "暂停学习会话")
    }

    // ---- 学习模块：人工确认结束学习会话 ----
    suspend fun endSession(sessionNum: String, sections: ReportSections): Result<String?> = call {
        // The legacy content is always sent. Each blank section field is sent as null.
        val env = api.endSession(
            sessionNum,
            EndSessionRequest(
                sections.asLegacyContent(),
                sections.sessionSummary.takeIf { it.isNotBlank() },
                sections.expectationVerdict.takeIf { it.isNotBlank() },
                sections.freeSummary.takeIf { it.isNotBlank() }
            )
        )
        if (env.code != 200) throw ApiException(env.message?.takeIf { it.isNotBlank() } ?: "结束学习会话失败")
        // On success the server message is returned as the result, and it may be null.
        env.message
    }

    // ---- 学习模块：误操作结束学习会话 ----
    suspend fun abortSession(sessionNum: String, confirmation: String): Result<Unit> = call {
        envelope(api.abortSession(sessionNum, AbortRequest(confirmation)), "误操作结束")
    }

    // ---- 学习模块：记录学习碎片 ----
    suspend fun createFragment(sessionNum: String, content: String): Result<Unit> = call {
        envelope(api.createFragment(CreateFragmentRequest(sessionNum, content)), "记录碎片")
    }

    // ---- 学习模块：查询当前学习会话碎片列表 ----
    suspend fun fragments(sessionNum: String): Result<List<FragmentItem>> = call {
        val env = api.fragmentsBySession(sessionNum)
        // A non-200 code is not an error here and gives an empty list, as does null data.
        if (env.code != 200) emptyList() else env.data ?: emptyList()
    }

    // ---- 学习模块：分页查询某任务学习报告 ----
    suspend fun reports(taskNum: String, page: Int = 1, size: Int = 10): Result<ReportPage> =
        friendly(runCatching {
            // Passes an action, so an HTTP error says this operation is unavailable.
            envelope(api.reports(taskNum, page, size), "获取学习报告")
        }, "查看学习报告")

    // ---- 学习会话：查询当前学习会话关联所有碎片 ----
    suspend fun allFragments(sessionNum: String): Result<List<String>> =
        friendly(runCatching {
            val env = api.allFragments(sessionNum)
            if (env.code != 200) emptyList() else env.data ?: emptyList()
        }, "查看本次碎片")

    // ---- AI 辅助：提交学习报告草稿任务并轮询结果 ----
    // 提交后台任务 → 拿 taskNum → 轮询任务状态 → 取草稿字段
    suspend fun reportDraft(sessionNum: String): Result<ReportSections> = friendly(runCatching {
        val submitted = api.submitAiTask(SubmitAiTaskRequest(AI_TASK_REPORT_DRAFT, sessionNum))
        if (submitted.code != 200) {
            throw ApiException(submitted.message?.takeIf { it.isNotBlank() } ?: "提交报告草稿任务失败")
        }
        // A blank task number counts as a failed submission, so polling never starts.
        val taskNum = submitted.data.taskNum.takeIf { it.isNotBlank() }
            ?: throw ApiException("报告草稿任务提交失败")
        // The deadline is fixed once before the first poll, which caps the whole wait at
        // DRAFT_TIMEOUT_MS plus the time of the last request.
        val deadline = System.currentTimeMillis() + DRAFT_TIMEOUT_MS
        pollDraft(taskNum, deadline)
    }, "生成学习报告草稿")

    // 轮询任务状态：成功返回草稿，失败或超时抛出
    private suspend fun pollDraft(taskNum: String, deadline: Long): ReportSections {
        while (true) {
            val env = api.aiTask(taskNum)
            // A failed status query ends polling at once, with no retry.
            if (env.code != 200) throw ApiException(env.message?.takeIf { it.isNotBlank() } ?: "查询报告草稿失败")
            val task = env.data
            when {
                // return leaves the polling loop and makes the draft the successful result; a
                // failed task throws, and any other status keeps polling.
                task.succeeded -> return task.draftSections()
                task.failed -> throw ApiException(task.errorMessage?.takeIf { it.isNotBlank() } ?: "生成报告草稿失败")
            }
            // The deadline is checked only after the status, so at least one poll happens and a
            // task that has just finished still returns. At 2 s intervals the loop makes about 90
            // polls before the 180 s deadline.
            if (System.currentTimeMillis() > deadline) throw ApiException("生成报告草稿超时，请直接手写或稍后重试")
            // Suspends the coroutine instead of blocking the thread between polls.
            delay(DRAFT_POLL_INTERVAL_MS)
        }
    }

    companion object {
        // AI 异步任务 taskType：报告草稿
        private const val AI_TASK_REPORT_DRAFT = "REPORT_DRAFT"
        // 草稿任务轮询：2s 间隔 × 最长 3 分钟
        private const val DRAFT_POLL_INTERVAL_MS = 2000L
        /**
         * 3 × 60,000 gives 180,000 ms.
         */
        private const val DRAFT_TIMEOUT_MS = 3L * 60_000L
    }
}
