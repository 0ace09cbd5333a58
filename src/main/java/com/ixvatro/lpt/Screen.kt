package com.ixvatro.lpt

/** Top-level UI screens for the app shell. */
internal enum class Screen { Tasks, Session, Reports, Permissions, Settings }
