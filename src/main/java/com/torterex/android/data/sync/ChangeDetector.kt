package com.torterex.android.data.sync

/** Решает по номерам поколений, изменилось ли медиа на устройстве. */
object ChangeDetector {
    /** `true`, когда поколение известно (не 0) и отличается от текущего. */
    fun changed(lastGeneration: Long, currentGeneration: Long): Boolean =
        lastGeneration != 0L && currentGeneration != lastGeneration
}
