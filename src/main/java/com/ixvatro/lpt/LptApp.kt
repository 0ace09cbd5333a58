/*
 * Creates the single AppContainer in onCreate and exposes it read-only; reading it before then
 * throws, because the lateinit is still unset.
 */
package com.ixvatro.lpt

import android.app.Application

/**
 * 应用入口。持有容器（ApiClient、Repository、SessionController、TokenStore）。
 */
class LptApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
