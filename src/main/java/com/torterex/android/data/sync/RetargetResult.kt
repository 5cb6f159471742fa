package com.torterex.android.data.sync

/** Result of a retarget: either linked or refused with a reason. */
sealed interface RetargetResult {
    /** Linked, with the number of stranded copies. */
    data class Linked(val strandedCopies: Int) : RetargetResult

    /** Not linked. */
    data class Refused(val reason: String) : RetargetResult
}
