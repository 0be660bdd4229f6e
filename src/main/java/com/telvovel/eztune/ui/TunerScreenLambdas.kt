/*
 * Draws a 12 dp lock icon with a null description, so accessibility services treat it as
 * decorative.
 */
package com.telvovel.eztune.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val lockLambda: @Composable (() -> Unit) = { Icon(EzIcons.Lock, null, Modifier.size(12.dp)) }
