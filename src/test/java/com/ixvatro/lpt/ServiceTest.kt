/*
 * Tests the study-session service from outside: its notification, the floating bubble it adds and
 * the branch taken when overlay permission is missing. Robolectric records startService calls
 * without running them. After the app action that should start the service, runStartedService
 * drains those records and builds the service from the last intent. The notification and bubble
 * are then read through Robolectric's shadows of NotificationManager and WindowManagerGlobal, and
 * the activities they would open are taken from the recorded started activities.
 */
package com.ixvatro.lpt

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.ixvatro.lpt.service.StudySessionService
import com.ixvatro.lpt.ui.FragmentInputActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** J16 the session notification, J17 the floating window and the quick fragment input. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest : AppDriver() {

    /** Runs the service the app asked Android to start last. */
    private fun runStartedService(): StudySessionService {
        var intent: Intent? = null
        // Each call consumes one recorded intent, and the loop ends at the first null, so intent
        // ends as the latest one. If nothing was started, it stays null.
        while (true) intent = shadowOf(app).nextStartedService ?: break
        // Builds the service, then runs onCreate and onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(StudySessionService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test
    fun theNotificationNamesTheTaskAndItsEndActionOpensTheEndDialog() {
        val main = launchMain()
        loginToTasks()
        startSession()
        runStartedService()
        val manager = app.getSystemService(NotificationManager::class.java)
        // single() fails the test if the service posted no notification or more than one.
        val notification = shadowOf(manager).allNotifications.single()
        // android.title is the extras key Notification.EXTRA_TITLE uses.
        assertEquals("线性代数：特征值", notification.extras.getString("android.title"))
        val end = notification.actions.single { it.title == "结束" }
        // Tapped while the task list shows: the Session page comes forward with the end dialog.
        click("返回")
        waitFor("开始/继续")
        // The action's PendingIntent is not sent. Its saved Intent goes to the running activity
        // through onNewIntent, which stands for the tap on the action.
        main.newIntent(shadowOf(end.actionIntent).savedIntent)
        waitFor("保存/终止")
    }

    @Test
    fun theFloatingWindowOpensTheFragmentInputThatRecordsAFragment() {
        launchMain()
        loginToTasks()
        startSession()
        click("悬浮窗")
        runStartedService()
        // The bubble is found among every view the process has added as a window: the one TextView
        // that reads 碎片.
        val bubble = WindowManagerGlobal.getInstance().windowViews.single { it is TextView && it.text == "碎片" }
        bubble.performClick()
        // The tap only records the intent under Robolectric. The test checks where it points, then
        // launches that activity itself with the same intent.
        val input = shadowOf(app).nextStartedActivity
        assertEquals(FragmentInputActivity::class.java.name, input.component?.className)
        val activity = launch(FragmentInputActivity::class.java, input)
        type("碎片", "特征向量是零空间里的非零向量")
        click("添加")
        // The input activity closes itself once the fragment is added.
        assertTrue(activity.get().isFinishing)
        // The Session page lists it.
        waitFor("碎片（1）")
        assertEquals("特征向量是零空间里的非零向量", app.container.session.state.value.fragments.single().content)
    }

    @Test
    fun withoutPermissionTheFloatingWindowAsksForIt() {
        launchMain()
        loginToTasks()
        startSession()
        // The permission is revoked only after the session is running, so only the 悬浮窗 tap meets
        // the missing permission.
        ShadowSettings.setCanDrawOverlays(false)
        click("悬浮窗")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
    }
}
