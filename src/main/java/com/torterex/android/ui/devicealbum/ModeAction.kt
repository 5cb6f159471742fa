package com.torterex.android.ui.devicealbum

import com.torterex.android.domain.model.SyncMode

/** 模式切换意图。 */
internal sealed interface ModeAction {
    /**
     * Each intent carries its SyncMode; equality compares only that mode.
     */
    data class Apply(val mode: SyncMode) : ModeAction
    data class PickTarget(val mode: SyncMode) : ModeAction
    data class Confirm(val mode: SyncMode) : ModeAction
    data class LeaveC(val mode: SyncMode) : ModeAction
}
