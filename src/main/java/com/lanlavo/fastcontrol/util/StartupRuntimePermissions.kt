/*
 * Works out which startup runtime permissions are still ungranted and requests them all at once
 * from Compose. Camera is always required, Bluetooth connect is added from API 31, and
 * notifications from API 33.
 */
package com.lanlavo.fastcontrol.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

object StartupRuntimePermissions {
    fun missing(context: Context): Array<String> {
        val required = buildList {
            add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= 31) add(Manifest.permission.BLUETOOTH_CONNECT)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Only ungranted permissions are returned, so an empty array means there is nothing to
        // request.
        return required.filter { permission ->
            ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
    }
}

@Composable
fun RequestStartupRuntimePermissions() {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { }

    // Keyed on Unit, the check runs once when the composable enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        val missing = StartupRuntimePermissions.missing(context)
        if (missing.isNotEmpty()) launcher.launch(missing)
    }
}
