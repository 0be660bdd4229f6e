package com.telvovel.eztune.core

/// The synthesized click voices.
enum class ClickSound(val label: String) {
    /**
     * label is display text and can differ from the name, e.g. COWBELL.
     */
    WOOD("Wood"),
    BEEP("Beep"),
    CLICK("Click"),
    COWBELL("Bell");
}
