/*
 * Builds the app's root Compose navigation graph and an all-files-access consent prompt on top of
 * it. Settings come from the container's repository flow, and a spinner is shown until a snapshot
 * exists. The start destination is then chosen from the base URL and the stored access token. Each
 * screen's callbacks are turned into navController moves, using popUpTo to drop setup, auth or
 * albums entries on one-way transitions. The prompt flag is set by a LaunchedEffect keyed on
 * sign-in state, updated by the settings-screen result and cleared on dismiss.
 */
package com.torterex.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.torterex.android.GaloApplication
import com.torterex.android.domain.media.AllFilesAccess
import com.torterex.android.ui.album.AlbumScreen
import com.torterex.android.ui.album.AlbumSettingsScreen
import com.torterex.android.ui.albums.AlbumsScreen
import com.torterex.android.ui.auth.AuthScreen
import com.torterex.android.ui.devicealbum.DeviceAlbumScreen
import com.torterex.android.ui.photo.AttributeSettingsScreen
import com.torterex.android.ui.profile.ProfileScreen
import com.torterex.android.ui.setup.SetupScreen
import com.torterex.android.ui.upload.UploadScreen
import com.torterex.android.ui.viewer.ViewerScreen

/**
 * UI tests use these tags to find the dialog and its confirm button.
 */
const val TAG_ALL_FILES_PROMPT_DIALOG = "all_files_prompt_dialog"
const val TAG_ALL_FILES_PROMPT_ENABLE = "all_files_prompt_enable"

/**
 * Root navigation graph. Start destination depends on what is configured: setup → auth → albums.
 *
 * Also prompts for all-files access once the user is signed in.
 */
@Composable
fun GaloNavHost(app: GaloApplication) {
    val container = app.container
    val factory = GaloViewModelFactory(app)
    // The initial value from currentSettings() is used for the first composition, so a
    // synchronously available snapshot skips the spinner; later flow emissions recompose with new
    // settings.
    val settings by container.settingsRepository.flow
        .collectAsStateWithLifecycle(container.currentSettings())
    // Wait for the settings snapshot so the first frame already targets the right screen.
    val current = settings ?: run {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // The early return means the nav controller, launcher and prompt below are only created
        // once settings are non-null.
        return
    }
    val navController = rememberNavController()

    // All-files-access prompt, shown once the user is signed in.
    val context = LocalContext.current
    // Plain remember, so the flag resets to false when this composable leaves composition; the
    // LaunchedEffect sets it again on re-entry if access is still missing.
    var showAllFilesPrompt by remember { mutableStateOf(false) }
    // The result callback runs when the user comes back from the system settings screen opened by
    // the dialog's enable button.
    val allFilesLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // Re-check the real grant state rather than trusting the result code.
        showAllFilesPrompt = !AllFilesAccess.isGranted()
    }
    // Read so that each navigation recomposes this: signing in or registering navigates to albums,
    // and signedIn below is then computed again.
    navController.currentBackStackEntryAsState().value
    // Only prompt once the user is operational; mirrors the start-destination condition below.
    val signedIn = current.baseUrl.isNotBlank() && container.tokenStore.accessToken().isNullOrBlank().not()
    // Keyed on signedIn, so the check runs on first composition and again each time signedIn
    // flips; turning false never hides an already shown prompt.
    LaunchedEffect(signedIn) {
        if (signedIn && !AllFilesAccess.isGranted()) {
            showAllFilesPrompt = true
        }
    }

    // setup (if no base URL) → auth → albums.
    val startDestination = when {
        // Order matters: a blank base URL wins even if a token exists, e.g. blank URL with token
        // "abc" gives "setup"; URL set with token "abc" gives "albums"; URL set with null or
        // whitespace token gives "auth".
        current.baseUrl.isBlank() -> Routes.SETUP
        container.tokenStore.accessToken().isNullOrBlank().not() -> Routes.ALBUMS
        else -> Routes.AUTH
    }

    NavHost(
        navController = navController,
        startDestination = startDestination,
    ) {
        // onConnected re-reads the token so a user who already has one skips auth. Popping setup
        // inclusively means back from the next screen exits instead of returning to setup.
        composable(Routes.SETUP) {
            SetupScreen(
                factory = factory,
                onConnected = {
                    val target = if (container.tokenStore.accessToken().isNullOrBlank().not()) {
                        Routes.ALBUMS
                    } else {
                        Routes.AUTH
                    }
                    navController.navigate(target) { popUpTo(Routes.SETUP) { inclusive = true } }
                },
            )
        }
        composable(Routes.AUTH) {
            AuthScreen(
                factory = factory,
                onLoggedIn = {
                    navController.navigate(Routes.ALBUMS) {
                        // Removing auth from the back stack keeps back on albums from reopening
                        // the login screen.
                        popUpTo(Routes.AUTH) { inclusive = true }
                    }
                },
            )
        }
        composable(Routes.ALBUMS) {
            AlbumsScreen(
                factory = factory,
                onOpenAlbum = { albumId -> navController.navigate(Routes.album(albumId)) },
                onOpenDeviceAlbum = { deviceAlbumId ->
                    navController.navigate(Routes.deviceAlbum(deviceAlbumId))
                },
                onOpenUploads = { navController.navigate(Routes.UPLOADS) },
                onOpenProfile = { navController.navigate(Routes.PROFILE) },
                onLoggedOut = {
                    navController.navigate(Routes.AUTH) {
                        // Albums is the root after sign-in, so popping it inclusively clears every
                        // entry above it and leaves auth alone on the stack.
                        popUpTo(Routes.ALBUMS) { inclusive = true }
                    }
                },
            )
        }
        composable(Routes.PROFILE) {
            ProfileScreen(
                factory = factory,
                onDeleted = {
                    navController.navigate(Routes.AUTH) {
                        // Same clearing as logout: profile and albums are both removed, so back
                        // from auth cannot reach a deleted account's screens.
                        popUpTo(Routes.ALBUMS) { inclusive = true }
                    }
                },
                onBack = { navController.popBackStack() },
            )
        }
        composable(Routes.UPLOADS) {
            UploadScreen(
                factory = factory,
                onBack = { navController.popBackStack() },
            )
        }
        // Only reached from the viewer's attributes action; back returns to the viewer.
        composable(Routes.ATTRIBUTE_SETTINGS) {
            AttributeSettingsScreen(
                app = app,
                onBack = { navController.popBackStack() },
            )
        }
        composable(
            route = Routes.ALBUM,
            arguments = listOf(navArgument("albumId") { type = NavType.StringType }),
        ) { entry ->
            val albumId = entry.arguments?.getString("albumId") ?: ""
            AlbumScreen(
                app = app,
                albumId = albumId,
                onOpenViewer = { index ->
                    navController.navigate(Routes.viewer(albumId, index))
                },
                onOpenSettings = {
                    navController.navigate(Routes.albumSettings(albumId))
                },
                onBack = { navController.popBackStack() },
            )
        }
        // Reached both from an album's settings action and from a server album chosen on a device
        // album screen.
        composable(
            route = Routes.ALBUM_SETTINGS,
            arguments = listOf(navArgument("albumId") { type = NavType.StringType }),
        ) { entry ->
            val albumId = entry.arguments?.getString("albumId") ?: ""
            AlbumSettingsScreen(
                app = app,
                albumId = albumId,
                onBack = { navController.popBackStack() },
            )
        }
        composable(
            route = Routes.DEVICE_ALBUM,
            arguments = listOf(navArgument("deviceAlbumId") { type = NavType.StringType }),
        ) { entry ->
            val deviceAlbumId = entry.arguments?.getString("deviceAlbumId") ?: ""
            DeviceAlbumScreen(
                application = app,
                deviceAlbumId = deviceAlbumId,
                onServerAlbumClick = { albumId ->
                    navController.navigate(Routes.albumSettings(albumId))
                },
                onBack = { navController.popBackStack() },
            )
        }
        // index is an optional query argument with default 0, so a route without "?index=" opens
        // the viewer at the first item.
        composable(
            route = Routes.VIEWER,
            arguments = listOf(
                navArgument("albumId") { type = NavType.StringType },
                navArgument("index") {
                    type = NavType.IntType
                    defaultValue = 0
                },
            ),
        ) { entry ->
            val albumId = entry.arguments?.getString("albumId") ?: ""
            // The elvis fallback only applies when the arguments bundle itself is null; a missing
            // index already resolves to the declared default.
            val initialIndex = entry.arguments?.getInt("index") ?: 0
            ViewerScreen(
                app = app,
                albumId = albumId,
                initialIndex = initialIndex,
                onBack = { navController.popBackStack() },
                onOpenAttributeSettings = {
                    navController.navigate(Routes.ATTRIBUTE_SETTINGS)
                },
            )
        }
    }

    // Drawn after the NavHost so the dialog overlays whichever screen is current.
    if (showAllFilesPrompt) {
        AllFilesAccessDialog(
            onEnable = {
                runCatching {
                    // If launching the settings intent throws, runCatching discards the failure
                    // and the flag is unchanged, so the dialog stays visible.
                    allFilesLauncher.launch(AllFilesAccess.settingsIntent(context))
                }
            },
            onDismiss = { showAllFilesPrompt = false },
        )
    }
}

/**
 * Consent dialog shown before sending the user to the system "all files access" screen.
 */
@Composable
internal fun AllFilesAccessDialog(
    onEnable: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back calls the same onDismiss as the "not now" button, so every
    // dismissal hides the prompt only until the next trigger.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag(TAG_ALL_FILES_PROMPT_DIALOG),
        title = { Text("开启文件访问权限") },
        text = {
            Text(
                "开启后可以更流畅地上传您添加到数据目录中的照片，跳过系统文件选择器。",
            )
        },
        confirmButton = {
            TextButton(
                onClick = onEnable,
                modifier = Modifier.testTag(TAG_ALL_FILES_PROMPT_ENABLE),
            ) { Text("去开启") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("暂不") }
        },
    )
}
