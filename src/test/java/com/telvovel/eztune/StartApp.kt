// The app's host launcher, not a test of the suite: starts MainActivity under Robolectric, prints the texts on screen
// and, where native graphics loads (x86_64), writes target/screenshot.png.
// mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dtab=metronome]
package com.telvovel.eztune

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * A custom runner, so the graphics-mode property is set before Robolectric prepares the test.
 */
@RunWith(StartApp.Runner::class)
class StartApp {
    class Runner(c: Class<*>) : RobolectricTestRunner(c) {
        companion object {
            /**
             * Native graphics only on x86_64 hosts; the companion's init runs when the Runner
             * class is loaded, before any test is set up.
             */
            val native = System.getProperty("os.arch") in setOf("amd64", "x86_64")
            init { if (native) System.setProperty("robolectric.graphicsMode", "NATIVE") }
        }
    }

    @Test
    fun start() {
        // The strobe animates on every frame: pause the Choreographer so that idling ends.
        ShadowChoreographer.setPaused(true)
        // Frames are spaced 16 ms apart, about 60 a second.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // Running with -Dtab=metronome opens that tab; without it the app picks its own start tab.
        System.getProperty("tab")?.let { intent.putExtra(MainActivity.EXTRA_TAB, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // 500 ms of main-looper time lets composition and the first frames settle before anything
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val decor = activity.window.decorView
        val root = findRoot(decor) ?: error("no Compose view")
        // The unmerged tree lists every text node, including texts merged into buttons.
        printTexts(root.semanticsOwner.unmergedRootSemanticsNode)
        if (Runner.native) {
            val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bmp))
            File("target/screenshot.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("wrote target/screenshot.png")
        }
    }

    /**
     * Depth-first: the view itself if it hosts Compose, else the first child subtree that does.
     */
    private fun findRoot(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRoot(g.getChildAt(it)) } }

    private fun printTexts(n: SemanticsNode) {
        // Pre-order: a node's texts print before its children's.
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        n.children.forEach { printTexts(it) }
    }
}
