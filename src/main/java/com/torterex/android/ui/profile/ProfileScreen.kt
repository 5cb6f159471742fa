/*
 * Builds the profile screen, with every edit and action passed to a view model taken from the
 * factory, and the form drawn from that view model's state. Setting an avatar is a chain: the
 * system photo picker returns a uri, the image is decoded off the main thread into `cropImage`,
 * the crop dialog opens over the form, and confirming sends the cropped JPEG to `uploadAvatar`.
 * The view model's `loggedOut` flow is collected for as long as the screen is shown.
 */
package com.torterex.android.ui.profile

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torterex.android.ui.GaloViewModelFactory
import com.torterex.android.ui.common.UserAvatar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These tags let UI tests find the profile's fields and buttons.
 */
const val TAG_PROFILE_AVATAR_UPLOAD = "profile_avatar_upload"
const val TAG_PROFILE_AVATAR_REMOVE = "profile_avatar_remove"
const val TAG_PROFILE_NAME = "profile_name"
const val TAG_PROFILE_SAVE_NAME = "profile_save_name"
const val TAG_PROFILE_NEW_EMAIL = "profile_new_email"
const val TAG_PROFILE_NEW_PHONE = "profile_new_phone"
const val TAG_PROFILE_ADD_IDENTIFIER = "profile_add_identifier"
const val TAG_PROFILE_CURRENT_PASSWORD = "profile_current_password"
const val TAG_PROFILE_NEW_PASSWORD = "profile_new_password"
const val TAG_PROFILE_CHANGE_PASSWORD = "profile_change_password"
const val TAG_PROFILE_DELETE_PASSWORD = "profile_delete_password"
const val TAG_PROFILE_DELETE = "profile_delete"

@Composable
fun ProfileScreen(factory: GaloViewModelFactory, onDeleted: () -> Unit, onBack: () -> Unit) {
    // `viewModel` ties the instance to the nearest ViewModelStoreOwner, so recompositions and
    // configuration changes reuse it rather than building a new one.
    val vm: ProfileViewModel = viewModel(factory = factory)
    // With the lifecycle-aware collector, state is collected only while the screen is at least
    // STARTED, so a screen in the background does no UI work.
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The picked image waits here while the crop dialog is open.
    var cropImage by remember { mutableStateOf<ImageBitmap?>(null) }

    // A password change and an account deletion both end here and go to sign-in.
    LaunchedEffect(Unit) {
        // The `Unit` key starts this collection once when the screen enters composition and
        // cancels it when the screen leaves, so each visit has exactly one collector; `onDeleted`
        // is handed to the collector object built here.
        vm.loggedOut.collect(ProfileScreenLogoutCollector(onDeleted))
    }

    // Cancelling the picker gives null and nothing happens; an image that can't be decoded is
    // dropped the same way.
    val pickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) scope.launch {
            // Reading and decoding the file runs on the IO dispatcher so a large photo can't stall
            // the UI thread; `use` closes the stream, and a null stream or a failed decode both
            // give null, which leaves the dialog closed.
            cropImage = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }?.asImageBitmap()
        }
    }

    // The Box stacks its children, so the crop dialog, declared after the content, is drawn above
    // it.
    Box(modifier = Modifier.fillMaxSize()) {
        ProfileContent(
            state = state,
            vm = vm,
            onPickAvatar = {
                pickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            onBack = onBack,
        )
        // Drawn over the content; the dialog paints its own scrim.
        cropImage?.let { image ->
            AvatarCropDialog(
                image = image,
                onCancel = { cropImage = null },
                onConfirm = { jpeg ->
                    cropImage = null
                    vm.uploadAvatar(jpeg)
                },
            )
        }
    }
}

/**
 * `TopAppBar` is marked experimental in Material 3, which is why the opt-in is needed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileContent(
    state: ProfileViewModel.UiState,
    vm: ProfileViewModel,
    onPickAvatar: () -> Unit,
    onBack: () -> Unit,
) {
    // The Scaffold's inner padding `pad` is applied to both the spinner and the form, so neither
    // is drawn under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Профиль") },
                navigationIcon = { ProfileContentBackButton(onBack) },
            )
        },
    ) { pad ->
        // The form shows only once the profile has loaded, so its fields never start from blanks.
        if (state.loading) {
            // While loading, the screen shows only this centred spinner, with no fields or
            // buttons.
            Box(modifier = Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                UserAvatar(url = state.avatarUrl, contentDescription = "Аватар", size = 72.dp)
                // The button's label is built from the whole state by
                // `ProfileContentUploadButtonText`, so it can change as the state changes.
                Button(onClick = onPickAvatar, modifier = Modifier.testTag(TAG_PROFILE_AVATAR_UPLOAD)) {
                    ProfileContentUploadButtonText(state)
                }
                // With no avatar URL there is nothing to remove, so the remove button is not shown
                // at all.
                if (state.avatarUrl != null) {
                    TextButton(onClick = vm::removeAvatar, modifier = Modifier.testTag(TAG_PROFILE_AVATAR_REMOVE)) {
                        Text("Удалить фото")
                    }
                }
            }
            // Error and notice are separate fields; both can show at once, error first, in the
            // error colour.
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            // The notice uses the primary colour so it reads as a confirmation rather than a
            // failure.
            state.notice?.let {
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            }

            // The field is controlled: it shows `state.name`, and every keystroke goes through
            // `onNameChange`, so the text on screen is only what the view model stores.
            OutlinedTextField(
                value = state.name,
                onValueChange = vm::onNameChange,
                modifier = Modifier.fillMaxWidth().testTag(TAG_PROFILE_NAME),
                label = { Text("Имя") },
                singleLine = true,
            )
            // `saveName` takes no argument, so it acts on the name the view model already holds
            // from `onNameChange`.
            Button(onClick = vm::saveName, modifier = Modifier.testTag(TAG_PROFILE_SAVE_NAME)) { Text("Сохранить имя") }

            HorizontalDivider()
            // A null email or phone is shown as the "не задан" placeholder instead of the text
            // "null".
            Text("Email: ${state.email ?: "не задан"}", style = MaterialTheme.typography.bodyMedium)
            Text("Телефон: ${state.phone ?: "не задан"}", style = MaterialTheme.typography.bodyMedium)
            // A set identifier can't be changed, so only the missing ones get a field.
            if (state.email == null || state.phone == null) {
                // If both are missing, both fields appear and share the one add button below; if
                // only one is missing, only its field appears.
                if (state.email == null) {
                    OutlinedTextField(
                        value = state.newEmail,
                        onValueChange = vm::onNewEmailChange,
                        modifier = Modifier.fillMaxWidth().testTag(TAG_PROFILE_NEW_EMAIL),
                        label = { Text("Новый email") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                    )
                }
                if (state.phone == null) {
                    OutlinedTextField(
                        value = state.newPhone,
                        onValueChange = vm::onNewPhoneChange,
                        modifier = Modifier.fillMaxWidth().testTag(TAG_PROFILE_NEW_PHONE),
                        label = { Text("Новый телефон") },
                        placeholder = { Text("+15551234567") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                    )
                }
                // `addIdentifier` takes no argument; the new email and phone reach it only through
                // the change handlers that wrote them into state.
                Button(onClick = vm::addIdentifier, modifier = Modifier.testTag(TAG_PROFILE_ADD_IDENTIFIER)) {
                    Text("Добавить")
                }
            }

            HorizontalDivider()
            // Both password values live in the view model's state, and `changePassword` reads them
            // from there when the button is tapped.
            PasswordField(state.currentPassword, vm::onCurrentPasswordChange, "Текущий пароль", TAG_PROFILE_CURRENT_PASSWORD)
            PasswordField(state.newPassword, vm::onNewPasswordChange, "Новый пароль", TAG_PROFILE_NEW_PASSWORD)
            Button(onClick = vm::changePassword, modifier = Modifier.testTag(TAG_PROFILE_CHANGE_PASSWORD)) {
                Text("Сменить пароль")
            }

            HorizontalDivider()
            Text("Удаление аккаунта", style = MaterialTheme.typography.titleSmall)
            // Deletion has its own password in `deletePassword`, so it never reuses what was typed
            // into the password-change fields.
            PasswordField(state.deletePassword, vm::onDeletePasswordChange, "Пароль для подтверждения", TAG_PROFILE_DELETE_PASSWORD)
            // The error container colour marks this button as the destructive action on the
            // screen.
            Button(
                onClick = vm::deleteAccount,
                modifier = Modifier.testTag(TAG_PROFILE_DELETE),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) { Text("Удалить аккаунт") }
        }
    }
}

/**
 * One shared setup for all three password inputs: masked text, a password keyboard, a single line,
 * and a test tag passed in by the caller.
 */
@Composable
private fun PasswordField(value: String, onValueChange: (String) -> Unit, label: String, tag: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
}
