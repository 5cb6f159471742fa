/*
 * Shows the sign-in and registration form built from AuthViewModel's state and sends every edit
 * and tap back to the view model. The view model owns the field values, the loading flag and the
 * error. Each state update recomposes the form, and the registering flag chooses which fields
 * appear and what the title and buttons say. The screen leaves only through onLoggedIn, which it
 * calls when the view model's loggedIn flow emits after the tokens are saved.
 */
package com.torterex.android.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torterex.android.ui.GaloViewModelFactory

/**
 * These tags let UI tests find the fields, the submit button and the sign-in/register switch.
 */
const val TAG_AUTH_IDENTIFIER = "auth_identifier"
/**
 * The email, phone and name fields are composed only in register mode, and the identifier field
 * only in sign-in mode, so a test finds only one of these two groups at a time.
 */
const val TAG_AUTH_EMAIL = "auth_email"
const val TAG_AUTH_PHONE = "auth_phone"
const val TAG_AUTH_NAME = "auth_name"
const val TAG_AUTH_PASSWORD = "auth_password"
const val TAG_AUTH_SUBMIT = "auth_submit"
const val TAG_AUTH_MODE = "auth_mode"

/**
 * viewModel(factory) returns the instance already held by the current ViewModelStoreOwner if there
 * is one, so text typed into the form survives recomposition and configuration changes.
 */
@Composable
fun AuthScreen(factory: GaloViewModelFactory, onLoggedIn: () -> Unit) {
    val vm: AuthViewModel = viewModel(factory = factory)
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // restarts with the latest value, so the form always shows the newest UiState.
    val state by vm.state.collectAsStateWithLifecycle()

    // Started once per composition of the screen; every emission calls onLoggedIn.
    LaunchedEffect(Unit) {
        // loggedIn has no replay, so onLoggedIn fires only for an emission made while this
        // collector is active.
        vm.loggedIn.collect {
            onLoggedIn()
        }
    }

    // verticalScroll comes before padding, so the 24 dp inset is part of the scrolled content. The
    // scroll keeps the lower fields and the button reachable when the keyboard or a small screen
    // leaves too little height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = if (state.registering) "Регистрация" else "Вход",
            style = MaterialTheme.typography.headlineSmall,
        )
        // Register mode asks for name, email and phone. The view model accepts either email or
        // phone left empty, but not both, and always requires a name.
        if (state.registering) {
            OutlinedTextField(
                value = state.name,
                onValueChange = vm::onNameChange,
                modifier = Modifier.fillMaxWidth().testTag(TAG_AUTH_NAME),
                label = { Text("Имя") },
                singleLine = true,
            )
            OutlinedTextField(
                value = state.email,
                onValueChange = vm::onEmailChange,
                modifier = Modifier.fillMaxWidth().testTag(TAG_AUTH_EMAIL),
                label = { Text("Email") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            // The placeholder only hints at the format; it is not a value, so an untouched field
            // still reads as empty.
            OutlinedTextField(
                value = state.phone,
                onValueChange = vm::onPhoneChange,
                modifier = Modifier.fillMaxWidth().testTag(TAG_AUTH_PHONE),
                label = { Text("Телефон") },
                placeholder = { Text("+15551234567") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
            )
        } else {
            // Sign-in takes email or phone in this one field, which the view model trims before
            // sending. The email keyboard is used even though a phone number is also accepted.
            OutlinedTextField(
                value = state.identifier,
                onValueChange = vm::onIdentifierChange,
                modifier = Modifier.fillMaxWidth().testTag(TAG_AUTH_IDENTIFIER),
                label = { Text("Email или телефон") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
        }
        // Both modes share this field, so the password carries over when the mode is switched. The
        // view model clears it only after a successful sign-in or registration.
        OutlinedTextField(
            value = state.password,
            onValueChange = vm::onPasswordChange,
            modifier = Modifier.fillMaxWidth().testTag(TAG_AUTH_PASSWORD),
            label = { Text("Пароль") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        // Every field change clears error, so a message stays only until the next edit or submit.
        state.error?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Disabled while loading, so a second tap cannot send the request twice.
        Button(
            onClick = vm::submit,
            modifier = Modifier.fillMaxWidth().testTag(TAG_AUTH_SUBMIT),
            enabled = !state.loading,
        ) {
            // While loading, a 20 dp spinner replaces the label.
            if (state.loading) {
                CircularProgressIndicator(modifier = Modifier.height(20.dp).width(20.dp))
            } else Text(if (state.registering) "Зарегистрироваться" else "Войти")
        }
        // Also disabled while loading, so the form cannot change mode under a request in flight.
        // Switching clears the error but keeps every typed value.
        TextButton(
            onClick = { vm.onRegisteringChange(!state.registering) },
            modifier = Modifier.testTag(TAG_AUTH_MODE),
            enabled = !state.loading,
        ) {
            Text(if (state.registering) "Уже есть аккаунт? Войти" else "Нет аккаунта? Зарегистрироваться")
        }
    }
}
