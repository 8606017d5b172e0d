/*
 * Shows a branded title on a full-screen gradient while a one-time effect waits briefly, asks the
 * AuthManager whether a user is logged in, and then calls either the home callback or the login
 * callback.
 */
package com.raldelix.app.ui.screens.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.raldelix.app.data.AuthManager

import kotlinx.coroutines.delay

@Composable
fun SplashScreen(
    authManager: AuthManager,
    onNavigateToLogin: () -> Unit,
    onNavigateToHome: () -> Unit
) {
    // Keyed on Unit, this effect runs once when the screen enters composition, and recompositions
    // do not restart it. If the screen leaves composition before the delay ends, the coroutine is
    // cancelled and neither callback runs.
    LaunchedEffect(Unit) {
        // A 300 ms pause keeps the splash on screen briefly before navigation.
        delay(300)
        // The login state is read once after the delay, and exactly one of the two callbacks is
        // then invoked.
        if (authManager.isLoggedIn()) onNavigateToHome()
        else onNavigateToLogin()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                listOf(Color(0xFF0A0E1A), Color(0xFF0D1B2A))
            )
        ),
        contentAlignment = Alignment.Center
    ) {
        // The two text lines stack vertically, and each one is centered horizontally within the
        // centered Box.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "FB Stream",
                color = Color(0xFF00B4D8),
                fontSize = 48.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                "V2",
                color = Color(0xFF00E5FF),
                fontSize = 60.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(top = 0.dp)
            )
        }
    }
}
