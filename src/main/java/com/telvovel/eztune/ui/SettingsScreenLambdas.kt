/*
 * Defines settings labels and about text as top-level lambdas; RowScope ones suit row-style button
 * content, while the ColumnScope one stacks two texts vertically.
 */
package com.telvovel.eztune.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Starts with the Unicode minus sign before 0.1, mirroring the plus label below.
 */
internal val minusTenthLambda: @Composable (RowScope.() -> Unit) = { Text("\u22120.1") }

internal val plusTenthLambda: @Composable (RowScope.() -> Unit) = { Text("+0.1") }

internal val settingsMinusLambda: @Composable (RowScope.() -> Unit) = { Text("\u2212") }

internal val settingsPlusLambda: @Composable (RowScope.() -> Unit) = { Text("+") }

internal val resetLambda: @Composable (RowScope.() -> Unit) = { Text("Reset tuner settings") }

/**
 * The second text is smaller and muted, set apart from the title line.
 */
internal val aboutLambda: @Composable (ColumnScope.() -> Unit) = {
    Text("EzTune 0.1.0 \u00b7 Northwind Audio")
    Text(
        "Works fully offline. No internet permission, no ads, no analytics, no account. The microphone is used only while the Tuner tab is open; audio is analysed in memory and never stored.",
        color = EzColors.Muted,
        fontSize = 13.sp
    )
}
