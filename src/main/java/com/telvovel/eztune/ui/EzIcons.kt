/*
 * Builds every icon once, when the object is first accessed, by parsing a path-data string into a
 * single white-filled vector. All glyphs go through the private icon helper, so they share the
 * same 24 dp size, 24 by 24 viewport and fill. Each public val holds the finished ImageVector, so
 * drawing an icon repeatedly does not re-parse its path.
 */
package com.telvovel.eztune.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** Hand-built glyphs (no icon deps), filled white on a 24×24 viewport. */
object EzIcons {

    /**
     * The viewport matches the default size, so path coordinates map one to one onto dp. The
     * parsed nodes become a single path, which is why each glyph is one string.
     */
    private fun icon(name: String, path: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(
                pathData = PathParser().parsePathString(path).toNodes(),
                fill = SolidColor(Color.White),
            )
            .build()

    val Fork = icon(
        "fork",
        "M8,2h2v8c0,1.1 0.9,2 2,2s2,-0.9 2,-2V2h2v8c0,1.9 -1.3,3.4 -3,3.9V22h-2v-8.1C9.3,13.4 8,11.9 8,10z"
    )

    val Metronome = icon(
        "metronome",
        "M9,2h6l4,20H5zM10.6,4l-0.8,4h4.4l-0.8,-4zM7.4,20h9.2l-0.7,-3.5H8.1zM11.3,15.5l5.2,-9.2 1.3,0.7 -5.2,9.2z"
    )

    /**
     * The literals are joined into one path string. Each split must fall between commands or
     * numbers so that the joined text still parses.
     */
    val Gear = icon(
        "gear",
        "M19.4,13c0,-0.3 0.1,-0.7 0.1,-1s0,-0.7 -0.1,-1l2.1,-1.6c0.2,-0.2 0.2,-0.4 0.1,-0.6l-2,-3.5" +
        "c-0.1,-0.2 -0.4,-0.3 -0.6,-0.2l-2.5,1c-0.5,-0.4 -1.1,-0.7 -1.7,-1l-0.4,-2.6C14.4,2.2 14.2,2 14,2h-4" +
        "c-0.2,0 -0.4,0.2 -0.4,0.4L9.2,5.1c-0.6,0.2 -1.2,0.6 -1.7,1l-2.5,-1c-0.2,-0.1 -0.5,0 -0.6,0.2" +
        "l-2,3.5c-0.1,0.2 -0.1,0.5 0.1,0.6L4.6,11c0,0.3 -0.1,0.7 -0.1,1s0,0.7 0.1,1l-2.1,1.6" +
        "c-0.2,0.2 -0.2,0.4 -0.1,0.6l2,3.5c0.1,0.2 0.4,0.3 0.6,0.2l2.5,-1c0.5,0.4 1.1,0.7 1.7,1" +
        "l0.4,2.6c0,0.3 0.2,0.5 0.4,0.5h4c0.2,0 0.4,-0.2 0.4,-0.4l0.4,-2.6c0.6,-0.2 1.2,-0.6 1.7,-1" +
        "l2.5,1c0.2,0.1 0.5,0 0.6,-0.2l2,-3.5c0.1,-0.2 0.1,-0.5 -0.1,-0.6zM12,15.5c-1.9,0 -3.5,-1.6 -3.5,-3.5" +
        "s1.6,-3.5 3.5,-3.5 3.5,1.6 3.5,3.5 -1.6,3.5 -3.5,3.5z"
    )

    val Back = icon("back", "M20,11H7.8l5.6,-5.6L12,4l-8,8 8,8 1.4,-1.4L7.8,13H20z")

    val Play = icon("play", "M8,5v14l11,-7z")

    val Stop = icon("stop", "M6,6h12v12H6z")

    /**
     * The leading space in the second literal keeps "3" and "-2.5" as separate numbers once the
     * two strings are concatenated.
     */
    val Mic = icon(
        "mic",
        "M12,14c1.7,0 3,-1.3 3,-3V5c0,-1.7 -1.3,-3 -3,-3S9,3.3 9,5v6c0,1.7 1.3,3 3,3zM17.3,11c0,3" +
        " -2.5,5.1 -5.3,5.1S6.7,14 6.7,11H5c0,3.4 2.7,6.2 6,6.7V21h2v-3.3c3.3,-0.5 6,-3.3 6,-6.7z"
    )

    val Lock = icon(
        "lock",
        "M18,8h-1V6c0,-2.8 -2.2,-5 -5,-5S7,3.2 7,6v2H6c-1.1,0 -2,0.9 -2,2v10c0,1.1 0.9,2 2,2h12c1.1,0 2,-0.9 2,-2" +
        "V10c0,-1.1 -0.9,-2 -2,-2zM9,6c0,-1.7 1.3,-3 3,-3s3,1.3 3,3v2H9z"
    )
}
