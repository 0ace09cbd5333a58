/*
 * Tests the study-reports page reached from the task list: paging through a task's reports, the
 * empty state, and a load failure that is retried. Each test calls openReports first, which
 * launches the app, logs in, taps 学习报告 with the given index and waits for the page's 返回 button.
 */
package com.ixvatro.lpt

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J13 the reports of a task. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest : AppDriver() {

    private fun openReports(index: Int) {
        launchMain()
        loginToTasks()
        click("学习报告", index)
        waitFor("返回")
    }

    @Test
    fun pagesLoadUntilAllAreShownAndAReportOpensItsFragments() {
        openReports(0)
        waitFor("总复习")
        click("查看本次碎片", 0)
        waitFor("特征值—相似—对角化一条线")
        scrollDown()
        // The label shows how many reports are on screen and how many exist; one more page brings
        // in the rest, so no load-more label should remain.
        waitFor("加载更多（10/12）")
        click("加载更多（10/12）")
        scrollDown()
        waitFor("求特征多项式")
        // texts() is matched as one string throughout these tests, so this is a substring check:
        // any label that begins with 加载更多 fails it.
        assertFalse("加载更多" in texts())
    }

    @Test
    fun aTaskWithoutReportsSaysSo() {
        openReports(1)
        waitFor("这个任务还没有学习报告")
    }

    @Test
    fun aFailureShowsWithARetry() {
        openReports(0)
        waitFor("总复习")
        scrollDown()
        waitFor("加载更多（10/12）")
        backend.stop()
        click("加载更多（10/12）")
        waitFor("重试")
        assertTrue("查看学习报告 不可用" in texts() || "网络不可用" in texts())
        // Retry asks again for the page that failed, so the list goes on from where it stopped.
        backend.start(backend.baseUrl.substringAfterLast(':').substringBefore('/').toInt())
        click("重试")
        scrollDown()
        waitFor("求特征多项式")
    }
}
