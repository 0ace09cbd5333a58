/*
 * Tests the settings page and the overlay-permission row. The first test saves a changed server
 * URL, restarts the app, checks the URL is still used, then logs out and checks that only the
 * token was cleared. The second test revokes the overlay permission, opens the system page from
 * 去授权, grants the permission and checks the row updates.
 */
package com.ixvatro.lpt

import android.content.Intent
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** J14 settings, J15 the overlay permission. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppDriver() {

    @Test
    fun theServerUrlIsKeptAcrossRestartsAndLogoutWorksFromSettings() {
        launchMain()
        loginToTasks()
        click("设置")
        // The trailing slash makes the new URL differ from the current one, so the save can be
        // observed.
        val url = backend.baseUrl + "/"
        type(backend.baseUrl, url)
        click("保存地址")
        // Saving is not awaited by the click, so the test polls the token store until the new URL
        // appears.
        waitUntil("the save") { runBlocking { app.container.tokenStore.load() }.baseUrl == url }

        restart()
        waitFor("线性代数：特征值")
        assertEquals(url, app.container.baseUrl.value)
        click("设置")
        click("退出登录")
        waitFor("登录 LPT")
        assertNull(runBlocking { app.container.tokenStore.load() }.token)
        // Logging out clears the token but keeps the saved base URL.
        assertEquals(url, runBlocking { app.container.tokenStore.load() }.baseUrl)
    }

    @Test
    fun aMissingOverlayPermissionIsShownAndTheSystemPageOpens() {
        ShadowSettings.setCanDrawOverlays(false)
        val main = launchMain()
        login()
        waitFor("悬浮窗（显示在其他应用上层）：未授权")
        click("去授权")
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        // The system page is opened for this app's package URI.
        assertEquals("package:com.ixvatro.lpt", intent.dataString)

        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and resuming makes the page check the permission again.
        main.pause().resume()
        waitFor("悬浮窗（显示在其他应用上层）：已授权")
    }
}
