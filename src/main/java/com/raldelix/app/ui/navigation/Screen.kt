/*
 * Lists the app's navigation routes; the player route carries a single browse key argument.
 */
package com.raldelix.app.ui.navigation

sealed class Screen(val route: String) {

    object Splash : Screen("splash")

    object Login : Screen("login")

    object Home : Screen("home")

    object Player : Screen("player/{browseKey}") {
        const val ARG_BROWSE_KEY = "browseKey"
    }
}
