/*
 * Keeps the auth form as one UiState in a StateFlow and turns a submit into a login or register
 * call, chosen by the registering flag. Each field setter replaces one value and clears the error.
 * Both calls go through authenticate, which first checks nothing itself but: sets loading, runs
 * the network call in viewModelScope, saves the returned tokens to the token store and then emits
 * on loggedIn. A failure ends loading and puts a message in error instead.
 */
package com.torterex.android.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torterex.android.data.network.ErrorMapper
import com.torterex.android.data.network.dto.AuthTokensDto
import com.torterex.android.di.AppContainer
import com.torterex.android.domain.model.ApiException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Sign-in and registration over [com.torterex.android.data.network.GaloApi]. */
class AuthViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * One immutable snapshot of the form. All writes go through _state.update with copy, which
     * retries on conflict, so two quick updates do not drop each other's fields.
     */
    data class UiState(
        val registering: Boolean = false,
        val identifier: String = "",
        val email: String = "",
        val phone: String = "",
        val name: String = "",
        val password: String = "",
        val loading: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Emitted once the tokens are saved. */
    private val _loggedIn = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * extraBufferCapacity 1 lets emit return without suspending for a slow collector. With no
     * replay, only subscribers present at emit time get the event.
     */
    val loggedIn: SharedFlow<Unit> = _loggedIn.asSharedFlow()

    fun onRegisteringChange(value: Boolean) = _state.update { it.copy(registering = value, error = null) }
    fun onIdentifierChange(value: String) = _state.update { it.copy(identifier = value, error = null) }
    fun onEmailChange(value: String) = _state.update { it.copy(email = value, error = null) }
    fun onPhoneChange(value: String) = _state.update { it.copy(phone = value, error = null) }
    fun onNameChange(value: String) = _state.update { it.copy(name = value, error = null) }
    fun onPasswordChange(value: String) = _state.update { it.copy(password = value, error = null) }

    /**
     * The mode is read when submit is called, so the call matches what the screen showed at the
     * tap.
     */
    fun submit() = if (_state.value.registering) register() else login()

    private fun login() {
        val identifier = _state.value.identifier.trim()
        // The password is sent as typed; only an empty one is stopped here.
        val password = _state.value.password
        // The checks run in order, and the first one that fails sets the error and returns before
        // loading is set or any request is made.
        if (identifier.isEmpty()) { _state.update { it.copy(error = "Укажите email или телефон") }; return }
        if (password.isEmpty()) { _state.update { it.copy(error = "Введите пароль") }; return }
        authenticate("Не удалось войти") { container.api.login(identifier, password) }
    }

    private fun register() {
        // Read once, so every field comes from the same snapshot even if the user edits during
        // validation.
        val s = _state.value
        val email = s.email.trim()
        val phone = s.phone.trim()
        val name = s.name.trim()
        // Either identifier may be left out; a blank one is sent as null. Password strength is
        // the server's to judge (weak_password).
        if (email.isEmpty() && phone.isEmpty()) { _state.update { it.copy(error = "Укажите email или телефон") }; return }
        // The password is checked untrimmed, so one made only of spaces passes here. Only the
        // first missing field is reported: with email, phone and name all empty, the identifier
        // message shows.
        if (s.password.isEmpty()) { _state.update { it.copy(error = "Введите пароль") }; return }
        if (name.isEmpty()) { _state.update { it.copy(error = "Укажите имя") }; return }
        authenticate("Не удалось зарегистрироваться") {
            // A blank field is sent as null: email "" and phone "+15551234567" call register(null,
            // "+15551234567", password, name).
            container.api.register(email.ifEmpty { null }, phone.ifEmpty { null }, s.password, name)
        }
    }

    /**
     * crossinline is needed because call runs inside the launch lambda, not in this function's own
     * body. Loading is set before launch, synchronously, so the button is disabled before the
     * coroutine starts.
     */
    private inline fun authenticate(fallback: String, crossinline call: suspend () -> AuthTokensDto) {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val tokens = call()
                // Tokens are saved before loggedIn emits, so whatever runs in onLoggedIn already
                // finds them in the token store. The password is then cleared from the form.
                container.tokenStore.save(tokens.accessToken, tokens.refreshToken)
                _state.update { it.copy(loading = false, password = "") }
                _loggedIn.emit(Unit)
            } catch (e: ApiException) {
                // Server errors are mapped to a user message by ErrorMapper. Any other exception
                // shows its own message, or the fallback when it has none.
                _state.update { it.copy(loading = false, error = ErrorMapper.userMessage(e.error)) }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.message ?: fallback) }
            }
        }
    }
}
