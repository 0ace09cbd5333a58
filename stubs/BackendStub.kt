/*
 * STAND-IN for LPT's REST backend, which can't be had here. It serves every call of
 * com.ixvatro.lpt.data.LptApi with the { code, message, data } envelope, from real in-memory state
 * seeded from stubs/backend-data.json. The AI service is not rebuilt: the report draft task is
 * composed here from the session's own fragments and expectation. Start it with the README's command;
 * the tests start it in-process on a free port.
 */
package stubs

import com.ixvatro.lpt.data.AbortRequest
import com.ixvatro.lpt.data.ActiveSession
import com.ixvatro.lpt.data.AiTask
import com.ixvatro.lpt.data.CreateFragmentRequest
import com.ixvatro.lpt.data.EndSessionRequest
import com.ixvatro.lpt.data.Expectation
import com.ixvatro.lpt.data.ExpectationRequest
import com.ixvatro.lpt.data.FragmentItem
import com.ixvatro.lpt.data.LoginRequest
import com.ixvatro.lpt.data.ReportPage
import com.ixvatro.lpt.data.SessionDetail
import com.ixvatro.lpt.data.StudyReport
import com.ixvatro.lpt.data.SubmitAiTaskRequest
import com.ixvatro.lpt.data.TaskItem
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer

/** The seed data file. */
@Serializable
class Seed(val users: List<SeedUser>)

@Serializable
class SeedUser(val username: String, val password: String, val tasks: List<TaskItem>, val reports: List<SeedReport> = emptyList())

@Serializable
class SeedReport(val taskNum: String, val day: Int, val expectation: String, val summary: String, val fragments: List<String>)

private class Session(val sessionNum: String, val user: String, val task: TaskItem, started: LocalDateTime) {
    var state = "ONGOING"
    val startTime = started
    var lastStartTime = started
    var effective = 0.0
    var endTime: LocalDateTime? = null
    var expectation = ""
    var autoConverged = false
    var systemMessage: String? = null
    val fragments = mutableListOf<FragmentItem>()
    val unfinished get() = state == "ONGOING" || state == "PAUSED"
}

private class Failure(val code: Int, message: String) : Exception(message)

class BackendStub(dataFile: File = File("stubs/backend-data.json")) {
    companion object {
        const val MISOPERATION_PHRASE = "我误操作导致开启了本次学习"
        /** An ONGOING session left this long is cut to one pomodoro's worth. */
        const val POMODORO_SECONDS = 25 * 60L
    }

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val seed = json.decodeFromString(Seed.serializer(), dataFile.readText())
    private val tokens = mutableMapOf<String, String>()
    private val sessions = linkedMapOf<String, Session>()
    private val reports = mutableListOf<StudyReport>()
    private val aiTasks = mutableMapOf<String, Pair<String, Int>>()
    private var nextId = 1
    /** The message of the current request's success envelope. */
    private var message = "ok"
    private var server: HttpServer? = null
    lateinit var baseUrl: String
        private set

    init {
        for (user in seed.users) for (r in user.reports) {
            val task = user.tasks.first { it.taskNum == r.taskNum }
            val at = LocalDateTime.now().withNano(0).minusDays(30L - r.day)
            val s = Session("S-${nextId++}", user.username, task, at).apply {
                state = "ENDED"; effective = 1500.0; endTime = at.plusMinutes(25); expectation = r.expectation
                r.fragments.forEach { fragments += FragmentItem(nextId++, sessionNum, "SESSION", task.taskNum, it, at.toString()) }
            }
            sessions[s.sessionNum] = s
            reports += StudyReport(nextId++, s.sessionNum, r.summary, "基本达成", null, r.expectation, s.endTime.toString())
        }
    }

    fun start(port: Int = 0): BackendStub {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/api/") { exchange -> exchange.use { handle(it) } }
        http.start()
        server = http
        baseUrl = "http://127.0.0.1:${http.address.port}/api"
        return this
    }

    fun stop() = server?.stop(0)

    private fun now() = LocalDateTime.now().withNano(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/").trimEnd('/').split("/")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString()
        message = "ok"
        val (status, payload) = try {
            val data = route(exchange.requestMethod, path, query, body, exchange)
            200 to envelope(200, message, data)
        } catch (e: Failure) {
            (if (e.code == 401) 401 else 200) to envelope(e.code, e.message, JsonNull)
        }
        val bytes = payload.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun envelope(code: Int, message: String?, data: JsonElement) = buildJsonObject {
        put("code", code)
        put("message", message)
        put("data", data)
    }

    private inline fun <reified T> encode(value: T): JsonElement = json.encodeToJsonElement(serializer<T>(), value)

    private fun <T> decode(serializer: KSerializer<T>, body: String): T =
        runCatching { json.decodeFromString(serializer, body) }.getOrElse { throw Failure(400, "请求格式错误") }

    private fun route(method: String, p: List<String>, q: Map<String, String>, body: String, ex: HttpExchange): JsonElement {
        if (method == "POST" && p == listOf("login")) return login(decode(LoginRequest.serializer(), body))
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = tokens[token] ?: throw Failure(401, "未登录或登录已失效")
        fun session(num: String) = sessions[num]?.takeIf { it.user == user }?.also { converge(it) }
            ?: throw Failure(404, "学习会话不存在")
        return when {
            method == "POST" && p == listOf("logout") -> { tokens.remove(token); JsonNull }
            method == "GET" && p == listOf("tasks") -> buildJsonObject { put("records", encode(tasks(user))) }
            method == "GET" && p.size == 4 && p[0] == "tasks" && p[3] == "start-or-continue" -> encode(startOrContinue(user, p[1]))
            method == "GET" && p == listOf("study-sessions", "active") -> active(user, q["excludeTaskNum"])
            method == "GET" && p.size == 2 && p[0] == "study-sessions" -> encode(detail(session(p[1])))
            p.size == 3 && p[0] == "study-sessions" && p[2] == "expectation" -> expectation(session(p[1]), method, body)
            method == "POST" && p.size == 4 && p[0] == "study-sessions" && p[2] == "study-sessions" ->
                change(session(p[1]), p[3], body)
            method == "GET" && p.size == 3 && p[0] == "study-sessions" && p[2] == "all-fragments" ->
                encode(session(p[1]).fragments.map { it.content })
            method == "GET" && p.size == 3 && p[0] == "report-fragments" && p[1] == "session" -> encode(session(p[2]).fragments.toList())
            method == "POST" && p == listOf("report-fragments") -> addFragment(decode(CreateFragmentRequest.serializer(), body), ::session)
            method == "POST" && p == listOf("ai", "tasks") -> submitAiTask(decode(SubmitAiTaskRequest.serializer(), body), ::session)
            method == "GET" && p.size == 3 && p[0] == "ai" && p[1] == "tasks" -> aiTask(p[2], ::session)
            method == "GET" && p.size == 4 && p[0] == "study-sessions" && p[1] == "tasks" && p[3] == "reports" ->
                encode(reportPage(user, p[2], q["page"]?.toIntOrNull() ?: 1, q["size"]?.toIntOrNull() ?: 10))
            else -> throw Failure(404, "接口不存在：$method /${p.joinToString("/")}")
        }
    }

    private fun login(req: LoginRequest): JsonElement {
        if (req.username.isBlank() || req.password.isBlank()) throw Failure(400, "用户名和密码不能为空")
        val user = seed.users.firstOrNull { it.username == req.username && it.password == req.password }
            ?: throw Failure(400, "用户名或密码错误")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.username
        return buildJsonObject { put("token", token) }
    }

    private fun tasks(user: String) = seed.users.first { it.username == user }.tasks.map { task ->
        task.copy(lastLearningStatus = sessions.values.lastOrNull { it.user == user && it.task.taskNum == task.taskNum }?.state)
    }

    /** Cuts a session left ONGOING for longer than one pomodoro to that pomodoro. */
    private fun converge(s: Session) {
        if (s.state != "ONGOING" || Duration.between(s.lastStartTime, now()).seconds <= POMODORO_SECONDS) return
        s.effective += POMODORO_SECONDS
        s.state = "PAUSED"
        s.autoConverged = true
        s.systemMessage = "这个会话看起来是忘记结束了，已按一个番茄钟（25 分钟）自动截止"
    }

    private fun unfinished(user: String) = sessions.values.filter { it.user == user && it.unfinished }.onEach { converge(it) }

    private fun startOrContinue(user: String, taskNum: String): SessionDetail {
        val task = tasks(user).firstOrNull { it.taskNum == taskNum } ?: throw Failure(404, "任务不存在")
        val open = unfinished(user)
        if (open.any { it.task.taskNum != taskNum }) throw Failure(409, "还有其他任务的学习会话未结束")
        val s = open.firstOrNull() ?: Session("S-${nextId++}", user, task, now()).also { sessions[it.sessionNum] = it }
        if (s.state == "PAUSED") { s.state = "ONGOING"; s.lastStartTime = now() }
        return detail(s)
    }

    private fun active(user: String, exclude: String?): JsonElement {
        val s = unfinished(user).firstOrNull { it.task.taskNum != exclude } ?: return JsonNull
        return encode(ActiveSession(s.task.taskNum, s.sessionNum, s.task.taskName, s.state, s.autoConverged, s.systemMessage))
    }

    private fun detail(s: Session) = SessionDetail(
        sessionNum = s.sessionNum, taskNum = s.task.taskNum, taskName = s.task.taskName, taskId = s.task.id,
        startTime = s.startTime.toString(), lastStartTime = s.lastStartTime.toString(), endTime = s.endTime?.toString(),
        actualTime = Duration.between(s.startTime, s.endTime ?: now()).seconds.toDouble(),
        effectiveTime = s.effective, sessionState = s.state, systemMessage = s.systemMessage, autoConverged = s.autoConverged,
    )

    private fun expectation(s: Session, method: String, body: String): JsonElement {
        if (method == "PUT") {
            val text = decode(ExpectationRequest.serializer(), body).description.trim()
            if (text.isEmpty()) throw Failure(400, "学习预期不可为空")
            s.expectation = text
        }
        return if (s.expectation.isEmpty()) JsonNull else encode(Expectation(s.expectation))
    }

    /** pause / continue / ended / abort. */
    private fun change(s: Session, action: String, body: String): JsonElement {
        if (!s.unfinished) throw Failure(400, "学习会话已结束")
        if (s.state == "ONGOING" && action != "continue") {
            s.effective += Duration.between(s.lastStartTime, now()).seconds
            s.state = "PAUSED"
        }
        when (action) {
            "pause" -> {}
            "continue" -> if (s.state == "PAUSED") { s.state = "ONGOING"; s.lastStartTime = now() }
            "ended" -> {
                val req = decode(EndSessionRequest.serializer(), body)
                s.state = "ENDED"
                s.endTime = now()
                val blank = req.sessionSummary == null && req.expectationVerdict == null && req.freeSummary == null
                reports += StudyReport(
                    nextId++, s.sessionNum, req.sessionSummary, req.expectationVerdict,
                    req.freeSummary ?: req.content.takeIf { blank }, s.expectation.ifEmpty { null }, s.endTime.toString(),
                )
                message = "学习会话已结束，有效学习 ${(s.effective / 60).toInt()} 分钟"
            }
            "abort" -> {
                val confirmation = decode(AbortRequest.serializer(), body).confirmation.trim()
                if (confirmation != MISOPERATION_PHRASE) throw Failure(400, "确认语不正确")
                if (s.fragments.isNotEmpty()) throw Failure(400, "本次学习已记录碎片，不能按误操作结束")
                sessions.remove(s.sessionNum)
            }
            else -> throw Failure(404, "接口不存在")
        }
        return JsonNull
    }

    private fun addFragment(req: CreateFragmentRequest, session: (String) -> Session): JsonElement {
        val s = session(req.sessionNum)
        if (!s.unfinished) throw Failure(400, "学习会话已结束")
        if (req.content.isBlank()) throw Failure(400, "碎片内容不可为空")
        val item = FragmentItem(nextId++, s.sessionNum, "SESSION", s.task.taskNum, req.content, now().toString())
        s.fragments += item
        return encode(item)
    }

    private fun submitAiTask(req: SubmitAiTaskRequest, session: (String) -> Session): JsonElement {
        if (req.type != "REPORT_DRAFT") throw Failure(400, "不支持的任务类型")
        session(req.targetNum)
        val taskNum = "AI-${nextId++}"
        aiTasks[taskNum] = req.targetNum to 0
        return encode(AiTask(taskNum, "PENDING"))
    }

    /** Pending on the first poll; then the draft is composed from the session's fragments and expectation. */
    private fun aiTask(taskNum: String, session: (String) -> Session): JsonElement {
        val (sessionNum, polls) = aiTasks[taskNum] ?: throw Failure(404, "任务不存在")
        aiTasks[taskNum] = sessionNum to polls + 1
        if (polls == 0) return encode(AiTask(taskNum, "PENDING"))
        val s = session(sessionNum)
        val texts = s.fragments.map { it.content }
        if (texts.isEmpty()) return encode(AiTask(taskNum, "FAILED", errorMessage = "这次学习没有碎片，无法生成草稿"))
        val result = buildJsonObject {
            put("sessionSummary", "本次学习记录了 ${texts.size} 条碎片：${texts.joinToString("；")}")
            put(
                "expectationVerdict",
                if (s.expectation.isEmpty()) "没有填写学习预期，无法判断是否达成"
                else "预期「${s.expectation}」：围绕它记录了 ${texts.size} 条碎片",
            )
            put("freeSummary", "最后记下的是：${texts.last()}")
        }
        return encode(AiTask(taskNum, "SUCCEEDED", result = result))
    }

    private fun reportPage(user: String, taskNum: String, page: Int, size: Int): ReportPage {
        val all = reports.filter { r -> sessions[r.sessionNum]?.let { it.user == user && it.task.taskNum == taskNum } == true }
            .sortedByDescending { it.createdTime }
        val pages = (all.size + size - 1) / size
        return ReportPage(all.drop((page - 1) * size).take(size), all.size, size, page, pages)
    }
}

/** `main [port]`: serves on 127.0.0.1 (default port 8080) until stopped. */
fun main(args: Array<String>) {
    val stub = BackendStub().start(args.firstOrNull()?.toInt() ?: 8080)
    println("LPT backend stand-in: ${stub.baseUrl}  (user student / study123)")
    Thread.currentThread().join()
}
