/*
 * Lets the user choose which EXIF catalog attributes appear in the caption, edit a label for each,
 * and save or reset the choice. AttributeSettingsScreen gets the view model, collects its state,
 * and wires the view model's methods into AttributeSettingsContent. The content composable holds
 * no state of its own: it draws only the UiState it is given and sends every user action out
 * through callbacks. Because of this, UI tests can drive it with a fixed state, finding controls
 * by the test tags declared here.
 */
package com.torterex.android.ui.photo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torterex.android.GaloApplication
import com.torterex.android.domain.exif.EXIF_CATALOG

/** Контрольные теги для Compose UI-тестов. */
const val TAG_ATTR_ALL = "attr_all"
const val TAG_ATTR_NONE = "attr_none"
const val TAG_ATTR_RESET = "attr_reset"
const val TAG_ATTR_SAVE = "attr_save"
const val TAG_ATTR_SAVED = "attr_saved"
/**
 * The three prefixes are joined with the catalog column name, so each row, checkbox and label
 * field gets its own tag per attribute.
 */
const val TAG_ATTR_ROW_PREFIX = "attr_row_"
const val TAG_ATTR_CHECK_PREFIX = "attr_check_"
const val TAG_ATTR_LABEL_PREFIX = "attr_label_"

/**
 * Настройки атрибутов EXIF галереи: выбор атрибутов из каталога, их лейблы,
 * сохранение и сброс.
 */
@Composable
fun AttributeSettingsScreen(
    app: GaloApplication,
    onBack: () -> Unit,
) {
    // The initializer runs only when the owner has no instance yet, so the same view model and its
    // state survive recomposition and configuration changes.
    val vm: AttributeSettingsViewModel = viewModel(
        initializer = { AttributeSettingsViewModel(app.container) },
    )
    // Collection pauses while the lifecycle is below STARTED. Reading through the delegate makes
    // this composable recompose on each new state.
    val uiState by vm.state.collectAsStateWithLifecycle()

    // Method references pass the view model's operations straight through, so the content never
    // touches the view model itself.
    AttributeSettingsContent(
        state = uiState,
        onToggle = vm::toggle,
        onSetAll = vm::setAll,
        onLabel = vm::setLabel,
        onSave = vm::save,
        onReset = vm::reset,
        onBack = onBack,
    )
}

/** Контентная часть экрана, работающая с готовым состоянием. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttributeSettingsContent(
    state: AttributeSettingsViewModel.UiState,
    onToggle: (String) -> Unit,
    onSetAll: (Boolean) -> Unit,
    onLabel: (String, String) -> Unit,
    onSave: () -> Unit,
    onReset: () -> Unit,
    onBack: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Атрибуты в подписи") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    TextButton(
                        onClick = onSave,
                        modifier = Modifier.testTag(TAG_ATTR_SAVE),
                    ) { Text("Сохранить") }
                },
            )
        },
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The "All" and "None" buttons both call onSetAll, with true and false.
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = { onSetAll(true) },
                    modifier = Modifier.testTag(TAG_ATTR_ALL),
                ) { Text("Все") }
                TextButton(
                    onClick = { onSetAll(false) },
                    modifier = Modifier.testTag(TAG_ATTR_NONE),
                ) { Text("Ничего") }
                TextButton(
                    onClick = onReset,
                    modifier = Modifier.testTag(TAG_ATTR_RESET),
                ) { Text("Сбросить") }
                // The "Saved" marker shows only while the state's saved flag is true. Clearing
                // that flag is left to the view model.
                if (state.saved) {
                    Text(
                        "Сохранено",
                        modifier = Modifier.testTag(TAG_ATTR_SAVED),
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // Error text is drawn only when the state carries a non-null error.
            state.error?.let { error ->
                Text(error, color = MaterialTheme.colorScheme.error)
            }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Rows come from the whole EXIF_CATALOG, not only from the visible set. The column
                // string is the item key, so catalog entries must be unique, because duplicate
                // keys make LazyColumn throw.
                items(EXIF_CATALOG, key = { it }) { column ->
                    val enabled = column in state.visible
                    // The checkbox ignores the new boolean it receives and calls onToggle, so its
                    // shown state changes only when the view model updates visible. A missing
                    // label shows as empty text. The label field is disabled for hidden
                    // attributes, but any labels they already have stay in the state.
                    ListItem(
                        modifier = Modifier.testTag(TAG_ATTR_ROW_PREFIX + column),
                        headlineContent = { Text(column) },
                        leadingContent = {
                            Checkbox(
                                checked = enabled,
                                onCheckedChange = { onToggle(column) },
                                modifier = Modifier.testTag(TAG_ATTR_CHECK_PREFIX + column),
                            )
                        },
                        trailingContent = {
                            TextField(
                                value = state.labels[column].orEmpty(),
                                onValueChange = { onLabel(column, it) },
                                label = { Text("Лейбл") },
                                enabled = enabled,
                                modifier = Modifier.testTag(TAG_ATTR_LABEL_PREFIX + column),
                            )
                        },
                    )
                }
            }
        }
    }
}
