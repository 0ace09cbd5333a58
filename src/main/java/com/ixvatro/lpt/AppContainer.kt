/*
 * Builds the app's shared objects once: token storage, the HTTP client, the repository on top of
 * it and the session controller, all driven by one main-thread coroutine scope. Read-only
 * StateFlows publish readiness, login state, username, base URL and an auth notice for the UI.
 * Construction registers the unauthorized hook and launches the cold-start restore. Login, logout,
 * expiry and base-URL changes each launch on the same scope and write to the client and the store
 * before they change the flows.
 */
package com.ixvatro.lpt

import android.app.Application
import com.ixvatro.lpt.data.ApiClient
import com.ixvatro.lpt.data.LptRepository
import com.ixvatro.lpt.data.TokenStore
import com.ixvatro.lpt.service.StudySessionService
import com.ixvatro.lpt.session.SessionController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 应用级容器：持有登录态、HTTP 客户端、仓库、会话协调器。
 *
 * 冷启动：恢复登录态 → 已登录则对账会话，否则直接标记为已确定。
 * 并通过 [ApiClient.onUnauthorized] 在未授权时统一做过期处理。
 */
class AppContainer(private val app: Application) {

    /**
     * SupervisorJob keeps one failing launch from cancelling the scope and every later launch;
     * Main.immediate keeps all flow writes on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val tokenStore = TokenStore(app)
    val apiClient = ApiClient()
    /**
     * The repository gets the same client instance that restore and login set up with token and
     * base URL.
     */
    val repository = LptRepository(apiClient)
    val session = SessionController(repository, scope)

    /** 全局只读 UI 状态（供 Compose 观察）。 */
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    private val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    private val _username = MutableStateFlow<String?>(null)
    val username: StateFlow<String?> = _username.asStateFlow()

    private val _baseUrl = MutableStateFlow("https://app-server.example/api")
    val baseUrl: StateFlow<String> = _baseUrl.asStateFlow()

    /** 登录失效提示；重新登录成功后清除。 */
    private val _authNotice = MutableStateFlow<String?>(null)
    val authNotice: StateFlow<String?> = _authNotice.asStateFlow()

    init {
        // ApiClient 报告未授权 → 统一过期处理（清空登录 + 停服务）。
        apiClient.onUnauthorized = { expireLogin() }
        // 冷启动恢复。
        scope.launch {
            // The client is set up before any flow changes, so work triggered by loggedIn or ready
            // already has the stored token and base URL.
            val s = tokenStore.load()
            apiClient.setBaseUrl(s.baseUrl)
            apiClient.setToken(s.token)
            _baseUrl.value = s.baseUrl
            _username.value = s.username
            // A null, empty or whitespace-only token counts as logged out.
            _loggedIn.value = !s.token.isNullOrBlank()
            // ready turns true only after loggedIn is settled, so the UI never leaves the loading
            // screen with a stale logged-out value.
            _ready.value = true
            if (_loggedIn.value) session.reconcile() else session.markResolved()
        }
    }

    /** 登录并持久化；成功时回调 null，失败时回调错误信息（无信息时为"登录失败"）。 */
    fun login(username: String, password: String, baseUrl: String, onResult: (String?) -> Unit) {
        scope.launch {
            // This is set before the request so login goes to the entered URL, and it stays set
            // even if login fails.
            apiClient.setBaseUrl(baseUrl)
            val result = repository.login(username, password)
            result.fold(
                onSuccess = { token ->
                    apiClient.setToken(token)
                    tokenStore.saveLogin(token, username, baseUrl)
                    _baseUrl.value = baseUrl
                    _username.value = username
                    _authNotice.value = null
                    _loggedIn.value = true
                    session.reconcile()
                    onResult(null)
                },
                onFailure = { onResult(it.message ?: "登录失败") },
            )
        }
    }

    /** 登出；调用后端登出（忽略结果）后清登录态。 */
    fun logout() {
        scope.launch {
            // This runs before clearLoginState, so the logout request still carries the token.
            repository.logout()
            clearLoginState()
        }
    }

    /** 未授权时触发：提示重新登录、停止服务并清登录态。 */
    private fun expireLogin() {
        // 仅在当前确为已登录态时生效，登出/过期清理中的并发未授权不重复触发。
        if (!_loggedIn.value) return
        scope.launch {
            _authNotice.value = "登录已失效，请重新登录"
            StudySessionService.stop(app)
            clearLoginState()
        }
    }

    /** 清登录态与会话内存（不调网络），登出与过期复用。 */
    private suspend fun clearLoginState() {
        tokenStore.clearLogin()
        apiClient.setToken(null)
        session.clear()
        session.markResolved()
        // This is cleared last, so observers of loggedIn see an already emptied store, client and
        // session.
        _loggedIn.value = false
    }

    fun updateBaseUrl(url: String) {
        scope.launch {
            apiClient.setBaseUrl(url)
            tokenStore.saveBaseUrl(url)
            _baseUrl.value = url
        }
    }
}
