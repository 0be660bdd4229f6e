package com.telvovel.eztune.core

/** One scheduled click: which sample it starts at and how it's accented. */
data class Tick(
    val frame: Long,
    val beat: Long,       // absolute beat index since start
    val beatInBar: Int,   // 0 on the downbeat
    val sub: Int,         // subdivision index within the beat (0 = on the beat)
    val level: ClickLevel,
)
