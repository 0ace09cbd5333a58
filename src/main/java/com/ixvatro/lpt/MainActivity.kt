package com.ixvatro.lpt

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.ixvatro.lpt.ui.theme.LptTheme

class MainActivity : ComponentActivity() {

    /** Intent 请求打开结束页的标记，交给 AppRoot 处理。 */
    private val openEndRequest = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the first composition already sees a pending open-end request.
        handleIntent(intent)
        setContent {
            LptTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AppRoot(openEndRequest)
                }
            }
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Intents reaching an already running activity arrive here, not in onCreate.
        handleIntent(intent)
    }

    /** Intent 带 open_end 标记时置位 openEnd 请求。 */
    private fun handleIntent(intent: android.content.Intent?) {
        // This method only sets the flag, never clears it; a missing extra reads as false.
        if (intent?.getBooleanExtra("open_end", false) == true) {
            openEndRequest.value = true
        }
    }

    companion object {
        const val EXTRA_OPEN_END = "open_end"
    }
}
