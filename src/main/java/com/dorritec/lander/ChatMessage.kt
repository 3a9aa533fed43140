package com.dorritec.lander

// 聊天消息
data class ChatMessage(
    val role: String,
    val content: String
)
