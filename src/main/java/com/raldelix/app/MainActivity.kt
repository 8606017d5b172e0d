/*
 * Creates the auth manager, playlist repository and browsing-session view model when the activity
 * is created, and hands them to one Compose navigation graph that leads from Splash to Login or
 * Home, and from Home to the player. Screens pass data through PlaybackState: Home writes the
 * chosen channel and category there before navigating, and the player reads them back. While
 * PlaybackState holds a full-screen key handler, the activity offers each key press to it before
 * normal dispatch.
 */
package com.raldelix.app

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.raldelix.app.data.AuthManager
import com.raldelix.app.data.CrashLogger
import com.raldelix.app.data.PlaybackState
import com.raldelix.app.data.repository.PlaylistRepository
import com.raldelix.app.ui.navigation.BrowseKeyCodec
import com.raldelix.app.ui.navigation.Screen
import com.raldelix.app.ui.screens.home.HomeScreen
import com.raldelix.app.ui.screens.login.LoginScreen
import com.raldelix.app.ui.screens.player.PlayerScreen
import com.raldelix.app.ui.screens.splash.SplashScreen
import com.raldelix.app.ui.session.BrowsingSessionViewModel

class MainActivity : ComponentActivity() {
    /** Key code whose ACTION_DOWN the full-screen handler consumed, so its ACTION_UP is consumed too. */
    private var consumedKeyCode = KeyEvent.KEYCODE_UNKNOWN

    /**
     * CrashLogger is installed before the other objects are built. The view model comes from
     * ViewModelProvider, so its factory, and the authManager passed to it, are used only when no
     * instance is stored for this activity yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLogger.install(this)
        val authManager = AuthManager(this)
        val repository = PlaylistRepository(authManager)
        val browsingSession = ViewModelProvider(this, BrowsingSessionViewModel.Factory(authManager))
            .get(BrowsingSessionViewModel::class.java)
        setContent { AppNavHost(authManager, repository, browsingSession) }
    }

    /** While the full-screen live player has a key handler, keys go to it first. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val handler = PlaybackState.fullScreenKeyHandler
        // Only key-down events reach the handler. When it returns true, the key code is remembered
        // so the matching key-up can be swallowed as well.
        if (event.action == KeyEvent.ACTION_DOWN && handler != null && handler(event.keyCode)) {
            consumedKeyCode = event.keyCode
            return true
        }
        // For example, a DPAD_CENTER down taken by the handler leaves consumedKeyCode at
        // DPAD_CENTER. Its up then returns true here and resets the field, so later ups of that
        // key pass through again.
        if (event.action == KeyEvent.ACTION_UP && event.keyCode == consumedKeyCode) {
            consumedKeyCode = KeyEvent.KEYCODE_UNKNOWN
            return true
        }
        // Ups of keys the handler refused, and every event while no handler is set, take the
        // normal path.
        return super.dispatchKeyEvent(event)
    }
}

@Composable
private fun AppNavHost(
    authManager: AuthManager,
    repository: PlaylistRepository,
    browsingSession: BrowsingSessionViewModel,
) {
    val navController = rememberNavController()
    // Leaves [from] for [to], dropping [from] from the back stack.
    fun NavHostController.replace(from: Screen, to: Screen) =
        navigate(to.route) { popUpTo(from.route) { inclusive = true } }

    NavHost(navController, startDestination = Screen.Splash.route) {
        composable(Screen.Splash.route) {
            SplashScreen(
                authManager = authManager,
                onNavigateToLogin = { navController.replace(Screen.Splash, Screen.Login) },
                onNavigateToHome = { navController.replace(Screen.Splash, Screen.Home) },
            )
        }
        composable(Screen.Login.route) {
            LoginScreen(
                repository = repository,
                authManager = authManager,
                onLoginSuccess = { navController.replace(Screen.Login, Screen.Home) },
            )
        }
        composable(Screen.Home.route) {
            // Selecting a channel stores it in PlaybackState before navigating, because the player
            // destination reads the channel from there; only the category name travels in the
            // route, encoded by BrowseKeyCodec. Reconnect and logout both clear the repository
            // cache and the browsing session before replacing Home with Login, and only logout
            // also resets PlaybackState.
            HomeScreen(
                repository = repository,
                authManager = authManager,
                browsingSession = browsingSession,
                onChannelSelected = { channel ->
                    PlaybackState.currentChannel = channel
                    navController.navigate("player/" + BrowseKeyCodec.encode(PlaybackState.savedCategoryName))
                },
                onReconnect = {
                    authManager.clearAuthForReconnect()
                    repository.clearCache()
                    browsingSession.clearSession()
                    navController.replace(Screen.Home, Screen.Login)
                },
                onLogout = {
                    authManager.logout()
                    repository.clearCache()
                    browsingSession.clearSession()
                    PlaybackState.reset()
                    navController.replace(Screen.Home, Screen.Login)
                },
            )
        }
        composable(
            Screen.Player.route,
            arguments = listOf(navArgument(Screen.Player.ARG_BROWSE_KEY) { type = NavType.StringType }),
        ) { entry ->
            // The route carries the browsed category, so the player and the return to Home use it.
            remember {
                // remember has no keys, so the argument is decoded once while this entry stays
                // composed. A null decode leaves savedCategoryName as it was.
                BrowseKeyCodec.decode(entry.arguments?.getString(Screen.Player.ARG_BROWSE_KEY))
                    ?.let { PlaybackState.savedCategoryName = it }
            }
            // With no current channel, the player gets a null URL and an empty name.
            val channel = PlaybackState.currentChannel
            PlayerScreen(
                streamUrl = channel?.streamUrl,
                channelName = channel?.name.orEmpty(),
                authManager = authManager,
                repository = repository,
                onBack = { navController.popBackStack() },
                channel = channel,
            )
        }
    }
}
