package com.telvovel.eztune.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

// Strobe display: four stacked bands of moving stripes. The stripes drift right
// when sharp and left when flat, at a speed that follows the cents offset.

/**
 * Strobe. [phaseOverride] pins the animation phase (a fraction of a band
 * segment) instead of running the frame-driven animation. Leave null for the
 * live response, where the stripe drift speed tracks [cents].
 */
@Composable
fun StrobeDisplay(
    cents: Double,
    active: Boolean,
    range: Double,
    modifier: Modifier = Modifier,
    phaseOverride: Float? = null,
) {
    // drift per second = STROBE_SPEED× the cents offset, clamped to ±8
    var animPhase by remember { mutableFloatStateOf(0f) }
    // The effect below is keyed on Unit and starts once, so it reads cents and active through
    // these holders to see current values without restarting.
    val liveCents = rememberUpdatedState(cents)
    val liveActive = rememberUpdatedState(active)
    if (phaseOverride == null) {
        // withFrameNanos gives the frame time; dt is the difference between
        // consecutive frames, capped at 0.1 s.
        LaunchedEffect(Unit) {
            // Zero marks "no previous frame", so the first frame only records a timestamp.
            var lastNanos = 0L
            while (true) {
                withFrameNanos { nanos ->
                    if (lastNanos != 0L && liveActive.value) {
                        // The cap keeps a stalled or resumed frame from jumping the phase: a 0.5 s
                        // gap advances as 0.1 s.
                        val dt = ((nanos - lastNanos) / 1_000_000_000f).coerceAtMost(0.1f)
                        // At 5 cents this gives 2 cycles/s; 30 cents gives 12, clamped to 8.
                        val v = (liveCents.value.toFloat() * STROBE_SPEED).coerceIn(-8f, 8f)
                        val p = animPhase + v * dt
                        // This wraps into [0, 1) for negative drift too: -0.25 becomes 0.75.
                        animPhase = p - floor(p)
                    }
                    // This is updated even while inactive, so paused time is not counted when the
                    // signal returns.
                    lastNanos = nanos
                }
            }
        }
    }
    val phase = phaseOverride ?: animPhase
    // quiet bands when no signal: muted color at 35% alpha
    val stripeColor = if (active) centsColor(cents, range) else EzColors.Muted.copy(alpha = 0.35f)

    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val radius = 18f
        drawRoundRect(EzColors.Surface, cornerRadius = CornerRadius(radius))

        val frame = size.minDimension * 0.05f
        val gap = frame * 0.5f
        // Four bars share the height with two frame margins and three gaps; with h = 100 and
        // minDimension = 100, frame = 5, gap = 2.5, barH = 20.625.
        val barH = (h - frame * 2 - gap * 3) / 4f
        // Each band is clipped to its own bar; stripes are half a period wide.
        val segW = w / 4

        for (b in 0 until 4) {
            val top = frame + b * (barH + gap)
            // segW is a whole multiple of every band's period (1, 2, 4, 8 periods), so wrapping
            // phase from 1 to 0 moves no stripe visibly.
            val period = segW / (1 shl b) // period halves with each band down
            val shift = phase * segW
            // lower bands fade when active; full alpha with no signal
            val alpha = if (active) 1f - b * 0.15f else 1f

            clipRect(
                left = frame,
                top = top,
                right = w - frame,
                bottom = top + barH,
                clipOp = ClipOp.Intersect,
            ) {
                drawRect(Color(0xFF0A0D10), topLeft = Offset(frame, top), size = Size(w - frame * 2, barH))
                // Starting one period left of the remainder puts a stripe over the left clip edge,
                // including when the remainder is negative.
                var x = (shift % period) - period
                while (x < w) {
                    drawRect(
                        color = stripeColor.copy(alpha = stripeColor.alpha * alpha),
                        topLeft = Offset(x, top),
                        size = Size(period / 2f, barH),
                    )
                    x += period
                }
            }
        }

        // Left/right edges fade into the surface color.
        drawRect(
            brush = Brush.horizontalGradient(
                0f to EzColors.Surface,
                0.12f to Color.Transparent,
                0.88f to Color.Transparent,
                1f to EzColors.Surface,
            ),
        )

        drawRoundRect(
            stripeColor.copy(alpha = 0.6f),
            cornerRadius = CornerRadius(radius),
            style = Stroke(width = 2f),
        )
    }
}

@Composable
fun CentsGauge(cents: Double, active: Boolean, range: Double, modifier: Modifier = Modifier) {
    val textMeasurer = rememberTextMeasurer()
    Canvas(modifier) {
        val cx = size.width / 2f
        val cy = size.height * 0.98f
        val r = minOf(size.width / 2f * 0.92f, size.height * 0.95f)
        // in-tune zone: range scaled onto the 60° half-arc of ±50 cents
        val sweep = (range / 50.0 * 60.0).toFloat()

        drawArc(
            EzColors.InTune.copy(alpha = 0.25f),
            startAngle = -90f - sweep,
            sweepAngle = sweep * 2,
            useCenter = true,
            topLeft = Offset(cx - r, cy - r),
            size = Size(r * 2, r * 2),
        )
        for (c in -50..50 step 5) {
            val major = c % 10 == 0
            val p1 = needlePoint(60.0, cx, cy, c.toDouble(), r * if (major) 0.84f else 0.9f)
            val p2 = needlePoint(60.0, cx, cy, c.toDouble(), r)
            val tickColor = if (c == 0) EzColors.InTune else EzColors.Muted
            drawLine(tickColor, p1, p2, strokeWidth = if (major) 3f else 1.5f)
            if (major && c != 0) {
                val label = textMeasurer.measure(
                    text = (if (c > 0) "+" else "") + c,
                    style = TextStyle(color = EzColors.Muted, fontSize = 10.sp),
                )
                val pos = needlePoint(60.0, cx, cy, c.toDouble(), r * 0.74f)
                drawText(
                    label,
                    topLeft = Offset(pos.x - label.size.width / 2, pos.y - label.size.height / 2),
                )
            }
        }
        if (active) {
            // Only the needle position is clamped; the colour still uses the raw cents.
            val c = cents.coerceIn(-50.0, 50.0)
            val color = centsColor(cents, range)
            drawLine(color, Offset(cx, cy), needlePoint(60.0, cx, cy, c, r * 0.95f), strokeWidth = 5f)
            drawCircle(color, radius = 9f, center = Offset(cx, cy))
        } else {
            drawCircle(EzColors.Muted, radius = 7f, center = Offset(cx, cy))
        }
    }
}

private fun needlePoint(sweep: Double, cx: Float, cy: Float, cents: Double, radius: Float): Offset {
    // -90° points straight up on the y-down canvas; +50 cents with sweep 60 gives -30°.
    val angle = (-90.0 + cents / 50.0 * sweep) * Math.PI / 180
    return Offset(cx + (cos(angle) * radius).toFloat(), cy + (sin(angle) * radius).toFloat())
}

fun fmtCents(cents: Double): String {
    // Offsets under 0.05 in magnitude print as 0.0, so they get ± instead of a sign.
    val sign = if (cents >= 0.05) "+" else if (cents <= -0.05) "−" else "±"
    // The decimal separator follows the default locale.
    return "$sign${"%.1f".format(kotlin.math.abs(cents))} ¢"
}

/**
 * Phase advance (cycles per second) per cent of offset.
 */
const val STROBE_SPEED = 0.4f
