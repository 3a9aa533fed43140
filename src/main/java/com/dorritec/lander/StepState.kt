package com.dorritec.lander

// 步骤状态
data class StepState(
    val progress: Float = 0f,
    val detail: String = "",
    val buttonEnabled: Boolean = false,
    val isRunning: Boolean = false
)
