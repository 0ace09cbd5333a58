package com.ixvatro.lpt.data

import kotlinx.serialization.Serializable

//单个学习任务
@Serializable
data class TaskItem(
    val id: Long = 0L,
    val taskNum: String = "",
    val taskName: String = "",
    val taskDescription: String? = null,
    val materialUrl: String? = null,
    val taskPriority: Double = 0.0,
    val lastLearningStatus: String? = null,
)
