/*
 * Shows the assistant chat as a full-screen dialog and turns replies into styled text.
 * AiChatScreen holds the messages, draft, sending flag and session id as state and passes the same
 * holders to ChatInput, ChatMessageList and the close helpers. MarkdownText splits a reply into
 * code fences and prose, and markdownInline turns each prose piece into an AnnotatedString whose
 * links carry a "URL" annotation.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorritec.lander.ChatBubbleContent
import com.dorritec.lander.ChatDialogCloseButton
import com.dorritec.lander.ChatDialogDismissRequest
import com.dorritec.lander.ChatMessageList
import com.dorritec.lander.MarkdownCodeBlock
import com.dorritec.lander.ScrollToNewestMessage
import com.dorritec.lander.net.LauncherApi
import com.dorritec.lander.ui.theme.accentAmber
import com.dorritec.lander.ui.theme.amberContainer
import com.dorritec.lander.ui.theme.darkBg
import com.dorritec.lander.ui.theme.darkCard
import com.dorritec.lander.ui.theme.textPrimary
import java.util.UUID

/**
 * The AI assistant chat, full screen over the launcher. Messages live only as long as the screen;
 * each opening starts a new session id under which ChatInput saves the exchange.
 */
@Composable
fun AiChatScreen(api: LauncherApi, onClose: () -> Unit) {
    val messages = remember { mutableStateOf(listOf<ChatMessage>()) }
    val inputText = remember { mutableStateOf("") }
    val isSending = remember { mutableStateOf(false) }
    // Remembered once, so the id stays fixed while the screen is in composition and a new one is
    // drawn only when the screen is composed again.
    val sessionId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val listState = rememberLazyListState()

    // Keyed on the count, the effect restarts when a message is added or removed, not when a
    // message's text changes in place.
    LaunchedEffect(messages.value.size) {
        ScrollToNewestMessage(listState, messages).invoke(this)
    }

    // Back closes the chat like the close action, and both wait while a reply is pending.
    Dialog(
        onDismissRequest = ChatDialogDismissRequest(onClose, isSending),
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = darkBg) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("小锐喵 AI 助手", Modifier.weight(1f), color = textPrimary,
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    ChatDialogCloseButton(onClose, isSending).invoke()
                }
                // Weight 1 gives the list all the height left between the header row and the
                // input, so the input stays at the bottom.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = ChatMessageList(messages, isSending),
                )
                // A blank draft or a pending reply keeps the send button disabled.
                val canSend = inputText.value.trim().isNotEmpty() && !isSending.value
                ChatInput(canSend, inputText, isSending, api, messages, sessionId)
            }
        }
    }
}

/**
 * One message: the user's on the right, the assistant's (replies and errors) on the left.
 */
@Composable
internal fun ChatBubble(msg: ChatMessage) {
    val isUser = msg.role == "user"
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
    ) {
        // The width cap keeps long messages from stretching across a wide screen.
        Surface(
            modifier = Modifier.widthIn(max = 320.dp),
            shape = RoundedCornerShape(12.dp),
            color = if (isUser) amberContainer else darkCard,
        ) {
            ChatBubbleContent(isUser, msg).invoke()
        }
    }
}

/**
 * Renders a reply as markdown: ``` fenced code blocks, and in the text between them # headings,
 * - bullets, **bold**, `inline code`, [links](url) and bare http(s) links, which open on a tap.
 */
@Composable
internal fun MarkdownText(text: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Odd pieces of the split lie inside ``` fences.
    val parts = text.split("```")
    // Example: "a```kotlin\nx\n```b" splits into "a", "kotlin\nx\n" and "b", and piece 1 shows
    // just "x". An unclosed fence leaves its tail at an odd index, so the rest of the reply
    // renders as code.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        parts.forEachIndexed { index, part ->
            if (index % 2 == 1) {
                // The first line of a fence names the language; it is not shown.
                val code = part.substringAfter('\n', part).trimEnd('\n')
                // A fence piece with no newline keeps its whole text as code, since substringAfter
                // falls back to the piece itself: "```x```" shows "x".
                Box(Modifier.fillMaxWidth().background(darkBg, RoundedCornerShape(6.dp))) {
                    MarkdownCodeBlock(code, textPrimary).invoke()
                }
            } else if (part.isNotBlank()) {
                // trim('\n') drops the newlines left beside fences; remember(part) rebuilds the
                // styled string only when this piece's text changes.
                val annotated = remember(part) { markdownInline(part.trim('\n')) }
                // onTextLayout stores each latest layout here, and markdownClickable receives this
                // holder together with the annotated text.
                val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
                Text(
                    text = annotated,
                    color = textPrimary,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    modifier = Modifier.markdownClickable(layoutResult, annotated, context),
                    onTextLayout = { layoutResult.value = it },
                )
            }
        }
    }
}

/**
 * Groups 1 to 5 are bold, inline code, link label, link target and bare URL; destructuring yields
 * "" for groups a match leaves unset. Lazy bold stops at the first closing "**", and a bare URL
 * ends at whitespace, ")" or "]".
 */
private val inlinePattern =
    Regex("""\*\*(.+?)\*\*|`([^`]+)`|\[([^\]]+)\]\((\S+?)\)|(https?://[^\s)\]]+)""")

/**
 * Works line by line and joins the lines again with '\n'; the cursor at marks where plain text
 * before the next match starts.
 */
private fun markdownInline(source: String): AnnotatedString = buildAnnotatedString {
    source.lines().forEachIndexed { lineIndex, rawLine ->
        if (lineIndex > 0) append('\n')
        var line = rawLine
        // A heading loses every leading '#' and the spaces after them, and the bold pushed below
        // stays open until the line ends.
        val heading = line.startsWith("#")
        if (heading) line = line.trimStart('#').trimStart()
        // "**bold**" is not taken for a bullet, because its second character is '*', not a space.
        if (line.startsWith("- ") || line.startsWith("* ")) line = "• " + line.substring(2)
        if (heading) pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
        var at = 0
        for (match in inlinePattern.findAll(line)) {
            append(line.substring(at, match.range.first))
            val (bold, code, label, url, bare) = match.destructured
            // Bold and code groups need at least one character to match, so when both are empty
            // the match is a link or a bare URL.
            when {
                bold.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }
                code.isNotEmpty() -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = darkBg)) { append(code) }
                else -> {
                    // The "URL" annotation is what markdownClickable opens.
                    val target = url.ifEmpty { bare }
                    pushStringAnnotation("URL", target)
                    withStyle(SpanStyle(color = accentAmber, textDecoration = TextDecoration.Underline)) {
                        append(label.ifEmpty { bare })
                    }
                    // This pop closes the annotation, since withStyle has already closed its own
                    // style, so a heading's bold stays open.
                    pop()
                }
            }
            at = match.range.last + 1
        }
        append(line.substring(at))
        if (heading) pop()
    }
}
