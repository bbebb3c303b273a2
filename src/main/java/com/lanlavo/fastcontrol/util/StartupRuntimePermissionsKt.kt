@file:JvmName("StartupRuntimePermissionsKt")

package com.lanlavo.fastcontrol.util

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

@Composable
fun RequestStartupRuntimePermissions() {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { }

    LaunchedEffect(Unit) {
        val missing = StartupRuntimePermissions.missing(context)
        if (missing.isNotEmpty()) launcher.launch(missing)
    }
}
