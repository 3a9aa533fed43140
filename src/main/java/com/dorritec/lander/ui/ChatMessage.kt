/*
 * Holds one chat message as a role string and its text content.
 */
package com.dorritec.lander.ui

data class ChatMessage(val role: String, val content: String)
