/*
 * Runs one login attempt. It normalizes the server address, points the repository at it, and
 * authenticates with the trimmed token while forwarding progress updates into the channel. It then
 * either calls the success callback or stores an error message. Loading is always cleared at the
 * end, and connection progress is reset unless login succeeded.
 */
package com.raldelix.app.ui.screens.login

import androidx.compose.runtime.MutableState
import com.raldelix.app.data.repository.ConnectionProgress
import com.raldelix.app.data.repository.PlaylistRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

internal suspend fun connectLogin(
    repository: PlaylistRepository,
    onLoginSuccess: () -> Unit,
    serverUrl: MutableState<String>,
    token: MutableState<String>,
    progressChannel: Channel<ConnectionProgress>,
    errorMsg: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    connectionProgress: MutableState<ConnectionProgress?>,
) {
    // Read in finally so that progress stays on screen after a success instead of being reset.
    var loginSucceeded = false
    try {
        // A blank server address means "keep the repository default"; a bare host gets an http:// scheme.
        val normalizedServerUrl = serverUrl.value.trim().ifBlank { null }?.let { candidate ->
            if (candidate.startsWith("http://") || candidate.startsWith("https://")) candidate
            else "http://$candidate"
        }
        repository.setBaseUrl(normalizedServerUrl)
        val trimmedToken = token.value.trim()
        // trySend does not suspend, and an update is dropped if the channel cannot take it, such
        // as after it is closed.
        val result = repository.authenticate(trimmedToken) { progress ->
            progressChannel.trySend(progress)
        }
        if (result.isSuccess) {
            loginSucceeded = true
            // Short pause before navigating, while the last progress state is still shown.
            delay(220)
            onLoginSuccess()
        } else {
            errorMsg.value = result.exceptionOrNull()?.message ?: "Connexion échouée"
        }
    } catch (exception: Exception) {
        errorMsg.value = exception.message ?: "Erreur"
    } finally {
        isLoading.value = false
        if (!loginSucceeded) {
            connectionProgress.value = null
        }
    }
}
