package com.dorritec.lander.ui.theme

import androidx.compose.ui.graphics.Color

// Lowercase names used by the screens; each twin keeps the value of its capitalised name in Color.kt (a file of its own, as the
// JVM getters of both names would clash in one file).
val darkBg = DarkBg
val darkSurface = DarkSurface
val darkCard = DarkCard
val accentGreen = AccentGreen
val accentRed = AccentRed
val accentBlue = AccentBlue
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textMuted = TextMuted
val dividerColor = DividerColor
val onlineGreen = OnlineGreen

/**
 * These accents exist only here, with no capitalised twin in Color.kt.
 */
val accentAmber = Color(0xFFFFD54F)
val amberContainer = Color(0xFF3D3214)
val accentCyan = Color(0xFF26C6DA)
val accentDanger = Color(0xFFF85149)
val accentSteel = Color(0xFF78909C)

// The launcher's chrome: amber accent, borders of progress tracks, alert titles.
val Accent = accentAmber
/**
 * Border has no twin either. Red follows AccentRed, so a change there carries over.
 */
val Border = Color(0xFF30363D)
val Red = AccentRed
