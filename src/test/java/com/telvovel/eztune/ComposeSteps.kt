package com.telvovel.eztune

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.performClick

// Frames are stepped by hand (mainClock.autoAdvance = false): the strobe and the beat flash
// animate on every frame, so Compose is never idle while they run. Without the clock, scrolling
// can't animate either: the test classes use a screen tall enough for every control.

fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) = waitUntil(10_000) {
    mainClock.advanceTimeByFrame()
    onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}

fun ComposeTestRule.click(text: String) {
    waitFor(text)
    onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    mainClock.advanceTimeByFrame()
}

/** The view-model factory is a static that would keep the first test's Application and its preferences. */
fun forgetViewModelFactory() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
    .apply { isAccessible = true }.set(null, null)
