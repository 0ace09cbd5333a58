/*
 * Shows whether the app may draw over other apps and opens the system overlay settings page for
 * it. The flag is read once on first composition and again on every resume, so coming back from
 * the settings page updates the label without a restart.
 */
package com.ixvatro.lpt.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect

/** 权限：悬浮窗（显示在其他应用上层）是否已授权，并可跳到系统设置页授权。 */
@Composable
fun PermissionScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var granted by remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    // Read again whenever the user comes back from the system page.
    LifecycleResumeEffect(Unit) {
        granted = Settings.canDrawOverlays(context)
        // Pausing needs no cleanup; only the resume side of the effect does work.
        onPauseOrDispose {}
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack) { Text("返回") }
        Text("权限", style = MaterialTheme.typography.titleMedium)
        Text("悬浮窗（显示在其他应用上层）：" + if (granted) "已授权" else "未授权")
        Text(
            "学习时的悬浮窗需要这项权限，用来在其他应用上快速记录碎片。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Started from LocalContext without FLAG_ACTIVITY_NEW_TASK, so this screen must be hosted
        // where that context is an activity.
        Button(onClick = {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName)),
            )
        }) { Text(if (granted) "打开系统设置" else "去授权") }
    }
}
