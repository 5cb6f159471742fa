/*
 * Runs the whole Compose UI inside this one activity. It draws edge to edge, wraps everything in
 * the app theme and a full-screen background surface, and hands the application object to the
 * navigation host.
 */
package com.torterex.android.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

import com.torterex.android.GaloApplication
import com.torterex.android.ui.theme.GaloTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Throws ClassCastException unless the running application is a GaloApplication.
        val app = application as GaloApplication
        setContent {
            GaloTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    GaloNavHost(app)
                }
            }
        }
    }
}
