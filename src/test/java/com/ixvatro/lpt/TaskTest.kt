/*
 * Tests the task list, starting a task and the dialog shown when another task's session is still
 * unfinished. The conflict helper starts a session on the first task, optionally records a
 * fragment, goes back and starts the second task, leaving the conflict dialog open. Each conflict
 * test then answers the dialog with one choice and checks the resulting session state and the
 * server's reports or active session.
 */
package com.ixvatro.lpt

import com.ixvatro.lpt.service.StudySessionService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J4 task list, J5 starting a task, J6 the conflict choice. */
@RunWith(RobolectricTestRunner::class)
class TaskTest : AppDriver() {
    private val session get() = app.container.session.state.value

    @Test
    fun tasksAreListedAndAFailedRefreshShowsTheError() {
        launchMain()
        loginToTasks()
        // The expected string holds the user name and the 刷新 label side by side, as texts()
        // strings them together.
        assertTrue(texts().contains("student | 刷新"))
        assertTrue("第五章习题与笔记" in texts() && "英语阅读" in texts())
        backend.stop()
        click("刷新")
        waitFor("网络不可用，请检查网络或设置里的 API 地址")
    }

    @Test
    fun startingATaskOpensTheSessionAndStartsTheService() {
        launchMain()
        loginToTasks()
        click("开始/继续", 0)
        waitFor("有效学习时间")
        assertTrue("线性代数：特征值" in texts())
        // Starting a task also asks Android to start the session service.
        assertEquals(StudySessionService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    /** Starts task 1 with [fragment] (if any), goes back and starts task 2: the conflict dialog. */
    private fun conflict(fragment: String? = null) {
        launchMain()
        loginToTasks()
        startSession()
        // The fragment is added through the session model, and the wait ensures it is recorded
        // before the conflict is raised.
        fragment?.let { app.container.session.addFragment(it); waitUntil { session.fragments.isNotEmpty() } }
        click("返回")
        click("开始/继续", 1)
        waitFor("这个任务是？")
        assertTrue("你已经有一个未结束的学习会话：「线性代数：特征值」" in texts())
    }

    @Test
    fun cancelKeepsTheTasksAndContinueAdoptsTheOtherSession() {
        conflict()
        val first = session.sessionNum
        click("取消")
        // Cancel only closes the dialog; the same conflict appears again on the next start.
        assertTrue("这个任务是？" !in texts())
        click("开始/继续", 1)
        waitFor("这个任务是？")
        click("继续")
        waitUntil("continue") { "有效学习时间" in texts() }
        // Continue keeps the first session: same number and the first task's name.
        assertEquals(first, session.sessionNum)
        assertEquals("线性代数：特征值", session.taskName)
        // A later conflict can be answered again.
        assertNull(session.conflictBusy)
    }

    @Test
    fun endAndStartEndsTheOtherSessionWithAReport() {
        conflict()
        val first = session.sessionNum
        click("结束并开始")
        // Both conditions are needed: the new task's session is open and the conflict is cleared.
        waitUntil("the new session") { session.taskName == "英语阅读" && session.conflict == null }
        val reports = runBlocking { app.container.repository.reports("T-1001") }.getOrThrow().records
        assertEquals(first, reports.first().sessionNum)
        // The first session was ended with a report whose free summary says why it was ended.
        assertTrue(reports.first().freeSummary!!.contains("开始新任务时结束了这个会话"))
    }

    @Test
    fun abortAndStartLeavesNoRecord() {
        conflict()
        val first = session.sessionNum
        click("放弃")
        waitUntil("the new session") { session.taskName == "英语阅读" && session.conflict == null }
        val reports = runBlocking { app.container.repository.reports("T-1001") }.getOrThrow().records
        assertTrue(reports.none { it.sessionNum == first })
        assertNull(runBlocking { app.container.repository.activeSession("T-1002") }.getOrThrow())
    }

    @Test
    fun aRefusedAbortShowsInTheDialog() {
        conflict(fragment = "迹等于特征值之和")
        click("放弃")
        // The server refuses the abort because a fragment exists. The dialog stays open with 继续
        // still enabled, so another choice can be made.
        waitFor("本次学习已记录碎片，不能按误操作结束")
        assertTrue("这个任务是？" in texts() && enabled("继续"))
    }
}
