/*
 * Login form whose fields live in local Compose state. The Login button trims user and URL, marks
 * the form busy and hands the values to onLogin together with a result callback. That callback
 * clears busy and shows its argument as the error, so null both stops the spinner and leaves no
 * message. The button stays disabled while busy, so this form starts at most one login at a time.
 */
package com.ixvatro.lpt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * 登录页：用户名、密码与服务器地址。[onLogin] 以 null 回报成功（AppRoot 随后自行切到任务列表），
 * 否则回报错误文案。
 */
@Composable
fun LoginScreen(
    initialBaseUrl: String,
    authNotice: String?,
    onLogin: (user: String, password: String, url: String, onResult: (String?) -> Unit) -> Unit,
) {
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Keyed on initialBaseUrl: when the caller passes a different URL the field resets to it and
    // drops any edit, while the other fields keep their values.
    var url by remember(initialBaseUrl) { mutableStateOf(initialBaseUrl) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("登录 LPT", style = MaterialTheme.typography.headlineSmall)
        // Shown after the login expired, until the next login succeeds.
        authNotice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedTextField(
            value = user,
            onValueChange = { user = it },
            label = { Text("用户名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = url,
            onValueChange = { url = it },
            label = { Text("服务器地址") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Shown only between the click and the callback; the button label changes over the same
        // span.
        if (busy) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
                Text("  正在连接服务器…", style = MaterialTheme.typography.bodySmall)
            }
        }
        // The password is passed untrimmed, unlike user and URL, so its leading or trailing spaces
        // stay part of it.
        Button(
            onClick = {
                busy = true
                error = null
                onLogin(user.trim(), password, url.trim()) { result ->
                    busy = false
                    // The callback must be invoked once for each login; if it never runs, busy
                    // stays true and the button remains disabled.
                    error = result
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "登录中…" else "登录") }
    }
}
