package com.torterex.android.data.network

import com.torterex.android.data.network.dto.UserDto
import okhttp3.RequestBody

/** The account calls the profile screen makes; [GaloApi] implements them against the server. */
interface ProfileApi {
    suspend fun me(): UserDto
    suspend fun updateProfile(name: String): UserDto
    suspend fun changePassword(currentPassword: String, newPassword: String)
    suspend fun addIdentifier(email: String?, phone: String?): UserDto
    suspend fun deleteAccount(password: String)
    suspend fun uploadAvatar(body: RequestBody): UserDto
    suspend fun deleteAvatar(): UserDto
}
