/*
 * Defines four mode-switch intents, each carrying a SyncMode; because the interface is sealed, a
 * when over them can be exhaustive.
 */
package com.torterex.android.ui.devicealbum

import com.torterex.android.domain.model.SyncMode

/** 模式切换意图。 */
internal sealed interface ModeAction {
    val mode: SyncMode

    data class Apply(override val mode: SyncMode) : ModeAction
    data class PickTarget(override val mode: SyncMode) : ModeAction
    data class Confirm(override val mode: SyncMode) : ModeAction
    data class ConfirmDisable(override val mode: SyncMode) : ModeAction
}
