package com.lanlavo.fastcontrol.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Начален екран: картата отваря проследяването, бутонът долу излиза от приложението. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onSaleWatchClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onExitClick: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletons.HomeScreenKt.titleLambda,
                actions = {
                    IconButton(
                        onClick = onSettingsClick,
                        content = ComposableSingletons.HomeScreenKt.settingsIconLambda,
                    )
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Card(
                onClick = onSaleWatchClick,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletons.HomeScreenKt.cardLambda,
            )
            // The spacer pushes the exit button to the bottom of the screen.
            Spacer(modifier = Modifier.weight(1f))
            Button(
                onClick = onExitClick,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletons.HomeScreenKt.exitButtonLambda,
            )
        }
    }
}
