/*
 * Two app tabs, each carrying the label text shown for it.
 */
package com.telvovel.eztune.ui

enum class Tab(val label: String) { TUNER("Tuner"), METRONOME("Metronome") }
