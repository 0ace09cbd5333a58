/*
 * Wraps content in Material 3 with the default light color scheme; no dark scheme or dynamic color
 * is chosen.
 */
package com.ixvatro.lpt.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** The app's Material 3 theme. */
@Composable
fun LptTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(), content = content)
}
