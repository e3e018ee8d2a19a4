/*
 * Builds the app's Material 3 theme. It defines a dark palette as public top-level colours, a dark
 * colour scheme built from them, a light scheme that sets only the primary colour, and a
 * sans-serif type scale. FenlalioTheme picks a scheme and applies it with that type scale through
 * MaterialTheme. In dark mode it also sets the system bars to show light icons.
 */
package com.fenlalio.app.ui.theme

import android.app.Activity
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

val bg            = Color(0xFF08090A)
val surfaceDark   = Color(0xFF131519)
val surfaceHover  = Color(0xFF1A1D23)
val borderCol     = Color(0xFF23262C)
val textPrimary   = Color(0xFFF7F8F8)
val textDim       = Color(0xFF8A8F98)

val primaryAccent = Color(0xFF5E6AD2)
/**
 * The alpha byte 0x24 is 36 of 255, so this is the accent at about 14% opacity.
 */
val primarySoft   = Color(0x245E6AD2)

val correctGreen  = Color(0xFF4CB782)
/**
 * The alpha byte 0x1F is 31 of 255, about 12% opacity of the green.
 */
val correctSoft   = Color(0x1F4CB782)
val wrongRed      = Color(0xFFEB5757)
/**
 * The alpha byte 0x1A is 26 of 255, about 10% opacity of the red.
 */
val wrongSoft     = Color(0x1AEB5757)

val amberMedium   = Color(0xFFF5B542)
val amberSoft     = Color(0x1FF5B542)

/**
 * Roles not named here, such as secondary or tertiary, keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary              = primaryAccent,
    onPrimary            = Color.White,
    secondaryContainer   = primarySoft,
    onSecondaryContainer = Color(0xFF9BA4EC),
    background           = bg,
    onBackground         = textPrimary,
    surface              = surfaceDark,
    onSurface            = textPrimary,
    surfaceVariant       = surfaceHover,
    onSurfaceVariant      = textDim,
    error                = wrongRed,
    outline              = borderCol,
)

/**
 * Only primary is overridden, so every other role keeps the Material 3 light defaults.
 */
private val LightColors = lightColorScheme(
    primary              = primaryAccent,
)

/**
 * Styles not set here, such as bodyLarge or headlines, fall back to Material 3 defaults.
 */
private val QuizTypography = Typography(
    titleLarge    = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold,  fontFamily = FontFamily.SansSerif, letterSpacing = (-0.01).sp),
    titleMedium   = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold,  fontFamily = FontFamily.SansSerif, lineHeight = 24.sp, letterSpacing = (-0.01).sp),
    bodyMedium    = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium,    fontFamily = FontFamily.SansSerif, lineHeight = 20.sp),
    labelSmall    = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium,    fontFamily = FontFamily.SansSerif, letterSpacing = 0.2.sp),
    labelLarge    = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold,  fontFamily = FontFamily.SansSerif),
    bodySmall     = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium,    fontFamily = FontFamily.SansSerif, lineHeight = 16.sp),
    labelMedium   = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium,    fontFamily = FontFamily.SansSerif),
)

/**
 * darkTheme defaults to true and no system setting is read, so callers get the dark scheme unless
 * they pass false.
 */
@Composable
fun FenlalioTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) DarkColors else LightColors
    val view = LocalView.current
    // In edit mode, as in a preview, the view's context need not be an Activity, so the cast below
    // is skipped. A light theme leaves the bar appearance untouched.
    if (!view.isInEditMode && darkTheme) {
        // SideEffect runs after each successful composition, so the window is changed outside
        // composition itself.
        SideEffect {
            // This needs the view's context to be an Activity itself, or the cast throws.
            val window = (view.context as Activity).window
            val c = WindowCompat.getInsetsController(window, view)
            // A value of false asks for light icons, which stay readable over the dark background.
            c.isAppearanceLightStatusBars     = false
            c.isAppearanceLightNavigationBars = false
        }
    }
    MaterialTheme(
        colorScheme = colors,
        typography  = QuizTypography,
        // Texts without a colour of their own, such as the title, read light on the dark background.
        content     = { CompositionLocalProvider(LocalContentColor provides colors.onBackground, content) },
    )
}
