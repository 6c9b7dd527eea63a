/*
 * Sets up the system bars for screens that draw edge to edge. Each method stops the decor from
 * fitting system windows, colors the bars, asks for dark bar icons and, on Android 10 and later,
 * turns off contrast enforcement. The methods differ only in colors: applyLightSurfaceStyle gives
 * both bars the surface color, while the other two leave the status bar transparent and color only
 * the navigation bar. Content then lies under the bars, so a screen needs its own inset padding,
 * as TeamActivity adds for the status bar.
 */
package shop.mtf520wf.i00tlwlrlh

import android.graphics.Color
import android.os.Build
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * 统一系统状态栏与导航栏外观。
 */
object UiSystemBars {

    private const val LIGHT_SURFACE_BAR_COLOR = "#F8FFFE"

    fun applyLightSurfaceStyle(window: Window) {
        val barColor = Color.parseColor(LIGHT_SURFACE_BAR_COLOR)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = barColor
        window.navigationBarColor = barColor

        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true

        // These flags exist from API 29. Turning them off keeps the system from laying a scrim
        // over the chosen bar colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
    }

    fun applyNodeListStyle(window: Window) {
        val surfaceColor = Color.parseColor(LIGHT_SURFACE_BAR_COLOR)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = surfaceColor

        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
    }

    fun applyHomeNavigationStyle(window: Window) {
        val backgroundColor = Color.parseColor(HOME_NAVIGATION_BAR_COLOR)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = backgroundColor

        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
    }

    private const val HOME_NAVIGATION_BAR_COLOR = "#DBFEF4"
}
