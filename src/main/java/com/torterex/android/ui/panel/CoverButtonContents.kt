package com.torterex.android.ui.panel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Содержимое кнопки выбора обложки (OutlinedButton). */
internal val pickCoverButtonContent: @Composable (RowScope.() -> Unit) = { Icon(Icons.Filled.Wallpaper, null, Modifier.size(18.dp)); Text("  Выбрать обложку") }
/** Содержимое кнопки сброса (TextButton). */
internal val resetCoverButtonContent: @Composable (RowScope.() -> Unit) = { Text("Сбросить") }
