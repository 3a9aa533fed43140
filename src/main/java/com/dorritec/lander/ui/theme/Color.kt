/*
 * Defines the app's fixed palette as top-level Compose colors, several of which Theme.kt maps into
 * the Material color scheme.
 */
package com.dorritec.lander.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is a packed ARGB hex literal whose leading FF byte makes the color fully opaque.
 */
val DarkBg = Color(0xFF0D1117)
val DarkSurface = Color(0xFF161B22)
val DarkCard = Color(0xFF1C2333)
val DarkCardHover = Color(0xFF242D3D)
val AccentGreen = Color(0xFF00E676)
val AccentGreenDark = Color(0xFF00C853)
val AccentOrange = Color(0xFFFF9800)
val AccentRed = Color(0xFFFF5252)
val AccentBlue = Color(0xFF448AFF)
val TextPrimary = Color(0xFFE6EDF3)
val TextSecondary = Color(0xFF8B949E)
/**
 * Holds the same value as OfflineGray, yet the two are separate constants, so editing one leaves
 * the other unchanged.
 */
val TextMuted = Color(0xFF484F58)
val DividerColor = Color(0xFF21262D)
val OnlineGreen = Color(0xFF3FB950)
val OfflineGray = Color(0xFF484F58)
val TagCheat = Color(0xFFD29922)
val TagWhitelist = Color(0xFF58A6FF)

