/*
 * Maps the EzColors palette onto a Material 3 dark color scheme and applies it through
 * EzTuneTheme, so composables inside read these colors from MaterialTheme. centsColor picks a
 * feedback color from a pitch deviation, using a caller-supplied in-tune tolerance and a fixed
 * 15-cent outer bound.
 */
package com.telvovel.eztune.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlin.math.abs

private val scheme = darkColorScheme(
    primary = EzColors.InTune,
    onPrimary = Color(0xFF00281A),
    secondary = EzColors.Off,
    onSecondary = Color(0xFF2A1A00),
    secondaryContainer = Color(0xFF1F3A2F),
    onSecondaryContainer = EzColors.InTune,
    background = EzColors.Bg,
    onBackground = EzColors.Text,
    surface = EzColors.Bg,
    onSurface = EzColors.Text,
    surfaceVariant = EzColors.Surface2,
    onSurfaceVariant = EzColors.Muted,
    error = EzColors.Far,
    outline = Color(0xFF3A444E),
    outlineVariant = Color(0xFF2A323A),
    surfaceContainer = EzColors.Surface,
    surfaceContainerHigh = EzColors.Surface2,
    surfaceContainerLow = EzColors.Surface,
)

@Composable
fun EzTuneTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Color for a cents deviation: in tune, slightly off (up to 15 cents), or far off. */
fun centsColor(cents: Double, inTune: Double): Color = when {
    // With inTune 1.0, a reading of -3 cents gives Off and 20 gives Far. If inTune is 15 or more,
    // Off is never returned.
    abs(cents) <= inTune -> EzColors.InTune
    abs(cents) <= 15.0 -> EzColors.Off
    else -> EzColors.Far
}
