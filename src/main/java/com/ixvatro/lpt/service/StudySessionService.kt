/*
 * Runs the study session as a foreground service. Each start command posts the one ongoing,
 * low-importance notification again, titled with the current task name, and a command carrying the
 * private show-overlay action also adds a floating button over other apps. The companion's start,
 * stop and showOverlay are the entry points; showOverlay opens the system overlay settings page
 * instead when permission is missing. The overlay view is held in one field, so a repeated show
 * request adds nothing, and onDestroy removes the view before the service ends.
 */
package com.ixvatro.lpt.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ixvatro.lpt.LptApp
import com.ixvatro.lpt.MainActivity
import com.ixvatro.lpt.R
import com.ixvatro.lpt.ui.FragmentInputActivity

/**
 * 学习会话前台服务：会话存在期间常驻通知（可直接“结束”），并按需显示悬浮窗，点击悬浮窗记录碎片。
 */
class StudySessionService : Service() {

    companion object {
        /** 通知“结束”动作带给 MainActivity 的标记：打开结束会话的表单。 */
        const val EXTRA_CANCEL_INTENT = MainActivity.EXTRA_OPEN_END

        /**
         * Only an intent with this action adds the overlay; a plain start only refreshes the
         * notification.
         */
        private const val ACTION_SHOW_OVERLAY = "com.ixvatro.lpt.action.SHOW_OVERLAY"
        private const val CHANNEL_ID = "study_session"
        /**
         * The same id is used on every startForeground call, so each start command replaces the
         * one notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            // startForegroundService obliges the service to call startForeground promptly, which
            // onStartCommand does first on every delivery.
            ContextCompat.startForegroundService(context, Intent(context, StudySessionService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, StudySessionService::class.java))
        }

        /** 显示悬浮窗；未获授权时先把用户带到系统授权页。 */
        fun showOverlay(context: Context) {
            // Without the permission no service start is sent: the settings page opens, and the
            // user must tap again after granting.
            if (!Settings.canDrawOverlays(context)) {
                // FLAG_ACTIVITY_NEW_TASK lets this start work from a non-activity context such as
                // the application or a service.
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                return
            }
            ContextCompat.startForegroundService(
                context,
                Intent(context, StudySessionService::class.java).setAction(ACTION_SHOW_OVERLAY),
            )
        }
    }

    private var overlay: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before anything else on every command, including the overlay one, so the foreground
        // deadline is met and the title is read again from the current session state.
        startForeground(NOTIFICATION_ID, buildNotification())
        if (intent?.action == ACTION_SHOW_OVERLAY) addOverlay()
        // START_STICKY asks the system to recreate a killed service; the recreated start has a
        // null intent, so only the notification returns, not the overlay.
        return START_STICKY
    }

    override fun onDestroy() {
        // The overlay window is held by the window manager, not by the service, so it is removed
        // here or it would stay on screen after the service stops.
        overlay?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        overlay = null
        super.onDestroy()
    }

    /**
     * Creating a channel with an id that already exists does not add a second channel, so this
     * runs harmlessly on every command.
     */
    private fun buildNotification(): Notification {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "学习会话", NotificationManager.IMPORTANCE_LOW),
        )
        // Read once per build; a later change of task name shows only after the next start
        // command.
        val state = (application as LptApp).container.session.state.value
        val open = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request codes 0 and 1 keep the open and end intents as two separate PendingIntents,
        // and FLAG_UPDATE_CURRENT refreshes their extras on each build.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // The copy carries the extra that makes MainActivity open the end-session form; SINGLE_TOP
        // with CLEAR_TOP reuses a running MainActivity.
        val end = PendingIntent.getActivity(this, 1, Intent(open).putExtra(EXTRA_CANCEL_INTENT, true), flags)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(state.taskName ?: "学习会话")
            .setContentText("学习进行中")
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
            .addAction(0, "结束", end)
            .build()
    }

    private fun addOverlay() {
        // Guards against a second overlay on a repeated show request, and against adding a window
        // while overlay permission is missing.
        if (overlay != null || !Settings.canDrawOverlays(this)) return
        val view = TextView(this).apply {
            text = "碎片"
            textSize = 16f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(0x25, 0x63, 0xEB))
            setPadding(32, 24, 32, 24)
            // A service has no task of its own, so the input activity is started with
            // FLAG_ACTIVITY_NEW_TASK.
            setOnClickListener {
                startActivity(
                    Intent(this@StudySessionService, FragmentInputActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, so the button takes taps
        // but never the keyboard. Gravity places it at the right edge, vertically centred.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params)
        // Set only after addView returns, so if addView throws, the field stays null and a later
        // request can try again.
        overlay = view
    }
}
