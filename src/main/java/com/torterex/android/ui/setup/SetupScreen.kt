/*
 * Renders the server connection form and forwards every user edit and the connect tap to a
 * SetupViewModel built from the given factory. The screen holds no state of its own: every field
 * comes from the view model's state flow, which is collected only while the lifecycle is at least
 * started. A separate connected flow acts as a signal, and each emission calls onConnected so the
 * caller can leave this screen. The warning, the error line and the button's spinner all follow
 * that one state object.
 */
package com.torterex.android.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torterex.android.ui.GaloViewModelFactory

/**
 * UI tests can find the URL field, the connect button and the insecure switch by these tag names.
 */
const val TAG_SETUP_URL = "setup_url"
const val TAG_SETUP_CONNECT = "setup_connect"
const val TAG_SETUP_INSECURE = "setup_insecure"

@Composable
fun SetupScreen(factory: GaloViewModelFactory, onConnected: () -> Unit) {
    // viewModel ties the instance to the current ViewModelStoreOwner, so the same view model and
    // its state survive recomposition.
    val vm: SetupViewModel = viewModel(factory = factory)
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on Unit, this collector starts once when the screen enters composition. Recomposition
    // does not restart it, and it is cancelled when the screen leaves.
    LaunchedEffect(Unit) {
        vm.connected.collect {
            onConnected()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Подключение к galo",
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = "Введите адрес вашего self-hosted инстанса",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Every keystroke goes to onUrlChange, and the field shows only what state.baseUrl holds,
        // so the view model decides the text.
        OutlinedTextField(
            value = state.baseUrl,
            onValueChange = vm::onUrlChange,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(TAG_SETUP_URL),
            label = { Text("URL сервера") },
            placeholder = { Text("http://server:8078") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(
                checked = state.insecureAllowed,
                onCheckedChange = vm::onInsecureChange,
                modifier = Modifier.testTag(TAG_SETUP_INSECURE),
            )
            Spacer(Modifier.width(12.dp))
            Text("Небезопасное соединение (только LAN)")
        }
        // The warning exists only while the switch is on; turning the switch off removes it from
        // the layout.
        if (state.insecureAllowed) {
            Text(
                text = "HTTP-соединение не шифруется. Включайте только в доверенной локальной сети.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A null error renders nothing, so clearing the error in state hides this line.
        state.error?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The button is disabled while loading, so connect cannot be tapped again before the
        // current attempt ends, and a 20dp spinner replaces the label.
        Button(
            onClick = vm::connect,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(TAG_SETUP_CONNECT),
            enabled = !state.loading,
        ) {
            if (state.loading) {
                CircularProgressIndicator(modifier = Modifier.height(20.dp).width(20.dp))
            } else Text("Подключить")
        }
    }
}
