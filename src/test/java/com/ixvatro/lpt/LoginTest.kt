/*
 * End-to-end login tests through AppDriver: each one drives MainActivity against the backend stub,
 * then checks the screen text and the stored token. They cover a restart keeping the login, a
 * restart taking over an unfinished session, server and network errors on the form, logout
 * stopping the session service, and a 401 sending the user back to login.
 */
package com.ixvatro.lpt

import com.ixvatro.lpt.service.StudySessionService
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1 cold start, J2 log in, J3 log out and login expiry. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AppDriver() {

    @Test
    fun coldStartShowsLoginThenARestartStaysLoggedIn() {
        launchMain()
        waitFor("服务器地址")
        loginToTasks()
        // The login must persist the username, the exact base URL typed and a token; this saved
        // state is what lets the restarted process skip the login screen.
        val saved = runBlocking { app.container.tokenStore.load() }
        assertEquals("student", saved.username)
        assertEquals(backend.baseUrl, saved.baseUrl)
        assertTrue(!saved.token.isNullOrBlank())

        restart()
        waitFor("线性代数：特征值")
        assertTrue("student" in texts())
    }

    @Test
    fun coldStartTakesOverTheUnfinishedSession() {
        launchMain()
        loginToTasks()
        // Starts the first task without passing the expectation gate. After the restart, the
        // session must come back with the same task name.
        click("开始/继续", 0)
        waitFor("有效学习时间")

        restart()
        waitFor("本次学习预期")
        assertEquals("线性代数：特征值", app.container.session.state.value.taskName)
    }

    @Test
    fun wrongPasswordAndEmptyFieldShowTheServersMessage() {
        launchMain()
        login(password = "nope")
        waitFor("用户名或密码错误")
        // With the user name cleared, the form still sends the request, and the server's own
        // refusal text must appear.
        type("用户名", "")
        click("登录")
        waitFor("用户名和密码不能为空")
        assertNull(runBlocking { app.container.tokenStore.load() }.token)
    }

    @Test
    fun unreachableServerShowsTheNetworkMessage() {
        launchMain()
        // Nothing listens on port 1 of the loopback address, so the connection fails and the app
        // shows its network message.
        login(url = "http://127.0.0.1:1/api")
        waitFor("网络不可用，请检查网络或设置里的 API 地址")
    }

    @Test
    fun anEmptyServerUrlShowsItsErrorAndLoginStillWorks() {
        launchMain()
        login(url = "")
        // Retrofit refuses an empty base URL; per ApiClient this surfaces on the next call, and
        // the text shown comes from that exception.
        waitFor("no scheme was found")
        login()
        waitFor("线性代数：特征值")
    }

    @Test
    fun logoutReturnsToLoginAndStopsTheService() {
        launchMain()
        loginToTasks()
        click("退出登录")
        waitFor("服务器地址")
        assertNull(runBlocking { app.container.tokenStore.load() }.token)
        // Logout must stop StudySessionService even though no session was started in this test.
        val stopped = shadowOf(app).nextStoppedService
        assertEquals(StudySessionService::class.java.name, stopped.component?.className)
    }

    @Test
    fun aTokenTheServerForgotLeadsBackToLogin() {
        launchMain()
        loginToTasks()
        // The server drops the token (a logout elsewhere); the next request answers 401.
        val token = runBlocking { app.container.tokenStore.load() }.token
        // A separate client posts logout with the same token, so the app still holds that token
        // when Refresh gets the 401.
        OkHttpClient().newCall(
            Request.Builder().url(backend.baseUrl + "/logout").header("Authorization", "Bearer $token")
                .post("".toRequestBody()).build(),
        ).execute().close()
        click("刷新")
        // The 401 must both show the expiry notice on the login screen and clear the stored token.
        waitFor("登录已失效，请重新登录")
        assertNull(runBlocking { app.container.tokenStore.load() }.token)
    }
}
