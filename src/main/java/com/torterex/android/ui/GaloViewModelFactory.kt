/*
 * Builds the app's ViewModels for a ViewModelProvider by testing the requested class against a
 * fixed list and handing over the application's container. Four ViewModels take the whole
 * container, while ProfileViewModel gets only the API, the token store and the object-URL
 * resolver.
 */
package com.torterex.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.torterex.android.GaloApplication
import com.torterex.android.ui.albums.AlbumsViewModel
import com.torterex.android.ui.auth.AuthViewModel
import com.torterex.android.ui.profile.ProfileViewModel
import com.torterex.android.ui.setup.SetupViewModel
import com.torterex.android.ui.upload.UploadViewModel

/** Builds ViewModels with the container wired in, manual-DI style. */
class GaloViewModelFactory(private val app: GaloApplication) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val c = app.container
        // A request for a supertype, such as ViewModel itself, matches the first branch, so it
        // gets a SetupViewModel. A class that matches no branch throws.
        val vm: ViewModel = when {
            modelClass.isAssignableFrom(SetupViewModel::class.java) -> SetupViewModel(c)
            modelClass.isAssignableFrom(AuthViewModel::class.java) -> AuthViewModel(c)
            modelClass.isAssignableFrom(AlbumsViewModel::class.java) -> AlbumsViewModel(c)
            modelClass.isAssignableFrom(UploadViewModel::class.java) -> UploadViewModel(c)
            // ProfileViewModel takes explicit dependencies.
            modelClass.isAssignableFrom(ProfileViewModel::class.java) ->
                ProfileViewModel(c.api, c.tokenStore, c.apiClient.objectUrls::resolve)
            else -> throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        }
        // The unchecked cast holds because the chosen branch built an instance whose class the
        // requested one is assignable from.
        return vm as T
    }
}
