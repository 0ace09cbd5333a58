package com.ixvatro.lpt

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.ixvatro.lpt.data.dataStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import stubs.BackendStub

/**
 * Shared by the job tests: the backend stand-in on a free port, MainActivity under Robolectric, and a
 * small reader of the Compose semantics tree of every window (ui-test is not served here).
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
abstract class AppDriver {
    lateinit var backend: BackendStub
    val app: LptApp get() = ApplicationProvider.getApplicationContext()
    private val activities = mutableListOf<ActivityController<*>>()

    @Before
    fun startBackend() {
        backend = BackendStub().start()
        // The DataStore singleton outlives a test: start each one logged out.
        runBlocking { app.dataStore.edit { it.clear() } }
        app.onCreate()
        ShadowSettings.setCanDrawOverlays(true)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    @After
    fun stopAll() {
        activities.forEach { it.pause().stop().destroy() }
        settle()
        backend.stop()
    }

    fun <T : android.app.Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { activities += it; settle() }

    fun launchMain(intent: Intent? = null) = launch(MainActivity::class.java, intent)

    /** A new process: a fresh container (on the same DataStore) and a new MainActivity. */
    fun restart() {
        activities.forEach { it.pause().stop().destroy() }
        activities.clear()
        app.onCreate()
        launchMain()
    }

    /** Runs the main looper [ms] ahead; Compose lays out on draw, which Robolectric skips, so lay out here. */
    fun settle(ms: Long = 200) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        composeViews().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun composeViews(): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        fun find(view: View) {
            if (view is ViewRootForTest) out += view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
        }
        WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.forEach(::find)
        return out
    }

    /** Lets real network calls to the stand-in finish until [done]. */
    fun waitUntil(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${texts()}" }
            settle(50)
            Thread.sleep(10)
        }
        settle()
    }

    fun waitFor(text: String) = waitUntil(text) { text in texts() }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { out += node; node.children.forEach(::walk) }
        composeViews().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text on every window, joined. */
    fun texts(): String = nodes().flatMap { it.texts() }.joinToString(" | ")

    /** The [index]th clickable node showing [label]; -1, the last (dialogs stand last). */
    private fun node(label: String, index: Int = -1): SemanticsNode {
        val all = nodes().filter { n -> label in n.texts() && SemanticsActions.OnClick in n.config }
        return all.getOrNull(if (index < 0) all.size + index else index) ?: error("no clickable \"$label\"; screen: ${texts()}")
    }

    fun enabled(label: String) = SemanticsProperties.Disabled !in node(label).config

    fun click(label: String, index: Int = -1) {
        val n = node(label, index)
        assertFalse("\"$label\" is disabled", SemanticsProperties.Disabled in n.config)
        n.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types into the text field whose label (or current text) is [label]. */
    fun type(label: String, value: String) {
        val n = nodes().lastOrNull { label in it.texts() && SemanticsActions.SetText in it.config }
            ?: error("no text field \"$label\"; screen: ${texts()}")
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /** Scrolls every scrollable list of the screen to its end (lazy lists compose only what shows). */
    fun scrollDown() {
        nodes().filter { SemanticsActions.ScrollBy in it.config }.forEach { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 1e5f) }
        settle()
    }

    fun login(user: String = "student", password: String = "study123", url: String = backend.baseUrl) {
        waitFor("登录")
        type("用户名", user)
        type("密码", password)
        type("服务器地址", url)
        click("登录")
    }

    /** Logs in and waits for the task list. */
    fun loginToTasks() {
        login()
        waitFor("线性代数：特征值")
    }

    /** From the task list: starts the [index]th task and passes the expectation gate. */
    fun startSession(index: Int = 0, expectation: String = "学会求特征值") {
        click("开始/继续", index)
        waitFor("填写学习预期")
        type("学习预期", expectation)
        click("保存")
        waitUntil("the gate to close") { "填写学习预期" !in texts() }
    }
}
