/*
 * Tests the session page: the running timer, the expectation gate and card, fragment entry, ending
 * with a full or an all-blank report, the AI draft, and the zero-data abort. Assertions read both
 * the screen, through texts() and enabled(), and the session state held in the app container.
 * Effects on the server are confirmed by calling the repository directly under runBlocking.
 * session and repo are getters, so each use reads the current state value rather than one captured
 * when the test object was built.
 */
package com.ixvatro.lpt

import com.ixvatro.lpt.service.StudySessionService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J7 timer, J8 expectation, J9 fragments, J10 end, J11 AI draft, J12 abort by mistake. */
@RunWith(RobolectricTestRunner::class)
class SessionTest : AppDriver() {
    private val session get() = app.container.session.state.value
    private val repo get() = app.container.repository

    private fun open(expectation: String = "学会求特征值") {
        launchMain()
        loginToTasks()
        startSession(expectation = expectation)
    }

    private fun addFragment(text: String) {
        type("", text)
        click("添加")
        waitFor(text)
    }

    /**
     * Reads the first hh:mm:ss on screen as seconds. For example, 01:02:05 gives 3600 + 120 + 5 =
     * 3725. The !! fails the test when no such time is shown.
     */
    private fun shownSeconds(): Int = Regex("(\\d\\d):(\\d\\d):(\\d\\d)").find(texts())!!.destructured
        .let { (h, m, s) -> h.toInt() * 3600 + m.toInt() * 60 + s.toInt() }

    @Test
    fun timeTicksWhileOngoingAndStopsWhilePaused() {
        open()
        assertTrue("状态：进行中" in texts())
        val start = session.effectiveSeconds()
        settle(5_000)
        // The check allows more than five seconds to have passed, never fewer.
        assertTrue(session.effectiveSeconds() - start >= 5)
        // The screen ticks once a second (of real time) and shows the effective time then.
        waitUntil("a tick") { shownSeconds() >= 5 }
        // The shown value may trail the state by up to a tick, hence a tolerance of 1.5 seconds.
        assertEquals(session.effectiveSeconds(), shownSeconds().toDouble(), 1.5)

        click("暂停")
        waitFor("状态：已暂停")
        assertTrue("已暂停 · 有效学习时间" in texts())
        val paused = shownSeconds()
        settle(5_000)
        // The real sleep of just over a second lets a real-time tick run, so an unchanged value
        // shows the clock is stopped rather than not yet redrawn.
        Thread.sleep(1_100)
        settle()
        assertEquals(paused, shownSeconds())

        click("继续")
        waitFor("状态：进行中")
    }

    @Test
    fun theGateRefusesBlankAndTheCardEditsTheExpectation() {
        launchMain()
        loginToTasks()
        click("开始/继续", 0)
        waitFor("填写学习预期")
        // With the expectation empty, the gate can be neither saved nor left.
        assertFalse(enabled("保存"))
        assertFalse(enabled("返回"))
        type("学习预期", "   ")
        // Text that is only spaces counts as blank.
        assertFalse(enabled("保存"))
        type("学习预期", "会求特征值")
        click("保存")
        waitFor("学习预期已保存")
        assertTrue("填写学习预期" !in texts())

        type("会求特征值", "会对角化")
        click("保存")
        waitUntil("the edit") { session.expectation == "会对角化" }
        // getOrThrow fails the test if the server call failed, and sessionNum!! fails it if no
        // session exists.
        assertEquals("会对角化", runBlocking { repo.getExpectation(session.sessionNum!!) }.getOrThrow())
    }

    @Test
    fun fragmentsAreSavedAndListedWithTheirTime() {
        open()
        addFragment("迹等于特征值之和")
        assertTrue("碎片（1）" in texts())
        // The pattern matches a yyyy-MM-dd HH:mm timestamp anywhere in the screen text.
        assertTrue(texts().contains(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")))
        assertEquals(listOf("迹等于特征值之和"), runBlocking { repo.allFragments(session.sessionNum!!) }.getOrThrow())
    }

    @Test
    fun endingSendsTheSectionsAndReturnsToTheTasks() {
        open()
        val num = session.sessionNum
        click("结束")
        waitFor("结束会话")
        type("今天花了多少时间", "两小时")
        click("保存/终止")
        // The session ends within its first minute, so the whole-minute count in the message is 0.
        waitFor("学习会话已结束，有效学习 0 分钟")
        waitFor("开始/继续")
        assertFalse(session.hasSession)
        // Ending the session stops the session service.
        assertEquals(StudySessionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // first() relies on the newest report coming first in the page.
        val report = runBlocking { repo.reports("T-1001") }.getOrThrow().records.first()
        assertEquals(num, report.sessionNum)
        assertEquals("两小时", report.sessionSummary)
        // The verdict was left blank and stays null, unlike the typed summary.
        assertNull(report.expectationVerdict)
        assertEquals("学会求特征值", report.sessionExpectation)
    }

    @Test
    fun anAllBlankReportStillEndsTheSession() {
        open()
        click("结束")
        waitFor("结束会话")
        click("保存/终止")
        waitFor("开始/继续")
        val report = runBlocking { repo.reports("T-1001") }.getOrThrow().records.first()
        assertNull(report.sessionSummary)
        // Nothing was typed, yet the report carries this fixed text as its free summary.
        assertEquals("（在手机上结束了本次学习，未填写总结）", report.freeSummary)
    }

    @Test
    fun theDraftFillsTheFieldsAfterPolling() {
        open()
        addFragment("迹等于特征值之和")
        click("结束")
        // Opening the dialog with fragments and blank fields asks for a draft at once.
        waitFor("  AI 正在根据 1 条碎片生成草稿，已等待 1 秒")
        waitFor("本次学习记录了 1 条碎片：迹等于特征值之和")
        assertTrue("预期「学会求特征值」：围绕它记录了 1 条碎片" in texts())
        // The draft is also held in session state, and the check reads it there.
        assertEquals("最后记下的是：迹等于特征值之和", session.draft?.freeSummary)

        // Asking again over filled fields asks first.
        click("AI 生成草稿")
        waitFor("重新酝酿小结？")
        click("覆盖")
        // Only the end of loading is awaited; the second draft's text is not checked.
        waitUntil("the second draft") { !session.draftLoading }
    }

    @Test
    fun withoutFragmentsTheDraftIsRefusedWithoutARequest() {
        open()
        click("结束")
        waitFor("结束会话")
        assertFalse(enabled("AI 生成草稿"))
        // Calling the session directly bypasses the disabled button, so the refusal is shown to
        // come from the session logic itself.
        app.container.session.generateReportDraft()
        assertEquals("这次学习还没有知识碎片，暂无可聚合的内容", session.draftError)
        assertFalse(session.draftLoading)
    }

    @Test
    fun aFailedDraftShowsItsMessageAndOffersARetry() {
        open()
        addFragment("迹等于特征值之和")
        // With the backend down, the draft request made on opening the dialog fails.
        backend.stop()
        click("结束")
        waitFor("网络不可用，请检查网络或设置里的 API 地址")
        assertTrue(enabled("重新生成草稿"))
    }

    @Test
    fun abortNeedsTheExactPhraseAndLeavesNothing() {
        open()
        val num = session.sessionNum!!
        click("误操作结束（零数据）")
        assertFalse(enabled("误操作"))
        type("确认语", "我误操作")
        assertFalse(enabled("误操作"))
        // The full phrase passes even with spaces around it, while the shorter phrase above kept
        // the button disabled.
        type("确认语", " 我误操作导致开启了本次学习 ")
        click("误操作")
        waitFor("开始/继续")
        assertFalse(session.hasSession)
        assertTrue(runBlocking { repo.reports("T-1001") }.getOrThrow().records.none { it.sessionNum == num })
        // The session is gone from the server, so asking for its detail fails.
        assertTrue(runBlocking { repo.sessionDetail(num) }.isFailure)
    }

    @Test
    fun abortIsClosedOnceAFragmentExists() {
        open()
        addFragment("迹等于特征值之和")
        // Once a fragment exists, the abort label changes to say it is unavailable.
        assertFalse(enabled("误操作结束（已产生碎片，不可用）"))
    }

    @Test
    fun theGateCanAbortTheSession() {
        launchMain()
        loginToTasks()
        click("开始/继续", 0)
        waitFor("填写学习预期")
        click("误操作结束")
        type("确认语", "我误操作导致开启了本次学习")
        click("确认删除")
        waitUntil("the abort") { !session.hasSession }
        // No unfinished session is left on the server.
        assertNull(runBlocking { repo.activeSession() }.getOrThrow())
    }
}
