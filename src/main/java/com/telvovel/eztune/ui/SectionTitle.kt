package com.telvovel.eztune.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The small muted heading above a group of controls on the Tuner and Metronome screens. */
@Composable
internal fun SectionTitle(text: String) {
    Text(text, color = EzColors.Muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}
