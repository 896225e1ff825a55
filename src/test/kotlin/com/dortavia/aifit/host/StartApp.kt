/*
 * Launches MainActivity against FakeBackend on port 3000, then advances Compose's test clock by
 * 2.5 s before waiting for idle. It prints every text in the unmerged semantics tree and saves the
 * rendered decor view as a PNG. The backend is stopped in the finally block even if rendering or
 * writing fails.
 */
package com.dortavia.aifit.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dortavia.aifit.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.FakeBackend

/**
 * Not a test: the README's start command. Robolectric is the host that runs the app here. Starts the
 * backend stand-in, launches MainActivity, waits past the splash, prints the screen's texts and
 * saves a screenshot to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val backend = FakeBackend(3000).apply { start() }
        try {
            // This moves the virtual main clock and does not sleep in real time.
            rule.mainClock.advanceTimeBy(2_500)
            rule.waitForIdle()
            println("== screen texts ==")
            // With the unmerged tree, each Text node is printed on its own rather than merged into
            // its parent.
            printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            val root = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screen.png")
            // The relative path resolves against the test run's working directory. PNG is
            // lossless, so the quality value of 100 has no effect.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${out.absolutePath} ==")
        } finally {
            backend.stop()
        }
    }

    private fun printTexts(node: SemanticsNode) {
        // The walk is pre-order, so a node's texts print before its children's.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach { printTexts(it) }
    }
}
