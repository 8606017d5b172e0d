/*
 * Renders an activation form whose key, with the stored server URL, is handed to the repository's
 * fetchAll inside a coroutine tied to this composition. Progress from fetchAll goes through a
 * conflated channel into connectionProgress, which a LaunchedEffect drains; an animated float
 * derived from it drives the bottom overlay's percentage and bar. isLoading blocks a second
 * attempt while one runs and disables the button, and errorMsg holds mapped failure text shown
 * above the button. onLoginSuccess is called only after fetchAll returns without throwing.
 */
package com.raldelix.app.ui.screens.login

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.raldelix.app.data.AuthManager
import com.raldelix.app.data.DebugState
import com.raldelix.app.data.repository.ConnectionProgress
import com.raldelix.app.data.repository.PlaylistRepository

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * repository performs the connection, and authManager supplies the initial key and base URL and
 * stores the key entered on each attempt.
 */
@Composable
fun LoginScreen(
    repository: PlaylistRepository,
    authManager: AuthManager,
    onLoginSuccess: () -> Unit,
) {
    // Pre-filled with the last saved code so a returning user can reconnect with one press;
    // remember keeps edits across recompositions and never re-reads authManager afterwards.
    var token by remember { mutableStateOf(authManager.getLastActivationCode()) }
    // No field edits serverUrl, so it keeps the stored base URL and is only trimmed before being
    // passed as the override.
    var serverUrl by remember { mutableStateOf(authManager.getBaseUrl()) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // Null hides the overlay; it becomes non-null when an attempt starts and returns to null once
    // the coroutine finishes.
    var connectionProgress by remember { mutableStateOf<ConnectionProgress?>(null) }
    val scope = rememberCoroutineScope()
    // Progress updates from the connection coroutine; only the latest one is kept
    val progressChannel = remember { Channel<ConnectionProgress>(capacity = Channel.CONFLATED) }

    val focusManager = LocalFocusManager.current
    // Tweens toward the latest fraction; with no progress the target is 0f, so the bar animates
    // back down between attempts.
    val animatedProgress by animateFloatAsState(
        targetValue = connectionProgress?.progress ?: 0f,
        label = "login_progress"
    )
    // Keyed on the remembered channel, so one collector runs for the screen's life and loops until
    // the channel is closed; each value replaces the state and triggers recomposition.
    LaunchedEffect(progressChannel) {
        for (progress in progressChannel) {
            connectionProgress = progress
        }
    }

    // Closing the channel ends the loop above, and later trySend calls from a still-running
    // fetchAll then return a failed result instead of delivering.
    DisposableEffect(Unit) {
        onDispose { progressChannel.close() }
    }

    // Shared by the button and the keyboard Done action. The blank check comes before the loading
    // check, so a blank key shows the error even while an attempt is running.
    val doConnect = {
        if (token.isBlank()) {
            errorMsg = "Entrez votre clé d'activation"
        } else if (!isLoading) {
            isLoading = true
            errorMsg = null
            // Shows the overlay at once at 4% before fetchAll reports anything.
            connectionProgress = ConnectionProgress(0.04f, "Préparation", "Validation")
            // Saved before the network call, so even a key that fails becomes the pre-filled value
            // next time.
            authManager.saveLastActivationCode(token.trim())
            DebugState.clear()
            // scope belongs to this composition, so leaving the screen cancels the running
            // request.
            scope.launch {
                try {
                    repository.fetchAll(
                        activationCode = token.trim(),
                        serverUrlOverride = serverUrl.trim(),
                        onProgress = { progress -> progressChannel.trySend(progress) }
                    )
                    // Reached only when fetchAll returns normally; the state reset below still
                    // runs afterwards.
                    onLoginSuccess()
                } catch (e: Exception) {
                    // The checks are case-sensitive substring tests applied in order: "Key empty"
                    // gives the valid-key prompt, "Network unreachable" gives the connectivity
                    // hint, and any other text is shown as is. A message containing both "empty"
                    // and "Network" takes the first branch.
                    val msg = e.message ?: "Erreur inconnue"
                    errorMsg = when {
                        "ENTREZ" in msg || "empty" in msg -> "Entrez une clé valide"
                        "not found" in msg || "Network" in msg -> "Code invalide ou réseau inaccessible. Vérifiez votre connexion."
                        else -> msg
                    }
                }
                // Runs after both success and a caught exception, re-enabling the button and
                // hiding the overlay.
                isLoading = false
                connectionProgress = null
            }
        }
    }

    // The Box lets the progress overlay align to the bottom on its own while the card stays
    // centred.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Brush.radialGradient(listOf(Color(0xFF1B2838), Color(0xFF0A0E1A)))),
        contentAlignment = Alignment.Center
    ) {
        // Clipping before the background makes the fill follow the rounded corners, and the
        // padding after it keeps content inside the fill.
        Column(
            modifier = Modifier
                .width(480.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFF162032))
                .padding(36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    "FB Stream",
                    color = Color(0xFF00B4D8),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    " V2",
                    color = Color(0xFF00E5FF),
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Black,
                )
            }

            Text(
                "Entrez votre clé d'activation",
                color = Color(0xFF8899AA),
                fontSize = 14.sp,
            )

            // ImeAction.Done with onDone lets the user submit from the keyboard; focus is cleared
            // first so the keyboard closes before the attempt starts.
            OutlinedTextField(
                value = token,
                onValueChange = { token = it },
                label = { Text("Clé d'activation") },
                placeholder = { Text("Token, URL ou JSON config") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = { focusManager.clearFocus(); doConnect() },
                ),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color(0xFF0D1B2A),
                    unfocusedContainerColor = Color(0xFF0D1B2A),
                    focusedIndicatorColor = Color(0xFF00B4D8),
                    unfocusedIndicatorColor = Color(0xFF334455),
                    focusedLabelColor = Color(0xFF00B4D8),
                    unfocusedLabelColor = Color(0xFF556677),
                ),
            )

            // The null check here guards the errorMsg!! read below within this composition.
            if (errorMsg != null) {
                Box(
                    Modifier.fillMaxWidth()
                        .background(Color(0x33FF4444), RoundedCornerShape(8.dp))
                        .padding(12.dp),
                ) {
                    Text(errorMsg!!, color = Color(0xFFFF6B6B))
                }
            }

            // enabled = !isLoading repeats the guard in doConnect for the button, while the Done
            // action depends only on the check inside doConnect.
            Button(
                onClick = { doConnect() },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(12.dp),
                enabled = !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF00B4D8),
                    contentColor = Color.White,
                    disabledContainerColor = Color(0xFF334455),
                    disabledContentColor = Color.White,
                ),
            ) {
                Text(
                    if (isLoading) "Connexion..." else "Connecter",
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                )
            }

            Spacer(Modifier.height(8.dp))

            // Static contact lines with no click handling.
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "store.example",
                    color = Color(0xFF00B4D8),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "WhatsApp: ",
                        color = Color(0xFF25D366),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "0500000000",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Shown only while connectionProgress is non-null. The title follows the latest update but
        // the percentage follows the animated value, so the two can briefly disagree.
        connectionProgress?.let { progress ->
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(0.6f)
                    .padding(24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xEE0D1B2A))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(progress.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // The value is truncated, not rounded: an animated 0.047 shows as 4%.
                    Text("${(animatedProgress * 100).toInt()}%", color = Color(0xFF00E5FF), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                // Detail is optional; no line is drawn when it is null.
                progress.detail?.let { detail ->
                    Text(detail, color = Color(0xFF8899AA), fontSize = 12.sp)
                }
                // Uses the Float overload, so the bar tracks the same animated value as the
                // percentage text.
                LinearProgressIndicator(
                    progress = animatedProgress,
                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                    color = Color(0xFF00B4D8),
                    trackColor = Color(0xFF1B2838),
                )
            }
        }
    }
}
