/*
 * Posts a chat message to the chat endpoint with a 30-second timeout, then reports the outcome on
 * the main thread. A fixed platform note is prefixed to the question.
 */
package com.dorritec.lander.net

import org.json.JSONObject

internal class SendChatMessageTask(
        private val message: String,
        private val sessionId: String?,
        private val api: LauncherApi,
        private val onResult: (String, String) -> Unit,
        private val onError: (String) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            val body = JSONObject().put(
                "message",
                "用户当前平台：手机端Xash登录器。请回答用户问题：$message"
            )
            // The session is sent only when it is non-empty, so the conversation can continue.
            if (!sessionId.isNullOrEmpty()) body.put("session", sessionId)
            val json = api.postJson("/API/v2/Chat.ashx", body, 30_000)
            api.main.post {
                // A missing "ok" counts as failure, and a missing "msg" falls back to a default
                // text.
                if (json.optBoolean("ok", false)) {
                    val data = json.getJSONObject("data")
                    onResult(data.optString("reply", ""), data.optString("session", ""))
                } else onError(json.optString("msg", "请求失败"))
            }
        }
    }
