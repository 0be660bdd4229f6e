/*
 * Keeps the tap, minus and plus button labels as top-level RowScope lambdas, so every call site
 * reuses one lambda instance.
 */
package com.telvovel.eztune.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val tapLambda: @Composable (RowScope.() -> Unit) = { Text("TAP", fontSize = 20.sp, fontWeight = FontWeight.Bold) }

/**
 * Shows the Unicode minus sign, not an ASCII hyphen.
 */
internal val metronomeMinusLambda: @Composable (RowScope.() -> Unit) = { Text("\u2212") }

internal val metronomePlusLambda: @Composable (RowScope.() -> Unit) = { Text("+") }
