package com.dorritec.lander

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Context
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import standin.BackendStandIn

/**
 * The README's start example: starts the backend stand-in, launches the app's launcher activity
 * (LoginActivity) under Robolectric, the host here, and prints what the screen shows.
 */
@RunWith(AndroidJUnit4::class)
class LauncherStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // The backend has to run first, because its URL is what gets stored next.
        val backend = BackendStandIn.start()
        // commit writes synchronously, so the URL is stored before the activity starts and reads
        // it.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("launcher_backend", Context.MODE_PRIVATE).edit()
            .putString("base_url", backend.baseUrl).commit()
        ActivityScenario.launch(LoginActivity::class.java)
        // The launch checks for an update first; the stand-in offers one, so wait for its dialog.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("稍后提醒").fetchSemanticsNodes().isNotEmpty() }
        // Matches nodes with plain text or editable text, so input fields are listed too.
        val shown = SemanticsMatcher("shows text") {
            it.config.contains(SemanticsProperties.Text) || it.config.contains(SemanticsProperties.EditableText)
        }
        println("LoginActivity (backend ${backend.baseUrl}) shows:")
        // Empty editable text is dropped, so an empty field with no label prints an empty line.
        compose.onAllNodes(shown).fetchSemanticsNodes().forEach { node ->
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
            println("  " + texts.joinToString(" | "))
        }
        backend.stop()
    }
}
