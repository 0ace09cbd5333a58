/*
 * Shows the fragment input dialog in its own Compose activity, passing it the current session
 * number and sending entered text to the app container's session.
 */
package com.ixvatro.lpt.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ixvatro.lpt.LptApp
import com.ixvatro.lpt.ui.theme.LptTheme

// 单独用于输入碎片的 Activity。
// 添加碎片或取消后关闭。
class FragmentInputActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
            setContent {
                LptTheme {
                    // The cast assumes the application object is an LptApp and throws
                    // ClassCastException otherwise; the session number shown comes from the state
                    // value read here.
                    val session = (application as LptApp).container.session.state.value
                    // onAdd stores the text through the session before calling finish.
                    FragmentInputDialog(
                        onAdd = { text ->
                            (application as LptApp).container.session.addFragment(text)
                            finish()
                        },
                        onClose = {
                            finish()
                        },
                        sessionNum = session.sessionNum
                    )
                }
            }
    }
}
