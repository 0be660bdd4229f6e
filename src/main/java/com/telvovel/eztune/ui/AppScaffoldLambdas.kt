/*
 * Holds the back and settings icons as shared composable lambdas, each labelled for screen
 * readers.
 */
package com.telvovel.eztune.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val backIconLambda: @Composable () -> Unit = { Icon(EzIcons.Back, contentDescription = "Back") }

internal val settingsIconLambda: @Composable () -> Unit = { Icon(EzIcons.Gear, contentDescription = "Settings") }
