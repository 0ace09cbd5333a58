package com.ixvatro.lpt

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way a user does, with Robolectric as its Android host: MainActivity against the
 * backend at -Dlpt.url (the in-process stand-in when unset). Prints the texts of the first screen and of
 * the task list after logging in as student, and saves each as a PNG in target/. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp : AppDriver() {

    @Test
    fun start() {
        val url = System.getProperty("lpt.url") ?: backend.baseUrl
        launchMain()
        waitFor("服务器地址")
        show("first screen", "target/lpt-start.png")
        login(url = url)
        waitUntil("the task list") { "学习任务" in texts() || "权限" in texts() }
        waitUntil("tasks") { "开始/继续" in texts() }
        show("after login", "target/lpt-tasks.png")
    }

    private fun show(what: String, png: String) {
        println("LPT $what: ${texts()}")
        val view = WindowManagerGlobal.getInstance().windowViews.last()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(png).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("LPT $what saved as $png")
    }
}
