/*
 * Drives a profile screen. It loads the current user through ProfileApi on construction and keeps
 * everything the screen shows or edits in one immutable UiState, published as a StateFlow. Each
 * user action launches a coroutine in viewModelScope that calls the API and folds the returned
 * user, or a mapped error message, back into that state. Text handlers only edit drafts and clear
 * messages, while save actions check drafts locally first. A successful password change or account
 * deletion clears tokens and signals loggedOut.
 */
package com.torterex.android.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torterex.android.data.auth.TokenStore
import com.torterex.android.data.network.ErrorMapper
import com.torterex.android.data.network.ProfileApi
import com.torterex.android.data.network.dto.UserDto
import com.torterex.android.domain.model.ApiException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** Юнит‑сценарий экрана профиля поверх [ProfileApi]. */
class ProfileViewModel(
    private val api: ProfileApi,
    private val tokenStore: TokenStore,
    private val resolveUrl: (String?) -> String? = { it },
) : ViewModel() {

    // loading starts true so the screen shows progress until the first refresh ends. name, email,
    // phone and avatarUrl mirror the server user. The new* and password fields are unsent drafts.
    // error and notice are messages that the next action clears.
    data class UiState(
        val loading: Boolean = true,
        val name: String = "",
        val email: String? = null,
        val phone: String? = null,
        val avatarUrl: String? = null,
        val newEmail: String = "",
        val newPhone: String = "",
        val currentPassword: String = "",
        val newPassword: String = "",
        val deletePassword: String = "",
        val error: String? = null,
        val notice: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Событие ухода на вход после смены пароля или удаления аккаунта. */
    private val _loggedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    // With a buffer of one, tryEmit in logout hands the event to an active collector without
    // suspending. Because nothing is replayed, an event emitted while nothing collects is not
    // kept.
    val loggedOut: SharedFlow<Unit> = _loggedOut.asSharedFlow()

    // Runs at construction, so the first state the screen sees is the default one with loading
    // true.
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // Clearing error here stops a retry from showing the previous failure while the new
            // request runs.
            _state.update { it.copy(loading = true, error = null) }
            try {
                val u = api.me()
                _state.update { it.copy(
                    loading = false, name = u.name, email = u.email, phone = u.phone,
                    avatarUrl = resolveUrl(u.avatarUrl),
                ) }
            } catch (e: ApiException) {
                // ApiException is caught before the general clause so its code goes through
                // ErrorMapper. Other failures show their own message, or the fixed text when it is
                // null.
                _state.update { it.copy(loading = false, error = ErrorMapper.userMessage(e.error)) }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.message ?: "Не удалось загрузить профиль") }
            }
        }
    }

    // Name and identifier edits clear both error and notice. The password handlers below clear
    // only error, so a notice stays visible while the user types a password.
    fun onNameChange(value: String) = _state.update { it.copy(name = value, error = null, notice = null) }
    fun onNewEmailChange(value: String) = _state.update { it.copy(newEmail = value, error = null, notice = null) }
    fun onNewPhoneChange(value: String) = _state.update { it.copy(newPhone = value, error = null, notice = null) }
    fun onCurrentPasswordChange(value: String) = _state.update { it.copy(currentPassword = value, error = null) }
    fun onNewPasswordChange(value: String) = _state.update { it.copy(newPassword = value, error = null) }
    fun onDeletePasswordChange(value: String) = _state.update { it.copy(deletePassword = value, error = null) }

    fun saveName() {
        // Trimming makes a blank entry fail the check without a request: "  " becomes "", which
        // sets "Укажите имя".
        val name = _state.value.name.trim()
        if (name.isEmpty()) { _state.update { it.copy(error = "Укажите имя") }; return }
        mutate("Имя сохранено") { api.updateProfile(name) }
    }

    fun addIdentifier() {
        val email = _state.value.newEmail.trim()
        val phone = _state.value.newPhone.trim()
        // Either identifier is enough. The missing one is still sent, as an empty string.
        if (email.isEmpty() && phone.isEmpty()) { _state.update { it.copy(error = "Укажите email или телефон") }; return }
        viewModelScope.launch {
            _state.update { it.copy(error = null, notice = null) }
            try {
                val u = api.addIdentifier(email, phone)
                // Drafts are cleared only on success, so rejected input stays on screen for
                // correction.
                _state.update { it.copy(
                    email = u.email, phone = u.phone, newEmail = "", newPhone = "",
                    notice = "Идентификатор добавлен",
                ) }
            } catch (e: ApiException) {
                _state.update { it.copy(error = ErrorMapper.userMessage(e.error)) }
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: "Не удалось добавить идентификатор") }
            }
        }
    }

    fun changePassword() {
        // The snapshot is taken before launch, so the request uses the passwords as they were at
        // the tap. Locally, only the new password length is checked: 7 characters is rejected, 8
        // passes.
        val s = _state.value
        if (s.newPassword.length < 8) { _state.update { it.copy(error = "Пароль должен быть не короче 8 символов") }; return }
        viewModelScope.launch {
            _state.update { it.copy(error = null) }
            try {
                api.changePassword(s.currentPassword, s.newPassword)
                // Tokens are cleared only after changePassword returns. If it throws, the session
                // is kept and only an error is shown.
                logout()
            } catch (e: ApiException) {
                _state.update { it.copy(error = ErrorMapper.userMessage(e.error)) }
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: "Не удалось сменить пароль") }
            }
        }
    }

    fun deleteAccount() {
        val pwd = _state.value.deletePassword
        // Only emptiness is checked here; the server verifies the password.
        if (pwd.isEmpty()) { _state.update { it.copy(error = "Введите пароль") }; return }
        viewModelScope.launch {
            _state.update { it.copy(error = null) }
            try {
                api.deleteAccount(pwd)
                logout()
            } catch (e: ApiException) {
                _state.update { it.copy(error = ErrorMapper.userMessage(e.error)) }
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: "Не удалось удалить аккаунт") }
            }
        }
    }

    /** Чистим токены и сообщаем экрану об уходе на вход. */
    private fun logout() {
        // Tokens are cleared before the event, so a collector that navigates to login already sees
        // an empty store.
        tokenStore.clear()
        _loggedOut.tryEmit(Unit)
    }

    fun uploadAvatar(jpeg: ByteArray) {
        viewModelScope.launch {
            _state.update { it.copy(error = null, notice = null) }
            try {
                // The bytes are sent unchanged with an image/jpeg type; nothing here checks their
                // format.
                val body = jpeg.toRequestBody("image/jpeg".toMediaType())
                val u = api.uploadAvatar(body)
                _state.update { it.copy(avatarUrl = resolveUrl(u.avatarUrl), notice = "Аватар обновлён") }
            } catch (e: ApiException) {
                _state.update { it.copy(error = ErrorMapper.userMessage(e.error)) }
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: "Не удалось загрузить аватар") }
            }
        }
    }

    fun removeAvatar() {
        viewModelScope.launch {
            _state.update { it.copy(error = null, notice = null) }
            try {
                // The avatarUrl from the returned user, which may be null after deletion, replaces
                // the old one after resolveUrl.
                val u = api.deleteAvatar()
                _state.update { it.copy(avatarUrl = resolveUrl(u.avatarUrl), notice = "Аватар удалён") }
            } catch (e: ApiException) {
                _state.update { it.copy(error = ErrorMapper.userMessage(e.error)) }
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: "Не удалось удалить аватар") }
            }
        }
    }

    // crossinline lets block run inside the launch lambda. On success, all four server fields are
    // overwritten from the returned UserDto, but drafts are left as they are.
    private inline fun mutate(notice: String, crossinline block: suspend () -> UserDto) {
        viewModelScope.launch {
            _state.update { it.copy(error = null, notice = null) }
            try {
                val u = block()
                _state.update { it.copy(name = u.name, email = u.email, phone = u.phone, avatarUrl = resolveUrl(u.avatarUrl), notice = notice) }
            } catch (e: ApiException) {
                _state.update { it.copy(error = ErrorMapper.userMessage(e.error)) }
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: "Ошибка сохранения") }
            }
        }
    }
}
