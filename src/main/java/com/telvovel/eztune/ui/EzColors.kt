/*
 * Fixed dark palette used by the Material color scheme in Theme and by centsColor for tuning
 * feedback.
 */
package com.telvovel.eztune.ui

import androidx.compose.ui.graphics.Color

// App palette (dark scheme).
object EzColors {
    val Bg       = Color(0xFF0D1013)
    val Surface  = Color(0xFF161B20)
    val Surface2 = Color(0xFF1E252C)
    val InTune   = Color(0xFF3DDC97)
    val Off      = Color(0xFFFFB547)
    val Far      = Color(0xFFFF6B5E)
    val Muted    = Color(0xFF8A96A3)
    val Text     = Color(0xFFE8EEF2)
}
