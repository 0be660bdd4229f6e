package com.telvovel.eztune.core

/// Role of a click relative to the bar.
enum class ClickLevel { ACCENT, BEAT, SUB }
